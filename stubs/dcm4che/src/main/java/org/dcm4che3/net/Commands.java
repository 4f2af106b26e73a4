/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;

/**
 * DIMSE command sets (PS3.7 9.3, 10.3).
 */
public final class Commands {

    public static final int C_STORE_RQ = 0x0001;
    public static final int C_FIND_RQ = 0x0020;
    public static final int C_ECHO_RQ = 0x0030;
    private static final int AFFECTED_SOP_CLASS_UID = 0x00000002;
    private static final int COMMAND_FIELD = 0x00000100;
    private static final int MESSAGE_ID = 0x00000110;
    private static final int PRIORITY = 0x00000700;
    public static final int STATUS = 0x00000900;
    public static final int ERROR_COMMENT = 0x00000902;
    private static final int AFFECTED_SOP_INSTANCE_UID = 0x00001000;

    private Commands() {
    }

    /**
     * A request's command set; the instance UID is left out when null.
     */
    public static Attributes mkRQ(int commandField, int messageId, String cuid, String iuid) {
        Attributes command = new Attributes();
        command.setString(AFFECTED_SOP_CLASS_UID, VR.UI, cuid);
        command.setInt(COMMAND_FIELD, VR.US, commandField);
        command.setInt(MESSAGE_ID, VR.US, messageId);
        if (commandField != C_ECHO_RQ) {
            // Priority is always 0 here; there is no argument to set it.
            command.setInt(PRIORITY, VR.US, 0);
        }
        if (iuid != null) {
            command.setString(AFFECTED_SOP_INSTANCE_UID, VR.UI, iuid);
        }
        return command;
    }

    /**
     * The status of a response; -1 when it has none.
     */
    public static int status(Attributes response) {
        return Integer.parseInt(response.getString(STATUS, "-1"));
    }

    /**
     * Pending (FF00, FF01): more C-FIND matches follow.
     */
    public static boolean isPending(int status) {
        return status == 0xFF00 || status == 0xFF01;
    }

    /**
     * Success (0000) or a warning (0001, Bxxx).
     */
    public static boolean isSuccess(int status) {
        return status == 0 || status == 1 || (status & 0xF000) == 0xB000;
    }
}
