package com.ellerel.dicom.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralEquipmentModule;
import com.ellerel.dicom.module.GeneralImageModule;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.ImagePixelModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.uid.Product;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseAttributeFactoryTest {

    @TempDir
    Path dir;

    /** The modules that ToDicom adds for every conversion. */
    private static BaseAttributeFactory commonModules(String sopClass, String ts, CommonSeriesModule series) {
        BaseAttributeFactory factory = new BaseAttributeFactory();
        SOPCommonModule sop = new SOPCommonModule();
        sop.setSpecificCharacterSet("ISO_IR 192");
        sop.setSOPClassUID(sopClass);
        sop.setTransferSyntaxUID(ts);
        sop.setSOPInstanceUID(UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "281", UIDLevel.IMAGE, 1));
        sop.setImplementationVersionName("MDSENDTOPACS");
        sop.setImplementationClassUID("1.3.6.1.4.1.44316." + Product.MEDDREAM_SENDTOPACS.id);
        sop.setInstanceCreationDate("20240102");
        sop.setInstanceCreationTime("101500");
        factory.addModule(sop);
        PatientModule patient = new PatientModule();
        patient.setPatientName(new PersonData().setName("Žemaitė^Ona"));
        patient.setID("P1");
        patient.setBirthDate("19800101");
        patient.setSex("F");
        patient.clearEmptyTags();
        factory.addModule(patient);
        GeneralStudyModule study = new GeneralStudyModule();
        study.setUIDTag(UIDGeneratorUtil.generateStudyUID(Product.MEDDREAM_SENDTOPACS, "281"));
        study.setDate("20240102");
        study.setTime("1015");
        study.setStudyID("S1");
        study.setAccessionNumber("");
        study.clearEmptyTags();
        factory.addModule(study);
        series.setUID(UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "281", UIDLevel.SERIES, 1));
        series.setNumber("1");
        series.setModality("OT");
        RequestAttributesMacro request = new RequestAttributesMacro("Request Attributes Sequence");
        request.setRequestedProcedureID("RP1");
        BasicCodeMacro code = new BasicCodeMacro("Scheduled Protocol Code Sequence");
        code.setCodeValue("C1");
        code.setCodingSchemeDesignator("99LOCAL");
        code.setCodeMeaningTag("Code one");
        request.setScheduledProtocolCodeSequence(List.of(code));
        series.setRequestAttributesSequence(List.of(request));
        series.clearEmptyTags();
        factory.addModule(series);
        GeneralEquipmentModule equipment = new GeneralEquipmentModule();
        equipment.setSoftwareVersions("2.8.1");
        equipment.setManufacturer("");
        factory.addModule(equipment);
        return factory;
    }

    private static String run(String... cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /** dciodvfy finds nothing wrong but the Type 2 attributes that clearEmptyTags drops. */
    private static void assertVerified(File dicom) throws Exception {
        String verify = run("dciodvfy", dicom.getPath());
        assertTrue(verify.contains("Error") || verify.contains("Warning"), verify);
        verify.lines().filter(line -> line.startsWith("Error"))
                .forEach(line -> assertTrue(line.contains("Missing attribute Type 2"), verify));
    }

    @Test
    void jpegBecomesSecondaryCaptureWhosePixelItemIsTheJpeg() throws Exception {
        File jpeg = dir.resolve("in.jpg").toFile();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        BaseAttributeFactory factory = commonModules("1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.1.2.4.50",
                new GeneralSeriesModule());
        SCEquipmentModule sc = new SCEquipmentModule();
        sc.setConversionType("SI");
        factory.addModule(sc);
        GeneralImageModule image = new GeneralImageModule();
        image.setInstanceNumber("1");
        image.setLossyImageCompression("01");
        image.setPatientOrientation("", "");
        factory.addModule(image);
        ImagePixelModule pixel = new ImagePixelModule();
        pixel.setColumns("32");
        pixel.setRows("16");
        pixel.setPlanarConfiguration("0");
        pixel.setPixelRepresentation("0");
        pixel.setHighBit("7");
        pixel.setBitsStored("8");
        pixel.setBitsAllocated("8");
        pixel.setPhotometricInterpretation("YBR_FULL_422");
        pixel.setSamplesPerPixel("3");
        factory.addModule(pixel);
        factory.clearEmptyTags();
        factory.validate();
        File dicom = dir.resolve("out.dcm").toFile();
        factory.writeDataWithOBPixels(jpeg, dicom);

        BaseAttributes read = new BaseAttributes();
        DicomReadHandler handler = read.readData(dicom);
        assertEquals("Žemaitė^Ona", read.getString(0x00100010));
        assertEquals("1.2.840.10008.1.2.4.50", read.getString(0x00020010));
        assertEquals("16", read.getString(0x00280010));
        List<Attributes> requests = read.getSequence(0x00400275);
        assertEquals("C1", requests.get(0).getSequence(0x00400008).get(0).getString(0x00080100));
        assertEquals(1, handler.getPixelItemsSize());
        File copy = dir.resolve("copy.jpg").toFile();
        read.writePixelDataTo(copy, handler);
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        byte[] copied = Files.readAllBytes(copy.toPath());
        assertArrayEquals(bytes, java.util.Arrays.copyOf(copied, bytes.length));
        read.writePixelDataTo(copy, handler.getPixelDataItem(0), 10);
        assertEquals(10, copy.length());
        assertTrue(BaseAttributes.isDicom(dicom, java.util.Set.of("1.2.840.10008.1.3.10"), null));
        assertFalse(BaseAttributes.isDicom(jpeg, java.util.Set.of(), null));

        assertTrue(run("dcmdump", "-q", dicom.getPath()).contains("(0010,0020) LO [P1]"));
        assertVerified(dicom);
    }

    @Test
    void pdfBecomesEncapsulatedPdf() throws Exception {
        Path pdf = dir.resolve("doc.pdf");
        Files.writeString(pdf, "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        BaseAttributeFactory factory = commonModules("1.2.840.10008.5.1.4.1.1.104.1", "1.2.840.10008.1.2.1",
                new EncapsulatedDocumentSeriesModule());
        SCEquipmentModule sc = new SCEquipmentModule();
        sc.setConversionType("SD");
        factory.addModule(sc);
        EncapsulatedDocumentModule document = new EncapsulatedDocumentModule();
        document.setInstanceNumber("1");
        document.setBurnedInAnnotation("NO");
        document.setDocumentTitle("doc.pdf");
        document.setEncapsulatedDocument(pdf.toFile());
        document.setMIMETypeOfEncapsulatedDocument("application/pdf");
        factory.addModule(document);
        factory.clearEmptyTags();
        factory.validate();
        File dicom = dir.resolve("pdf.dcm").toFile();
        factory.writeData(dicom);

        BaseAttributes read = new BaseAttributes();
        DicomReadHandler handler = read.readData(dicom);
        File copy = dir.resolve("copy.pdf").toFile();
        read.writePixelDataTo(copy, handler);
        byte[] bytes = Files.readAllBytes(pdf);
        assertArrayEquals(bytes, java.util.Arrays.copyOf(Files.readAllBytes(copy.toPath()), bytes.length));
        assertVerified(dicom);
        assertTrue(run("dcmdump", "-q", dicom.getPath()).contains("(0042,0012) LO [application/pdf]"));
    }

    @Test
    void validateRefusesMissingTypeOneAndSettersRefuseInvalidValues() {
        BaseAttributeFactory factory = new BaseAttributeFactory();
        factory.addModule(new SCEquipmentModule());
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, factory::validate);
        assertEquals("SC Equipment requires ConversionType (0008,0064)", missing.getMessage());

        PatientModule patient = new PatientModule();
        IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> patient.setBirthDate("20240231"));
        assertEquals("Invalid Patient's Birth Date: 20240231", invalid.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new SOPCommonModule().setSpecificCharacterSet("UTF8"));
    }
}
