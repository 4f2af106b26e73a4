/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net.pdu;

/**
 * A presentation context: in a request its id, abstract syntax and the transfer syntaxes
 * offered; in an acceptance its id, result and the one transfer syntax chosen.
 */
public class PresentationContext {

    private static final int ACCEPTANCE = 0;

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    /**
     * This takes an array, where dcm4che's constructor takes varargs.
     */
    public PresentationContext(int pcid, String abstractSyntax, String[] transferSyntaxes) {
        this(pcid, ACCEPTANCE, abstractSyntax, transferSyntaxes);
    }

    public PresentationContext(int pcid, int result, String abstractSyntax, String[] transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getPCID() {
        return pcid;
    }

    public boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes;
    }

    public String getTransferSyntax() {
        return transferSyntaxes.length > 0 ? transferSyntaxes[0] : null;
    }
}
