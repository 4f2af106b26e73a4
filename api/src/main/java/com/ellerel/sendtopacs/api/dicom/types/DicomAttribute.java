package com.ellerel.sendtopacs.api.dicom.types;

/**
 * The type Dicom attribute.
 */
public record DicomAttribute(String tag, String value) {
}
