package com.ellerel.dicom.module;

/**
 * Encapsulated Document Series Module (PS3.3 C.24.1).
 */
public class EncapsulatedDocumentSeriesModule extends CommonSeriesModule {

    /**
     * Adds no tags to the common series ones; only the module name differs.
     */
    public EncapsulatedDocumentSeriesModule() {
        super("Encapsulated Document Series");
    }
}
