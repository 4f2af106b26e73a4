/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net.pdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An A-ASSOCIATE-RQ (PS3.8 9.3.2): AE titles, the presentation contexts offered and the user
 * information (maximum PDU length, implementation class UID and version name).
 */
public class AAssociateRQ {

    static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

    private final List<PresentationContext> presentationContexts = new ArrayList<>();
    private String callingAET = "";
    private String calledAET = "";
    private String implClassUID = "";
    private String implVersionName = "";
    /**
     * This stub has no setter for this field, so every request offers 16384; dcm4che's own request
     * class lets the maximum PDU length be set.
     */
    private int maxPDULength = 16384;

    public void addPresentationContext(PresentationContext pc) {
        presentationContexts.add(pc);
    }

    public List<PresentationContext> getPresentationContexts() {
        return presentationContexts;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public void setImplClassUID(String implClassUID) {
        this.implClassUID = implClassUID == null ? "" : implClassUID;
    }

    public void setImplVersionName(String implVersionName) {
        this.implVersionName = implVersionName == null ? "" : implVersionName;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    /**
     * The whole PDU, header included.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(1);
        body.write(0);
        body.write(0);
        body.writeBytes(aet(calledAET));
        body.writeBytes(aet(callingAET));
        body.writeBytes(new byte[32]);
        item(body, 0x10, APPLICATION_CONTEXT.getBytes(StandardCharsets.US_ASCII));
        for (PresentationContext pc : presentationContexts) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.writeBytes(new byte[]{(byte) pc.getPCID(), 0, 0, 0});
            item(value, 0x30, pc.getAbstractSyntax().getBytes(StandardCharsets.US_ASCII));
            for (String ts : pc.getTransferSyntaxes()) {
                item(value, 0x40, ts.getBytes(StandardCharsets.US_ASCII));
            }
            item(body, 0x20, value.toByteArray());
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        item(user, 0x51, new byte[]{(byte) (maxPDULength >>> 24), (byte) (maxPDULength >>> 16),
                (byte) (maxPDULength >>> 8), (byte) maxPDULength});
        item(user, 0x52, implClassUID.getBytes(StandardCharsets.US_ASCII));
        if (!implVersionName.isEmpty()) {
            item(user, 0x55, implVersionName.getBytes(StandardCharsets.US_ASCII));
        }
        item(body, 0x50, user.toByteArray());
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int length = body.size();
        pdu.writeBytes(new byte[]{1, 0, (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8),
                (byte) length});
        pdu.writeBytes(body.toByteArray());
        return pdu.toByteArray();
    }

    private static byte[] aet(String aet) {
        byte[] bytes = new byte[16];
        java.util.Arrays.fill(bytes, (byte) ' ');
        byte[] value = aet.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(value, 0, bytes, 0, Math.min(16, value.length));
        return bytes;
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(0);
        out.write(value.length >>> 8);
        out.write(value.length);
        out.writeBytes(value);
    }
}
