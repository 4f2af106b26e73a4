/*
 * Holds this station's own settings: its name and AE title, modality, SOP class list, temp-cleanup
 * flags, browse directories, institution data and worklist search options.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class StationData {
    private String stationName = "SENDTOPACS";
    private String aet = "SENDTOPACS";
    private String modality = "OT";
    /**
     * The new ArrayList copies the constant's entries, so adding or removing entries here leaves
     * the constant unchanged, but the SOPClassData objects themselves are shared and have setters.
     */
    private List<SOPClassData> sopClass = new ArrayList<>(ConfigConstants.SOP_CLASS);

    private String videoTs = "";

    private String wifiDevice = "";

    private boolean cleanTempAfterClose = true;
    private boolean cleanTempMiddlewareFiles;
    private boolean cleanSendFileFromTheList;

    private String defaultBrowseFileDirectory = "";
    private String defaultBrowseDirDirectory = "";
    private String institutionName = "";
    private String additionalInfoTag = "";
    private List<AdditionalFieldOptionData> additionalInfoTagValues = new ArrayList<>();

    private boolean nonDicomInfoFromWorklist;
    private String wlSearchLastModality = "";
    private boolean wlSearchFromFileName = false;
    private boolean wlInfoReplaceDicom = false;
}
