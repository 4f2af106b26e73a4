package com.ellerel.dicom.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.ServiceUtils;
import com.ellerel.uid.Product;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import org.junit.jupiter.api.Test;

class VRsTest {

    @Test
    void valuesFollowTheRulesOfTheirVr() {
        assertTrue(VRs.validVrAE("STORESCP"));
        assertFalse(VRs.validVrAE("A_TITLE_LONGER_THAN_16"));
        assertFalse(VRs.validVrAE("   "));
        assertTrue(VRs.validVrCS("ORIGINAL\\PRIMARY\\\\"));
        assertFalse(VRs.validVrCS("lower"));
        assertTrue(VRs.validVrDA("20240229"));
        assertFalse(VRs.validVrDA("20230229"));
        assertTrue(VRs.validVrTM("235959.123456"));
        assertFalse(VRs.validVrTM("2460"));
        assertTrue(VRs.validVrDT("20240101120000.5+0100"));
        assertTrue(VRs.validVrDS(" -1.5e3"));
        assertFalse(VRs.validVrDS("1,5"));
        assertTrue(VRs.validVrIS("2147483647"));
        assertFalse(VRs.validVrIS("2147483648"));
        assertTrue(VRs.validVrUS("65535"));
        assertFalse(VRs.validVrUS("-1"));
        assertFalse(VRs.validVrSS("40000"));
        assertTrue(VRs.validVrUL("4294967295"));
        assertFalse(VRs.validVrFL("1e39"));
        assertTrue(VRs.validVrAS("045Y"));
        assertTrue(VRs.validVrAT("0010,0010"));
        assertFalse(VRs.validVrUI("1.02.3"));
        assertFalse(VRs.validVrUI("1.2.3."));
        assertTrue(VRs.validVrPN("Doe^John^^Dr^Jr=ドウ^ジョン"));
        assertFalse(VRs.validVrPN("a^b^c^d^e^f"));
        assertFalse(VRs.validVrLO("x".repeat(65)));
        assertTrue(VRs.validVrLT("line one\r\nline two \\ with backslash"));
        assertFalse(VRs.validVrST("x".repeat(1025)));
        assertFalse(VRs.validVrSH("bell\u0007"));
        assertTrue(VRs.validVrUR("http://host/path"));
        assertFalse(VRs.validVrUR("http://host/a path"));
    }

    @Test
    void personNamesAreParsedAndJoinedWithoutTrailingCarets() {
        PersonData name = new PersonData().setName("Doe^John^^Dr=ドウ^ジョン");
        assertEquals("Doe", name.getFamilyName());
        assertEquals("John", name.getGivenName());
        assertEquals("Dr", name.getPrefix());
        assertEquals("Doe^John^^Dr", name.collectAllNames());
        assertEquals("Doe", new PersonData().setName("Doe^^").collectAllNames());
        assertTrue(new PersonData().setName("^^").isEmpty());
    }

    @Test
    void generatedUidsAreValidUniqueAndUnderTheProductRoot() {
        String study = UIDGeneratorUtil.generateStudyUID(Product.MEDDREAM_SENDTOPACS, "281");
        String image = UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "281", UIDLevel.IMAGE, 12);
        assertTrue(VRs.validVrUI(study), study);
        assertTrue(VRs.validVrUI(image), image);
        assertTrue(image.startsWith("1.3.6.1.4.1.44316." + Product.MEDDREAM_SENDTOPACS.id + ".281.3."), image);
        assertNotEquals(study, UIDGeneratorUtil.generateStudyUID(Product.MEDDREAM_SENDTOPACS, "281"));
    }

    @Test
    void dicomDatesAndTimesAreShownWithSeparators() {
        assertEquals("2024-01-02", ServiceUtils.reformatDate("20240102"));
        assertEquals("10:15:00", ServiceUtils.reformatTime("1015"));
        assertEquals("10:15:30", ServiceUtils.reformatTime("101530.123"));
        assertEquals("", ServiceUtils.reformatTime(""));
    }
}
