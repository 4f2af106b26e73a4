/*
 * Series-level attributes: UID, modality, number, date, time and description. Strings start empty
 * and the series number starts at 0, unlike BaseDicomData, which starts at 1.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Series data.
 */
@Getter
@Setter
@ToString
public class SeriesData {

    private String seriesUID = "";

    private String modality = "";

    private int seriesNumber;

    private String seriesDate = "";

    private String seriesTime = "";

    private String seriesDescription = "";

}
