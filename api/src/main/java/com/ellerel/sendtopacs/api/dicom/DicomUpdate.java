/*
 * Applies per-study tag changes to a batch of DICOM files and reports progress through the
 * inherited job status. update checks the request and passes each UpdateDicomData to
 * updateStudies. That method builds a tag-change map (user values first, then worklist values only
 * where a tag is still empty) and runs convert on each matching file. convert calls the per-file
 * update, which either anonymizes or rewrites tags into a temporary copy. All studies of one
 * request share one temp directory and one AtomicInteger, so the processed count runs across
 * studies.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.library.dcm4che.Anonymizer;
import com.ellerel.dicom.library.dcm4che.ChangeTag;
import com.ellerel.dicom.library.dcm4che.DICOM;
import com.ellerel.dicom.macro.BaseMacro;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateDicomData;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.uid.Product;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.datafaker.Faker;
import net.datafaker.internal.helper.WordUtils;

import org.dcm4che3.data.Tag;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomUpdate extends StatusService<FileData> {

	private static final Logger LOG = LoggerFactory.getLogger(DicomUpdate.class);
	private static final Faker faker = new Faker();
	/**
	 * Sources for the random given name built in randomName; a value containing a space is
	 * rejected there, so multi-word outputs from these generators never become a name.
	 */
	private static final List<Supplier<String>> supplierList = Arrays.asList(
			() -> faker.animal().species(),
			() -> faker.hobbit().character(),
			() -> faker.house().furniture(),
			() -> faker.house().room(),
			() -> faker.food().dish(),
			() -> faker.food().fruit(),
			() -> faker.food().vegetable(),
			() -> faker.tea().type(),
			() -> faker.space().constellation(),
			() -> faker.space().meteorite(),
			() -> faker.space().planet(),
			() -> faker.space().star(),
			() -> faker.space().starCluster(),
			() -> faker.weather().description(),
			() -> faker.team().sport(),
			() -> faker.address().state(),
			() -> faker.address().city(),
			() -> faker.address().country()
	);

	public DicomUpdate() {
		getStatus().setJobType("DICOM_UPDATE");
	}

	/**
	 * A null request, or one with no files or no study tags, first marks the job failed and then
	 * throws; otherwise the total is the file count and the studies are processed one after
	 * another before the completion time is set.
	 */
	public void update(final UpdateData data) {
		initStatus();
		LOG.debug("Update DICOM data:{}", data);
		getStatus().setStarted(DateTimeUtils.currentDateTime());
		if (data == null || data.getFiles().isEmpty() || data.getStudiesTags().isEmpty()) {
			var message = "Nothing to update";
			LOG.error("{}:{}", message, data);
			completeWithError(message);
			throw new IllegalArgumentException(message);
		}
		getStatus().setTotal(data.getFiles().size());
		Path tempRootDir = getRootTempDir();
		// One random subfolder is chosen per call, so converted files from every study of this
		// request land under the same folder.
		Path tempDir = tempRootDir.resolve(Config.generateRandomName());
		var processedFiles = new AtomicInteger();
		var files = data.getFiles();
		data.getStudiesTags().forEach(studyTags -> updateStudies(studyTags, files, tempRootDir, tempDir, processedFiles));
		getStatus().setCompleted(DateTimeUtils.currentDateTime());
	}

	/**
	 * Builds a fresh library config per study and converts only the files whose ids the study
	 * lists. If the change map ends up empty, no file is touched and none of them advance the
	 * processed count. Any exception reports each listed file as failed with the exception
	 * message.
	 */
	private void updateStudies(final UpdateDicomData studyTags, final List<FileData> files, final Path tempRootDir, final Path tempDir, final AtomicInteger processedFiles) {
		// A close request stops this study before any work; each later study hits the same check
		// and stops too.
		if (isCloseService()) {
			getStatus().setError("Force to close");
			return;
		}
		try {
			var config = new com.ellerel.dicom.library.dcm4che.Config();
			config.setProduct(Product.MEDDREAM_SENDTOPACS);
			config.setVersion(ConfigConstants.SOFTWARE_VERSION);
			// A plain update clears whatever modify tags a new config starts with, so only the
			// requested changes are written; anonymizing keeps them and adds the requested changes
			// on top.
			if (!studyTags.isAnonymize()) {
				config.getModifyTags().clear();
			}
			Map<Integer, ChangeTag> changeTags = getChanges(studyTags);
			config.getModifyTags().putAll(changeTags);
			if (!config.getModifyTags().isEmpty()) {
				List<FileData> fileList = getFiles(studyTags.getFileIds(), files);
				// When the study UID is being replaced, the old UID is read from the first file
				// only and stored with its replacement value in the config's anonymized-UID map,
				// so the first file's UID is taken as the study's.
				if (!fileList.isEmpty() && config.getModifyTags().containsKey(Tag.StudyInstanceUID)) {
					var attributes = new BaseAttributes();
					attributes.readData(Paths.get(Utils.getFile(fileList.get(0))).toFile());
					config.getAnonymizedUIDs().put(attributes.getString(Tag.StudyInstanceUID), config.getModifyTags().get(Tag.StudyInstanceUID).getValue().getValue(null, 0).toString());
					attributes.clear();
				}
				if(LOG.isDebugEnabled()) {
					LOG.debug("Update DICOM with changes:{}, files:{}", printTags(config.getModifyTags().keySet()), files);
				}
				// Each file is handed over as a new FileData, so convert sets path, name and type
				// on that object rather than on the entry in the caller's list.
				fileList.forEach(item -> convert(config, studyTags, new FileData(item), tempRootDir, tempDir, processedFiles));
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			getFiles(studyTags.getFileIds(), files).forEach(item -> {
				var newItem = new FileData(item);
				newItem.setMessage(e.getMessage());
				getStatus().setFailedFile(newItem);
			});
		}
	}

	/**
	 * Collects user-supplied patient values into a tag-to-ChangeTag map, leaving out null fields,
	 * then lets addStudyChanges and addWlChanges add to the same map. This order matters because
	 * worklist values only fill tags that are still empty. If a module setter throws, the
	 * exception leaves before the map is returned, and finally still clears both modules.
	 */
	private Map<Integer, ChangeTag> getChanges(final UpdateDicomData study) {
		Map<Integer, ChangeTag> items = new HashMap<>();
		var patient = new PatientModule();
		var sopCommonModule = new SOPCommonModule();
		try {
			if (study.getCharset() != null) {
				sopCommonModule.setSpecificCharacterSet(study.getCharset());
				items.put(Tag.SpecificCharacterSet, new ChangeTag(study.getCharset(), true));
			}
			if (study.getPatientId() != null) {
				patient.setID(study.getPatientId());
				items.put(Tag.PatientID, new ChangeTag(study.getPatientId(), true));
			}
			if (study.getPatientSex() != null) {
				patient.setSex(study.getPatientSex());
				items.put(Tag.PatientSex, new ChangeTag(study.getPatientSex(), true));
			}
			// In demo mode the family name is forced to a fixed string, creating an empty
			// PersonData first if none was sent, so a patient name change is always written.
			if (InfoService.isDemo()) {
				if (study.getPatientName() == null) {
					study.setPatientName(new PersonData());
				}
				study.getPatientName().setFamilyName("SendToPACS");
			}
			if (study.getPatientName() != null) {
				patient.setPatientName(study.getPatientName());
				items.put(Tag.PatientName, new ChangeTag(study.getPatientName().collectAllNames(), true));
			}
			if (study.getPatientBirthDate() != null) {
				// Dates arrive in the request's format and are reformatted to DICOM date form
				// before they are stored.
				var birthDate = DateTimeUtils.reformatToDateDicom(study.getPatientBirthDate());
				patient.setBirthDate(birthDate);
				items.put(Tag.PatientBirthDate, new ChangeTag(birthDate, true));
			}
		} finally {
			patient.clear();
			sopCommonModule.clear();
		}
		addStudyChanges(study, items);
		addWlChanges(study, items);
		return items;
	}

	/**
	 * Adds study-level user values to the shared map. In demo mode the study ID and description
	 * are overwritten first, so both are always written.
	 */
	private void addStudyChanges(final UpdateDicomData study, Map<Integer, ChangeTag> items) {
		var studyModule = new GeneralStudyModule();
		var seriesModule = new CommonSeriesModule("");
		try {
			if (InfoService.isDemo()) {
				study.setStudyId("DEMO");
				study.setStudyDescription("SendToPACS DEMO");
			}
			if (study.getStudyId() != null) {
				studyModule.setStudyID(study.getStudyId());
				items.put(Tag.StudyID, new ChangeTag(study.getStudyId(), true));
			}
			// A user study UID is applied only when not anonymizing and when it is non-empty;
			// otherwise the tag stays free for the worklist UID.
			if (!study.isAnonymize() && !Common.isEmpty(study.getStudyUid())) {
				studyModule.setUID(study.getStudyUid());
				items.put(Tag.StudyInstanceUID, new ChangeTag(study.getStudyUid(), true));
			}
			if (study.getStudyDate() != null) {
				var studyDate = DateTimeUtils.reformatToDateDicom(study.getStudyDate());
				studyModule.setDate(studyDate);
				items.put(Tag.StudyDate, new ChangeTag(studyDate, true));
			}
			if (study.getStudyTime() != null) {
				var studyTime = DateTimeUtils.reformatToTimeDicom(study.getStudyTime());
				studyModule.setTime(studyTime);
				items.put(Tag.StudyTime, new ChangeTag(studyTime, true));
			}
			if (study.getAccessionNumber() != null) {
				studyModule.setAccessionNumber(study.getAccessionNumber());
				items.put(Tag.AccessionNumber, new ChangeTag(study.getAccessionNumber(), true));
			}
			if (study.getStudyDescription() != null) {
				studyModule.setDescription(study.getStudyDescription());
				items.put(Tag.StudyDescription, new ChangeTag(study.getStudyDescription(), true));
			}
		} finally {
			studyModule.clear();
			seriesModule.clear();
		}
	}

	/**
	 * Tells whether a tag still lacks a value that the worklist may supply. An absent tag or a
	 * null value gives true. With checkNull, any non-null value counts as set; without it, an
	 * empty list or a value whose string form is empty still counts as empty. Example: PatientID
	 * mapped to "" gives false with checkNull but true without it.
	 */
	private boolean isEmptyTagValue(final Map<Integer, ChangeTag> items, int tag, boolean checkNull) {
		if (items.containsKey(tag)) {
			var data = items.get(tag).getValue().getValue(null, tag);
			if (data != null) {
				if (checkNull) {
					return false;
				} else if (data instanceof List<?>) {
					return ((List<?>) data).isEmpty();
				} else {
					return Common.getString(data).isEmpty();
				}
			}
		}
		return true;
	}

	private <T> void addWlItem(final Map<Integer, ChangeTag> items, final int tag, final Supplier<T> supplier) {
		addWlItem(items, tag, supplier, false);
	}

	/**
	 * Only String and List results are applied: a non-empty string becomes a plain ChangeTag, and
	 * a non-empty list becomes a three-argument ChangeTag. Null, empty or other-typed results are
	 * ignored, and an existing entry is kept unless isEmptyTagValue reports it empty.
	 */
	private <T> void addWlItem(final Map<Integer, ChangeTag> items, final int tag, final Supplier<T> supplier, boolean checkNull) {
		var value = supplier.get();
		if (value instanceof String && !((String) value).isEmpty() && isEmptyTagValue(items, tag, checkNull)) {
			items.put(tag, new ChangeTag(value.toString(), true));
		}

		if (value instanceof List<?>) {
			if (!((List<?>) value).isEmpty() && isEmptyTagValue(items, tag, checkNull)) {
				items.put(tag, new ChangeTag((List<?>) value, true, true));
			}
		}
	}

	/**
	 * Worklist values are merged only when the station setting enables it, the study carries a
	 * worklist, and the study is not anonymized.
	 */
	private boolean updateWithWl(final UpdateDicomData study) {
		return getSettings().getSettings().getStation().isWlInfoReplaceDicom() && ToDicom.hasWl(study.getWorklist()) && !study.isAnonymize();
	}

	private void addWlChanges(final UpdateDicomData study, Map<Integer, ChangeTag> items) {
		if (!updateWithWl(study)) {
			return;
		}
		WorklistData wl = study.getWorklist();
		// Invalid worklist items are removed before reading; only the first scheduled step
		// supplies study date and time.
		WorklistQuery.removeInvalidWorklistItems(wl);
		List<ScheduledSQData> scheduledItems = wl.getScheduledProcedureStepSequence();
		if (!scheduledItems.isEmpty()) {
			var scheduledItem = scheduledItems.get(0);
			addWlItem(items, Tag.StudyDate, () -> DateTimeUtils.reformatToDateDicom(scheduledItem.getScheduledProcedureStepStartDate()), true);
			addWlItem(items, Tag.StudyTime, () -> DateTimeUtils.reformatToTimeDicom(scheduledItem.getScheduledProcedureStepStartTime()), true);
		}
		// Calls without checkNull may replace a user value whose string form is empty, while the
		// checkNull calls yield to any non-null user value.
		addWlItem(items, Tag.StudyInstanceUID, wl::getStudyUID);
		addWlItem(items, Tag.StudyID, wl::getRequestedProcedureID, true);
		addWlItem(items, Tag.AccessionNumber, wl::getStudyAccessionNumber, true);
		addWlItem(items, Tag.StudyDescription, wl::getRequestedProcedureDescription, true);
		addWlItem(items, Tag.PatientSex, wl::getPatientSex, true);
		addWlItem(items, Tag.PatientID, wl::getPatientID, true);
		addWlItem(items, Tag.PatientName, () -> wl.getPatientName().collectAllNames(), true);
		addWlItem(items, Tag.PatientBirthDate, () -> DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate()), true);
		addWlItem(items, Tag.IssuerOfPatientID, wl::getPatientIssuerOfPatientID);
		addWlItem(items, Tag.ReferringPhysicianName, () -> wl.getReferringPhysicianName().collectAllNames());
		addWlItem(items, Tag.PatientWeight, wl::getPatientWeight);
		addWlItem(items, Tag.MedicalAlerts, wl::getMedicalAlerts);
		addWlItem(items, Tag.Allergies, wl::getAllergies);
		addWlItem(items, Tag.PregnancyStatus, wl::getPregnancyStatus);
		addWlItem(items, 0x00380500, wl::getPatientState);

		addWlItem(items, Tag.AdmissionID, wl::getAdmissionID);
		addWlItem(items, Tag.AdditionalPatientHistory, wl::getAdditionalPatientHistory);
		addWlItem(items, Tag.ProtocolName, wl::getRequestedProcedureDescription);
		addWlItem(items, Tag.AdmittingDiagnosesDescription, wl::getAdmittingDiagnosesDescription);
		addWlItem(items, Tag.ReferencedPatientSequence, () -> ToDicom.getSOPInstanceReferenceMacro(wl.getReferencedPatientSequence(), "Referenced Patient Sequence").stream().map(BaseMacro::getTags).toList());
		addWlItem(items, Tag.ProcedureCodeSequence, () -> ToDicom.getBasicCodeMacro(wl.getRequestedProcedureCodeSequence(), "Procedure Code Sequence").stream().map(BaseMacro::getTags).toList());
		addWlItem(items, Tag.ReferencedStudySequence, () -> ToDicom.getSOPInstanceReferenceMacro(wl.getReferencedStudySequence(), "Referenced Study Sequence").stream().map(BaseMacro::getTags).toList());
		addWlItem(items, 0x00400275, () -> ToDicom.getRequestAttributesSequence(wl).stream().map(BaseMacro::getTags).toList());
	}

	/**
	 * Returns the files whose id appears in fileIds, in the order of files; an empty id list or
	 * file list gives an empty result.
	 */
	private List<FileData> getFiles(final List<String> fileIds, final List<FileData> files){
		List<FileData> filesToProcess = new ArrayList<>();
		if (!fileIds.isEmpty() && !files.isEmpty()) {
			files.forEach(item -> {
				if (fileIds.contains(item.getId())) {
					filesToProcess.add(item);
				}
			});
		}
		return filesToProcess;
	}

	/**
	 * The counter is incremented before any check, so closed and skipped files still advance the
	 * processed count. On success the file's path, name and type point to the new temp copy; on
	 * failure the status message is recorded on the file.
	 */
	public void convert(final com.ellerel.dicom.library.dcm4che.Config config, final UpdateDicomData studyTags, final FileData fileData, final Path tempRootDir, final Path tempDir, final AtomicInteger processedFiles) {
		var index = processedFiles.incrementAndGet();
		if (isCloseService()) {
			getStatus().setError("Force to close");
			getStatus().setProcessed(index);
			return;
		}
		Path filePath = Paths.get(Utils.getFile(fileData));
		if (skipFile(fileData, filePath)) {
			LOG.debug("Skip update DICOM file:{}", fileData);
			getStatus().setProcessed(index);
			return;
		}
		Path dicomPath = Utils.getTempPath(tempRootDir, tempDir, filePath, "up");
		var statusResult = update(config, studyTags, filePath, dicomPath);
		if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
			fileData.setPath(dicomPath.toString());
			fileData.setName(dicomPath.getFileName().toString());
			fileData.setFileType("DICOM");
			getStatus().setCompletedFile(fileData);
		}
		else if (statusResult == ConvertStatus.CONVERT_FAILED) {
			fileData.setMessage(statusResult.getMessage());
			getStatus().setFailedFile(fileData);
		}
		getStatus().setProcessed(index);
	}

	/**
	 * A file is skipped when the common checks reject it or when its type is not DICOM; only the
	 * second case sets a message, and that message names the job type.
	 */
	private boolean skipFile(final FileData fileData, Path filePath) {
		String jobType = getStatus().getJobType();
		if (skipCommonFile(fileData, filePath, jobType)) {
			return true;
		}
		if (!"DICOM".equals(fileData.getFileType())) {
			fileData.setMessage("Skip " + jobType + " - file is not DICOM");
			return true;
		}
		return false;
	}

	/**
	 * Anonymizing puts the implementation UID and version tags into the change map and removes the
	 * source AE title before calling the anonymizer. That map belongs to the config shared by the
	 * whole study, so these entries stay in place for later files. A plain update passes the map
	 * to DICOM, first registering it for UID handling when the study UID changes. OutOfMemoryError
	 * is caught too, so an oversized file returns CONVERT_FAILED with a message instead of
	 * propagating.
	 */
	public ConvertStatus update(final com.ellerel.dicom.library.dcm4che.Config config, final UpdateDicomData studyTags, final Path sourcePath, final Path dicomPath) {
		try {
			if (studyTags.isAnonymize()) {
				Map<Integer, ChangeTag> changeTags = config.getModifyTags();
				changeTags.put(Tag.ImplementationClassUID, new ChangeTag(ConfigConstants.IMPLEMENTATION_CLASS_UID));
				changeTags.put(Tag.ImplementationVersionName, new ChangeTag(ConfigConstants.IMPLEMENTATION_VERSION));
				changeTags.remove(Tag.SourceApplicationEntityTitle);
				Anonymizer.anonymize(config, sourcePath, dicomPath);
			} else {
				var dicom = new DICOM(config);
				if (config.getModifyTags().containsKey(Tag.StudyInstanceUID)) {
					dicom.setModifyTagsWithUids(config.getModifyTags());
				}
				dicom.updateTags(sourcePath, dicomPath, config.getModifyTags());
			}
			return ConvertStatus.CONVERT_SUCCESS;
		} catch (Exception | OutOfMemoryError e) {
			LOG.error("Failed to update DICOM with changes:{}  {}-> {}", printTags(config.getModifyTags().keySet()), sourcePath, dicomPath, e);
			return ConvertStatus.CONVERT_FAILED.setMessage(getErrorMessage(e));
		}
	}

	/**
	 * Turns tag numbers into readable strings for log lines; collecting into a set drops any
	 * ordering.
	 */
	private Set<String> printTags(final Set<Integer> tags) {
		return tags.stream().map(TagUtils::toString).collect(Collectors.toSet());
	}

	/**
	 * Builds a map of fake patient and study fields. The patient ID is "MD" plus a generated
	 * number cut to 64 characters, and the study ID and accession number are cut to 16. The family
	 * name is fixed, and the given name comes from randomName, capitalized.
	 */
	public Map<String, Object> generateRandomPatient() {
		Map<String, Object> result = new HashMap<>();
		result.put("patientBirthDate", faker.date().birthday("yyyy-MM-dd"));
		result.put("patientId", Utils.limitString("MD" + faker.idNumber().peselNumber(), 64));
		result.put("studyId", Utils.limitString(faker.idNumber().valid(), 16));
		PersonData patientName = new PersonData();
		patientName.setFamilyName("Anonymized");
		patientName.setGivenName(WordUtils.capitalize(randomName()));
		result.put("patientName", patientName);
		result.put("accessionNumber", Utils.limitString(faker.idNumber().validKoKrRrn(), 16));
		return result;
	}

	/**
	 * Makes up to 30 random picks from supplierList and returns the first value without a space;
	 * if all 30 contain spaces, the result is an empty string.
	 */
	private String randomName() {
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 30; i++) {
			String value = supplierList.get(random.nextInt(supplierList.size())).get();
			if (!value.contains(" ")) {
				return value;
			}
		}
		return "";
	}
}
