/*
 * Adds a decompress flag to the base device settings for a PACS target.
 */
package com.ellerel.sendtopacs.api.settings.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PacsDeviceData extends BaseDeviceData {
    private boolean decompress;

    /**
     * Written by hand so the output lists the inherited fields, read through their getters,
     * followed by decompress.
     */
    @Override
    public String toString() {
        return "PacsDeviceData{id='" + getId() + "', description='" + getDescription() + "', aet='" + getAet()
                + "', address='" + getAddress() + "', port=" + getPort() + ", charset='" + getCharset() + "', selected="
                + isSelected() + ", decompress=" + decompress + "}";
    }
}
