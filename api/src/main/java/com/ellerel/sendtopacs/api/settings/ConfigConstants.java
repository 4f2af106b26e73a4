/*
 * Holds fixed values shared by the settings code: product identity strings and UIDs, the offered
 * SOP classes, transfer syntax UIDs and the built-in extension sets that Config merges into the
 * loaded configuration. The collections are wrapped unmodifiable, so Config copies their contents
 * into the config's own sets instead of changing them. The lookup maps are filled in static blocks
 * before their read-only views are exposed. All extension names are upper case and carry no dot.
 */
package com.ellerel.sendtopacs.api.settings;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;

import com.ellerel.dicom.InformationModel;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.uid.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigConstants {

  public static final String MANUFACTURER = "Northwind Medical";
  public static final String PRODUCT_FAMILY_NAME = "MedDream";
  public static final String PRODUCT_NAME = "SendToPACS";
  public static final String SOFTWARE_VERSION = "2.8.1";
  public static final String SOFTWARE_FAMILY_VERSION = "8.3.1";
  public static final String DEFAULT_DIR = "SendToPACS";
  public static final String LIC_SOFTWARE = "SendToPACS";
  public static final String LIC_NAME = "SendToPACS.lic";
  public static final String RELEASE_DATE = "2023-12-15";
  public static final String LANGUAGE_FILE_NAME = "translation.json";
  public static final Product SOFTWARE_PRODUCT = Product.MEDDREAM_SENDTOPACS;
  /**
   * Concatenating with an empty string turns the product id into text, which is appended to a
   * fixed root to form the implementation class UID.
   */
  public static final String SOFTWARE_NUMBER = SOFTWARE_PRODUCT.id + "";
  public static final String IMPLEMENTATION_CLASS_UID = "1.3.6.1.4.1.44316." + SOFTWARE_NUMBER;
  public static final String IMPLEMENTATION_VERSION = "MDSENDTOPACS";
  public static final String SOP_CLASS_PDF = "1.2.840.10008.5.1.4.1.1.104.1";
  /**
   * Each entry has a name, a UID and an extension filter text, * for the first two and PDF for the
   * PDF class; only the first entry passes the extra true flag.
   */
  public static final List<SOPClassData> SOP_CLASS = unmodifiableList(
          Arrays.asList(new SOPClassData("Secondary Capture Image Storage", "1.2.840.10008.5.1.4.1.1.7", "*", true),
                  new SOPClassData("Video Endoscopic Image Storage", "1.2.840.10008.5.1.4.1.1.77.1.1.1", "*"),
                  new SOPClassData("Encapsulated PDF Storage", SOP_CLASS_PDF, "PDF")));

  public static final Set<String> SKIP_SOP_CLASS =
          unmodifiableSet(new HashSet<>(Arrays.asList("1.2.840.10008.1.3.10")));

  public static final String TS_J2K91 = "1.2.840.10008.1.2.4.91";
  public static final String TS_J2K90 = "1.2.840.10008.1.2.4.90";
  public static final String TS_50 = "1.2.840.10008.1.2.4.50";
  /**
   * The descriptions in VIDEO_TS below pair 100 and 101 with MPEG2 profiles and 102 and 103 with
   * H.264 profiles.
   */
  public static final String TS_100 = "1.2.840.10008.1.2.4.100";
  public static final String TS_101 = "1.2.840.10008.1.2.4.101";
  public static final String TS_102 = "1.2.840.10008.1.2.4.102";
  public static final String TS_103 = "1.2.840.10008.1.2.4.103";
  public static final String TS_DEFAULT = "1.2.840.10008.1.2.1";
  /**
   * Ordered by UID, unlike the detection order in Config.getCompatibleTs, which tries 103 before
   * 102.
   */
  public static final List<String> VIDEO_TS_LIST =
         unmodifiableList(Arrays.asList(TS_100, TS_101, TS_102, TS_103));

  /**
   * The AUTO entry carries an empty UID, which Config.getVideoTsByExt treats as a request to
   * detect the syntax from the file.
   */
  public static final List<VideoTsData> VIDEO_TS =
      unmodifiableList(Arrays.asList(new VideoTsData("AUTO", "", true),
          new VideoTsData("MPEG2 Main Profile @ Main Level", TS_100),
          new VideoTsData("MPEG2 Main Profile @ High Level", TS_101),
          new VideoTsData("MPEG-4 AVC/H.264 High Profile / Level 4.1", TS_102),
          new VideoTsData("MPEG-4 AVC/H.264 BD-compatible High Profile / Level 4.1", TS_103)));

  /**
   * Config removes these from every supported set, so an extension listed both here and in a
   * configured support list ends up unsupported.
   */
  public static final Set<String> SKIP_EXT = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("TXT", "XML", "LOG", "CSV", "DOC", "DOCX", "ODS", "PPT", "PPTX", "XLS", "XLSX", "BIN", "DAT", "EXE",
          "MSI", "JAR", "SQL", "DBF", "CGI", "WSF", "FNT", "FON", "TTF", "OFT", "EML", "EMLX", "MSG", "OST", "VCF", "PL",
          "BAT", "PY", "JSON", "HTML", "JSP", "PHP", "XHTML", "CSS", "ASP", "C", "CPP", "H", "JAVA", "SH", "VB", "CS",
          "CLASS", "SVG", "PSD", "ICO", "TAR", "LNK", "SYS", "DUM", "DLL", "INI", "CAB", "CFG", "CPL", "TMP", "RTF")));

  /**
   * Compared against the whole file name as written, so a name has to match in case as well.
   */
  public static final Set<String> SKIP_FILE_NAMES =
      unmodifiableSet(new HashSet<>(Arrays.asList("DICOMDIR", ":zone.identifier", ":encryptable")));

  public static final Set<String> IMAGE_FILE_EXT =
      unmodifiableSet(new HashSet<>(Arrays.asList("JPG", "JPEG", "BMP", "PNG", "TIF", "TIFF")));

  public static final Set<String> VIDEO_FILE_EXT = unmodifiableSet(
      new HashSet<>(Arrays.asList("AVI", "MPG", "MPEG", "WMV", "MOV", "MP4", "H264", "MKV", "FLV", "TS", "MTS")));

  public static final Set<String> PDF_FILE_EXT =
      unmodifiableSet(new HashSet<>(Collections.singletonList("PDF")));

  /**
   * Archive extensions count as supported but have no type in Config.getFileType.
   */
  public static final Set<String> ARCHIVE_FILE_EXT = unmodifiableSet(new HashSet<>(Arrays.asList("ZIP", "7Z", "ISO")));

  public static final Set<String> DICOM_FILE_EXT =
      unmodifiableSet(new HashSet<>(Arrays.asList("DCM", "DIC")));

  public static final String IMAGE_TYPE = "IMAGE";
  public static final String VIDEO_TYPE = "VIDEO";
  public static final String PDF_TYPE = "PDF";
  public static final String DICOM_TYPE = "DICOM";

  /**
   * Only the listed extensions map to TS_100; Config falls back to TS_103 for any other.
   */
  private static final Map<String, String> autoSelectVideoTsByExt = new HashMap<>(3);

  static {
    autoSelectVideoTsByExt.put("MPG", TS_100);
    autoSelectVideoTsByExt.put("MPEG", TS_100);
    autoSelectVideoTsByExt.put("WMV", TS_100);
    autoSelectVideoTsByExt.put("TS", TS_100);
    autoSelectVideoTsByExt.put("MTS", TS_100);
  }

  public static final Map<String, String> AUTO_SELECT_VIDEO_TS_BY_EXT =
      unmodifiableMap(autoSelectVideoTsByExt);

  private static final Map<String, String> autoSelectVideoExtByTs = new HashMap<>(4);

  static {
    // Reverse lookup: the MPEG2 syntaxes pair with a TS container and the H.264 ones with MP4.
    autoSelectVideoExtByTs.put(TS_100, "TS");
    autoSelectVideoExtByTs.put(TS_101, "TS");
    autoSelectVideoExtByTs.put(TS_102, "MP4");
    autoSelectVideoExtByTs.put(TS_103, "MP4");
  }

  public static final Map<String, String> AUTO_SELECT_VIDEO_EXT_BY_TS =
      unmodifiableMap(autoSelectVideoExtByTs);

  private static final Map<String, InformationModel> rootModels = new HashMap<>(4);

  static {
    // Keys are the model names as text, each mapped to its query information model.
    rootModels.put("STUDY", InformationModel.STUDY_ROOT);
    rootModels.put("PATIENT", InformationModel.PATIENT_ROOT);
    rootModels.put("PATIENT_STUDY", InformationModel.PATIENT_STUDY_ONLY);
    rootModels.put("WORKLIST", InformationModel.MWL);
  }

  public static final Map<String, InformationModel> ROOT_MODELS = unmodifiableMap(rootModels);
  /**
   * Holds the same keys as ROOT_MODELS in a fixed order, which HashMap iteration does not give.
   */
  public static final List<String> ROOT_MODELS_LIST =
      unmodifiableList(Arrays.asList("WORKLIST", "STUDY", "PATIENT", "PATIENT_STUDY"));
  /**
   * The first level is an empty string, placed before the named levels.
   */
  public static final List<String> MODEL_LEVELS =
      unmodifiableList(Arrays.asList("", "STUDY", "SERIES", "PATIENT", "IMAGE"));

  private ConfigConstants() {}
}
