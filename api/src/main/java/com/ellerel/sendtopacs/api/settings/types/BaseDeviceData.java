/*
 * Holds the device connection settings that the PACS and worklist device classes extend.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BaseDeviceData {
    private String id = "";
    private String description = "";
    private String aet = "";
    private String address = "";
    private int port;
    private String charset = "";

    private boolean selected;

    /**
     * Returns false for a new instance, because aet starts empty and port starts at 0; any port of
     * 0 or below fails.
     */
    public boolean valid() {
        return !aet.isEmpty() && !Common.isEmpty(address) && port > 0;
    }
}
