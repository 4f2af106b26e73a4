/*
 * Converts a PDF, image or video file, together with study, series and instance metadata, into a
 * DICOM file. convertToDicom picks a converter by data type. Each converter fills a fresh
 * BaseAttributeFactory through setCommonModules, then adds its type-specific modules, clears empty
 * tags, validates, and merges caller-supplied extra attributes. It then writes the output file and
 * checks that it exists. Worklist data attached to the study fills or adds patient, study and
 * request fields, but only when hasWl accepts it. VR_LIST maps two-letter VR names to value
 * checkers, and both the extra-attribute validation and the merge use it.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralEquipmentModule;
import com.ellerel.dicom.module.GeneralImageModule;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.ImagePixelModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.PatientStudyModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ToDicom {

  private static final Logger LOG = LoggerFactory.getLogger(ToDicom.class);

  /**
   * Private, mutable backing map filled once in the static block. Callers only see it through the
   * unmodifiable VR_LIST view.
   */
  private static final Map<String, Predicate<String>> vrList = new HashMap<>();

  /**
   * Keys match VR.toString() names such as "DA" or "PN". A VR without an entry, for example OB or
   * SQ, has no checker and passes validateAdditionalAttributeVr unchecked.
   */
  public static final Map<String, Predicate<String>> VR_LIST;

  static {
    vrList.put("UI", VRs::validVrUI);
    vrList.put("AE", VRs::validVrAE);
    vrList.put("AS", VRs::validVrAS);
    vrList.put("AT", VRs::validVrAT);
    vrList.put("CS", VRs::validVrCS);
    vrList.put("DA", VRs::validVrDA);
    vrList.put("DS", VRs::validVrDS);
    vrList.put("DT", VRs::validVrDT);
    vrList.put("FL", VRs::validVrFL);
    vrList.put("FD", VRs::validVrFD);
    vrList.put("IS", VRs::validVrIS);
    vrList.put("LO", VRs::validVrLO);
    vrList.put("SH", VRs::validVrSH);
    vrList.put("LT", VRs::validVrLT);
    vrList.put("PN", VRs::validVrPN);
    vrList.put("SL", VRs::validVrSL);
    vrList.put("SS", VRs::validVrSS);
    vrList.put("ST", VRs::validVrST);
    vrList.put("TM", VRs::validVrTM);
    vrList.put("UL", VRs::validVrUL);
    vrList.put("US", VRs::validVrUS);
    vrList.put("UC", VRs::validVrUC);
    vrList.put("UR", VRs::validVrUR);
    VR_LIST = Collections.unmodifiableMap(vrList);
  }

  private ToDicom() {
  }

  public static boolean convertToDicom(StudyData studyData, SeriesData seriesData,
      InstanceData instanceData, List<DicomAttribute> attributes) {
    // Stays false when dataType is null or is not exactly one of the three case-sensitive names,
    // so unknown types produce no file.
    boolean result = false;
    String dataType = instanceData.getDataType();
    // Invalid worklist items are pruned before any module builder reads the worklist through
    // studyData.
    WorklistQuery.removeInvalidWorklistItems(studyData.getWorklist());
    if ("PDF".equals(dataType)) {
      result = pdfToDicom(studyData, seriesData, instanceData, attributes);
    }
    if ("IMAGE".equals(dataType)) {
      result = imageToDicom(studyData, seriesData, instanceData, attributes);
    }
    if ("VIDEO".equals(dataType)) {
      result = videoToDicom(studyData, seriesData, instanceData, attributes);
    }
    return result;
  }

  /**
   * Runs after factory.validate() in every converter, so these extra tags are never checked by the
   * factory's own validation. They are only checked by the VR predicate here.
   */
  public static void setAdditionalAttributes(BaseAttributeFactory factory,
      List<DicomAttribute> attributes) {
    // Null or empty attribute lists are a no-op, so callers may pass null.
    if (attributes == null || attributes.isEmpty()) {
      return;
    }
    BaseAttributes tags = factory.getTags();
    for (DicomAttribute attribute : attributes) {
      String value = attribute.value();
      // Attributes with an empty tag or empty value are skipped silently, without a log entry.
      if (!Common.isEmpty(attribute.tag()) && !Common.isEmpty(value)) {
        try {
          // The tag is expected as "gggg,eeee". For example, "0010,0020" becomes "00100020", which
          // parses to 0x00100020.
          int tag = Integer.parseInt(attribute.tag().replace(",", ""), 16);
          // Tags already set by the modules win, so an extra attribute can only add a tag, never
          // overwrite one.
          if (!tags.contains(tag)) {
            VR vr = getVr(attribute.tag());
            validateAdditionalAttributeVr(vr.toString(), value);
            if (vr.isStringType()) {
              tags.setString(tag, vr, value);
            } else if (vr.isIntType()) {
              // Integer VRs take a single value. A non-numeric value throws NumberFormatException,
              // which the catch below logs.
              tags.setInt(tag, vr, new int[]{Integer.parseInt(value)});
            } else if (vr.isInlineBinary()) {
              // Binary VRs store the UTF-8 bytes of the text value as given. A VR that is neither
              // string, int nor inline binary is silently not written.
              tags.setBytes(tag, vr, value.getBytes(StandardCharsets.UTF_8));
            }
          }
        } catch (Exception e) {
          // Any failure for one attribute is logged and the loop moves on. This includes a bad hex
          // tag, a VR check failure or a number format error, so the other attributes are still
          // applied.
          LOG.error("Failed to add additional tag {}", attribute, e);
        }
      }
    }
  }

  public static VR getVr(String tagValue) {
    // Takes the text before the first comma as the group. For "0009,0010" the group is 9, which is
    // odd, so LT is returned without a dictionary lookup.
    int group = Integer.parseInt(tagValue.split(",")[0],16);
    // odd groups are private tags, treated as LT
    if (group % 2 > 0) {
      return VR.LT;
    }
    int tag = Integer.parseInt(tagValue.replace(",", ""), 16);
    // For even groups the VR comes from the dcm4che element dictionary, using the private creator
    // looked up in an empty BaseAttributes.
    return ElementDictionary.vrOf(tag, new BaseAttributes().getPrivateCreator(tag));
  }

  /**
   * Runs the same tag-format and VR checks that setAdditionalAttributes applies. It throws instead
   * of logging, so it can reject input up front. Empty tags or values are accepted without checks.
   */
  public static void validateAdditionalAttribute(DicomAttribute attribute) {
    if (!Common.isEmpty(attribute.tag()) && !Common.isEmpty(attribute.value())) {
      CommonValidator.validateAdditionalTag(attribute.tag());
      VR vr = getVr(attribute.tag());
      validateAdditionalAttributeVr(vr.toString(), attribute.value());
    }
  }

  public static void validateAdditionalAttributeVr(String vrName, String value) {
    // The lookup is by the VR name string, so getVr(...).toString() must yield the same two-letter
    // key used in VR_LIST.
    Predicate<String> checker = VR_LIST.get(vrName);
    if (checker != null) {
      if (!checker.test(value)) {
        throw new FailedException("Invalid VR=" + vrName + ", value=" + value);
      }
    }
  }

  /**
   * Returns false only when the output file is missing after writing. Any exception clears the
   * factory and is rethrown wrapped in FailedException.
   */
  public static boolean imageToDicom(StudyData studyData, SeriesData seriesData,
      InstanceData instanceData, List<DicomAttribute> attributes) {
    LOG.debug("Convert IMAGE to DICOM study:{}, series:{}, instance:{}", studyData, seriesData,
        instanceData);
    BaseAttributeFactory factory = new BaseAttributeFactory();
    try {
      setCommonModules(factory, studyData, seriesData, instanceData,
          new GeneralSeriesModule());
      // The image, video and PDF paths pass different conversion type codes to getSCEquipment
      // ("SI", "DV" and "SD").
      factory.addModule(getSCEquipment("SI"));
      factory.addModule(getGeneralImage(instanceData));
      factory.addModule(getImagePixel(instanceData, "YBR_FULL_422"));
      // Empty tags are cleared before validate, so fields left blank upstream do not fail
      // validation as empty values.
      factory.clearEmptyTags();
      factory.validate();
      setAdditionalAttributes(factory, attributes);
      return buildDicom(factory, instanceData);
    } catch (Exception e) {
      // Clears the factory before rethrowing so its collected attributes are not kept. On success,
      // checkBuild does the clearing instead.
      factory.clear();
      throw new FailedException(e);
    }
  }

  public static boolean videoToDicom(StudyData studyData, SeriesData seriesData,
      InstanceData instanceData, List<DicomAttribute> attributes) {
    LOG.debug("Convert VIDEO to DICOM study:{}, series:{}, instance:{}", studyData, seriesData,
        instanceData);
    BaseAttributeFactory factory = new BaseAttributeFactory();
    try {
      setCommonModules(factory, studyData, seriesData, instanceData,
          new GeneralSeriesModule());
      factory.addModule(getSCEquipment("DV"));
      GeneralImageModule image = getGeneralImage(instanceData);
      // Video overrides the image type on the shared GeneralImageModule. The pixel module uses
      // YBR_PARTIAL_420 here, where the image path uses YBR_FULL_422.
      image.setImageType("ORIGINAL", "PRIMARY", "", "");
      factory.addModule(image);
      factory.addModule(getImagePixel(instanceData, "YBR_PARTIAL_420"));
      factory.clearEmptyTags();
      factory.validate();
      setAdditionalAttributes(factory, attributes);
      return buildDicom(factory, instanceData);
    } catch (Exception e) {
      factory.clear();
      throw new FailedException(e);
    }
  }

  public static boolean pdfToDicom(StudyData studyData, SeriesData seriesData,
      InstanceData instanceData, List<DicomAttribute> attributes) {
    LOG.debug("Convert PDF to DICOM study:{}, series:{}, instance:{}", studyData, seriesData,
        instanceData);
    BaseAttributeFactory factory = new BaseAttributeFactory();
    try {
      // PDFs use the encapsulated-document series module in place of the general series module.
      // Everything else in setCommonModules is shared.
      setCommonModules(factory, studyData, seriesData, instanceData,
          new EncapsulatedDocumentSeriesModule());
      factory.addModule(getSCEquipment("SD"));
      EncapsulatedDocumentModule documentModule = new EncapsulatedDocumentModule();
      documentModule.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
      documentModule.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
      documentModule.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
      documentModule.setBurnedInAnnotation("NO");
      // The document title is the input file name, extension included.
      documentModule.setDocumentTitle(instanceData.getFilePathIn().getName());
      // The PDF bytes are embedded from the input file here, which is why buildPdfDicom writes
      // without a separate pixel data file.
      documentModule.setEncapsulatedDocument(instanceData.getFilePathIn());
      documentModule.setMIMETypeOfEncapsulatedDocument("application/pdf");
      factory.addModule(documentModule);
      factory.clearEmptyTags();
      factory.validate();
      setAdditionalAttributes(factory, attributes);
      return buildPdfDicom(factory, instanceData);
    } catch (Exception e) {
      factory.clear();
      throw new FailedException(e);
    }
  }

  /**
   * Creation date and time come from the clock when the module is built, not from the instance's
   * content date or time.
   */
  private static void addCommon(BaseAttributeFactory factory, StudyData studyData,
      InstanceData instanceData) {
    SOPCommonModule sopCommon = new SOPCommonModule();
    sopCommon.setSpecificCharacterSet(studyData.getCharset());
    sopCommon.setSOPClassUID(instanceData.getSopClassUID());
    sopCommon.setTransferSyntaxUID(instanceData.getTransferSyntaxUID());
    sopCommon.setSOPInstanceUID(instanceData.getInstanceUID());
    sopCommon.setImplementationVersionName(ConfigConstants.IMPLEMENTATION_VERSION);
    sopCommon.setImplementationClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
    sopCommon.setInstanceCreationDate(DateTimeUtils.currentDate("yyyyMMdd"));
    sopCommon.setInstanceCreationTime(DateTimeUtils.currentTime("HHmmss"));
    factory.addModule(sopCommon);
  }

  /**
   * A worklist counts only when it is non-null and has a non-empty study UID. A worklist without
   * that UID is ignored everywhere in this class.
   */
  public static boolean hasWl(WorklistData wl) {
    return wl!=null && !Common.isEmpty(wl.getStudyUID());
  }

  /**
   * Study data is applied first. Worklist values only fill birth date, sex, ID and name where the
   * study data left them empty. For example, a blank patient name takes the worklist name, but a
   * filled one is kept.
   */
  private static void addPatient(BaseAttributeFactory factory, StudyData studyData) {
    PatientModule patient = new PatientModule();
    patient.setPatientName(studyData.getPatientName());
    patient.setID(studyData.getPatientId());
    patient.setBirthDate(DateTimeUtils.reformatToDateDicom(studyData.getPatientBirthDate()));
    patient.setSex(studyData.getPatientSex());
    WorklistData wl = studyData.getWorklist();
    if (hasWl(wl)) {
      String value = DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate());
      // The worklist birth date is reformatted before the emptiness check, so a value the
      // reformatter turns into an empty string is not used.
      if (!value.isEmpty() && patient.getBirthDate().isEmpty()) {
        patient.setBirthDate(value);
      }
      if (!wl.getPatientSex().isEmpty() && patient.getSex().isEmpty()) {
        patient.setSex(wl.getPatientSex());
      }
      if (!wl.getPatientID().isEmpty() && patient.getID().isEmpty()) {
        patient.setID(wl.getPatientID());
      }
      if (!wl.getPatientName().isEmpty() && patient.getPatientName().isEmpty()) {
        patient.setPatientName(wl.getPatientName());
      }
      // The issuer and referenced patient sequence have no study-data counterpart, so they are
      // taken straight from the worklist.
      patient.setIssuerOfPatientID(wl.getPatientIssuerOfPatientID());
      patient.setReferencedPatientSequence(
          getSOPInstanceReferenceMacro(wl.getReferencedPatientSequence(),
              "Referenced Patient Sequence"));
    }
    patient.clearEmptyTags();
    factory.addModule(patient);
  }

  /**
   * Study fields come from the study data. The procedure code sequence, referring physician and
   * referenced study sequence are only set when a usable worklist exists.
   */
  private static void addGeneralStudy(BaseAttributeFactory factory, StudyData studyData) {
    GeneralStudyModule study = new GeneralStudyModule();
    study.setUIDTag(studyData.getStudyUid());
    study.setDate(DateTimeUtils.reformatToDateDicom(studyData.getStudyDate()));
    study.setTime(DateTimeUtils.reformatToTimeDicom(studyData.getStudyTime()));
    study.setDescription(studyData.getStudyDescription());
    study.setStudyID(studyData.getStudyId());
    study.setAccessionNumber(studyData.getAccessionNumber());
    WorklistData wl = studyData.getWorklist();
    if (hasWl(wl)) {
      study.setProcedureCodeSequence(getBasicCodeMacro(wl.getRequestedProcedureCodeSequence(),
          "Procedure Code Sequence"));
      study.setReferringPhysicianName(wl.getReferringPhysicianName());
      study.setReferencedStudySequence(getSOPInstanceReferenceMacro(wl.getReferencedStudySequence(),
          "Referenced Study Sequence"));
    }
    study.clearEmptyTags();
    factory.addModule(study);
  }

  /**
   * Builds one macro per item and drops any item whose class and instance UIDs are both empty
   * after clearing, so the list can be shorter than the input. An empty input gives an empty list.
   */
  public static List<SOPInstanceReferenceMacro> getSOPInstanceReferenceMacro(
      Collection<ReferencedSQData> items, String name) {
    List<SOPInstanceReferenceMacro> referencedData = new ArrayList<>(items.size());
    items.forEach(item -> {
      SOPInstanceReferenceMacro data = new SOPInstanceReferenceMacro(name);
      data.setReferencedSOPClassUIDTag(item.getReferencedSOPClassUID());
      data.setReferencedSOPInstanceUIDTag(item.getReferencedSOPInstanceUID());
      data.clearEmptyTags();
      if (!data.getTags().isEmpty()) {
        referencedData.add(data);
      }
    });
    return referencedData;
  }

  /**
   * Uses the same keep-if-any-tag-left rule as getSOPInstanceReferenceMacro. For example, an item
   * with only a code value set is kept, and an item with all four fields empty is dropped.
   */
  public static List<BasicCodeMacro> getBasicCodeMacro(
      Collection<CodeSQData> items, String name) {
    List<BasicCodeMacro> codeData = new ArrayList<>(items.size());
    items.forEach(item -> {
      BasicCodeMacro data = new BasicCodeMacro(name);
      data.setCodeMeaningTag(item.getCodeMeaning());
      data.setCodeValue(item.getCodeValue());
      data.setCodingSchemeDesignator(item.getCodingSchemeDesignator());
      data.setCodingSchemeVersion(item.getCodingSchemeVersion());
      data.clearEmptyTags();
      if (!data.getTags().isEmpty()) {
        codeData.add(data);
      }
    });
    return codeData;
  }

  /**
   * With no usable worklist this module is not added at all. It is also skipped when every
   * worklist field it copies is empty.
   */
  private static void addPatientStudy(BaseAttributeFactory factory, StudyData studyInfo) {
    WorklistData wl = studyInfo.getWorklist();
    if (!hasWl(wl)) {
      return;
    }
    PatientStudyModule patientStudy = new PatientStudyModule();
    patientStudy.setPatientWeight(wl.getPatientWeight());
    patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts());
    patientStudy.setPatientAllergies(wl.getAllergies());
    patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus());
    patientStudy.setPatientState(wl.getPatientState());
    patientStudy.setPatientAdmissionID(wl.getAdmissionID());
    patientStudy.setAdditionalPatientHistory(wl.getAdditionalPatientHistory());
    patientStudy.setAdmittingDiagnosesDescription(wl.getAdmittingDiagnosesDescription());
    patientStudy.clearEmptyTags();
    if (!patientStudy.getTags().isEmpty()) {
      factory.addModule(patientStudy);
    }
  }

  /**
   * Adds modules in a fixed order: SOP common, patient, general study, patient study (if present),
   * series, then general equipment. The caller supplies the series module, so one body serves both
   * the general and the encapsulated-document series.
   */
  private static void setCommonModules(BaseAttributeFactory factory, StudyData studyData,
      SeriesData seriesData, InstanceData instanceData, CommonSeriesModule seriesModule) {
    addCommon(factory, studyData, instanceData);
    addPatient(factory, studyData);
    addGeneralStudy(factory, studyData);
    addPatientStudy(factory, studyData);

    seriesModule.setUID(seriesData.getSeriesUID());
    // Series number is turned into text before it is stored in the series module.
    seriesModule.setNumber(Common.getString(seriesData.getSeriesNumber()));
    seriesModule.setModality(seriesData.getModality());

    seriesModule.setDate(DateTimeUtils.reformatToDateDicom(seriesData.getSeriesDate()));
    seriesModule.setTime(DateTimeUtils.reformatToTimeDicom(seriesData.getSeriesTime()));
    seriesModule.setDescription(seriesData.getSeriesDescription());

    WorklistData wl = studyData.getWorklist();
    if (hasWl(wl)) {
      // Request attributes and the protocol name come only from the worklist. The protocol name
      // reuses the requested procedure description.
      seriesModule.setRequestAttributesSequence(getRequestAttributesSequence(wl));
      seriesModule.setProtocolName(wl.getRequestedProcedureDescription());
    }
    seriesModule.clearEmptyTags();
    factory.addModule(seriesModule);

    // The equipment module is added without its own clearEmptyTags call. The empty manufacturer
    // set below is left to the factory-wide clearing in each converter.
    GeneralEquipmentModule equipment = new GeneralEquipmentModule();
    equipment.setInstitutionName(studyData.getInstitutionName());
    equipment.setStationName(studyData.getStationName());
    equipment.setSoftwareVersions(ConfigConstants.SOFTWARE_VERSION);
    equipment.setManufacturer("");
    factory.addModule(equipment);
  }

  /**
   * Produces one item per scheduled procedure step. The requested procedure ID and description are
   * repeated in every item, and items that end up with no tags are dropped. No steps means an
   * empty list.
   */
  public static List<RequestAttributesMacro> getRequestAttributesSequence(WorklistData wl) {
    List<RequestAttributesMacro> requestAttributes = new ArrayList<>();
    wl.getScheduledProcedureStepSequence().forEach(item -> {
      RequestAttributesMacro attributeItem = new RequestAttributesMacro(
          "Request Attributes Sequence");
      attributeItem.setRequestedProcedureID(wl.getRequestedProcedureID());
      attributeItem.setRequestedProcedureDescription(wl.getRequestedProcedureDescription());
      attributeItem.setScheduledProcedureStepID(item.getScheduledProcedureStepID());
      attributeItem.setScheduledProcedureStepDescription(item.getScheduledProcedureStepDescription());
      // Each step's scheduled protocol codes are nested as a code sequence, using the same
      // filtering as getBasicCodeMacro.
      attributeItem.setScheduledProtocolCodeSequence(
          getBasicCodeMacro(item.getScheduledProtocolCodeSequence(),
              "Scheduled Protocol Code Sequence"));
      attributeItem.clearEmptyTags();
      if (!attributeItem.getTags().isEmpty()) {
        requestAttributes.add(attributeItem);
      }
    });
    return requestAttributes;
  }

  /**
   * The manufacturer and model name are fixed strings. Only the conversion type varies between the
   * three converters.
   */
  private static SCEquipmentModule getSCEquipment(String conversionType) {
    SCEquipmentModule scEquipment = new SCEquipmentModule();
    scEquipment.setConversionType(conversionType);
    scEquipment.setSecondaryCaptureDeviceManufacturer("Ellerel");
    scEquipment.setSecondaryCaptureDeviceManufacturersModelName("MedDream SendToPACS");
    scEquipment.clearEmptyTags();
    return scEquipment;
  }

  /**
   * Lossy compression is set to "01" and patient orientation to two empty values for every image
   * or video instance.
   */
  private static GeneralImageModule getGeneralImage(InstanceData instanceData) {
    GeneralImageModule image = new GeneralImageModule();
    image.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
    image.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
    image.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
    image.setLossyImageCompression("01");
    image.setPatientOrientation("", "");
    return image;
  }

  /**
   * Describes 8-bit unsigned pixels with three samples each and planar configuration 0. Only the
   * size and photometric interpretation vary.
   */
  private static ImagePixelModule getImagePixel(InstanceData instanceData, String photometric) {
    ImagePixelModule imagePixel = new ImagePixelModule();
    imagePixel.setColumns(getNonZero(instanceData.getColumns()));
    imagePixel.setRows(getNonZero(instanceData.getRows()));
    imagePixel.setPlanarConfiguration("0");
    imagePixel.setPixelRepresentation("0");
    imagePixel.setHighBit("7");
    imagePixel.setBitsStored("8");
    imagePixel.setBitsAllocated("8");
    imagePixel.setPhotometricInterpretation(photometric);
    imagePixel.setSamplesPerPixel("3");
    return imagePixel;
  }

  /**
   * Non-positive sizes become empty strings so that the later clearEmptyTags drops the tag. For
   * example, 640 gives "640" and 0 gives "".
   */
  private static String getNonZero(int value) {
    if (value > 0) {
      return Common.getString(value);
    }
    return "";
  }

  /**
   * Writes the collected attributes to the output file with the input file's contents as OB pixel
   * data, then checks the result.
   */
  private static boolean buildDicom(BaseAttributeFactory factory, InstanceData instanceData) {
    File dataFile = instanceData.getFilePathIn();
    File dicomFile = instanceData.getFilePathOut();
    LOG.info("Build DICOM {}->{}", dataFile, dicomFile);
    factory.writeDataWithOBPixels(dataFile, dicomFile);
    return checkBuild(factory, dicomFile);
  }

  /**
   * The PDF content is already held in the encapsulated document module, so only the attribute set
   * is written.
   */
  private static boolean buildPdfDicom(BaseAttributeFactory factory, InstanceData instanceData) {
    File dataFile = instanceData.getFilePathIn();
    File dicomFile = instanceData.getFilePathOut();
    LOG.info("Build PDF DICOM {}->{}", dataFile, dicomFile);
    factory.writeData(dicomFile);
    return checkBuild(factory, dicomFile);
  }

  /**
   * Clears the factory first, so it is emptied on both outcomes. Success means only that the
   * output path exists after the write.
   */
  private static boolean checkBuild(BaseAttributeFactory factory, File dicomFile) {
    factory.clear();
    if (!PathUtils.pathExist(dicomFile.toPath())) {
      PathUtils.deletePath(dicomFile.toPath());
      return false;
    }
    return true;
  }
}
