/*
 * Adds a list of files to the inherited device ID, local AET and device settings, and prints all
 * four fields together in toString.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.files.types.FileData;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Forward data.
 */
@Getter
@Setter
public class ForwardData extends BaseServiceDeviceData {

    private List<FileData> files = new ArrayList<>();

    /**
     * The inherited fields are private, so they are read through their getters.
     */
    @Override
    public String toString() {
        return "ForwardData{" +
                "files=" + files +
                ", deviceId='" + getDeviceId() + '\'' +
                ", localAet='" + getLocalAet() + '\'' +
                ", deviceData=" + getDeviceData() +
                '}';
    }

}
