/*
 * Checks whether a peer answers a C-ECHO. A single context offers the verification class in
 * implicit VR little endian, one request is sent, and only status 0 counts as success.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * C-ECHO (Verification SOP Class).
 */
public final class EchoQuery {

    private static final String VERIFICATION = "1.2.840.10008.1.1";

    private EchoQuery() {
    }

    /**
     * True when the peer answers C-ECHO with success within the timeout.
     *
     * @throws DicomToolServiceException with "Failed to establish association" when the
     *                                    association fails
     */
    public static boolean query(ConnectionConfig config, long timeoutMs) throws IOException {
        List<String[]> contexts = List.<String[]>of(new String[]{VERIFICATION, DicomInputStream.IMPLICIT_VR_LE});
        Association as = Connections.open(config, contexts);
        try {
            PresentationContext pc = Connections.accepted(as, contexts, VERIFICATION, null);
            if (pc == null) {
                as.release(config.getReleaseTimeout());
                // A peer that does not accept the context gives false rather than an exception.
                return false;
            }
            // Bounds the wait in receive below.
            as.setResponseTimeout((int) timeoutMs);
            // C-ECHO carries no data set, so no writer is given.
            as.send(pc, Commands.mkRQ(Commands.C_ECHO_RQ, 1, VERIFICATION, null), null);
            // An IOException from send or receive reaches the caller as it is, unlike in CFind;
            // finally still closes the association.
            Attributes[] response = as.receive();
            as.release(config.getReleaseTimeout());
            return Commands.status(response[0]) == 0;
        } finally {
            as.close();
        }
    }
}
