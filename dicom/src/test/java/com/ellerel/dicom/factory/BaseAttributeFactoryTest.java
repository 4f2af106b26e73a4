/*
 * Checks the two ways invalid input is refused: the factory's validate reports a module that lacks
 * a required tag, and the setters throw IllegalArgumentException for values their checks reject.
 */
package com.ellerel.dicom.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;

import org.junit.jupiter.api.Test;

class BaseAttributeFactoryTest {

    @Test
    void validateRefusesMissingTypeOneAndSettersRefuseInvalidValues() {
        BaseAttributeFactory factory = new BaseAttributeFactory();
        factory.addModule(new SCEquipmentModule());
        // The module is added with Conversion Type unset, its only required tag, so validate must
        // fail.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, factory::validate);
        assertEquals("SC Equipment requires ConversionType (0008,0064)", missing.getMessage());

        PatientModule patient = new PatientModule();
        IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> patient.setBirthDate("20240231"));
        assertEquals("Invalid Patient's Birth Date: 20240231", invalid.getMessage());
        // "UTF8" is not a CHARSET key; the listed term for UTF-8 is "ISO_IR 192".
        assertThrows(IllegalArgumentException.class, () -> new SOPCommonModule().setSpecificCharacterSet("UTF8"));
    }
}
