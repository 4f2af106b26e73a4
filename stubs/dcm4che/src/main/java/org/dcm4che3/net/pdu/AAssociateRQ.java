/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * An A-ASSOCIATE-RQ: the presentation contexts it offers.
 */
public class AAssociateRQ {

    private final List<PresentationContext> presentationContexts = new ArrayList<>();

    public void addPresentationContext(PresentationContext pc) {
        presentationContexts.add(pc);
    }

    public List<PresentationContext> getPresentationContexts() {
        return presentationContexts;
    }
}
