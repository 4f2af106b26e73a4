/*
 * Checks that CommonValidator refuses bad settings values with exact messages while empty optional
 * values pass, and that a licence file whose text is not accepted leaves InfoService in demo mode.
 * The licence test writes into the folder InfoService.getPath points to, then always deletes the
 * file.
 */
package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.exception.BadJsonException;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CommonValidatorTest {

    /**
     * assertThrows returns the thrown exception, so the type and the whole message are checked
     * together; each message is a fixed prefix followed by the value as given, such as "Invalid
     * port value:" plus "65536".
     */
    private static void refused(String message, Executable check) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
    }

    @Test
    void badValuesAreRefusedAndEmptyDefaultsPass() {
        assertThrows(BadJsonException.class, () -> CommonValidator.nullBadJsonFormat(null));
        // An empty AE title is refused, and its message ends right after the colon. Compare the
        // empty institution name, station name, modality, video transfer syntax and tag, which all
        // pass further down.
        refused("Invalid AETitle value:", () -> CommonValidator.validateAet(""));
        refused("Invalid host value:bad host", () -> CommonValidator.validateHost("bad host"));
        refused("Invalid port value:65536", () -> CommonValidator.validatePort(65536));
        refused("Invalid charset value:UTF8", () -> CommonValidator.validateCharset("UTF8"));
        refused("Invalid station name value:STATION_NAME_LONGER", () -> CommonValidator.validateStationName("STATION_NAME_LONGER"));
        refused("Invalid modality value:ct", () -> CommonValidator.validateModality("ct"));
        refused("Invalid video transfer syntax value:1.2.3", () -> CommonValidator.validateVideoTs("1.2.3"));
        refused("Invalid tag value:0010-0010", () -> CommonValidator.validateAdditionalTag("0010-0010"));
        // Only the exception type is checked here, not its message.
        assertThrows(IllegalArgumentException.class,
                () -> CommonValidator.validateSOPClassData(new SOPClassData("x", "1.2.03", "*")));
        // All calls share one block, so the first one that throws stops the rest and is the only
        // failure reported.
        assertDoesNotThrow(() -> {
            CommonValidator.validateInstitutionName("");
            CommonValidator.validateStationName("");
            CommonValidator.validateModality("");
            CommonValidator.validateVideoTs("");
            CommonValidator.validateAdditionalTag("");
            CommonValidator.validateCharset("ISO_IR 192");
            CommonValidator.validateHost("pacs.example.org");
            CommonValidator.validateSOPClassData(new SOPClassData("PDF", "1.2.840.10008.5.1.4.1.1.104.1", "PDF"));
        });
    }

    @Test
    void aLicenceTheServerRefusesLeavesDemoMode() throws Exception {
        // Reading the static field makes the JVM initialise TestApp before InfoService is used;
        // the value itself is discarded.
        TestApp.APP_DIR.getFileName();
        Path licence = InfoService.getPath();
        // Demo mode must already hold with no licence file, so the later checks show the file
        // changed nothing.
        assertTrue(InfoService.isDemo());
        Files.createDirectories(licence.getParent());
        Files.writeString(licence, "LICENCE-TEXT");
        try {
            // Both isDemo and the about() data must still report demo mode.
            assertTrue(InfoService.isDemo());
            assertTrue(InfoService.about().isDemo());
        } finally {
            // Deleting in finally means later tests find no licence file, even when an assertion
            // above fails.
            Files.delete(licence);
        }
    }
}
