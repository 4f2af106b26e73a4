/*
 * Scans the DICOM files named on the command line and writes one tab-separated line for each file
 * it accepts to an output file. main parses the options and copies the directory, prefix and
 * suffix options onto a TCScan instance. It then calls scanFiles, which opens the output file and
 * passes each file found by DicomFiles.scan to addFile through a callback. addFile takes UIDs from
 * the file meta information and patient and study fields from the dataset, and filesScanned counts
 * the lines written so main can report them with the elapsed time.
 */
package org.dcm4che3.tool.tcscan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.tool.common.CLIUtils;
import org.dcm4che3.tool.common.DicomFiles;

public class TCScan {

    /**
     * Messages, usage text and option descriptions are looked up in the storescu message bundle,
     * so keys such as "scanning", "scanned" and "tmp-file-dir" must exist there.
     */
    private static ResourceBundle rb =
            ResourceBundle.getBundle("org.dcm4che3.tool.storescu.messages");

    private final AAssociateRQ rq = new AAssociateRQ();
    private Attributes attrs;
    private String uidSuffix;
    private boolean relExtNeg;
    private int priority;

    private String tmpPrefix = "tcscan-";
    private String tmpSuffix;
    private File tmpDir;
    private File tmpFile;

    private Association as;

    private long totalSize;
    /**
     * Incremented once for each line addFile writes and never reset, so repeated scanFiles calls
     * on one instance keep adding to it.
     */
    private int filesScanned;


    public TCScan() throws IOException {
        // Verification SOP Class with Implicit VR Little Endian
        rq.addPresentationContext(new PresentationContext(1, "1.2.840.10008.1.1",
                new String[] { "1.2.840.10008.1.2" }));
    }

    public Attributes getAttributes() {
        return attrs;
    }

    public void setAttributes(Attributes attrs) {
        this.attrs = attrs;
    }
    public void setTmpFile(File tmpFile) {
        this.tmpFile = tmpFile;
    }

    /**
     * Specifies the name of the file the scan results are written to.
     *
     * @param pre The file name
     */
    public final void setTmpFilePrefix(String pre) {
        tmpPrefix = pre;
    }

    /**
     * Specifies the suffix of the temporary file.
     *
     * @param suf The suffix string
     */
    public final void setTmpFileSuffix(String suf) {
        tmpSuffix = suf;
    }

    /**
     * Specifies the directory in which the file will be created.
     *
     * @param dir The directory in which the file is to be created
     */
    public final void setTmpFileDirectory(File dir) {
        tmpDir = dir;
    }

    private static CommandLine parseComandLine(String[] args)
            throws ParseException {
        Options opts = new Options();
        CLIUtils.addCommonOptions(opts);

        addTmpFileOptions(opts);

        return CLIUtils.parseComandLine(args, opts, rb, TCScan.class);
    }

    /**
     * Registers three long-only options that each take one argument; configureTmpFile reads their
     * values back under the same names.
     */
    public static void addTmpFileOptions(Options opts) {
        opts.addOption(Option.builder()
                .hasArg().argName("directory")
                .desc(rb.getString("tmp-file-dir"))
                .longOpt("tmp-file-dir").build());
        opts.addOption(Option.builder()
                .hasArg()
                .argName("prefix")
                .desc(rb.getString("tmp-file-prefix"))
                .longOpt("tmp-file-prefix")
                .build());
        opts.addOption(Option.builder()
                .hasArg()
                .argName("suffix")
                .desc(rb.getString("tmp-file-suffix"))
                .longOpt("tmp-file-suffix")
                .build());
    }

    public static void main(String[] args) {
        try {
            CommandLine cl = parseComandLine(args);
            TCScan tcscan = new TCScan();
            configureTmpFile(tcscan, cl);
            List<String> argList = cl.getArgList();

            // With no file arguments the tool returns quietly and no output file is created, since
            // scanFiles is the only place that opens it.
            if (argList.isEmpty())
                return;

            System.out.println(rb.getString("scanning"));

            long t1 = System.currentTimeMillis();
            tcscan.scanFiles(argList);
            long t2 = System.currentTimeMillis();
            // filesScanned counts only files that addFile accepted, so this is the number of lines
            // written.
            int scanned = tcscan.filesScanned;


            System.out.println();
            // Reports seconds as a float and milliseconds per file by integer division, e.g. 4
            // files in 2500 ms print 2.5 and 625; with zero files that long division would throw
            // ArithmeticException.
            if (scanned != 0 ) {
                System.out.println(MessageFormat.format(rb.getString("scanned"),
                        scanned, (t2-t1)/1000F, (t2-t1)/scanned));
            }
        } catch (ParseException e) {
            System.err.println("tcscan: " + e.getMessage());
            System.err.println(rb.getString("try"));
            // Both failure paths exit with status 2, but only a parse error prints the usage hint.
            System.exit(2);
        } catch (Exception e) {
            System.err.println("tcscan: " + e.getMessage());
            e.printStackTrace();
            System.exit(2);
        }
    }

    private static void configureTmpFile(TCScan tcscan, CommandLine cl) {
        if (cl.hasOption("tmp-file-dir"))
            tcscan.setTmpFileDirectory(
                    new File(cl.getOptionValue("tmp-file-dir")));
        // The prefix defaults to "tcscan-" when the option is absent, while the suffix stays null.
        tcscan.setTmpFilePrefix(cl.getOptionValue("tmp-file-prefix", "tcscan-"));
        tcscan.setTmpFileSuffix(cl.getOptionValue("tmp-file-suffix"));
    }



    public void scanFiles(List<String> fnames) throws IOException {
        scanFiles(fnames, true);
    }

    public void scanFiles(final List<String> fnames, final boolean catBlobs) throws IOException {
        // The output path is built only from tmpDir and tmpPrefix; without a directory option
        // tmpDir is null, so the name resolves against the working directory, and an existing file
        // of that name is overwritten.
        tmpFile = new File(tmpDir, tmpPrefix);
        // Lines are encoded with the platform default charset.
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(tmpFile)));
        try {
            DicomFiles.scan(fnames, catBlobs, new DicomFiles.Callback() {
                @Override
                public boolean dicomFile(File f, Attributes fmi, long dsPos, Attributes ds) throws IOException {
                    // A rejected file returns false to DicomFiles.scan and is not counted.
                    if (!addFile(writer, f, dsPos, fmi, ds))
                        return false;
                    filesScanned++;
                    return true;
                }
            });
        } finally {
            // Closing in finally flushes the lines already buffered even when the scan throws.
            writer.close();
        }
    }

    /**
     * Returns false and writes nothing when the SOP class UID, SOP instance UID or patient name is
     * missing; otherwise writes one line and returns true.
     */
    public boolean addFile(BufferedWriter writer, File f, long dsPos, Attributes fmi, Attributes ds) throws IOException {

        String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
        String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
        String tsuid = fmi.getString(Tag.TransferSyntaxUID);
        String study = ds.getString(Tag.StudyInstanceUID);
        String pName = ds.getString(Tag.PatientName);
        String pID = ds.getString(Tag.PatientID);
        String date = ds.getString(Tag.StudyDate);
        String an = ds.getString(Tag.AccessionNumber);
        String sdesc = ds.getString(Tag.StudyDescription);
        String mod = ds.getString(Tag.Modality);

        if (cuid == null || iuid == null || pName == null)
            return false;

        // One tab-separated line per file
        writer.write(iuid);writer.write(9);
        writer.write(cuid);writer.write(9);
        // Missing optional values are written as a single space, so every line keeps twelve
        // columns separated by eleven tab characters (char 9); a file without an accession number
        // still has its study description in the eleventh column.
        writer.write(tsuid == null ? " " : tsuid);writer.write(9);
        // dsPos is the dataset position handed over by DicomFiles.scan, written in decimal.
        writer.write(Long.toString(dsPos));writer.write(9);
        writer.write(f.getPath());writer.write(9);
        writer.write(study == null ? " " : study);writer.write(9);
        writer.write(pName);writer.write(9);
        writer.write(pID == null ? " " : pID);writer.write(9);
        writer.write(date == null ? " " : date);writer.write(9);
        writer.write(an == null ? " " : an);writer.write(9);
        writer.write(sdesc == null ? " " : sdesc);writer.write(9);
        writer.write(mod == null ? " " : mod);
        // The line ends with the platform line separator, not a fixed newline.
        writer.newLine();
        return true;
    }



}
