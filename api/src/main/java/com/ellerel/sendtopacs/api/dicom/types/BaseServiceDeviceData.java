/*
 * Names a target by device ID, local AET and device settings. deviceData has no default and stays
 * null until it is set.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Base service device data.
 */
@Getter
@Setter
@ToString
public class BaseServiceDeviceData  {

    private String deviceId = "";

    private String localAet = "";

    private BaseDeviceData deviceData;

}
