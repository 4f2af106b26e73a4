/*
 * Answers a worklist request given as JSON with a list of flat maps, one per matching patient or
 * scheduled entry. The device comes either inline with the request or from settings by id, and its
 * address picks the source. An HTTP(S) address gets a body-less POST to a URL built from patient
 * ID and name, and the XML reply is parsed. Any other address gets a DICOM C-FIND, through either
 * the modality worklist query or a patient-level query whose duplicates are dropped. DICOM errors
 * become translated messages, thrown as IllegalArgumentException for invalid parameters and as
 * FailedException otherwise.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ellerel.dicom.CFind;
import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.InformationModel;
import com.ellerel.dicom.QueryLevel;
import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.BaseServiceDeviceData;
import com.ellerel.sendtopacs.api.dicom.types.PersonDataSerializer;
import com.ellerel.sendtopacs.api.dicom.types.WorklistDataExt;
import com.ellerel.sendtopacs.api.dicom.types.WorklistServiceData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.HttpRequests;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorklistService extends BaseService {

    private static final Logger LOG = LoggerFactory.getLogger(WorklistService.class);

    /**
     * Matches runs of whitespace, so names are collapsed to single spaces before being split into
     * parts.
     */
    private static final Pattern replacePatientSeparator = Pattern.compile("\\s+");

    /**
     * Entry point: parses and queries through jsonToWorklist, attaches error checks to each entry,
     * and flattens it to a map; entries whose map comes out empty are left out of the result.
     */
    public List<Map<String, Object>> jsonToWorklistMap(String jsonString) {
        List<WorklistDataExt> items = jsonToWorklist(jsonString);
        List<Map<String, Object>> itemsMap = new ArrayList<>();
        if (!items.isEmpty()) {
            // Built once per call, and only when there are entries, so that patient names are
            // written through PersonDataSerializer during map conversion.
            final SimpleModule module = new SimpleModule("PersonData", Version.unknownVersion(), Collections.singletonList(new PersonDataSerializer()));
            for (WorklistDataExt item : items) {
                // Errors must be set before conversion so that they appear in the resulting map.
                item.setErrors(WorklistQuery.checkWorklistErrors(item));
                LOG.debug("Errors in Worklist:{}", item.getErrors());

                Map<String, Object> itemMap = ObjectUtils.objectCleanToMap(item, true, true, module);
                if (!itemMap.isEmpty()) {
                    itemsMap.add(itemMap);
                }
            }
        }
        return itemsMap;
    }

    /**
     * Inline device data takes precedence and is validated on every call; only when it is absent
     * is the device looked up by id in settings.
     */
    private BaseDeviceData getDevice(BaseServiceDeviceData data) {
        if (data.getDeviceData() != null) {
            getSettings().validateDevice(data.getDeviceData());
            return data.getDeviceData();
        } else {
            return getSettings().getWorklistDevice(data.getDeviceId());
        }
    }

    private List<WorklistDataExt> jsonToWorklist(String jsonString) {
        WorklistServiceData data = ObjectUtils.parseJson(jsonString, WorklistServiceData.class);
        CommonValidator.nullBadJsonFormat(data);

        // The address is searched for the scheme text anywhere in the string, not only at its
        // start.
        String address = getDevice(data).getAddress();
        if (address.contains("http://") || address.contains("https://")) {
            return getDicomWorklistWeb(data);
        } else {
            InformationModel informationModel = getRootModel(data.getRootModel());
            // An empty root model (null here) and the MWL model both use the worklist query.
            // getRootModel maps unknown names to MWL, so an unrecognized model also lands here;
            // only other known models go to the patient-level query.
            if ((informationModel == null) || (informationModel.equals(InformationModel.MWL))) {
                return getDicomWorklist(data, informationModel);
            } else {
                return getDicomWorklistFromQuery(data, informationModel);
            }
        }
    }

    public List<WorklistDataExt> getDicomWorklistWeb(WorklistServiceData data) {
        // The response message is handed to formatWorklistXml as is; an empty reply yields an
        // empty list there.
        return formatWorklistXml(HttpRequests.makePostNoBody(formUrl(data)).getMessage());
    }

    /**
     * Wraps a non-empty value for a contains match, e.g. "123" with the flag on becomes "*123*";
     * empty values and a false flag return the input unchanged.
     */
    public String setWildcard(String data, boolean setWildcard) {
        if (setWildcard && !Common.isEmpty(data)) {
            return "*" + data + "*";
        }
        return data;
    }

    /**
     * Keeps at most three whitespace-separated name parts. Example: "Doe  John Q X" collapses to
     * "Doe John Q X", parts become Doe, John, Q; with wildcard that gives "Doe*John*Q" and then
     * "**Doe*John*Q*", without it "Doe^John^Q".
     */
    public String setWildcardPatient(String data, boolean setWildcard) {
        if (Common.isEmpty(data)) {
            return data;
        }
        data = replacePatientSeparator.matcher(data).replaceAll(" ");
        // String.split drops trailing empty strings, so input made only of spaces yields zero
        // parts; the result is then "" or, with wildcard, "***".
        String[] parts = data.split(" ");
        int max = Math.min(3, parts.length);
        data = "";
        if (max > 0) {
            StringBuilder dataBuilder = new StringBuilder(data);
            for (int i = 0; i < max; i++) {
                dataBuilder.append(parts[i]);
                if ((i + 1) < max) {
                    if (setWildcard) {
                        dataBuilder.append("*");
                    } else {
                        dataBuilder.append("^");
                    }
                }
            }
            data = dataBuilder.toString();
        }
        if (setWildcard) {
            data = "**" + data + "*";
        }
        return data;
    }

    /**
     * Upper-casing with Locale.ROOT keeps the comparison independent of the default locale. An
     * unknown level returns "", which callers read as "leave the query level unset".
     */
    private static String getLevel(String level) {
        if (!level.isEmpty()) {
            level = level.toUpperCase(Locale.ROOT);
            if (ConfigConstants.MODEL_LEVELS.contains(level)) {
                return level;
            }
        }
        return "";
    }

    /**
     * Returns null only for an empty name, meaning no explicit model; a non-empty name missing
     * from ROOT_MODELS falls back to MWL.
     */
    private static InformationModel getRootModel(String rootModel) {
        if (!rootModel.isEmpty()) {
            return ConfigConstants.ROOT_MODELS.getOrDefault(rootModel, InformationModel.MWL);
        }
        return null;
    }

    /**
     * The local AE title comes from the request through getLocalAet; remote AE title, host and
     * port come from the resolved device.
     */
    private ConnectionConfig getConfig(WorklistServiceData data, BaseDeviceData wlSettings) {
        ConnectionConfig config = new ConnectionConfig();
        config.setLocalAET(getLocalAet(data));
        config.setRemoteAET(wlSettings.getAet());
        config.setRemoteHost(wlSettings.getAddress());
        config.setRemotePort(wlSettings.getPort());

        config.setImplVersionName(ConfigConstants.IMPLEMENTATION_VERSION);
        config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
        return config;
    }

    /**
     * Returns a new list copied from the configured transfer syntaxes; when none are configured it
     * falls back to CFind.IVR_LE_FIRST.
     */
    private List<String> getTs() {
        if (!Config.getConfig().getInformationModelTs().isEmpty()) {
            return new ArrayList<>(Config.getConfig().getInformationModelTs());
        } else {
            return CFind.IVR_LE_FIRST;
        }
    }

    /**
     * Runs the modality worklist C-FIND. The query is closed by try-with-resources before the
     * results are converted. Library errors go through translateAndThrow; any other exception is
     * wrapped in FailedException with its cause kept.
     */
    public List<WorklistDataExt> getDicomWorklist(WorklistServiceData data, InformationModel informationModel) {
        List<WorklistDataExt> results = new ArrayList<>();
        try {
            BaseDeviceData wlSettings = getDevice(data);
            ConnectionConfig config = getConfig(data, wlSettings);

            List<WorklistData> resultList;
            try (WorklistQuery worklist = new WorklistQuery(config)) {
                worklist.setCharset(wlSettings.getCharset())
                        .setPatientName(setWildcardPatient(data.getPatientName(), data.isPatientNameWildCard()))
                        .setPatientId(setWildcard(data.getPatientID(), data.isPatientIdWildCard()))
                        .setPatientBirthDate(data.getPatientBirthDate())
                        .setAccessionNumber(data.getStudyAccessionNumber())
                        .setRequestProcedureID(data.getRequestedProcedureID())
                        .setModality(data.getModality())
                        .setScheduledStationAETitle(data.getScheduledAet())
                        .setScheduledProcedureStepStartDate(data.getScheduledProcedureStepStartDate());
                // Study UID is added as a search key only when given, so an empty value does not
                // become a match constraint.
                if (!data.getStudyUID().isEmpty()) {
                    worklist.setSearchAttribute(Tag.StudyInstanceUID, data.getStudyUID());
                }
                // Caps the number of returned entries at 1000.
                worklist.setMaxResult(1000);
                // With no model given, the query keeps whatever information model WorklistQuery
                // sets up by default.
                if (informationModel != null) {
                    LOG.debug("Set root model:{}", informationModel.getCuid());
                    worklist.getCfind().setInformationModel(informationModel, getTs());
                }
                String level = getLevel(data.getModelLevel());
                if (!level.isEmpty()) {
                    LOG.debug("Set model level:{}", level);
                    worklist.getCfind().setLevel(level);
                }
                resultList = worklist.getQueryResult();
            }

            // Each raw result is mapped field by field into the extended type that carries the
            // errors list.
            resultList.forEach(itemData -> results.add(ObjectUtils.mapData(itemData, WorklistDataExt.class)));
            LOG.trace("Received result:{}", resultList);
            LOG.debug("Received worklist from PACS result count:{}", results.size());
        } catch (DicomToolServiceException e) {
            translateAndThrow(e);
        } catch (Exception e) {
            throw new FailedException(e.getMessage(), e);
        }
        return results;
    }

    /**
     * Builds the key used to spot duplicate patients: ID, all name components, birth date and sex
     * concatenated without separators.
     */
    public String combineBasic(WorklistData item) {
        return item.getPatientID() + item.getPatientName().collectAllNames() + item.getPatientBirthDate() + item.getPatientSex();
    }

    /**
     * Patient-level C-FIND used for non-MWL root models, where informationModel is never null.
     * Only PATIENT_KEYS are requested, and a patient with several studies can come back several
     * times, so results are deduplicated by combineBasic.
     */
    public List<WorklistDataExt> getDicomWorklistFromQuery(WorklistServiceData data, InformationModel informationModel) {
        List<WorklistDataExt> results = new ArrayList<>();
        try {
            BaseDeviceData wlSettings = getDevice(data);
            ConnectionConfig config = getConfig(data, wlSettings);

            List<WorklistData> resultList;
            try (QueryLevel query = new QueryLevel(config)) {
                query.setCharset(wlSettings.getCharset()).setAttributes(QueryLevel.PATIENT_KEYS);
                query.setPatientName(setWildcardPatient(data.getPatientName(), data.isPatientNameWildCard()))
                        .setPatientId(setWildcard(data.getPatientID(), data.isPatientIdWildCard()))
                        .setPatientBirthDate(data.getPatientBirthDate());
                // Accession number and study UID are added only when non-empty, as in the worklist
                // query.
                if (!data.getStudyAccessionNumber().isEmpty()) {
                    query.setSearchAttribute(Tag.AccessionNumber, data.getStudyAccessionNumber());
                }
                if (!data.getStudyUID().isEmpty()) {
                    query.setSearchAttribute(Tag.StudyInstanceUID, data.getStudyUID());
                }
                query.setMaxResult(1000);
                LOG.debug("Set root model:{}", informationModel.getCuid());
                query.getCfind().setInformationModel(informationModel, getTs());
                String level = getLevel(data.getModelLevel());
                if (!level.isEmpty()) {
                    LOG.debug("Set model level:{}", level);
                    query.getCfind().setLevel(level);
                }
                // Raw query attributes are converted through WorklistQuery.parseWorklist so both
                // query paths produce the same entry type.
                resultList = query.getQueryResult().stream().map(WorklistQuery::parseWorklist).toList();
            }

            // Keeps the first entry for each key in result order; later entries with the same key
            // are skipped. The contains check is linear, at most 1000 entries.
            List<String> existingItems = new ArrayList<>();
            resultList.forEach(itemData -> {
                String basic = combineBasic(itemData);
                if (!existingItems.contains(basic)) {
                    final WorklistDataExt itemValue = ObjectUtils.mapData(itemData, WorklistDataExt.class);
                    results.add(itemValue);
                    existingItems.add(basic);
                }
            });
            existingItems.clear();

            LOG.debug("Received result:{}", resultList);
            LOG.debug("Received worklist from PACS result count:{}", results.size());
        } catch (DicomToolServiceException e) {
            LOG.error(e.getMessage(), e);
            translateAndThrow(e);
        } catch (Exception e) {
            String message = e.getMessage();
            LOG.error(message, e);
            // Only the message is carried into FailedException here; the full exception is logged
            // just above.
            throw new FailedException(message);
        }
        return results;
    }

    /**
     * Appends "ID^family^given" to the device address, URL-encoded as UTF-8. Example: ID "123" and
     * name "Doe John", both with wildcard, give "123*^Doe*^John*", encoded as
     * "123*%5EDoe*%5EJohn*". Name parts past the second are ignored; an empty name gives "123*^^".
     */
    public String formUrl(WorklistServiceData data) {
        BaseDeviceData wlSettings = getDevice(data);
        String formedUrl = wlSettings.getAddress();
        String patientID = data.getPatientID();
        // The ID wildcard is a trailing "*" only, unlike setWildcard, which wraps both sides.
        if (!patientID.isEmpty() && data.isPatientIdWildCard()) {
            patientID += "*";
        }
        String[] parts = replacePatientSeparator.matcher(data.getPatientName()).replaceAll(" ").split(" ");
        String familyName = parts[0];
        String givenName = "";
        if (parts.length > 1) {
            givenName = parts[1];
        }
        if (data.isPatientNameWildCard()) {
            if (!familyName.isEmpty()) {
                familyName += "*";
            }
            if (!givenName.isEmpty()) {
                givenName += "*";
            }
        }
        return formedUrl + URLEncoder.encode(patientID + "^" + familyName + "^" + givenName, StandardCharsets.UTF_8);
    }

    /**
     * Parses the web reply into entries, one per "patient" element. Each field is the text of the
     * first matching child element; if one is missing, item(0) is null and the resulting exception
     * fails the whole response with a translated parse error.
     */
    public List<WorklistDataExt> formatWorklistXml(String content) {
        final List<WorklistDataExt> results = new ArrayList<>();
        if (Common.isEmpty(content)) {
            return results;
        }

        LOG.trace("Received worklist from Web XML result:{}", content);

        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // An empty string allows no protocol for external DTD and schema access, so the parser
        // will not fetch external resources.
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            content = content.trim();
            // Drops any text before the first '<'; at index 0 nothing changes, and with no '<' at
            // all the content is parsed as is and fails.
            final int index = content.indexOf('<');
            if (index > 0) {
                content = content.substring(index);
            }
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            // Merges adjacent text nodes so getTextContent returns whole values.
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("patient");

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    WorklistDataExt wl = new WorklistDataExt();
                    PersonData person = new PersonData();
                    person.setFamilyName(eElement.getElementsByTagName("patientLastName").item(0).getTextContent());
                    person.setGivenName(eElement.getElementsByTagName("patientFirstName").item(0).getTextContent());
                    wl.setPatientName(person);
                    wl.setPatientID(eElement.getElementsByTagName("patientID").item(0).getTextContent());
                    // Birth date text is passed through DateTimeUtils.reformatDate before being
                    // stored.
                    wl.setPatientBirthDate(DateTimeUtils.reformatDate(eElement.getElementsByTagName("patientBirthDate").item(0).getTextContent()));
                    wl.setPatientSex(eElement.getElementsByTagName("patientSex").item(0).getTextContent());
                    results.add(wl);
                }
            }
        } catch (Exception e) {
            final String message = e.getMessage();
            LOG.error(message, e);
            throw new FailedException(Language.translate("dicom.worklist.failedParseHttp", "Failed to parse worklist:%s", message));
        }
        LOG.debug("Received worklist from Web result count:{}", results.size());
        LOG.trace("Received worklist from Web result:{}", results);

        return results;
    }

    /**
     * A blank message is replaced with "unknown reason" before translation. The invalid-parameter
     * flag picks IllegalArgumentException, otherwise FailedException; this method always throws.
     */
    private static void translateAndThrow(Exception e) {
        String message = e.getMessage();
        if (Common.isEmpty(message)) {
            message = "unknown reason";
        }
        TranslateOptions exception = translateMessage(message);
        if (exception.isInvalidParameter()) {
            throw new IllegalArgumentException(exception.getMessage());
        } else {
            throw new FailedException(exception.getMessage());
        }
    }

    /**
     * Checks for the worklist-not-supported message first; a match is reported as a failure, not
     * an invalid parameter. Any other message falls through to the common tables.
     */
    private static TranslateOptions translateMessage(String message) {
        final String result = Language.translateServiceMessage(message, "dicom.worklist.notSupportedWorklist", "Modality Worklist not supported by ");
        if (result.isEmpty()) {
            return translateCommonMessage(message);
        } else {
            return new TranslateOptions(result, false);
        }
    }

    /**
     * Tries the connection-failure table first (flag false), then the invalid AET, host, port and
     * charset table (flag true). With no match the original message is returned untranslated with
     * flag false.
     */
    public static TranslateOptions translateCommonMessage(String message) {
        Map<String, String> translateItemsFailed = new HashMap<>(2);
        translateItemsFailed.put("dicom.echo.failedEcho", "Filed echo");
        translateItemsFailed.put("dicom.failedEstablish", "Failed to establish association");
        translateItemsFailed.put("dicom.disconnected", "Disconnected");
        String result = Language.getTranslated(message, translateItemsFailed);
        if (!result.isEmpty()) {
            return new TranslateOptions(result, false);
        }
        Map<String, String> translateItemsInvalid = new HashMap<>(5);
        translateItemsInvalid.put("dicom.invalidLocalAE", "Invalid local AET: VR.AE, value=");
        translateItemsInvalid.put("dicom.invalidRemoteAE", "Invalid remote AET: VR.AE, value=");
        translateItemsInvalid.put("dicom.invalidHost", "Invalid remote Host: value=");
        translateItemsInvalid.put("dicom.invalidPort", "Invalid remote port: value=");
        translateItemsInvalid.put("dicom.invalidCharset", "Invalid charset: value=");
        result = Language.getTranslated(message, translateItemsInvalid);
        if (!result.isEmpty()) {
            return new TranslateOptions(result, true);
        }
        return new TranslateOptions(message, false);
    }

    /**
     * Carries a translated message and whether it describes an invalid parameter, which decides
     * the exception type thrown.
     */
    public static class TranslateOptions {

        private final String message;
        private final boolean invalidParameter;

        public TranslateOptions(String message, boolean invalidParameter) {
            this.message = message;
            this.invalidParameter = invalidParameter;
        }

        public String getMessage() {
            // The stored message is returned through Common.getString rather than directly.
            return Common.getString(message);
        }

        public boolean isInvalidParameter() {
            return invalidParameter;
        }
    }
}
