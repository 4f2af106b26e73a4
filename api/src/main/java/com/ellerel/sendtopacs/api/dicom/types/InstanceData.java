/*
 * Per-image record holding the SOP class, transfer syntax and instance UIDs, the instance number,
 * content date and time, columns and rows, input and output files, and a data type. Strings start
 * empty, numbers 0 and files null.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.File;

/**
 * The type Instance data.
 */
@Getter
@Setter
@ToString
public class InstanceData {

    private String sopClassUID = "";

    private String transferSyntaxUID = "";

    private String instanceUID = "";

    private int instanceNumber;

    private String contentDate = "";

    private String contentTime = "";

    private int columns;

    private int rows;

    private File filePathIn;

    private File filePathOut;

    private String dataType = "";

}
