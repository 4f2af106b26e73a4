package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type F ext type.
 */
@Getter
@Setter
@ToString
public class FExtType {

    /**
     * The extension defaults to "RAW" while fileType starts empty.
     */
    private String ext = "RAW";

    private String fileType = "";

}
