package com.ellerel.dicom.library.dcm4che;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.uid.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DICOMTest {

    private static final byte[] PIXELS = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    @TempDir
    Path dir;

    private Path write(String name, String instanceUid) throws Exception {
        BaseAttributeFactory factory = new BaseAttributeFactory();
        SOPCommonModule sop = new SOPCommonModule();
        sop.setSOPClassUID("1.2.840.10008.5.1.4.1.1.7");
        sop.setSOPInstanceUID(instanceUid);
        sop.setTransferSyntaxUID("1.2.840.10008.1.2.1");
        sop.setImplementationClassUID("1.2.3.4");
        factory.addModule(sop);
        PatientModule patient = new PatientModule();
        patient.setPatientName(new PersonData().setName("Doe^Jane"));
        patient.setID("P1");
        patient.setBirthDate("19800101");
        factory.addModule(patient);
        GeneralStudyModule study = new GeneralStudyModule();
        study.setUID("1.2.3.100");
        factory.addModule(study);
        GeneralSeriesModule series = new GeneralSeriesModule();
        series.setUID("1.2.3.200");
        series.setModality("OT");
        factory.addModule(series);
        factory.getTags().setString(0x00090010, VR.LO, "PRIVATE CREATOR");
        factory.getTags().setString(0x00091001, VR.LO, "private value");
        Path pixels = dir.resolve(name + ".raw");
        Files.write(pixels, PIXELS);
        Path dicom = dir.resolve(name);
        factory.writeDataWithOBPixels(pixels.toFile(), dicom.toFile());
        return dicom;
    }

    private static BaseAttributes read(Path dicom, Path pixelCopy) {
        BaseAttributes attributes = new BaseAttributes();
        DicomReadHandler handler = attributes.readData(dicom.toFile());
        attributes.writePixelDataTo(pixelCopy.toFile(), handler);
        return attributes;
    }

    private static Config config() {
        Config config = new Config();
        config.setProduct(Product.MEDDREAM_SENDTOPACS);
        config.setVersion("2.8.1");
        return config;
    }

    @Test
    void fixedAndComputedChangesAreWrittenAndPixelDataKept() throws Exception {
        Path source = write("a.dcm", "1.2.3.300");
        Map<Integer, ChangeTag> changes = new HashMap<>();
        changes.put(Tag.PatientID, new ChangeTag("NEW", true));
        changes.put(Tag.AccessionNumber, new ChangeTag("A1"));
        changes.put(Tag.StudyDescription, new ChangeTag((dataTags, dataTag) -> dataTags.getString(Tag.PatientID) + "_X"));
        Path target = dir.resolve("out.dcm");
        new DICOM(config()).updateTags(source, target, changes);

        BaseAttributes updated = read(target, dir.resolve("pixels"));
        assertEquals("NEW", updated.getString(Tag.PatientID));
        assertEquals("P1_X", updated.getString(Tag.StudyDescription));
        assertFalse(updated.contains(Tag.AccessionNumber));
        assertEquals("private value", updated.getString(0x00091001));
        assertEquals("1.2.840.10008.1.2.1", updated.getString(Tag.TransferSyntaxUID));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, Files.readAllBytes(dir.resolve("pixels")));
    }

    @Test
    void newStudyUidGivesNewSeriesAndInstanceUidsAlikeAcrossFiles() throws Exception {
        Path first = write("1.dcm", "1.2.3.301");
        Path second = write("2.dcm", "1.2.3.302");
        Config config = config();
        config.getModifyTags().clear();
        config.getModifyTags().put(Tag.StudyInstanceUID, new ChangeTag("1.2.3.999", true));
        config.getAnonymizedUIDs().put("1.2.3.100", "1.2.3.999");
        DICOM dicom = new DICOM(config);
        dicom.setModifyTagsWithUids(config.getModifyTags());
        dicom.updateTags(first, dir.resolve("1-up.dcm"), config.getModifyTags());
        dicom.updateTags(second, dir.resolve("2-up.dcm"), config.getModifyTags());

        BaseAttributes one = read(dir.resolve("1-up.dcm"), dir.resolve("p1"));
        BaseAttributes two = read(dir.resolve("2-up.dcm"), dir.resolve("p2"));
        assertEquals("1.2.3.999", one.getString(Tag.StudyInstanceUID));
        assertNotEquals("1.2.3.200", one.getString(Tag.SeriesInstanceUID));
        assertEquals(one.getString(Tag.SeriesInstanceUID), two.getString(Tag.SeriesInstanceUID));
        assertNotEquals("1.2.3.301", one.getString(Tag.SOPInstanceUID));
        assertNotEquals(one.getString(Tag.SOPInstanceUID), two.getString(Tag.SOPInstanceUID));
        assertEquals(one.getString(Tag.SOPInstanceUID), one.getString(Tag.MediaStorageSOPInstanceUID));
    }

    @Test
    void anonymizeRemovesIdentifyingAndPrivateTagsAndKeepsPixelData() throws Exception {
        Path source = write("b.dcm", "1.2.3.303");
        Config config = config();
        Path target = dir.resolve("anon.dcm");
        Anonymizer.anonymize(config, source, target);

        BaseAttributes anonymized = read(target, dir.resolve("pixels"));
        assertEquals("Anonymized", anonymized.getString(Tag.PatientName));
        assertNull(anonymized.getString(Tag.PatientBirthDate));
        assertFalse(anonymized.contains(0x00090010));
        assertFalse(anonymized.contains(0x00091001));
        assertEquals("1.2.840.10008.5.1.4.1.1.7", anonymized.getString(0x00080016));
        String study = anonymized.getString(Tag.StudyInstanceUID);
        assertEquals(config.getAnonymizedUIDs().get("1.2.3.100"), study);
        assertTrue(study.startsWith("1.3.6.1.4.1.44316."), study);
        assertEquals(anonymized.getString(Tag.SOPInstanceUID), anonymized.getString(Tag.MediaStorageSOPInstanceUID));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0}, Files.readAllBytes(dir.resolve("pixels")));
    }
}
