package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.WorklistData;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkTest {

    @TempDir
    Path dir;

    private final List<Process> hosts = new ArrayList<>();

    @AfterEach
    void stopHosts() {
        hosts.forEach(Process::destroyForcibly);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a dcmtk server with the port as its last argument and waits until it listens. */
    private int start(String... command) throws Exception {
        int port = freePort();
        List<String> cmd = new ArrayList<>(List.of(command));
        cmd.add(Integer.toString(port));
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(command[0] + ".log").toFile()).start();
        hosts.add(process);
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(command[0] + " did not start");
    }

    private static ConnectionConfig config(String remoteAet, int port) {
        ConnectionConfig config = new ConnectionConfig();
        config.setLocalAET("SENDTOPACS");
        config.setRemoteAET(remoteAet);
        config.setRemoteHost("127.0.0.1");
        config.setRemotePort(port);
        return config;
    }

    private Path dump2dcm(Path target, String dump, String... options) throws Exception {
        Path file = dir.resolve("input.dump");
        Files.writeString(file, dump);
        List<String> cmd = new ArrayList<>(List.of("dump2dcm", "-q"));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of(file.toString(), target.toString()));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return target;
    }

    private Path image(String name, String patient, String patientId, String studyUid, String iuid) throws Exception {
        return dump2dcm(dir.resolve(name), "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [" + iuid + "]\n(0008,0020) DA [20240102]\n(0008,0060) CS [OT]\n"
                + "(0010,0010) PN [" + patient + "]\n(0010,0020) LO [" + patientId + "]\n"
                + "(0010,0030) DA [19800101]\n(0010,0040) CS [F]\n"
                + "(0020,000d) UI [" + studyUid + "]\n(0020,000e) UI [" + studyUid + ".1]\n"
                + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n"
                + "(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n"
                + "(7fe0,0010) OB 01\\02\\03\\04\n");
    }

    @Test
    void echoSucceedsAndFailsForClosedPortAndInvalidAeTitle() throws Exception {
        int port = start("storescp", "-aet", "STORESCP");
        assertTrue(EchoQuery.query(config("STORESCP", port), 5000));

        int closed = freePort();
        DicomToolServiceException refused = assertThrows(DicomToolServiceException.class,
                () -> EchoQuery.query(config("STORESCP", closed), 5000));
        assertTrue(refused.getMessage().contains("Failed to establish association"), refused.getMessage());
        IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> config("AN_AE_TITLE_TOO_LONG", port));
        assertEquals("Invalid remote AET: VR.AE, value=AN_AE_TITLE_TOO_LONG", invalid.getMessage());
    }

    @Test
    void storedFilesArriveIntactAndAMissingFileGetsItsError() throws Exception {
        Path received = Files.createDirectories(dir.resolve("received"));
        int port = start("storescp", "-aet", "STORESCP", "-od", received.toString(), "-uf");
        Path first = image("1.dcm", "Doe^Jane", "P1", "1.2.3.1", "1.2.3.1.1.1");
        Path second = dump2dcm(dir.resolve("2.dcm"), Files.readString(dir.resolve("input.dump"))
                .replace("1.2.3.1.1.1", "1.2.3.1.1.2"), "+ti");
        Map<String, String> results = new LinkedHashMap<>();
        StoreSCU store = new StoreSCU(config("STORESCP", port));
        store.query(List.of(first.toString(), dir.resolve("missing.dcm").toString(), second.toString()),
                (File file, String error) -> results.put(file.getName(), error), 5000);

        assertEquals(List.of("missing.dcm", "1.dcm", "2.dcm"), new ArrayList<>(results.keySet()));
        assertTrue(results.get("missing.dcm").startsWith("File do not exist"));
        assertEquals("", results.get("1.dcm"));
        assertEquals("", results.get("2.dcm"));
        Attributes stored = new org.dcm4che3.io.DicomInputStream(received.resolve("SC.1.2.3.1.1.2").toFile()).readDataset();
        assertEquals("Doe^Jane", stored.getString(Tag.PatientName));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, stored.getBytes(Tag.PixelData));
    }

    @Test
    void worklistMatchesByNameWildcardAndModalityAndReadsTheScheduledStep() throws Exception {
        Path aeDir = Files.createDirectories(dir.resolve("worklists").resolve("WLM"));
        Files.createFile(aeDir.resolve("lockfile"));
        for (String[] patient : new String[][]{{"Doe^Jane", "P1", "CT"}, {"Roe^Rick", "P2", "MR"}}) {
            dump2dcm(aeDir.resolve(patient[1] + ".wl"), "(0008,0005) CS [ISO_IR 100]\n"
                    + "(0008,0050) SH [ACC" + patient[1] + "]\n(0010,0010) PN [" + patient[0] + "]\n"
                    + "(0010,0020) LO [" + patient[1] + "]\n(0010,0030) DA [19800101]\n(0010,0040) CS [F]\n"
                    + "(0020,000d) UI [1.2.3." + patient[1].charAt(1) + "]\n(0032,1060) LO [Procedure]\n"
                    + "(0040,0100) SQ (Sequence with explicit length #=1)\n  (fffe,e000) na (Item with explicit length #=6)\n"
                    + "    (0008,0060) CS [" + patient[2] + "]\n    (0040,0001) AE [MODALITY]\n"
                    + "    (0040,0002) DA [20240102]\n    (0040,0003) TM [101500]\n"
                    + "    (0040,0007) LO [Step]\n    (0040,0009) SH [SPS" + patient[1] + "]\n"
                    + "  (fffe,e00d) na (ItemDelimitationItem for re-encoding)\n"
                    + "(fffe,e0dd) na (SequenceDelimitationItem for re-encod.)\n"
                    + "(0040,1001) RP [RP1]\n".replace("RP [", "SH ["), "+te");
        }
        int port = start("wlmscpfs", "-dfp", dir.resolve("worklists").toString());

        List<WorklistData> byName;
        try (WorklistQuery query = new WorklistQuery(config("WLM", port))) {
            byName = query.setCharset("ISO_IR 100").setPatientName("Do*").getQueryResult();
        }
        assertEquals(1, byName.size());
        WorklistData jane = byName.get(0);
        assertEquals("Jane", jane.getPatientName().getGivenName());
        assertEquals("1.2.3.1", jane.getStudyUID());
        assertEquals("SPSP1", jane.getScheduledProcedureStepSequence().get(0).getScheduledProcedureStepID());
        assertEquals("101500", jane.getScheduledProcedureStepSequence().get(0).getScheduledProcedureStepStartTime());
        assertTrue(WorklistQuery.checkWorklistErrors(jane).isEmpty());

        try (WorklistQuery query = new WorklistQuery(config("WLM", port))) {
            List<WorklistData> byModality = query.setModality("MR").getQueryResult();
            assertEquals(List.of("P2"), byModality.stream().map(WorklistData::getPatientID).toList());
        }
    }

    @Test
    void studyRootQueryFindsThePatientAndAPeerWithoutWorklistSaysSo() throws Exception {
        Path db = Files.createDirectories(dir.resolve("db"));
        Files.writeString(dir.resolve("dcmqrscp.cfg"), "NetworkTCPPort = 104\nMaxPDUSize = 16384\n"
                + "MaxAssociations = 16\nHostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
                + "AETable BEGIN\nQRSCP " + db + " RW (10, 1024mb) ANY\nAETable END\n");
        Path file = image("q.dcm", "Doe^Jane", "P1", "1.2.3.7", "1.2.3.7.1.1");
        assertEquals(0, new ProcessBuilder("dcmqridx", db.toString(), file.toString()).inheritIO().start().waitFor());
        int port = start("dcmqrscp", "-c", dir.resolve("dcmqrscp.cfg").toString());

        List<Attributes> found;
        try (QueryLevel query = new QueryLevel(config("QRSCP", port))) {
            query.setCharset("").setAttributes(QueryLevel.PATIENT_KEYS);
            query.setPatientName("Doe*");
            query.getCfind().setInformationModel(InformationModel.STUDY_ROOT, CFind.IVR_LE_FIRST);
            found = query.getQueryResult();
        }
        assertEquals(1, found.size());
        assertEquals("P1", WorklistQuery.parseWorklist(found.get(0)).getPatientID());
        try (QueryLevel query = new QueryLevel(config("QRSCP", port))) {
            query.setCharset("").setAttributes(QueryLevel.PATIENT_KEYS);
            query.getCfind().setInformationModel(InformationModel.PATIENT_ROOT, CFind.IVR_LE_FIRST);
            query.getCfind().setLevel("patient");
            assertEquals("Doe^Jane", query.getQueryResult().get(0).getString(Tag.PatientName));
        }

        int storePort = start("storescp", "-aet", "STORESCP");
        DicomToolServiceException unsupported = assertThrows(DicomToolServiceException.class,
                () -> new WorklistQuery(config("STORESCP", storePort)).getQueryResult());
        assertEquals("Modality Worklist not supported by STORESCP", unsupported.getMessage());
    }
}
