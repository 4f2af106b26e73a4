/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.data;

/**
 * DICOM value representations (PS3.5 6.2). The kind says how a value is held: text, binary
 * integers, binary floats, bulk bytes or a sequence of items.
 */
public enum VR {
    AE(Kind.TEXT, false, ' '), AS(Kind.TEXT, false, ' '), AT(Kind.TAG, false, 0),
    CS(Kind.TEXT, false, ' '), DA(Kind.TEXT, false, ' '), DS(Kind.TEXT, false, ' '),
    DT(Kind.TEXT, false, ' '), FD(Kind.FLOAT, false, 0), FL(Kind.FLOAT, false, 0),
    IS(Kind.TEXT, false, ' '), LO(Kind.TEXT, false, ' '), LT(Kind.TEXT, false, ' '),
    OB(Kind.BULK, true, 0), OD(Kind.BULK, true, 0), OF(Kind.BULK, true, 0),
    OL(Kind.BULK, true, 0), OV(Kind.BULK, true, 0), OW(Kind.BULK, true, 0),
    PN(Kind.TEXT, false, ' '), SH(Kind.TEXT, false, ' '), SL(Kind.INT, false, 0),
    SQ(Kind.SEQUENCE, true, 0), SS(Kind.INT, false, 0), ST(Kind.TEXT, false, ' '),
    SV(Kind.INT, true, 0), TM(Kind.TEXT, false, ' '), UC(Kind.TEXT, true, ' '),
    UI(Kind.TEXT, false, 0), UL(Kind.INT, false, 0), UN(Kind.BULK, true, 0),
    UR(Kind.TEXT, true, ' '), US(Kind.INT, false, 0), UT(Kind.TEXT, true, ' '),
    UV(Kind.INT, true, 0);

    enum Kind { TEXT, INT, FLOAT, TAG, BULK, SEQUENCE }

    private final Kind kind;
    private final boolean longHeader;
    private final int paddingByte;

    VR(Kind kind, boolean longHeader, int paddingByte) {
        this.kind = kind;
        this.longHeader = longHeader;
        this.paddingByte = paddingByte;
    }

    /**
     * Values held as text, one or more separated by a backslash.
     */
    public boolean isStringType() {
        return kind == Kind.TEXT;
    }

    /**
     * Values held as binary integers (SS, US, SL, UL, SV, UV).
     */
    public boolean isIntType() {
        return kind == Kind.INT;
    }

    /**
     * Bulk byte values (OB, OD, OF, OL, OV, OW, UN) that are kept as they stand in the stream.
     */
    public boolean isInlineBinary() {
        return kind == Kind.BULK;
    }

    /**
     * True when explicit VR encoding gives this VR two reserved bytes and a 4-byte length.
     */
    public boolean hasLongHeader() {
        return longHeader;
    }

    public int paddingByte() {
        return paddingByte;
    }

    /**
     * Size of one binary value, 0 for text and bulk data.
     */
    public int valueSize() {
        switch (this) {
            case SS: case US: return 2;
            case SL: case UL: case FL: case AT: return 4;
            case FD: case SV: case UV: return 8;
            default: return 0;
        }
    }

    /**
     * The VR whose two-letter code is given, or null when no VR has it.
     */
    public static VR of(int code) {
        String name = new String(new char[]{(char) (code >> 8), (char) (code & 0xFF)});
        for (VR vr : values()) {
            if (vr.name().equals(name)) {
                return vr;
            }
        }
        return null;
    }
}
