package com.ellerel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoConvertTest {

    @TempDir
    static Path dir;

    private static Path source;

    @BeforeAll
    static void makeSource() throws Exception {
        Ffmpeg.setFfmpegDirectoryPath(Path.of("/usr/bin"));
        source = dir.resolve("source.avi");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
                "-c:v", "mpeg4", "-c:a", "mp3", source.toString()).inheritIO().start().waitFor());
    }

    private static ConvertData target(String name) {
        return new ConvertData(dir.resolve(name));
    }

    @Test
    void eachConversionFitsItsTransferSyntaxAndTheSourceFitsNone() {
        List<Object[]> cases = List.of(
                new Object[]{(BiPredicate<ConvertData, ConvertData>) VideoConvert::convertToMpeg2Ts100, "100.ts",
                        (Predicate<ConvertData>) data -> VideoTsValidation.isCorrectTs100(data, false, true)},
                new Object[]{(BiPredicate<ConvertData, ConvertData>) VideoConvert::convertToMpeg2Ts101, "101.ts",
                        (Predicate<ConvertData>) data -> VideoTsValidation.isCorrectTs101(data, false, true)},
                new Object[]{(BiPredicate<ConvertData, ConvertData>) VideoConvert::convertToMpeg4Ts102, "102.mp4",
                        (Predicate<ConvertData>) data -> VideoTsValidation.isCorrectTs102(data, true)},
                new Object[]{(BiPredicate<ConvertData, ConvertData>) VideoConvert::convertToMpeg4Ts103, "103.mp4",
                        (Predicate<ConvertData>) data -> VideoTsValidation.isCorrectTs103(data, false, true)});
        for (Object[] item : cases) {
            @SuppressWarnings("unchecked")
            BiPredicate<ConvertData, ConvertData> convert = (BiPredicate<ConvertData, ConvertData>) item[0];
            @SuppressWarnings("unchecked")
            Predicate<ConvertData> valid = (Predicate<ConvertData>) item[2];
            ConvertData sourceData = new ConvertData(source);
            sourceData.getProcData().setMaxWaitSec(120);
            ConvertData output = target((String) item[1]);
            assertTrue(convert.test(sourceData, output), (String) item[1]);
            assertTrue(valid.test(output), output.getFileInfo().toString());
            assertFalse(valid.test(new ConvertData(source)), (String) item[1]);
        }
        assertTrue(VideoTsValidation.isCorrectTs100(target("100.ts"), true, false));
        assertFalse(VideoTsValidation.isCorrectTs103(target("102.mp4"), true, false));
        assertTrue(VideoTsValidation.isCorrectTs102(target("103.mp4"), false));
    }

    @Test
    void quickMp4IsOptimisedAfterOptimiseAndGivesAStillImage() {
        ConvertData sourceData = new ConvertData(source);
        sourceData.getProcData().setMaxWaitSec(60);
        ConvertData plain = target("plain.mp4");
        assertEquals(0, runFfmpeg("-i", source.toString(), "-c:v", "libx264", "-an", plain.getPath().toString()));
        assertTrue(VideoTsValidation.isVideoMp4(plain));
        assertFalse(VideoInfo.isVideoOptimised(plain.getPath()));

        ConvertData optimised = target("optimised.mp4");
        assertTrue(VideoConvert.optimiseVideo(plain, optimised));
        assertTrue(VideoInfo.isVideoOptimised(optimised.getPath()));
        assertTrue(optimised.getFileInfo().isCleanData());

        ConvertData quick = target("quick.mp4");
        assertTrue(VideoConvert.convertQuickToMpeg4(sourceData, quick));
        assertTrue(VideoTsValidation.isVideoMp4(quick));
        ConvertData still = target("still.jpg");
        assertTrue(VideoConvert.videoToImage(quick, still, 500, ""));
        assertEquals(320, still.getFileInfo().getVideoWidth());
    }

    private static int runFfmpeg(String... args) {
        try {
            List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
            cmd.addAll(List.of(args));
            return new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JPEG whose EXIF says orientation 6 (turned right to be seen upright). */
    private static Path exifJpeg(int width, int height) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
                1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image, 0, 2);
        out.write(exif);
        out.write(image, 2, image.length - 2);
        Path path = dir.resolve("exif.jpg");
        Files.write(path, out.toByteArray());
        return path;
    }

    @Test
    void exifOrientedJpegComesOutTurnedOnce() throws Exception {
        ConvertData jpeg = new ConvertData(exifJpeg(64, 32));
        ConvertData turned = target("turned.jpg");
        assertTrue(ImageConvert.convertToJpg(jpeg, turned, "transpose=1"));
        FileInfoData info = turned.getFileInfo();
        assertEquals(32, info.getVideoWidth());
        assertEquals(64, info.getVideoHeight());
    }

    @Test
    void probeOfNonMediaIsEmptyAndAStoppedConversionFails() throws Exception {
        Path text = Files.writeString(dir.resolve("notes.txt"), "not media");
        FileInfoData info = new ConvertData(text).getFileInfo();
        assertEquals("", info.getRawInfo());
        assertEquals(0, info.getVideoWidth());

        Path longVideo = dir.resolve("long.mp4");
        assertEquals(0, runFfmpeg("-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25:duration=60", "-c:v", "libx264",
                "-preset", "ultrafast", longVideo.toString()));
        ConvertData sourceData = new ConvertData(longVideo);
        sourceData.getProcData().setMaxWaitSec(120);
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
                () -> VideoConvert.convertToMpeg2Ts101(sourceData, target("stopped.ts")));
        while (!sourceData.getProcData().isRunning()) {
            Thread.sleep(20);
        }
        sourceData.getProcData().setExit(true);
        assertFalse(result.get());
        assertFalse(Files.exists(dir.resolve("stopped.ts")));
    }
}
