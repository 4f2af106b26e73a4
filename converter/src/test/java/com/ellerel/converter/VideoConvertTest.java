/*
 * Builds a one-second 320x240 AVI source with the system ffmpeg, then runs every conversion and
 * checks its output against VideoTsValidation. It also covers MP4 faststart optimisation, a still
 * frame, the probe of a non-media file and a conversion stopped through its ProcessData. All files
 * live in one temporary folder shared by the tests.
 */
package com.ellerel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoConvertTest {

    @TempDir
    static Path dir;

    private static Path source;

    @BeforeAll
    static void makeSource() throws Exception {
        // Conversions run /usr/bin/ffmpeg, while the source and the helper below call the ffmpeg
        // on the PATH.
        Ffmpeg.setFfmpegDirectoryPath(Path.of("/usr/bin"));
        source = dir.resolve("source.avi");
        // An exit code of 0 is required. The lavfi test pattern and sine tone give 25 frames of
        // MPEG-4 Part 2 video with MP3 audio.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
                "-c:v", "mpeg4", "-c:a", "mp3", source.toString()).inheritIO().start().waitFor());
    }

    private static ConvertData target(String name) {
        return new ConvertData(dir.resolve(name));
    }

    @Test
    void eachConversionFitsItsTransferSyntaxAndTheSourceFitsNone() {
        // Each row holds a conversion, its target file name and the strict check its output must
        // pass.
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
            // Each case gets its own source with a 120-second limit, because Ffmpeg.run fails a
            // run that takes the whole limit.
            ConvertData sourceData = new ConvertData(source);
            sourceData.getProcData().setMaxWaitSec(120);
            ConvertData output = target((String) item[1]);
            assertTrue(convert.test(sourceData, output), (String) item[1]);
            assertTrue(valid.test(output), output.getFileInfo().toString());
            // The source fails every check, since its codec is neither mpeg2video nor h264.
            assertFalse(valid.test(new ConvertData(source)), (String) item[1]);
        }
        // Built over the file already written, this probe check looks only at codec, profile and
        // level.
        assertTrue(VideoTsValidation.isCorrectTs100(target("100.ts"), true, false));
        // The 102 output keeps 320x240, because the fit filter takes min(1920,320) and
        // min(1080,240), and that is not a BD frame size even for a probe.
        assertFalse(VideoTsValidation.isCorrectTs103(target("102.mp4"), true, false));
        // The source height 240 is at most 720, so the 103 output is 1280x720 at 24 fps. That
        // passes the 102 limits of 1920x1080, 60 fps and level 41 or lower.
        assertTrue(VideoTsValidation.isCorrectTs102(target("103.mp4"), false));
    }

    @Test
    void quickMp4IsOptimisedAfterOptimiseAndGivesAStillImage() {
        ConvertData sourceData = new ConvertData(source);
        sourceData.getProcData().setMaxWaitSec(60);
        ConvertData plain = target("plain.mp4");
        // Without +faststart, ffmpeg writes moov after mdat, so this file is not optimised. -an
        // leaves only the video stream.
        assertEquals(0, runFfmpeg("-i", source.toString(), "-c:v", "libx264", "-an", plain.getPath().toString()));
        assertTrue(VideoTsValidation.isVideoMp4(plain));
        assertFalse(VideoInfo.isVideoOptimised(plain.getPath()));

        ConvertData optimised = target("optimised.mp4");
        assertTrue(VideoConvert.optimiseVideo(plain, optimised));
        assertTrue(VideoInfo.isVideoOptimised(optimised.getPath()));
        // The copy holds one video stream and nothing else, since the audio map ends in "?" and
        // the source had no audio.
        assertTrue(optimised.getFileInfo().isCleanData());

        ConvertData quick = target("quick.mp4");
        assertTrue(VideoConvert.convertQuickToMpeg4(sourceData, quick));
        assertTrue(VideoTsValidation.isVideoMp4(quick));
        ConvertData still = target("still.jpg");
        // 500 ms becomes "-ss 0.500". With the format empty, the .jpg extension picks the encoder.
        assertTrue(VideoConvert.videoToImage(quick, still, 500, ""));
        assertEquals(320, still.getFileInfo().getVideoWidth());
    }

    /**
     * Prepends "-v error -y" so that targets are overwritten. It returns the exit code and wraps
     * checked exceptions so it can be called inside assertions.
     */
    private static int runFfmpeg(String... args) {
        try {
            List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
            cmd.addAll(List.of(args));
            return new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void probeOfNonMediaIsEmptyAndAStoppedConversionFails() throws Exception {
        Path text = Files.writeString(dir.resolve("notes.txt"), "not media");
        FileInfoData info = new ConvertData(text).getFileInfo();
        assertEquals("", info.getRawInfo());
        assertEquals(0, info.getVideoWidth());

        Path longVideo = dir.resolve("long.mp4");
        // A 60-second 1280x720 source makes the conversion run long enough to be stopped.
        assertEquals(0, runFfmpeg("-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25:duration=60", "-c:v", "libx264",
                "-preset", "ultrafast", longVideo.toString()));
        ConvertData sourceData = new ConvertData(longVideo);
        sourceData.getProcData().setMaxWaitSec(120);
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
                () -> VideoConvert.convertToMpeg2Ts101(sourceData, target("stopped.ts")));
        // Ffmpeg.run clears the exit flag before starting, so the flag is only set once the
        // process reports that it runs.
        while (!sourceData.getProcData().isRunning()) {
            Thread.sleep(20);
        }
        sourceData.getProcData().setExit(true);
        // A set exit flag makes Ffmpeg.run return false and delete the target, which the next line
        // checks.
        assertFalse(result.get());
        assertFalse(Files.exists(dir.resolve("stopped.ts")));
    }
}
