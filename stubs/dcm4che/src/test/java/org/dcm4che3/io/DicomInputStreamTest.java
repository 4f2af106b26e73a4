package org.dcm4che3.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomInputStreamTest {

    @TempDir
    Path dir;

    @Test
    void readsEncapsulatedPixelDataFragmentsAndDumpsTheDataSet() throws Exception {
        File jpeg = dir.resolve("image.jpg").toFile();
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File dicom = dir.resolve("image.dcm").toFile();
        assertEquals(0, new ProcessBuilder("img2dcm", "-q", "-k", "PatientName=Doe^Jane", jpeg.getPath(),
                dicom.getPath()).inheritIO().start().waitFor());

        Attributes ds;
        try (DicomInputStream in = new DicomInputStream(dicom)) {
            assertEquals("1.2.840.10008.1.2.4.50", in.readFileMetaInformation().getString(Tag.TransferSyntaxUID));
            ds = in.readDataset();
        }
        Attributes.Fragments fragments = ds.getFragments(Tag.PixelData);
        assertEquals(2, fragments.size());
        assertEquals(0, fragments.get(0).length % 4);
        assertEquals((byte) 0xFF, fragments.get(1)[0]);
        assertEquals((byte) 0xD8, fragments.get(1)[1]);
        assertEquals("16", ds.getString(0x00280011));

        String dump = ds.toString(1024, 1024);
        assertTrue(dump.contains("(0010,0010) PN [Doe^Jane] PatientName\n"), dump);
        assertTrue(dump.contains("(7FE0,0010) OB [2 fragments] PixelData\n"), dump);
        assertTrue(ds.toString(2, 1024).endsWith("...\n"));
    }
}
