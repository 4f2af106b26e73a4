/*
 * Holds process-wide settings in static fields that are filled lazily. The first getConfig call
 * reads the properties file from the application directory. validateConfig then fills missing
 * directories from the public data directory, looks up external tools and merges the built-in
 * extension lists. The extension tables built there back isSupportedFileExt and getFileType, which
 * call getConfig first so they work before any explicit load. Each directory getter computes its
 * default only once, so a setter must run before the first get to take effect. Other helpers pick
 * a video transfer syntax, resolve Windows environment paths through cmd.exe and choose which
 * files a cleanup keeps.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.converter.VideoTsValidation;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.files.FileConverter;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {
  private static final Logger LOG = LoggerFactory.getLogger(Config.class);
  private static final String DIRECTORY_PATH_NOT_VALID = "Directory path not valid:{}";
  private static Path configPath;
  private static ConfigData configData;
  private static Path appDirectory;
  private static Path appPublicDirectory;
  private static Path appLogDirectory;
  /**
   * Set only when validateConfig had to default the temp or settings directory; getPrivateData
   * relocates directories only in that case.
   */
  private static boolean canChangeDirs = false;
  /**
   * Union of every supported extension after skipped ones are removed; it is filled once, so a
   * later reload leaves it as it was.
   */
  private static final Set<String> allFileExt = new HashSet<>();
  /**
   * Maps each type name to the live extension set of the config loaded when the map was built;
   * archives get no entry, so getFileType returns an empty string for them.
   */
  private static Map<String, Set<String>> fileTypes;

  private Config() {}

  public static Path getConfigPath() {
    // Only the path is cached; the existence check runs when the default is computed here, and a
    // path given through setConfigPath is not checked.
    if (Common.isEmpty(configPath)) {
      configPath = getAppDirectory().resolve("application.properties");
      if (!PathUtils.pathExist(configPath)) {
        throw new FailedException("Config file not found:" + configPath);
      }
    }
    return configPath;
  }

  public static void setConfigPath(Path filePath) {
    configPath = filePath;
  }

  public static ConfigData getConfig() {
    if (configData == null) {
      loadConfigData();
    }
    return configData;
  }

  public static void loadConfigData() {
    configData = ObjectUtils.readProperties(getConfigPath(), ConfigData.class);
    if (configData == null) {
      throw new FailedException("Fails to read configuration:" + configPath);
    }
    // Defaults must be filled before anything reads directories from the returned data.
    validateConfig();
    LOG.debug("Loaded config:{}", configData);
  }

  public static Path getAppDirectory() {
    if (Common.isEmpty(appDirectory)) {
      // An empty path made absolute yields the process working directory.
      appDirectory = Paths.get("").toAbsolutePath();
    }
    return appDirectory;
  }

  public static void setAppDirectory(Path appDirectory) {
    Config.appDirectory = appDirectory;
  }

  public static Path getAppPublicDirectory() {
    if (Common.isEmpty(appPublicDirectory)) {
      // Resolves the Windows data folder through the shell and falls back to the app directory
      // when it does not exist, then appends DEFAULT_DIR and creates it; IllegalArgumentException
      // is thrown when neither root exists or the folder cannot be made.
      appPublicDirectory =
          getValidPath(getSystemPath("%ProgramData%"), ConfigConstants.DEFAULT_DIR, getAppDirectory());
    }
    return appPublicDirectory;
  }

  public static void setAppPublicDirectory(Path appPublicDirectory) {
    Config.appPublicDirectory = appPublicDirectory;
  }

  public static Path getAppLogDirectory() {
    if (Common.isEmpty(appLogDirectory)) {
      Path logDir = getAppPublicDirectory().resolve("log");
      PathUtils.createDirectory(logDir);
      appLogDirectory = logDir;
    }
    return appLogDirectory;
  }

  public static void loadLanguage() {
    Language.loadLanguageFile(getAppDirectory().resolve(ConfigConstants.LANGUAGE_FILE_NAME));
  }

  public static void setAppLogDirectory(Path appLogDirectory) {
    Config.appLogDirectory = appLogDirectory;
  }

  private static Path getValidPath(Path rootPath, String folderName, Path fallbackPath) {
    // The two-argument overload picks the existing root first, so the folder is created under the
    // fallback when the system path is missing.
    rootPath = getValidPath(rootPath, fallbackPath).resolve(folderName);
    if (!PathUtils.createDirectory(rootPath)) {
      LOG.error(DIRECTORY_PATH_NOT_VALID, rootPath);
      throw new IllegalArgumentException(getNotValidPathMessage());
    }
    return rootPath;
  }

  private static Path getValidPath(Path rootPath, Path fallbackPath) {
    if (rootPath == null || !PathUtils.pathExist(rootPath)) {
      LOG.error(DIRECTORY_PATH_NOT_VALID, rootPath);
      if (fallbackPath == null || !PathUtils.pathExist(fallbackPath)) {
        LOG.error(DIRECTORY_PATH_NOT_VALID, rootPath);
        throw new IllegalArgumentException(getNotValidPathMessage());
      } else {
        rootPath = fallbackPath;
      }
    }
    return rootPath;
  }

  private static String getNotValidPathMessage() {
    return Language.translate("settings.directoryNotValid", "Directory configuration not valid - see log");
  }

  private static void validateConfig() {
    if (Common.isEmpty(configData.getLicDir())) {
      configData.setLicDir(getAppPublicDirectory());
    }
    if (Common.isEmpty(configData.getTempDir())) {
      // For example, an empty temp setting becomes <public dir>/temp and marks the directories as
      // relocatable per working directory.
      canChangeDirs = true;
      Path tempDir = getAppPublicDirectory().resolve("temp");
      PathUtils.createDirectory(tempDir);
      configData.setTempDir(tempDir);
    }
    if (Common.isEmpty(configData.getSettingsDir())) {
      canChangeDirs = true;
      configData.setSettingsDir(getAppPublicDirectory());
    }
    FileConverter.setFfmpeg();
    // When the configured archiver path does not exist, the two standard install folders are
    // tried, the 64-bit one first; if neither exists the setting stays as read.
    if (!PathUtils.pathExist(configData.getZip7Path())) {
      Path dirPath = Paths.get("C:\\Program Files\\7-Zip\\7z.exe");
      if (PathUtils.pathExist(dirPath)) {
        configData.setZip7Path(dirPath);
      } else {
        dirPath = Paths.get("C:\\Program Files (x86)\\7-Zip\\7z.exe");
        if (PathUtils.pathExist(dirPath)) {
          configData.setZip7Path(dirPath);
        }
      }
    }
    // These calls only make sure both directories are cached and created; their results are not
    // needed here.
    getAppDirectory();
    getAppPublicDirectory();
    // Built-in lists are added to whatever the properties file listed, so configuration can extend
    // the lists but not shrink them.
    configData.getSkipFileExt().addAll(ConfigConstants.SKIP_EXT);
    configData.getSkipFileNames().addAll(ConfigConstants.SKIP_FILE_NAMES);
    configData.getSupportImageFileExt().addAll(ConfigConstants.IMAGE_FILE_EXT);
    configData.getSupportVideoFileExt().addAll(ConfigConstants.VIDEO_FILE_EXT);
    configData.getSupportPdfFileExt().addAll(ConfigConstants.PDF_FILE_EXT);
    configData.getSupportArchiveFileExt().addAll(ConfigConstants.ARCHIVE_FILE_EXT);
    configData.getSupportDICOMFileExt().addAll(ConfigConstants.DICOM_FILE_EXT);
    // Skipping wins over support: if the file lists TXT among image extensions, the built-in skip
    // set still removes it here.
    configData.getSupportImageFileExt().removeIf(item -> configData.getSkipFileExt().contains(item));
    configData.getSupportVideoFileExt().removeIf(item -> configData.getSkipFileExt().contains(item));
    configData.getSupportPdfFileExt().removeIf(item -> configData.getSkipFileExt().contains(item));
    configData.getSupportArchiveFileExt().removeIf(item -> configData.getSkipFileExt().contains(item));
    configData.getSupportDICOMFileExt().removeIf(item -> configData.getSkipFileExt().contains(item));
    // The null and empty guards keep a reload from rebuilding the lookup tables.
    if (fileTypes == null) {
      fileTypes = new HashMap<>();
      fileTypes.put(ConfigConstants.IMAGE_TYPE, configData.getSupportImageFileExt());
      fileTypes.put(ConfigConstants.VIDEO_TYPE, configData.getSupportVideoFileExt());
      fileTypes.put(ConfigConstants.PDF_TYPE, configData.getSupportPdfFileExt());
      fileTypes.put(ConfigConstants.DICOM_TYPE, configData.getSupportDICOMFileExt());
    }
    if (allFileExt.isEmpty()) {
      allFileExt.addAll(configData.getSupportImageFileExt());
      allFileExt.addAll(configData.getSupportVideoFileExt());
      allFileExt.addAll(configData.getSupportPdfFileExt());
      allFileExt.addAll(configData.getSupportArchiveFileExt());
      allFileExt.addAll(configData.getSupportDICOMFileExt());
    }
  }

  /**
   * An empty choice means automatic: the AUTO entry of VIDEO_TS carries an empty UID, which
   * reaches this branch and is resolved from the file.
   */
  public static String getVideoTsByExt(Path filePath, String ext, String desiredTs) {
    if (Common.isEmpty(desiredTs)) {
      return getCompatibleTs(filePath, ext);
    } else {
      return desiredTs;
    }
  }

  public static String getCompatibleTs(Path filePath, String ext) {
    // The checks run in a fixed order and the first match wins, so a file that passes both the 100
    // and 103 checks gets TS_100.
    ConvertData sourceData = new ConvertData(filePath);
    if (VideoTsValidation.isCorrectTs100(sourceData, true, false)) {
      return ConfigConstants.TS_100;
    }
    if (VideoTsValidation.isCorrectTs101(sourceData, true, false)) {
      return ConfigConstants.TS_101;
    }
    if (VideoTsValidation.isCorrectTs103(sourceData, true, false)) {
      return ConfigConstants.TS_103;
    }
    if (VideoTsValidation.isCorrectTs102(sourceData, false)) {
      return ConfigConstants.TS_102;
    }
    // With no match the extension decides: MPG gives TS_100, while MP4, absent from the map, gives
    // TS_103.
    return ConfigConstants.AUTO_SELECT_VIDEO_TS_BY_EXT
        .getOrDefault(ext, ConfigConstants.TS_103);
  }

  public static boolean isSupportedFileExt(String ext) {
    // Loads the config if needed, since allFileExt is filled there; the lookup keeps case and the
    // built-in names are upper case, so callers pass upper case.
    Config.getConfig();
    return allFileExt.contains(ext);
  }

  public static String getFileType(String ext) {
    Config.getConfig();
    // Upper-cased so that jpg matches the built-in JPG entry; the first type whose set holds the
    // extension wins.
    ext = ext.toUpperCase(Locale.ROOT);
    for (Map.Entry<String, Set<String>> item : fileTypes.entrySet()) {
      if (item.getValue().contains(ext)) {
        return item.getKey();
      }
    }
    return "";
  }

  public static Path getSystemPath(String windowsPath) {
    String fileName = getPathFromSystem(windowsPath);
    return Paths.get(fileName).toAbsolutePath();
  }

  public static String getPathFromSystem(String cmd) {
    ProcessData procData = new ProcessData();
    // Runs echo through cmd.exe so the shell expands %VAR%, waiting up to three seconds; the
    // trimmed standard output is the result.
    procData.setCmd(Arrays.asList("cmd.exe", "/c\"", "echo", cmd, "\""));
    procData.setMaxWaitSec(3L);
    LOG.debug(" CMD:{}", procData);
    CmdUtils.cmd(procData);
    LOG.debug("CMD result:{}", procData);
    return procData.getStdOut().trim();
  }

  public static String generateRandomName() {
    // Five random characters followed by the nanosecond clock digits.
    return Common.randomAlphaNumeric(5) + System.nanoTime();
  }

  public static boolean skipFileName(Path filePath) {
    // Null paths and paths without a name part, such as a root, count as skipped; otherwise the
    // whole name must match, case included.
    if (!Common.isEmpty(filePath)) {
      Path fileName = filePath.getFileName();
      if (!Common.isEmpty(fileName)) {
        return getConfig().getSkipFileNames().contains(fileName.toString());
      }
    }
    return true;
  }

  public static PrivateConfigData getPrivateData(String workingDirectory) {
    // getConfig runs first, so validateConfig has already set canChangeDirs before it is read
    // below.
    Path settingsDir = getConfig().getSettingsDir();
    Path tempDir = getConfig().getTempDir();
    Path workingDir = getAppPublicDirectory();
    // Example: with public dir P and working directory D:\cases, a temp dir inside P becomes
    // D:\cases\<DEFAULT_DIR>\temp, while directories set outside P keep their values.
    if (PathUtils.pathExist(workingDirectory) && canChangeDirs) {
      workingDir = Paths.get(workingDirectory).resolve(ConfigConstants.DEFAULT_DIR);
      String pubDir = getAppPublicDirectory().toString();
      if (settingsDir.toString().contains(pubDir)) {
        settingsDir = workingDir;
      }
      if (tempDir.toString().contains(pubDir)) {
        tempDir = workingDir.resolve("temp");
        PathUtils.createDirectory(tempDir);
      }
    }
    PrivateConfigData privateConfigData = new PrivateConfigData();
    privateConfigData.setSettingsDir(settingsDir);
    privateConfigData.setTempDir(tempDir);
    privateConfigData.setWorkingDir(workingDir);
    return privateConfigData;
  }

  public static List<String> getExcludeFiles(Path cleanPath, Path settingsPath) {
    List<String> files = new ArrayList<>();
    // Containment is a plain string test: the settings file C:\data\app.json is kept when cleaning
    // C:\data, as is any path whose text contains that of cleanPath.
    if (settingsPath.toString().contains(cleanPath.toString())) {
      files.add(settingsPath.toString());
    }
    files.addAll(Config.getExcludeFiles(cleanPath));
    return files;
  }

  public static List<String> getExcludeFiles(Path cleanPath) {
    List<String> files = new ArrayList<>();
    // The license file is kept by the same string test when it lies inside the cleaned path.
    String lic = InfoService.getPath().toString();
    if (lic.contains(cleanPath.toString())) {
      files.add(lic);
    }
    return files;
  }
}
