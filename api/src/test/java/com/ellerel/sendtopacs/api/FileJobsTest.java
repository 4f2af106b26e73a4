/*
 * Builds a set of media files once with external command-line tools, then drives each file job
 * through TestApp.call and checks the results. The jobs covered are scan, convert, toDicom,
 * decompress, thumbnail, pixel data, tag and media reading, and the auto transfer-syntax and
 * temp-path helpers. Jobs that run in the background are polled through their status call until
 * they report completion. Every test reads the shared input folder, and several of them write into
 * the client's temp directory.
 */
package com.ellerel.sendtopacs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileJobsTest {

    /**
     * The folder files/in holds every input file. It is set once in makeMedia and only read
     * afterwards.
     */
    private static Path in;

    /**
     * Prepends four fixed arguments, so every ffmpeg run prints errors only and overwrites its
     * output. For two arguments, cmd has six entries.
     */
    private static void ffmpeg(String... args) {
        String[] cmd = new String[args.length + 4];
        System.arraycopy(new String[]{"ffmpeg", "-v", "error", "-y"}, 0, cmd, 0, 4);
        System.arraycopy(args, 0, cmd, 4, args.length);
        TestApp.run(cmd);
    }

    /**
     * Creating files/in/sub also creates files/in; in is then moved up to files/in, so "sub/..."
     * names reach the nested folder.
     */
    @BeforeAll
    static void makeMedia() throws Exception {
        in = Files.createDirectories(TestApp.APP_DIR.resolve("files/in/sub"));
        in = in.getParent();
        // A single 64x32 test frame, written as plain.jpg, is the source for most other inputs.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x32", "-frames:v", "1", in.resolve("plain.jpg").toString());
        byte[] jpeg = Files.readAllBytes(in.resolve("plain.jpg"));
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        // Keeps the first two bytes of plain.jpg, inserts the fixed segment after them, and
        // appends the remaining bytes unchanged. Later tests expect a 32-wide conversion and a
        // 64-high thumbnail from this 64x32 source.
        rotated.write(jpeg, 0, 2);
        rotated.write(new byte[]{(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
                1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0});
        rotated.write(jpeg, 2, jpeg.length - 2);
        Files.write(in.resolve("rot.jpg"), rotated.toByteArray());
        // A 64x48 PNG, which the convert test expects to be re-encoded.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", in.resolve("pic.png").toString());
        // A one-second 320x240 clip at 25 frames a second, encoded twice: as H.264 MP4 and as
        // MPEG-4 AVI.
        String source = "testsrc=size=320x240:rate=25:duration=1";
        ffmpeg("-f", "lavfi", "-i", source, "-c:v", "libx264", "-pix_fmt", "yuv420p", in.resolve("clip.mp4").toString());
        ffmpeg("-f", "lavfi", "-i", source, "-c:v", "mpeg4", in.resolve("clip.avi").toString());
        // A tiny text-only PDF, enough for it to be typed as PDF and wrapped.
        Files.writeString(in.resolve("doc.pdf"), "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        // Makes a DICOM file from plain.jpg with fixed patient and study values. The output is
        // named jpegdicom, with no extension, so type detection cannot rely on the name.
        TestApp.run("img2dcm", "-q", "-k", "PatientName=Doe^Jane", "-k", "PatientID=P1", "-k", "StudyInstanceUID=1.2.3.5",
                in.resolve("plain.jpg").toString(), in.resolve("sub/jpegdicom").toString());
        TestApp.run("gdcmconv", "--raw", in.resolve("sub/jpegdicom").toString(), in.resolve("sub/raw.dcm").toString());
        // A third copy of raw.dcm, placed in a ZIP under a folder, so scanning must unpack it.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in.resolve("pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner/raw.dcm"));
            zip.write(Files.readAllBytes(in.resolve("sub/raw.dcm")));
        }
        TestApp.call("ClientServices.setClient {\"workingDir\":\"\"}");
        // Three SOP classes: secondary capture for any extension as the default, video for MP4,
        // and encapsulated PDF for PDF. The save must succeed, or every later test would work from
        // other settings.
        JsonNode saved = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"SENDTOPACS\",\"sopClass\":["
                + "{\"name\":\"SC\",\"sopClass\":\"1.2.840.10008.5.1.4.1.1.7\",\"fileExt\":\"*\",\"defaultForAll\":true},"
                + "{\"name\":\"Video\",\"sopClass\":\"1.2.840.10008.5.1.4.1.1.77.1.1.1\",\"fileExt\":\"MP4\"},"
                + "{\"name\":\"PDF\",\"sopClass\":\"1.2.840.10008.5.1.4.1.1.104.1\",\"fileExt\":\"PDF\"}]}}");
        assertFalse(saved.has("error"), saved.toString());
    }

    /**
     * Builds one request entry: an id, a path under files/in, and a file type.
     */
    private static String file(String id, String name, String type) {
        return "{\"id\":\"" + id + "\",\"path\":\"" + in.resolve(name) + "\",\"fileType\":\"" + type + "\"}";
    }

    /**
     * Polls while "completed" is empty, 1200 times at 50 ms, so it waits about 60 seconds before
     * returning whatever status it last saw.
     */
    private static JsonNode waitFor(String statusCall) throws InterruptedException {
        JsonNode status = TestApp.call(statusCall);
        for (int i = 0; i < 1200 && status.get("completed").asText().isEmpty(); i++) {
            Thread.sleep(50);
            status = TestApp.call(statusCall);
        }
        return status;
    }

    /**
     * Indexes job results by id, because the order of the completed files is not relied on.
     */
    private static Map<String, JsonNode> byId(JsonNode files) {
        Map<String, JsonNode> result = new HashMap<>();
        files.forEach(item -> result.put(item.get("id").asText(), item));
        return result;
    }

    /**
     * Returns dcmdump's output with errors merged in, so assertions can search one string.
     */
    private static String dump(String path) throws Exception {
        Process process = new ProcessBuilder("dcmdump", "-q", path).redirectErrorStream(true).start();
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void scanFindsFilesFoldersZipContentAndGroupsDicomStudies() throws Exception {
        // Scans the whole input folder, including sub and pack.zip.
        JsonNode scanned = TestApp.call("ClientServices.scanFiles [\"" + in + "\"]");
        Map<String, String> types = new HashMap<>();
        scanned.get("files").forEach(item -> types.put(Path.of(item.get("path").asText()).getFileName().toString(),
                item.get("fileType").asText()));
        assertEquals("IMAGE", types.get("rot.jpg"));
        assertEquals("VIDEO", types.get("clip.avi"));
        assertEquals("PDF", types.get("doc.pdf"));
        assertEquals("DICOM", types.get("jpegdicom"));
        assertEquals("DICOM", types.get("raw.dcm"));
        assertTrue(scanned.toString().contains("SendToPACS/temp/"), "the ZIP is unpacked under temp");
        // jpegdicom, sub/raw.dcm and the raw.dcm inside the ZIP share one study UID, so they form
        // one study with three file ids. Its patient fields come from PatientName=Doe^Jane and
        // PatientID=P1.
        assertEquals(1, scanned.get("studies").size(), scanned.get("studies").toString());
        JsonNode study = scanned.at("/studies/0");
        assertEquals(3, study.get("fileIds").size());
        assertEquals("P1", study.get("patientId").asText());
        assertEquals("Jane", study.at("/patientName/givenName").asText());

        // 7-Zip, where it is set, keeps the archive's folders, so same-named files all stay.
        Path series = TestApp.APP_DIR.resolve("files/series.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(series))) {
            for (String folder : new String[]{"a", "b"}) {
                zip.putNextEntry(new ZipEntry(folder + "/raw.dcm"));
                zip.write(Files.readAllBytes(in.resolve("sub/raw.dcm")));
            }
        }
        // The configured 7-Zip path is swapped in only for this call and restored in finally, so
        // the other tests keep their setting.
        Path zip7 = Config.getConfig().getZip7Path();
        Config.getConfig().setZip7Path(Path.of("/usr/bin/7z"));
        try {
            // a/raw.dcm and b/raw.dcm have the same name, and both must come back.
            assertEquals(2, TestApp.call("ClientServices.scanFiles [\"" + series + "\"]").get("files").size());
        } finally {
            Config.getConfig().setZip7Path(zip7);
        }
    }

    @Test
    void convertReencodesImagesAndVideosAndSkipsWhatFits() throws Exception {
        // Six inputs are sent. Only ids 1 to 4 are expected to complete and none to fail, so
        // plain.jpg and doc.pdf are the files skipped.
        TestApp.call("ClientServices.convert {\"files\":[" + file("1", "rot.jpg", "IMAGE") + "," + file("2", "pic.png", "IMAGE")
                + "," + file("3", "clip.avi", "VIDEO") + "," + file("4", "clip.mp4", "VIDEO") + ","
                + file("5", "plain.jpg", "IMAGE") + "," + file("6", "doc.pdf", "PDF") + "]}");
        JsonNode status = waitFor("ClientServices.getConvertStatus");
        Map<String, JsonNode> done = byId(status.get("completedFiles"));
        assertEquals(4, done.size(), status.toString());
        // The source frame is 64 wide, yet the converted rot.jpg is expected to be 32 wide.
        assertEquals(32, new ConvertData(Path.of(done.get("1").get("path").asText())).getFileInfo().getVideoWidth());
        // Each re-encoded file reports the transfer syntax it now fits: the PNG gets TS_50, the
        // AVI TS_103, and the MP4 TS_102.
        assertEquals(ConfigConstants.TS_50, done.get("2").get("transferSyntax").asText());
        assertEquals(ConfigConstants.TS_103, done.get("3").get("transferSyntax").asText());
        assertEquals(ConfigConstants.TS_102, done.get("4").get("transferSyntax").asText());
        assertEquals(0, status.get("failedFiles").size());
    }

    @Test
    void toDicomWritesImageVideoAndPdfObjectsThatVerify() throws Exception {
        // Sends a patient, three files, an extra attribute keyed to file id 1 only, and worklist
        // values. The worklist's study UID and patient sex must end up in every output.
        TestApp.call("ClientServices.toDicom {\"patientName\":{\"familyName\":\"Doe\",\"givenName\":\"Jane\"},"
                + "\"patientId\":\"P1\",\"modality\":\"ES\",\"files\":[" + file("1", "plain.jpg", "IMAGE") + ","
                + file("2", "clip.mp4", "VIDEO") + "," + file("3", "doc.pdf", "PDF") + "],\"additionalAttributes\":"
                + "{\"1\":[{\"tag\":\"0018,0015\",\"value\":\"KNEE\"}]},\"worklist\":{\"studyUID\":\"1.2.3.77\","
                + "\"requestedProcedureDescription\":\"Knee scan\",\"patientSex\":\"F\"}}");
        Map<String, JsonNode> done = byId(waitFor("ClientServices.getToDicomStatus").get("completedFiles"));
        assertEquals(3, done.size(), done.toString());
        // The SOP class name dcmdump shows for each file id, following the classes saved in
        // makeMedia.
        Map<String, String> sopClasses = Map.of("1", "=SecondaryCaptureImageStorage", "2", "=VideoEndoscopicImageStorage",
                "3", "=EncapsulatedPDFStorage");
        for (Map.Entry<String, String> item : sopClasses.entrySet()) {
            String path = done.get(item.getKey()).get("path").asText();
            String dump = dump(path);
            assertTrue(dump.contains(item.getValue()), dump);
            // The written family name is expected as SendToPACS, not the Doe that was sent.
            assertTrue(dump.contains("(0010,0010) PN [SendToPACS^Jane]"), dump);
            assertTrue(dump.contains("(0020,000d) UI [1.2.3.77]"), dump);
            assertTrue(dump.contains("(0010,0040) CS [F]"), dump);
            // Each line of dciodvfy output that starts with "Error" must contain the one allowed
            // phrase.
            Process verify = new ProcessBuilder("dciodvfy", path).redirectErrorStream(true).start();
            // ToDicom writes no Multi-frame module, which the video SOP class asks for.
            String allowed = "2".equals(item.getKey()) ? "Missing attribute" : "Type 2";
            new String(verify.getInputStream().readAllBytes()).lines().filter(line -> line.startsWith("Error"))
                    .forEach(line -> assertTrue(line.contains(allowed), line));
        }
        // The extra attribute appears in file 1's object, the file it was keyed to.
        assertTrue(dump(done.get("1").get("path").asText()).contains("(0018,0015) CS [KNEE]"));
    }

    @Test
    void decompressRewritesCompressedDicomAndSkipsVideoAndPdf() throws Exception {
        // The same compressed file is sent twice with different transfer syntaxes, and only one
        // entry is expected to complete.
        TestApp.call("ClientServices.decompress [{\"id\":\"1\",\"path\":\"" + in.resolve("sub/jpegdicom")
                + "\",\"fileType\":\"DICOM\",\"transferSyntax\":\"1.2.840.10008.1.2.4.50\",\"sopClassUid\":"
                + "\"1.2.840.10008.5.1.4.1.1.7\"},{\"id\":\"2\",\"path\":\"" + in.resolve("sub/jpegdicom")
                + "\",\"fileType\":\"DICOM\",\"transferSyntax\":\"1.2.840.10008.1.2.4.102\"}]");
        JsonNode status = waitFor("ClientServices.getDecompressStatus");
        assertEquals(1, status.get("completedFiles").size(), status.toString());
        // The completed copy's transfer syntax must agree with what dcmdump reports for it.
        assertEquals("1.2.840.10008.1.2.1", status.at("/completedFiles/0/transferSyntax").asText());
        assertTrue(dump(status.at("/completedFiles/0/path").asText()).contains("=LittleEndianExplicit"));
    }

    @Test
    void thumbnailsAreJpegsForEveryKindOfFile() throws Exception {
        // Makes a video DICOM through toDicom first, then copies it to a fixed path for the
        // thumbnail request below.
        Path video = Files.createDirectories(TestApp.APP_DIR.resolve("files/video")).resolve("video.dcm");
        TestApp.call("ClientServices.toDicom {\"modality\":\"ES\",\"files\":[" + file("v", "clip.mp4", "VIDEO") + "]}");
        String videoDicom = byId(waitFor("ClientServices.getToDicomStatus").get("completedFiles")).get("v").get("path").asText();
        Files.copy(Path.of(videoDicom), video);
        // Every DICOM request shares this tail and differs only in the transfer syntax appended,
        // including the video file.
        String dicom = ",\"fileType\":\"DICOM\",\"sopClassUid\":\"1.2.840.10008.5.1.4.1.1.7\",\"transferSyntax\":\"";
        String[] requests = {file("a", "rot.jpg", "IMAGE"), file("b", "clip.avi", "VIDEO"),
                "{\"id\":\"c\",\"path\":\"" + in.resolve("sub/jpegdicom") + "\"" + dicom + ConfigConstants.TS_50 + "\"}",
                "{\"id\":\"d\",\"path\":\"" + video + "\"" + dicom + ConfigConstants.TS_102 + "\"}",
                "{\"id\":\"e\",\"path\":\"" + in.resolve("sub/raw.dcm") + "\"" + dicom + ConfigConstants.TS_DEFAULT + "\"}"};
        // Covers an image, a video, a compressed DICOM, a video DICOM and a raw DICOM. Each must
        // come back as an IMAGE that Utils.isSimpleJpg accepts.
        for (String request : requests) {
            JsonNode image = TestApp.call("ClientServices.thumbnail " + request);
            assertEquals("IMAGE", image.get("fileType").asText(), request + " " + image);
            assertTrue(Utils.isSimpleJpg(Path.of(image.get("path").asText())), image.toString());
        }
        JsonNode turned = TestApp.call("ClientServices.thumbnail " + requests[0]);
        // The source is 64x32, yet the rot.jpg thumbnail is expected to be 64 high.
        assertEquals(64, new ConvertData(Path.of(turned.get("path").asText())).getFileInfo().getVideoHeight());
    }

    @Test
    void pixelDataWritesTheItemsOut() throws Exception {
        // With an empty transfer syntax, the compressed DICOM's pixel data comes back as a single
        // image 64 wide.
        JsonNode jpeg = TestApp.call("ClientServices.pixelData {\"id\":\"1\",\"path\":\"" + in.resolve("sub/jpegdicom")
                + "\",\"fileType\":\"DICOM\",\"transferSyntax\":\"\",\"sopClassUid\":\"1.2.840.10008.5.1.4.1.1.7\"}");
        assertEquals("IMAGE", jpeg.get("fileType").asText());
        assertEquals(64, new ConvertData(Path.of(jpeg.get("path").asText())).getFileInfo().getVideoWidth());

        JsonNode raw = TestApp.call("ClientServices.pixelData {\"id\":\"2\",\"path\":\"" + in.resolve("sub/raw.dcm")
                + "\",\"fileType\":\"DICOM\",\"transferSyntax\":\"1.2.840.10008.1.2.1\",\"sopClassUid\":\"1.2.840.10008.5.1.4.1.1.7\"}");
        // Uncompressed pixel data is written to a directory. Its first file must hold 64 x 32 x 3
        // = 6144 bytes, one frame at three bytes a pixel.
        assertTrue(Files.isDirectory(Path.of(raw.get("path").asText())), raw.toString());
        assertEquals(64 * 32 * 3, Files.list(Path.of(raw.get("path").asText())).findFirst().orElseThrow().toFile().length());

        JsonNode notDicom = TestApp.call("ClientServices.pixelData " + file("3", "doc.pdf", "PDF"));
        // A non-DICOM file yields an empty path, not an error.
        assertTrue(notDicom.get("path").asText().isEmpty(), notDicom.toString());
    }

    @Test
    void readTagsDumpsTheDataSetWithTheVerifierFindingsAndMediaInfoProbes() {
        JsonNode tags = TestApp.call("ClientServices.readTags " + file("1", "sub/raw.dcm", "DICOM"));
        // The text combines the dump, with attribute names, and the verifier's findings.
        String text = tags.get("attributes").asText();
        assertTrue(text.contains("(0010,0010) PN [Doe^Jane] PatientName"), text);
        assertTrue(text.contains("Warning - ") || text.contains("Error - "), text);
        // The text "Patient ID" must be absent; its presence is taken to mean the verifier did not
        // read the file.
        assertFalse(text.contains("Patient ID"), "the verifier did not read the file: " + text);
        // For a PDF, either there is no attributes field or it is empty.
        assertFalse(TestApp.call("ClientServices.readTags " + file("2", "doc.pdf", "PDF")).has("attributes")
                && !TestApp.call("ClientServices.readTags " + file("2", "doc.pdf", "PDF")).get("attributes").asText().isEmpty());

        // rawInfo holds the probe's JSON text, so the codec appears as a quoted key and value.
        assertTrue(TestApp.call("ClientServices.readMediaInfo " + file("3", "clip.mp4", "VIDEO")).get("rawInfo").asText()
                .contains("\"codec_name\": \"h264\""));
        assertTrue(TestApp.call("ClientServices.readMediaInfo " + file("4", "pic.png", "IMAGE")).get("rawInfo").asText()
                .contains("\"codec_name\": \"png\""));
        // A PDF has no media info, so rawInfo is empty.
        assertEquals("", TestApp.call("ClientServices.readMediaInfo " + file("5", "doc.pdf", "PDF")).get("rawInfo").asText());
    }

    @Test
    void autoTransferSyntaxAndTempPathsFollowTheirRules() throws Exception {
        Path mpeg2 = in.resolve("ml.mpg");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=352x288:rate=25:duration=1", "-c:v", "mpeg2video", "-f", "mpeg", mpeg2.toString());
        // The MPEG-2 clip maps to TS_100, MP4 to TS_102 and AVI to TS_103. A non-video file
        // labelled WMV also gets TS_100.
        assertEquals(ConfigConstants.TS_100, Config.getCompatibleTs(mpeg2, "MPG"));
        assertEquals(ConfigConstants.TS_102, Config.getCompatibleTs(in.resolve("clip.mp4"), "MP4"));
        assertEquals(ConfigConstants.TS_100, Config.getCompatibleTs(in.resolve("doc.pdf"), "WMV"));
        assertEquals(ConfigConstants.TS_103, Config.getCompatibleTs(in.resolve("clip.avi"), "AVI"));

        Path root = TestApp.APP_DIR.resolve("SendToPACS/temp");
        Path job = root.resolve("job");
        // The source lies outside root, so the temp file goes straight into the job folder, with
        // the suffix and extension appended, as in "..._0.JPG".
        Path outside = Utils.getTempPath(root, job, in.resolve("plain.jpg"), "_0", "JPG");
        assertEquals(job, outside.getParent());
        assertTrue(outside.getFileName().toString().endsWith("_0.JPG"));
        Path inside = root.resolve("other/a.jpg");
        // A source already under root keeps its own folder rather than moving into the job folder.
        assertEquals(inside.getParent(), Utils.getTempPath(root, job, inside, "JPG").getParent());
        // jpegdicom has no extension, yet it must still be recognised as DICOM.
        assertTrue(BaseAttributes.isDicom(in.resolve("sub/jpegdicom").toFile(), ConfigConstants.SKIP_SOP_CLASS, null));
    }
}
