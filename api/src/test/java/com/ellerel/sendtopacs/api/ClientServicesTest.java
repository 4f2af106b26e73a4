/*
 * Runs the client calls end to end through TestApp.call, which returns each result as parsed JSON.
 * The tests cover working-directory setup, saving settings with their cross-checks and a reload
 * from disk, the client info, attribute validation, patient generation, and temp cleanup. Several
 * tests read and write the same client settings and temp directory, so their state is shared.
 */
package com.ellerel.sendtopacs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ClientServicesTest {

    static {
        // Reading a static field of TestApp forces that class to initialise before any test in
        // this class runs.
        TestApp.APP_DIR.getFileName();
    }

    @Test
    void setClientMovesSettingsAndTempUnderTheWorkingDir() throws Exception {
        Path work = Files.createDirectories(TestApp.APP_DIR.resolve("work"));
        // setClient returns nothing, and it is expected to show up as a JSON null.
        assertTrue(TestApp.call("ClientServices.setClient {\"workingDir\":\"" + work + "\"}").isNull());
        JsonNode info = TestApp.call("ClientServices.getClientInfoData");
        // The client creates a SendToPACS folder under the given directory and a temp folder
        // inside it. For work = APP_DIR/work, tempDir becomes APP_DIR/work/SendToPACS/temp.
        assertEquals(work.resolve("SendToPACS").toString(), info.get("workingDir").asText());
        assertEquals(work.resolve("SendToPACS/temp").toString(), info.get("tempDir").asText());
    }

    @Test
    void settingsAreValidatedSavedAndReadBack() {
        // The watcher names pacsId "nope", which is not among the submitted PACS devices, so the
        // whole save is refused with that message.
        JsonNode saved = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"STATION1\","
                + "\"additionalInfoTag\":\"0008,1030\",\"additionalInfoTagValues\":[{\"name\":\"Knee\",\"value\":\"KNEE\","
                + "\"color\":\"red\"}]},\"pacs\":[{\"id\":\"p1\",\"aet\":\"PACS\",\"address\":\"127.0.0.1\",\"port\":104}],"
                + "\"worklist\":[{\"id\":\"w1\",\"aet\":\"WLM\",\"address\":\"localhost\",\"port\":105,\"rootModel\":\"BAD\"}],"
                + "\"watcher\":[{\"id\":\"d1\",\"directory\":\"/tmp\",\"autoForward\":true,\"failedDirectory\":\"/tmp/failed\",\"pacsId\":\"nope\"}]}");
        assertEquals("Pacs device not found:nope", saved.get("error").asText());

        // The same request without the watcher is saved. The unknown rootModel "BAD" is not
        // refused but comes back as WORKLIST.
        saved = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"STATION1\","
                + "\"additionalInfoTag\":\"0008,1030\",\"additionalInfoTagValues\":[{\"name\":\"Knee\",\"value\":\"KNEE\","
                + "\"color\":\"red\"}]},\"pacs\":[{\"id\":\"p1\",\"aet\":\"PACS\",\"address\":\"127.0.0.1\",\"port\":104}],"
                + "\"worklist\":[{\"id\":\"w1\",\"aet\":\"WLM\",\"address\":\"localhost\",\"port\":105,\"rootModel\":\"BAD\"}]}");
        assertEquals("WORKLIST", saved.at("/worklist/0/rootModel").asText());

        // A fresh StationSettings pointed at the same private config data proves the values went
        // to disk, not just into memory.
        StationSettings reloaded = new StationSettings();
        reloaded.setPrivateConfigData(ClientServices.getClientSettings().getPrivateConfigData());
        reloaded.reLoadSettingsData();
        assertEquals("STATION1", reloaded.getSettings().getStation().getAet());
        // The "color" field, which has no property of its own, is kept in the option's other map
        // and survives the save and the reload.
        assertEquals("red", reloaded.getSettings().getStation().getAdditionalInfoTagValues().get(0).getOther().get("color"));
        assertEquals("KNEE", reloaded.getSettings().getStation().getAdditionalInfoTagValues().get(0).getValue());
        // The device was saved with id "p1" and is found by "P1", so the lookup ignores case.
        assertEquals(104, reloaded.getPacsDevice("P1").getPort());

        JsonNode refused = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"AN_AE_TITLE_TOO_LONG\"}}");
        assertEquals("Invalid AETitle value:AN_AE_TITLE_TOO_LONG", refused.get("error").asText());
        assertEquals("STATION1", TestApp.call("ClientServices.getClientSettings").at("/settings/station/aet").asText());

        // The watcher JSON is left open at pacsId, so each request below supplies a different
        // device reference.
        String watcher = ",\"watcher\":[{\"id\":\"w2\",\"directory\":\"" + TestApp.APP_DIR.resolve("w2")
                + "\",\"autoForward\":true,\"failedDirectory\":\"" + TestApp.APP_DIR.resolve("w2f") + "\",\"pacsId\":\"";
        // p1 was saved earlier but is missing from this request, which shows the check runs
        // against the submitted PACS list only.
        refused = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"STATION1\"}" + watcher + "p1\"}]}");
        assertEquals("Pacs device not found:p1", refused.get("error").asText());
        // The device has id "newp" and AE title "NEWP". The watcher's "NEWP" is accepted and kept
        // exactly as given.
        saved = TestApp.call("ClientServices.setClientSettings {\"station\":{\"aet\":\"STATION1\"},\"pacs\":[{\"id\":\"newp\","
                + "\"aet\":\"NEWP\",\"address\":\"127.0.0.1\",\"port\":104}]" + watcher + "NEWP\"}]}");
        assertEquals("NEWP", saved.at("/watcher/0/pacsId").asText(), saved.toString());
    }

    @Test
    void clientInfoListsWhatIsSupportedAndTheDemoState() {
        JsonNode info = TestApp.call("ClientServices.getClientInfoData");
        // The test app is expected to run in demo mode.
        assertTrue(info.at("/about/demo").asBoolean());
        assertEquals("SendToPACS", info.at("/about/productName").asText());
        assertTrue(info.get("supportVideoFileExt").toString().contains("MP4"));
        // Exactly five video transfer syntaxes are expected on offer.
        assertEquals(5, info.get("supportVideoTs").size());
        assertEquals("WORKLIST", info.at("/rootModels/0").asText());
        assertTrue(info.get("licPath").asText().endsWith("SendToPACS.lic"));
    }

    @Test
    void attributesAreValidatedByTheirVr() {
        // The value is checked against the representation of its tag. A name in family^given form
        // passes, and month 13 fails the DA check.
        assertTrue(TestApp.call("ClientServices.validateAttribute {\"tag\":\"0010,0010\",\"value\":\"Doe^Jane\"}")
                .get("valid").asBoolean());
        assertEquals("Invalid VR=DA, value=2024-13-01",
                TestApp.call("ClientServices.validateAttribute {\"tag\":\"0010,0030\",\"value\":\"2024-13-01\"}")
                        .get("error").asText());
        // A malformed tag gets the same message as CommonValidator.validateAdditionalTag, since
        // "10,10" lacks four hex digits on each side.
        assertEquals("Invalid tag value:10,10",
                TestApp.call("ClientServices.validateAttribute {\"tag\":\"10,10\",\"value\":\"x\"}").get("error").asText());
    }

    @Test
    void generatedPatientFitsTheDicomLimits() {
        JsonNode patient = TestApp.call("ClientServices.generatePatient");
        // Generated patients always have the family name Anonymized. Study ID and accession number
        // must fit 16 characters, and the birth date comes in ISO form.
        assertEquals("Anonymized", patient.at("/patientName/familyName").asText());
        assertFalse(patient.at("/patientName/givenName").asText().isEmpty());
        assertTrue(patient.get("studyId").asText().length() <= 16);
        assertTrue(patient.get("accessionNumber").asText().length() <= 16);
        assertTrue(patient.get("patientBirthDate").asText().matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    void onlyFilesUnderTheTempDirAreCleaned() throws Exception {
        Path temp = ClientServices.getClientSettings().getPrivateConfigData().getTempDir();
        Path inTemp = Files.createDirectories(temp.resolve("job")).resolve("a.dcm");
        Files.writeString(inTemp, "x");
        Path outside = Files.writeString(TestApp.APP_DIR.resolve("keep.dcm"), "x");
        // One path lies inside the temp directory and one outside it. Only the first is deleted,
        // together with its job folder, which is left empty.
        TestApp.call("ClientServices.cleanFiles [\"" + inTemp + "\",\"" + outside + "\"]");
        assertFalse(Files.exists(inTemp));
        assertFalse(Files.exists(inTemp.getParent()));
        assertTrue(Files.exists(outside));

        // cleanTemp removes loose files directly under the temp directory.
        Files.writeString(temp.resolve("b.tmp"), "x");
        TestApp.call("ClientServices.cleanTemp");
        assertFalse(Files.exists(temp.resolve("b.tmp")));
    }

    @Test
    void closeCleansTheTempDir() throws Exception {
        Path temp = ClientServices.getClientSettings().getPrivateConfigData().getTempDir();
        Files.writeString(Files.createDirectories(temp).resolve("c.tmp"), "x");
        // close returns nothing, yet it still cleans the temp directory.
        assertTrue(TestApp.call("ClientServices.close").isNull());
        assertFalse(Files.exists(temp.resolve("c.tmp")));
    }
}
