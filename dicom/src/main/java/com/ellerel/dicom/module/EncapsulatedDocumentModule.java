/*
 * Holds the instance attributes of an encapsulated document, including the document's bytes read
 * from a file. Burned In Annotation, Encapsulated Document and MIME Type are the required tags, so
 * all three must be set before the factory validates. The text setters go through setValue's VR
 * check. The document setter does not use that check and stores raw OB bytes.
 */
package com.ellerel.dicom.module;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dcm4che3.data.VR;

/**
 * Encapsulated Document Module (PS3.3 C.24.2).
 */
public class EncapsulatedDocumentModule extends BaseModule {

    public EncapsulatedDocumentModule() {
        super("Encapsulated Document", 0x00280301, 0x00420011, 0x00420012);
    }

    public void setInstanceNumber(String value) {
        setValue(0x00200013, VR.IS, "Instance Number", value);
    }

    public void setContentDate(String value) {
        setValue(0x00080023, VR.DA, "Content Date", value);
    }

    public void setContentTime(String value) {
        setValue(0x00080033, VR.TM, "Content Time", value);
    }

    public void setBurnedInAnnotation(String value) {
        setValue(0x00280301, VR.CS, "Burned In Annotation", value);
    }

    public void setDocumentTitle(String value) {
        setValue(0x00420010, VR.ST, "Document Title", value);
    }

    public void setMIMETypeOfEncapsulatedDocument(String value) {
        setValue(0x00420012, VR.LO, "MIME Type of Encapsulated Document", value);
    }

    /**
     * The document's bytes become the Encapsulated Document value.
     *
     * @throws IllegalArgumentException when the file cannot be read
     */
    public void setEncapsulatedDocument(File document) {
        // The whole file is read into memory in one call and stored as OB. A missing or unreadable
        // file surfaces as IllegalArgumentException with the IOException as its cause, the same
        // exception type the other setters throw.
        try {
            tags.setBytes(0x00420011, VR.OB, Files.readAllBytes(document.toPath()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid Encapsulated Document: " + document, e);
        }
    }
}
