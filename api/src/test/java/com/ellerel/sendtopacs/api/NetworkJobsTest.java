package com.ellerel.sendtopacs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.types.ForwardData;
import com.ellerel.sendtopacs.api.exception.ForbidException;
import com.ellerel.utils.ObjectUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkJobsTest {

    private static Path dir;
    private static Path received;
    private static int store;
    private static int worklist;
    private static int query;
    private static int web;

    static Path dump2dcm(Path target, String dump, String... options) throws IOException {
        Path file = Files.writeString(Files.createTempFile("input", ".dump"), dump);
        List<String> cmd = new ArrayList<>(List.of("dump2dcm", "-q"));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of(file.toString(), target.toString()));
        TestApp.run(cmd.toArray(new String[0]));
        return target;
    }

    static Path image(Path target, String patient, String patientId, String iuid) throws IOException {
        return dump2dcm(target, "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + iuid + "]\n"
                + "(0008,0020) DA [20240102]\n(0008,0060) CS [OT]\n(0010,0010) PN [" + patient + "]\n"
                + "(0010,0020) LO [" + patientId + "]\n(0020,000d) UI [1.2.3.7]\n(0020,000e) UI [1.2.3.7.1]\n"
                + "(7fe0,0010) OB 01\\02\\03\\04\n");
    }

    @BeforeAll
    static void startServers() throws Exception {
        dir = Files.createDirectories(TestApp.APP_DIR.resolve("network"));
        received = Files.createDirectories(dir.resolve("received"));
        store = TestApp.start(dir, "storescp", "+xa", "-aet", "STORESCP", "-od", received.toString());

        Path wlDir = Files.createDirectories(dir.resolve("worklists/WLM"));
        Files.createFile(wlDir.resolve("lockfile"));
        for (String[] p : new String[][]{{"Doe^Jane", "P1", "CT"}, {"Roe^Rick", "P2", "MR"}}) {
            dump2dcm(wlDir.resolve(p[1] + ".wl"), "(0008,0005) CS [ISO_IR 100]\n(0008,0050) SH [A" + p[1] + "]\n"
                    + "(0010,0010) PN [" + p[0] + "]\n(0010,0020) LO [" + p[1] + "]\n(0010,0030) DA [19800101]\n"
                    + "(0010,0040) CS [F]\n(0020,000d) UI [1.2.3." + p[1].charAt(1) + "]\n(0032,1060) LO [Knee]\n"
                    + "(0040,0100) SQ (Sequence with explicit length #=1)\n  (fffe,e000) na (Item)\n"
                    + "    (0008,0060) CS [" + p[2] + "]\n    (0040,0001) AE [MOD]\n    (0040,0002) DA [20240102]\n"
                    + "    (0040,0003) TM [1015]\n    (0040,0007) LO [Step]\n    (0040,0009) SH [S" + p[1] + "]\n"
                    + "  (fffe,e00d) na\n(fffe,e0dd) na\n(0040,1001) SH [RP" + p[1] + "]\n", "+te");
        }
        worklist = TestApp.start(dir, "wlmscpfs", "-dfp", dir.resolve("worklists").toString());

        Path db = Files.createDirectories(dir.resolve("db"));
        Files.writeString(dir.resolve("dcmqrscp.cfg"), "NetworkTCPPort = 104\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
                + "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\n"
                + "QRSCP " + db + " RW (10, 1024mb) ANY\nAETable END\n");
        for (String i : new String[]{"1", "2"}) {
            TestApp.run("dcmqridx", db.toString(), image(dir.resolve("q" + i + ".dcm"), "Doe^Jane", "P9", "1.2.3.7.1." + i).toString());
        }
        query = TestApp.start(dir, "dcmqrscp", "-c", dir.resolve("dcmqrscp.cfg").toString());

        Path patients = Files.writeString(dir.resolve("patients.txt"), "P1;Doe;Jane;19800101;F\nP2;Roe;Rick;19700202;M\n");
        web = TestApp.start(dir, "java", TestApp.ROOT.resolve("stubs/web-worklist/WebWorklistServer.java").toString(),
                patients.toString());

        // The client's settings where ApiServices reads them too: in the public directory.
        TestApp.call("ClientServices.setClient {\"workingDir\":\"\"}");
        JsonNode saved = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"SENDTOPACS\"},"
                + "\"pacs\":[{\"id\":\"pacs1\",\"aet\":\"STORESCP\",\"address\":\"127.0.0.1\",\"port\":" + store + "}],"
                + "\"worklist\":[{\"id\":\"wl1\",\"aet\":\"WLM\",\"address\":\"127.0.0.1\",\"port\":" + worklist + "},"
                + "{\"id\":\"qr\",\"aet\":\"QRSCP\",\"address\":\"127.0.0.1\",\"port\":" + query + ",\"charset\":\"\"},"
                + "{\"id\":\"web\",\"aet\":\"WEB\",\"address\":\"http://127.0.0.1:" + web + "/worklist?query=\",\"port\":80}]}");
        assertFalse(saved.has("error"), saved.toString());
    }

    @Test
    void echoSucceedsAndReportsAClosedPortAndABadAeTitle() throws Exception {
        String peer = "\"remoteHost\":\"127.0.0.1\",\"remotePort\":";
        assertEquals("Echo Succeeded", TestApp.call("ApiServices.makeEcho {\"remoteAet\":\"STORESCP\"," + peer + store + "}")
                .get("messageData").asText());
        assertTrue(TestApp.call("ApiServices.makeEcho {\"remoteAet\":\"STORESCP\"," + peer + TestApp.freePort() + "}")
                .get("error").asText().startsWith("Failed to establish association"));
        assertEquals("Invalid remote AET: VR.AE, value=AN_AE_TITLE_TOO_LONG",
                TestApp.call("ApiServices.makeEcho {\"remoteAet\":\"AN_AE_TITLE_TOO_LONG\"," + peer + store + "}")
                        .get("error").asText());
    }

    @Test
    void worklistsAreQueriedByDicomWorklistQueryAndWeb() {
        JsonNode byName = TestApp.call("ClientServices.worklist {\"deviceId\":\"wl1\",\"patientName\":\"Do\","
                + "\"patientNameWildCard\":true}");
        assertEquals(1, byName.size(), byName.toString());
        assertEquals("P1", byName.at("/0/patientID").asText());
        assertEquals("SP1", byName.at("/0/scheduledProcedureStepSequence/0/scheduledProcedureStepID").asText());
        assertEquals(0, byName.at("/0/errors").size(), byName.toString());

        JsonNode byModality = TestApp.call("ApiServices.worklist {\"deviceData\":{\"aet\":\"WLM\",\"address\":\"127.0.0.1\","
                + "\"port\":" + worklist + ",\"charset\":\"ISO_IR 100\"},\"modality\":\"MR\"}");
        assertEquals("P2", byModality.get("patientID").asText(), byModality.toString());
        assertEquals("Modality Worklist not supported by STORESCP", TestApp.call("ApiServices.worklist {\"deviceData\":"
                + "{\"aet\":\"STORESCP\",\"address\":\"127.0.0.1\",\"port\":" + store + "}}").get("error").asText());

        JsonNode patients = TestApp.call("ClientServices.worklist {\"deviceId\":\"qr\",\"rootModel\":\"STUDY\","
                + "\"patientName\":\"Doe\",\"patientNameWildCard\":true}");
        assertEquals(1, patients.size(), patients.toString());
        assertEquals("P9", patients.at("/0/patientID").asText());

        JsonNode fromWeb = TestApp.call("ClientServices.worklist {\"deviceId\":\"web\",\"patientName\":\"R\","
                + "\"patientNameWildCard\":true}");
        assertEquals(1, fromWeb.size(), fromWeb.toString());
        assertEquals("Rick", fromWeb.at("/0/patientName/givenName").asText());
        assertEquals("1970-02-02", fromWeb.at("/0/patientBirthDate").asText());
    }

    private static JsonNode waitForward() throws InterruptedException {
        JsonNode status = TestApp.call("ClientServices.getForwardStatus");
        for (int i = 0; i < 200 && status.get("completed").asText().isEmpty(); i++) {
            Thread.sleep(50);
            status = TestApp.call("ClientServices.getForwardStatus");
        }
        return status;
    }

    @Test
    void forwardSendsFilesAndReportsThoseThatFail() throws Exception {
        Path one = image(dir.resolve("f1.dcm"), "Doe^Jane", "P1", "1.2.3.8.1");
        Path notDicom = Files.writeString(dir.resolve("f2.dcm"), "not DICOM");
        TestApp.call("ClientServices.forward {\"deviceId\":\"pacs1\",\"files\":[{\"id\":\"1\",\"path\":\"" + one
                + "\",\"fileType\":\"DICOM\"},{\"id\":\"2\",\"path\":\"" + dir.resolve("missing.dcm")
                + "\",\"fileType\":\"DICOM\"},{\"id\":\"3\",\"path\":\"" + notDicom + "\",\"fileType\":\"DICOM\"}]}");
        JsonNode status = waitForward();
        assertEquals("1", status.at("/completedFiles/0/id").asText(), status.toString());
        assertEquals(2, status.get("failedFiles").size(), status.toString());
        assertTrue(Files.exists(received.resolve("SC.1.2.3.8.1")));
    }

    @Test
    void aSecondForwardIsRefusedWhileOneRunsAndCloseStopsIt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Path file = image(dir.resolve("f3.dcm"), "Doe^Jane", "P1", "1.2.3.8.3");
            String request = "{\"deviceData\":{\"aet\":\"SILENT\",\"address\":\"127.0.0.1\",\"port\":"
                    + silent.getLocalPort() + "},\"files\":[{\"id\":\"1\",\"path\":\"" + file + "\",\"fileType\":\"DICOM\"}]}";
            TestApp.call("ClientServices.forward " + request);
            Thread.sleep(500);
            ForwardData data = ObjectUtils.parseJson(request, ForwardData.class);
            assertThrows(ForbidException.class, () -> ClientServices.client.getForward().send(data));
            TestApp.call("ClientServices.forwardClose");
            JsonNode status = waitForward();
            assertEquals(0, status.get("completedFiles").size(), status.toString());
        }
    }

    @Test
    void convertDicomSendConvertsFilesAndFoldersSendsThemAndCleansTemp() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in/folder"));
        TestApp.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1",
                dir.resolve("in/img.jpg").toString());
        TestApp.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1",
                in.resolve("img.png").toString());
        Files.writeString(in.resolve("doc.pdf"), "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        image(in.resolve("x.dcm"), "Doe^Jane", "P1", "1.2.3.8.4");

        Path temp = TestApp.APP_DIR.resolve("SendToPACS/temp");
        List<Path> before;
        try (var files = Files.walk(temp)) {
            before = files.toList();
        }
        JsonNode status = TestApp.call("ApiServices.convertDicomSend {\"deviceId\":\"pacs1\",\"patientId\":\"PX\","
                + "\"patientName\":{\"familyName\":\"Test\",\"givenName\":\"Pat\"},\"fileList\":[\"" + dir.resolve("in/img.jpg")
                + "\",\"" + in + "\"]}");
        assertEquals(4, status.get("completedFiles").size(), status.toString());
        assertEquals(0, status.get("failedFiles").size(), status.toString());
        assertTrue(Files.exists(received.resolve("SC.1.2.3.8.4")));
        try (var files = Files.list(received)) {
            assertEquals(1, files.filter(path -> path.getFileName().toString().startsWith("PDF.")).count());
        }
        try (var left = Files.walk(temp)) {
            assertEquals(before, left.toList());
        }
    }
}
