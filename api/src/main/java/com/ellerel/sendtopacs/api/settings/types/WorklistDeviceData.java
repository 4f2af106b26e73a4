/*
 * Extends the base device settings with worklist query fields: modality, scheduled AE title, root
 * model and model level.
 */
package com.ellerel.sendtopacs.api.settings.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorklistDeviceData extends BaseDeviceData {
    private String modality = "OT";
    private String scheduledAet = "";
    private String rootModel = "";
    private String modelLevel = "";

    /**
     * Replaces the base class's empty charset default with ISO_IR 100; a later setCharset call
     * still overrides it.
     */
    public WorklistDeviceData() {
        setCharset("ISO_IR 100");
    }

    @Override
    public String toString() {
        return "WorklistDeviceData{id='" + getId() + "', description='" + getDescription() + "', aet='" + getAet()
                + "', address='" + getAddress() + "', port=" + getPort() + ", charset='" + getCharset() + "', selected="
                + isSelected() + ", modality='" + modality + "', scheduledAet='" + scheduledAet + "', rootModel='"
                + rootModel + "', modelLevel='" + modelLevel + "'}";
    }
}
