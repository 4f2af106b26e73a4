package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Opens associations as a ConnectionConfig describes them.
 */
final class Connections {

    private Connections() {
    }

    /**
     * Offers one presentation context for each abstract syntax and its transfer syntaxes, in
     * the order given.
     *
     * @throws DicomToolServiceException with "Failed to establish association" when the peer
     *                                    cannot be reached or refuses the association
     */
    static Association open(ConnectionConfig config, List<String[]> contexts) {
        AAssociateRQ rq = new AAssociateRQ();
        rq.setCallingAET(config.getLocalAET());
        rq.setCalledAET(config.getRemoteAET());
        rq.setImplClassUID(config.getImplClassUID());
        rq.setImplVersionName(config.getImplVersionName());
        for (int i = 0; i < contexts.size(); i++) {
            String[] context = contexts.get(i);
            // Presentation context IDs must be odd, so the i-th entry gets 2i+1 (1, 3, 5, ...).
            // accepted() relies on this to map an ID back to its index. In each entry, element 0
            // is the abstract syntax and the rest are its transfer syntaxes.
            rq.addPresentationContext(new PresentationContext(2 * i + 1, context[0],
                    java.util.Arrays.copyOfRange(context, 1, context.length)));
        }
        try {
            return Association.open(config.getRemoteHost(), config.getRemotePort(), rq, config.getConnectTimeout(),
                    config.getAcceptTimeout());
        } catch (IOException e) {
            throw new DicomToolServiceException("Failed to establish association with " + config.getRemoteAET() + "@"
                    + config.getRemoteHost() + ":" + config.getRemotePort() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The accepted context offered for the abstract syntax (and transfer syntax, when given).
     */
    static PresentationContext accepted(Association as, List<String[]> contexts, String cuid, String ts) {
        for (PresentationContext pc : as.getAAssociateAC().getPresentationContexts()) {
            // This reverses the numbering in open(): ID 5 gives index 2. The list must be the same
            // one that was passed to open().
            String[] offered = contexts.get((pc.getPCID() - 1) / 2);
            if (pc.isAccepted() && offered[0].equals(cuid) && (ts == null || ts.equals(pc.getTransferSyntax()))) {
                return pc;
            }
        }
        // Null when no accepted context matches, including when the peer accepted none.
        return null;
    }
}
