/*
 * Gathers the files to send from a list of paths into one ScannedData. Files are checked directly,
 * directories are walked, and archives are extracted into random subfolders of a temp directory
 * and then scanned in turn. Each kept file becomes a record whose id is a CRC of its path, and
 * records with an id already present are dropped. DICOM files are also grouped into study entries
 * matched on study UID, modality, charset and series number. Files under the temp directory that
 * are not kept are deleted during the scan. Unknown extensions are probed as DICOM, and any that
 * fail are added to the shared skip list in the configuration, which later scans see.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.dicom.ServiceUtils;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.sendtopacs.api.files.types.BaseFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.ScannedDicomData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileScanner {

    private static final Logger LOG = LoggerFactory.getLogger(FileScanner.class);

    private FileScanner() {
    }

    /**
     * Blank entries are ignored, and clean is false here, so the temp directory itself survives
     * even when emptied; the final sort by path string makes the order independent of the walk.
     */
    public static ScannedData getFiles(Collection<String> findFiles, Path tempDirectory) {
        ScannedData result = new ScannedData();
        findFiles.stream().filter(file -> !Common.isEmpty(file)).forEach(file -> {
            Path filePath = Paths.get(file);
            scanFiles(result, filePath, tempDirectory, false, DateTimeUtils.fileToDateTime(filePath));
        });
        result.getFiles().sort(Comparator.comparing(BaseFileData::getPath));
        LOG.debug("Scanned data:{}", result);
        return result;
    }

    /**
     * A missing path is logged and skipped. fileDateTime is used only when filePath is a regular
     * file; inside a directory each file is dated from its own timestamps.
     */
    public static void scanFiles(ScannedData result, Path filePath, Path tempDirectory, boolean clean, String fileDateTime) {
        if (!PathUtils.pathExist(filePath)) {
            LOG.error("File not found:{}", filePath);
            return;
        }
        if (filePath.toFile().isFile()) {
            prepareFile(result, filePath, tempDirectory, clean, fileDateTime);
            return;
        }
        try (Stream<Path> stream = Files.walk(filePath)) {
            // Reverse order visits deeper and later-named paths first.
            stream
                    .sorted(Comparator.reverseOrder())
                    .filter(itemPath -> itemPath.toFile().isFile())
                    .forEach(itemPath -> prepareFile(result, itemPath, tempDirectory, clean, DateTimeUtils.fileToDateTime(itemPath)));
        } catch (Exception e) {
            // Files handled before the error stay in the result.
            LOG.error("Failed read directory:{}", filePath, e);
        }
    }

    public static void prepareFile(ScannedData result, Path filePath, Path tempDirectory, boolean clean, String fileDateTime) {
        // The extension is upper-cased, so the configured lists are compared in upper case.
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        if (Config.skipFileName(filePath)) {
            LOG.debug("Skip file:{}", filePath);
            return;
        }
        if (Config.getConfig().getSupportArchiveFileExt().contains(ext)) {
            // Each archive gets its own random folder, so equal entry names from different
            // archives never collide.
            Path tmpDir = tempDirectory.resolve(Config.generateRandomName());

            PathUtils.createDirectory(tmpDir);
            unzip(filePath, tmpDir, ext);
            if (!PathUtils.isDirEmpty(tmpDir)) {
                ScannedData resultTemp = new ScannedData();

                // The folder is scanned as its own temp directory, so extracted files that are not
                // kept are deleted at once; because tmpDir is a directory, each extracted file is
                // dated from its own timestamps, which the built-in unzip copies from the entry.
                scanFiles(resultTemp, tmpDir, tmpDir, clean, DateTimeUtils.fileToDateTime(filePath));
                mergeResults(result, resultTemp, tmpDir);
            } else {
                PathUtils.deletePath(tmpDir);
            }
            // The archive itself is deleted only when it lies under tempDirectory, as for an
            // archive found inside another archive.
            cleanFiles(filePath, tempDirectory, clean);
            return;
        }
        boolean removeFile = true;
        if (Config.isSupportedFileExt(ext)) {
            FileDataExtDicom item = setFileDataDicom(filePath, Config.getFileType(ext), fileDateTime);
            addFile(result, item, filePath);
            removeFile = false;
        } else if (!Config.getConfig().getSkipFileExt().contains(ext)) {
            LOG.warn("File unknown extension:{}, try check as DICOM:{}", ext, filePath);
            if (Utils.isDicom(filePath)) {
                FileDataExtDicom item = setFileDataDicom(filePath, "DICOM", fileDateTime);
                addFile(result, item, filePath);
                removeFile = false;
            } else if (!ext.isEmpty()) {
                // An empty extension is never added, so files without one are probed every time;
                // any other extension that fails once is skipped from then on, e.g. after one
                // failed ".txt" file every later ".txt" file is skipped without probing.
                Config.getConfig().getSkipFileExt().add(ext);
            }
        }
        if (removeFile) {
            cleanFiles(filePath, tempDirectory, clean);
        }
    }

    private static void addFile(ScannedData result, FileDataExtDicom item, Path filePath) {
        // The same path string listed twice is kept once, and its DICOM header is read once.
        if (!result.hasFileId(item.getId())) {
            result.getFiles().add(item);
            setDicomStudyData(result, item, filePath);
        }
    }

    private static void cleanFiles(Path filePath, Path tempDirectory, boolean clean) {
        // Only paths whose text contains the temp directory's path are deleted; e.g. with temp
        // "/tmp/s", "/tmp/s/a1/x.bin" is removed. With clean set, the temp directory is then
        // removed if it has become empty.
        if (filePath.toString().contains(tempDirectory.toString())) {
            PathUtils.deletePath(filePath);
            if (clean) {
                PathUtils.deleteEmptyDirectory(tempDirectory);
            }
        }
    }

    private static void mergeResults(ScannedData result, ScannedData resultTemp, Path tmpDir) {
        // No kept files means nothing refers to the extracted folder, so it is deleted with its
        // contents.
        if (resultTemp.getFiles().isEmpty()) {
            PathUtils.deleteDirectory(tmpDir, true);
            return;
        }
        // Extracted files stay on disk because the records now point at them; studies matching an
        // existing entry are merged by updatedExistingStudy, and the rest are appended.
        result.getFiles().addAll(resultTemp.getFiles().stream().filter(item -> !result.hasFileId(item.getId())).toList());
        for (ScannedDicomData study : resultTemp.getStudies()) {
            if (!result.updatedExistingStudy(study)) {
                result.getStudies().add(study);
            }
        }
    }

    private static void setDicomStudyData(ScannedData result, FileDataExtDicom item, Path filePath) {
        if (!"DICOM".equals(item.getFileType())) {
            return;
        }
        BaseAttributes attr = Utils.getKnownAttributesTillPixel(filePath);
        // An unreadable header leaves the record without a study entry, and its transfer syntax
        // and SOP class are not set here.
        if (attr == null) {
            return;
        }
        // Each tag read is empty when absent; (0020,0011) is the Series Number.
        String studyUid = attr.getString(Tag.StudyInstanceUID, "");
        String charset = attr.getString(Tag.SpecificCharacterSet, "");
        String modality = attr.getString(Tag.Modality, "");
        int seriesNumber = Common.getInt(attr.getString(0x00200011, ""));
        // When no study matches, a new entry is built from this file's header and starts with this
        // file's id.
        if (!result.updatedExistingStudy(studyUid, modality, charset, seriesNumber, item.getId())) {
            ScannedDicomData study = getDicomData(attr, studyUid, modality, charset, seriesNumber);
            study.getFileIds().add(item.getId());
            result.getStudies().add(study);
        }
        // FileImage reads these two values to decide how to make a preview.
        item.setTransferSyntax(attr.getString(Tag.TransferSyntaxUID, ""));
        item.setSopClassUid(attr.getString(Tag.SOPClassUID, ""));
        attr.clear();
    }

    private static ScannedDicomData getDicomData(BaseAttributes attr, String studyUid, String modality, String charset, int seriesNumber) {
        ScannedDicomData item = new ScannedDicomData();
        item.setStudyUid(studyUid);
        item.setModality(modality);
        item.setCharset(charset);
        item.setSeriesNumber(seriesNumber);
        item.setAccessionNumber(attr.getString(Tag.AccessionNumber, ""));
        // Absent tags give empty strings; dates and times are passed through ServiceUtils
        // reformatting.
        item.setPatientBirthDate(ServiceUtils.reformatDate(attr.getString(Tag.PatientBirthDate, "")));
        item.setPatientId(attr.getString(Tag.PatientID, ""));
        item.setPatientName(new PersonData().setName(attr.getString(Tag.PatientName, "")));
        item.setPatientSex(attr.getString(Tag.PatientSex, ""));
        item.setStudyDate(ServiceUtils.reformatDate(attr.getString(Tag.StudyDate, "")));
        item.setStudyTime(ServiceUtils.reformatTime(attr.getString(Tag.StudyTime, "")));
        item.setStudyDescription(attr.getString(Tag.StudyDescription, ""));
        item.setStudyId(attr.getString(Tag.StudyID, ""));
        return item;
    }

    public static FileData setFileData(Path filePath, String fileType, String dateTime) {
        FileData data = new FileData();
        // The id is a CRC of the full path text, so one file reached through two different path
        // strings gets two ids.
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        data.setDateTime(dateTime);
        return data;
    }

    public static FileDataExtDicom setFileDataDicom(Path filePath, String fileType, String dateTime) {
        FileDataExtDicom data = new FileDataExtDicom();
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        data.setDateTime(dateTime);
        return data;
    }

    /**
     * 7-Zip is tried first for every archive type, and only ZIP falls back to the built-in reader,
     * so other archive types are not extracted without a working 7-Zip.
     */
    public static void unzip(Path fileZip, Path tempDirectory, String ext) {
        if (unzipWith7z(fileZip, tempDirectory)) {
            return;
        }
        if (!"ZIP".equals(ext)) {
            return;
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip.toFile()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                Path newFile = tempDirectory.resolve(zipEntry.getName()).normalize();
                // entries must stay inside the target directory
                if (!newFile.startsWith(tempDirectory.normalize())) {
                    LOG.warn("Skip zip entry outside target:{}", zipEntry.getName());
                } else if (zipEntry.isDirectory()) {
                    PathUtils.createDirectory(newFile);
                } else {
                    PathUtils.createDirectory(newFile.getParent());
                    unzipItem(zis, newFile);
                    PathUtils.setFileDateTime(newFile, zipEntry.getLastModifiedTime(), zipEntry.getLastAccessTime(), zipEntry.getCreationTime());
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception | OutOfMemoryError e) {
            // On any failure, running out of memory included, the whole target folder is deleted,
            // so no partly extracted files get scanned.
            LOG.error("Failed to unzip {}->{}", fileZip, tempDirectory, e);
            PathUtils.deleteDirectory(tempDirectory, true);
        }
    }

    private static void unzipItem(ZipInputStream zis, Path newFile) throws IOException {
        // Copies in 1024-byte chunks until read reports the end of the current entry.
        byte[] buffer = new byte[1024];
        try (FileOutputStream fos = new FileOutputStream(newFile.toFile())) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }

    private static boolean unzipWith7z(Path fileZip, Path tempDirectory) {
        // A missing executable returns false so unzip can try the built-in reader.
        if (!PathUtils.pathExist(Config.getConfig().getZip7Path())) {
            return false;
        }
        ProcessData procData = new ProcessData();
        // Allows 5 * 60 = 300 seconds for extraction.
        procData.setMaxWaitSec(5 * 60);
        // The "x" command keeps the archive's folders, so same-named entries in different folders
        // all stay; "-y" answers yes to every question.
        procData.addCmd(CmdUtils.wrapPath(Config.getConfig().getZip7Path()), "x", CmdUtils.wrapPath(fileZip.toAbsolutePath()), "-o" + CmdUtils.wrapPath(tempDirectory), "-y");
        CmdUtils.cmd(procData);
        // Any text on standard error counts as failure, even if files were written.
        if (!procData.getStdErr().trim().isEmpty()) {
            LOG.error("Failed to decompress:{}", procData);
            return false;
        }
        LOG.debug("CMD result:{}", procData);
        return true;
    }

}
