/*
 * Runs tcscan end to end. Each test builds DICOM files with the external dump2dcm command under a
 * JUnit temporary folder, then either calls TCScan.main in this JVM or starts it as a separate
 * process. It then checks the tab-separated index written, or the exit status and console text.
 * Index lines are expected in file-name order, with absent values written as a single space.
 */
package org.dcm4che3.tool.tcscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCScanTest {

    @TempDir
    Path dir;

    /**
     * Writes a text dump of a Secondary Capture object with modality OT, a one-item sequence and
     * two pixel words, then converts it into in/<name> with dump2dcm, found through the PATH. An
     * empty patientLine leaves out patient attributes, and a null studyUid leaves out the study
     * UID.
     */
    private Path dump2dcm(String name, String patientLine, String studyUid, String... options) throws Exception {
        Path dump = dir.resolve(name + ".dump");
        // The SOP instance UID is built from the name's hash code.
        Files.writeString(dump, "(0008,0016) UI =SecondaryCaptureImageStorage\n"
                + "(0008,0018) UI [1.2.3." + name.hashCode() + "]\n"
                + "(0008,0060) CS [OT]\n" + patientLine
                + (studyUid == null ? "" : "(0020,000d) UI [" + studyUid + "]\n")
                + "(0040,0275) SQ (Sequence with undefined length #=1)\n"
                + "  (fffe,e000) na (Item with undefined length #=1)\n"
                + "    (0040,0009) SH [SPS1]\n"
                + "  (fffe,e00d) na (ItemDelimitationItem)\n"
                + "(fffe,e0dd) na (SequenceDelimitationItem)\n"
                + "(7fe0,0010) OW 0000\\0001\n", StandardCharsets.ISO_8859_1);
        Path out = dir.resolve("in").resolve(name);
        Files.createDirectories(out.getParent());
        List<String> cmd = new java.util.ArrayList<>(List.of("dump2dcm", "-q"));
        cmd.addAll(List.of(options));
        cmd.addAll(List.of(dump.toString(), out.toString()));
        // A non-zero exit from dump2dcm fails the test here, before any scan runs.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    @Test
    void scanWritesOneLinePerDicomFileWithPatientName() throws Exception {
        dump2dcm("explicit.dcm", "(0010,0010) PN [Doe^Jane]\n", "1.2.3.1", "-e", "+te");
        dump2dcm("implicit", "(0010,0010) PN [Roe^Rick]\n(0010,0020) LO [P2]\n", "1.2.3.2", "+ti");
        dump2dcm("bare.raw", "(0010,0010) PN [Doe^Jane]\n", "1.2.3.1", "-F", "+ti");
        dump2dcm("noname.dcm", "", "1.2.3.1");
        dump2dcm("nostudy.dcm", "(0010,0010) PN [Poe^Pat]\n", null);
        Files.writeString(dir.resolve("in").resolve("notes.txt"), "not a DICOM file");

        // The temporary-folder and prefix options together are expected to put the index at
        // dir/index.tsv.
        TCScan.main(new String[]{"--tmp-file-dir", dir.toString(), "--tmp-file-prefix", "index.tsv",
                dir.resolve("in").toString()});

        List<String[]> lines = Files.readAllLines(dir.resolve("index.tsv")).stream()
                .map(line -> line.split("\t", -1)).collect(Collectors.toList());
        // Six files give four lines: notes.txt is not DICOM, and noname.dcm, which has no patient
        // name, is expected to be left out.
        assertEquals(4, lines.size());
        // The limit -1 keeps trailing empty columns, so the count is exact.
        lines.forEach(columns -> assertEquals(12, columns.length));
        String[] bare = lines.get(0);
        assertTrue(bare[4].endsWith("bare.raw"));
        // A bare data set has no file meta, so it is expected at position 0 with implicit VR
        // little endian.
        assertEquals("1.2.840.10008.1.2", bare[2]);
        assertEquals("0", bare[3]);
        String[] explicit = lines.get(1);
        assertEquals("1.2.840.10008.5.1.4.1.1.7", explicit[1]);
        assertEquals("1.2.840.10008.1.2.1", explicit[2]);
        // Columns 5, 6, 7 and 11 hold study UID, patient name, patient ID and modality.
        assertEquals(List.of("1.2.3.1", "Doe^Jane", " ", "OT"),
                List.of(explicit[5], explicit[6], explicit[7], explicit[11]));
        String[] implicit = lines.get(2);
        assertEquals("1.2.840.10008.1.2", implicit[2]);
        assertEquals(List.of("1.2.3.2", "Roe^Rick", "P2"), List.of(implicit[5], implicit[6], implicit[7]));
        // After the 128-byte preamble, the 4-byte DICM marker and the file meta, the data set
        // position must exceed 132.
        assertTrue(Long.parseLong(implicit[3]) > 132);
        String[] noStudy = lines.get(3);
        assertTrue(noStudy[4].endsWith("nostudy.dcm"));
        assertEquals(List.of(" ", "Poe^Pat"), List.of(noStudy[5], noStudy[6]));
    }

    @Test
    void noFileArgumentsEndQuietly() throws Exception {
        TCScan.main(new String[]{"--tmp-file-dir", dir.toString()});
        // With no path arguments, main must return without creating dir/tcscan-.
        assertFalse(Files.exists(dir.resolve("tcscan-")));
    }

    /**
     * A separate JVM with this JVM's java binary and class path lets the exit code and streams be
     * read.
     */
    private Process run(String... args) throws IOException {
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), TCScan.class.getName()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).start();
    }

    @Test
    void unknownOptionEndsWithTryLineAndHelpPrintsUsage() throws Exception {
        Process bad = run("--bogus");
        assertEquals(2, bad.waitFor());
        String err = new String(bad.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(err.startsWith("tcscan: Unrecognized option: --bogus"), err);
        assertTrue(err.contains("Try `tcscan --help'"), err);

        Process help = run("-h");
        assertEquals(0, help.waitFor());
        String out = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.startsWith("usage: tcscan"), out);
        assertTrue(out.contains("--tmp-file-prefix"), out);
    }
}
