package com.ellerel.dicom.module;

/**
 * General Series Module (PS3.3 C.7.3.1).
 */
public class GeneralSeriesModule extends CommonSeriesModule {

    /**
     * Same tags as the encapsulated document series; only the name differs.
     */
    public GeneralSeriesModule() {
        super("General Series");
    }
}
