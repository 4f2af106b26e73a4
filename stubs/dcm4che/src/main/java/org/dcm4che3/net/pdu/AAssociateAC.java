/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.net.pdu;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An A-ASSOCIATE-AC (PS3.8 9.3.3): the result of each presentation context offered and the
 * peer's maximum PDU length.
 */
public class AAssociateAC {

    private final List<PresentationContext> presentationContexts = new ArrayList<>();
    private int maxPDULength;

    /**
     * Reads the PDU body (after its 6-byte header).
     */
    public static AAssociateAC parse(byte[] body) {
        AAssociateAC ac = new AAssociateAC();
        ByteBuffer buffer = ByteBuffer.wrap(body);
        buffer.position(68);
        while (buffer.remaining() >= 4) {
            int type = buffer.get() & 0xFF;
            buffer.get();
            int length = buffer.getShort() & 0xFFFF;
            ByteBuffer value = buffer.slice().limit(length);
            buffer.position(buffer.position() + length);
            if (type == 0x21) {
                int pcid = value.get() & 0xFF;
                value.get();
                int result = value.get() & 0xFF;
                value.get();
                String ts = null;
                if (value.remaining() >= 4) {
                    value.position(value.position() + 2);
                    byte[] uid = new byte[value.getShort() & 0xFFFF];
                    value.get(uid);
                    ts = new String(uid, StandardCharsets.US_ASCII).trim();
                }
                ac.presentationContexts.add(new PresentationContext(pcid, result, null,
                        ts == null ? new String[0] : new String[]{ts}));
            } else if (type == 0x50) {
                while (value.remaining() >= 4) {
                    int subType = value.get() & 0xFF;
                    value.get();
                    int subLength = value.getShort() & 0xFFFF;
                    if (subType == 0x51 && subLength == 4) {
                        ac.maxPDULength = value.getInt();
                    } else {
                        value.position(value.position() + subLength);
                    }
                }
            }
        }
        return ac;
    }

    public List<PresentationContext> getPresentationContexts() {
        return presentationContexts;
    }

    /**
     * The largest P-DATA-TF the peer takes, 0 when it sets no limit.
     */
    public int getMaxPDULength() {
        return maxPDULength;
    }
}
