/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

/**
 * An A-ASSOCIATE-RJ (PS3.8 9.3.4) received: the peer refused the association.
 */
public class AAssociateRJ extends IOException {

    /**
     * The codes are kept only in the message, unlike dcm4che, which also has getters for them.
     */
    public AAssociateRJ(int result, int source, int reason) {
        super("Association rejected: result=" + result + ", source=" + source + ", reason=" + reason);
    }
}
