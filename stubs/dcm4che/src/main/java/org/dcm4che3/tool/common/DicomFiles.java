/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.tool.common;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;

public final class DicomFiles {

    public interface Callback {
        /**
         * One DICOM file: its file meta information, where its data set starts and the data
         * set up to pixel data. True when the file was taken.
         */
        boolean dicomFile(File f, Attributes fmi, long dsPos, Attributes ds) throws IOException;
    }

    private DicomFiles() {
    }

    /**
     * Walks the files and directories, in name order, calling back for each DICOM file and
     * printing a dot for each file taken. catBlobs takes also files that hold a bare data set
     * (no preamble, no file meta); their meta is made from the data set. A file that cannot be
     * read as DICOM is skipped with a line on stderr.
     */
    public static void scan(List<String> fnames, boolean catBlobs, Callback callback) throws IOException {
        for (String fname : fnames) {
            scan(new File(fname), catBlobs, callback);
        }
    }

    private static void scan(File file, boolean catBlobs, Callback callback) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    scan(child, catBlobs, callback);
                }
            }
            return;
        }
        Attributes fmi;
        long dsPos;
        Attributes ds;
        try (DicomInputStream in = new DicomInputStream(file)) {
            in.setStopTag(Tag.PixelData);
            fmi = in.readFileMetaInformation();
            if (fmi == null && !catBlobs) {
                throw new IOException("No DICOM file meta information");
            }
            dsPos = in.getPosition();
            ds = in.readDataset();
            if (fmi == null) {
                // This meta holds only the SOP class, instance and transfer syntax UIDs. dcm4che's
                // createFileMetaInformation also sets the version and implementation class UID.
                fmi = new Attributes();
                fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, ds.getString(Tag.SOPClassUID));
                fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, ds.getString(Tag.SOPInstanceUID));
                fmi.setString(Tag.TransferSyntaxUID, VR.UI, in.getTransferSyntax());
            }
        } catch (IOException e) {
            System.err.println("Failed to scan file " + file + ": " + e.getMessage());
            return;
        }
        if (callback.dicomFile(file, fmi, dsPos, ds)) {
            System.out.print('.');
        }
    }
}
