/*
 * Turns a batch of PDF, image and video files into DICOM files in a temporary folder, reporting
 * progress through the inherited job status. The public batch convert builds one study and one
 * series from the request, then runs the per-file convert for each file with a shared counter that
 * numbers both instances and progress. For each file, getConvertFilePath and skipFile decide
 * whether to go on, getInstanceData picks UIDs, dates, size and transfer syntax, and the last
 * convert hands everything to ToDicom. On success the file entry is rewritten to describe the
 * DICOM output, and failures are recorded as failed files.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.converter.types.FileInfoData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.DicomAttribute;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.files.FileConverter;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.StationData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomConvert extends StatusService<FileDataExtDicom> {

    private static final Logger LOG = LoggerFactory.getLogger(DicomConvert.class);

    /**
     * Sets the job type that skipFile later puts into skip messages, e.g. "Skip CONVERT_TO_DICOM -
     * file is DICOM".
     */
    public DicomConvert() {
        getStatus().setJobType("CONVERT_TO_DICOM");
    }

    /**
     * The status is reset and stamped as started before validation, so an empty request still
     * leaves a started, errored status behind when the exception is thrown.
     */
    public void convert(DicomConvertData data) {
        initStatus();
        LOG.debug("Convert to DICOM data:{}", data);
        getStatus().setStarted(DateTimeUtils.currentDateTime());
        if (data == null || data.getFiles().isEmpty()) {
            String message = "No files to convert to DICOM";
            LOG.error("{}:{}", message, data);
            completeWithError(message);
            throw new IllegalArgumentException(message);
        }
        getStatus().setTotal(data.getFiles().size());
        Path tempRootDir = getRootTempDir();
        // Every file of one call writes into the same random subfolder under the root temp folder.
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();
        // The study must be built before the series: getStudyData fills a missing study date and
        // time into data, and getSeriesData copies them while getInstanceData falls back on them.
        StudyData studyData = getStudyData(data);
        SeriesData seriesData = getSeriesData(data);
        // Files run in order on this thread, and the counter gives them indexes 1, 2, 3 and so on,
        // used both as instance number and as processed count.
        data.getFiles().forEach(fileData ->
            convert(data, new FileDataExtDicom(fileData), studyData, seriesData, tempRootDir, tempDir, processedFiles));
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    /**
     * Runs only in demo mode and after all other study fields are set, so it overrides the patient
     * family name, study ID and description from the request.
     */
    private void updateDemo(StudyData study) {
        if (!InfoService.isDemo()) {
            return;
        }
        study.getPatientName().setFamilyName("SendToPACS");
        if (ToDicom.hasWl(study.getWorklist())) {
            study.getWorklist().getPatientName().setFamilyName("SendToPACS");
        }
        study.setStudyId("DEMO");
        study.setStudyDescription("SendToPACS DEMO");
    }

    /**
     * The charset is taken from the request, else from the attached device data, else from the
     * configured PACS device with the request's device ID. Station and institution names fall back
     * to the station settings when the request leaves them empty.
     */
    private StudyData getStudyData(DicomConvertData data) {
        if (data.getStudyDate().isEmpty()) {
            data.setStudyDate(DateTimeUtils.currentDate());
        }
        if (data.getStudyTime().isEmpty()) {
            data.setStudyTime(DateTimeUtils.currentTime());
        }
        StudyData study = new StudyData();
        study.setStudyId(data.getStudyId());
        study.setStudyDate(data.getStudyDate());
        study.setStudyTime(data.getStudyTime());
        String charset = data.getCharset();
        if (charset.isEmpty()) {
            if (data.getDeviceData() != null) {
                charset = data.getDeviceData().getCharset();
            }
            if (charset.isEmpty() && !data.getDeviceId().isEmpty()) {
                charset = getSettings().getPacsDevice(data.getDeviceId()).getCharset();
            }
        }
        study.setCharset(charset);
        study.setPatientBirthDate(data.getPatientBirthDate());
        study.setPatientId(data.getPatientId());
        study.setPatientName(data.getPatientName());
        study.setPatientSex(data.getPatientSex());
        StationData stationData = getSettings().getSettings().getStation();
        if (data.getStationName().isEmpty()) {
            study.setStationName(stationData.getStationName());
        } else {
            study.setStationName(data.getStationName());
        }
        if (data.getInstitutionName().isEmpty()) {
            study.setInstitutionName(stationData.getInstitutionName());
        } else {
            study.setInstitutionName(data.getInstitutionName());
        }
        study.setStudyDescription(data.getStudyDescription());
        study.setAccessionNumber(data.getAccessionNumber());
        study.setStudyUid(data.getStudyUid());
        WorklistData wl = data.getWorklist();
        study.setWorklist(wl);
        // The study UID is taken from the request, then from the worklist's study UID, and only
        // then newly generated.
        if (study.getStudyUid().isEmpty() && ToDicom.hasWl(wl)) {
            study.setStudyUid(wl.getStudyUID());
        }
        if (study.getStudyUid().isEmpty()) {
            study.setStudyUid(DicomUID.getStudyUID());
        }
        updateDemo(study);
        return study;
    }

    /**
     * Series date and time reuse the study values, which getStudyData has already filled when the
     * request left them empty.
     */
    private SeriesData getSeriesData(DicomConvertData data) {
        SeriesData series = new SeriesData();
        series.setSeriesNumber(data.getSeriesNumber());
        series.setSeriesDate(data.getStudyDate());
        series.setSeriesTime(data.getStudyTime());
        series.setModality(data.getModality());
        if (series.getSeriesUID().isEmpty()) {
            series.setSeriesUID(DicomUID.getSeriesUID(series.getSeriesNumber()));
        }
        return series;
    }

    /**
     * index is the 1-based file counter, so the third file gets instance number 3 and an image UID
     * generated from 3.
     */
    private InstanceData getInstanceData(DicomConvertData data, FileDataExt fileData,
            Path filePath, int index) {
        InstanceData instance = new InstanceData();
        instance.setInstanceNumber(index);
        instance.setInstanceUID(DicomUID.getImageUID(instance.getInstanceNumber()));
        // Content date and time come from the file entry, else from the file's own timestamp, and
        // only when both are empty from the study date and time.
        String fileTime = fileData.getDateTime();
        if (fileTime.isEmpty()) {
            fileTime = DateTimeUtils.fileToDateTime(filePath);
        }
        if (!fileTime.isEmpty()) {
            instance.setContentDate(DateTimeUtils.reformatDateTime(fileTime, "yyyy-MM-dd"));
            instance.setContentTime(DateTimeUtils.reformatDateTime(fileTime, "HH:mm:ss"));
        } else {
            instance.setContentDate(data.getStudyDate());
            instance.setContentTime(data.getStudyTime());
        }
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        instance.setSopClassUID(getSettings().getSopClass(ext));
        String type = fileData.getFileType();
        String ts = fileData.getTransferSyntax();
        // With no type on the file entry, the type is looked up from the upper-cased extension.
        if (type.isEmpty()) {
            type = Config.getFileType(ext);
        }
        if ("PDF".equals(type)) {
            // Explicit VR Little Endian
            instance.setTransferSyntaxUID(getTs(ts, ConfigConstants.TS_DEFAULT));
        } else {
            // Every non-PDF type, video included, has its width and height read here. A type other
            // than PDF, IMAGE or VIDEO gets no transfer syntax from this method.
            FileInfoData info = FileConverter.getBasicInfo(filePath);
            instance.setColumns(info.getVideoWidth());
            instance.setRows(info.getVideoHeight());
        }
        if ("IMAGE".equals(type)) {
            // JPEG Baseline
            instance.setTransferSyntaxUID(getTs(ts, ConfigConstants.TS_50));
        }
        if ("VIDEO".equals(type)) {
            instance.setTransferSyntaxUID(Config.getVideoTsByExt(filePath, ext, ts));
        }
        instance.setDataType(type);
        return instance;
    }

    /**
     * Returns the requested syntax when it is non-empty, otherwise the default; e.g. ts "" with
     * default X gives X, and ts Y gives Y.
     */
    private static String getTs(String ts, String defaultTs) {
        return !ts.isEmpty() && !ts.equals(defaultTs) ? ts : defaultTs;
    }

    /**
     * Returns null when the job is being closed or the file is skipped. In both cases the
     * processed count is still advanced, so progress reaches the total.
     */
    private Path getConvertFilePath(FileDataExtDicom fileData, int index) {
        if (isCloseService()) {
            getStatus().setError("Force to close");
            getStatus().setProcessed(index);
            return null;
        }
        Path filePath = Paths.get(Utils.getFile(fileData));
        if (skipFile(fileData, filePath)) {
            LOG.debug("Skip convert to DICOM file:{}", fileData);
            getStatus().setProcessed(index);
            return null;
        }
        return filePath;
    }

    /**
     * Handles one file of a batch. The counter is incremented first, so a skipped file still uses
     * up its index.
     */
    public void convert(DicomConvertData data, FileDataExtDicom fileData, StudyData studyData,
            SeriesData seriesData, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        int index = processedFiles.incrementAndGet();
        Path filePath = getConvertFilePath(fileData, index);
        if (filePath == null) {
            return;
        }
        Path dicomPath = Utils.getTempPath(tempRootDir, tempDir, filePath, "dcm");
        InstanceData instanceData = getInstanceData(data, fileData, filePath, index);
        // An empty syntax means getInstanceData found no rule for this file, so it is skipped with
        // a message rather than marked failed.
        if (instanceData.getTransferSyntaxUID().isEmpty()) {
            fileData.setMessage("Skip convert to DICOM - unknown transfer syntax UID");
            LOG.debug("Skip convert to DICOM file:{}", fileData);
            getStatus().setProcessed(index);
            return;
        }
        instanceData.setFilePathIn(filePath.toFile());
        instanceData.setFilePathOut(dicomPath.toFile());
        // Extra attributes are looked up for each file by its ID.
        ConvertStatus statusResult = convert(studyData, seriesData, instanceData, filePath, dicomPath,
                data.getAdditionalAttributes().get(fileData.getId()));
        // On success the entry is repointed at the DICOM output, so later steps see a DICOM file
        // with its SOP class and transfer syntax.
        if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
            fileData.setName(dicomPath.getFileName().toString());
            fileData.setPath(dicomPath.toString());
            fileData.setFileType("DICOM");
            fileData.setSopClassUid(instanceData.getSopClassUID());
            fileData.setTransferSyntax(instanceData.getTransferSyntaxUID());
            getStatus().setCompletedFile(fileData);
        } else if (statusResult == ConvertStatus.CONVERT_FAILED) {
            fileData.setMessage(statusResult.getMessage());
            getStatus().setFailedFile(fileData);
        }
        getStatus().setProcessed(index);
    }

    /**
     * A file passes only if its type is PDF, IMAGE or VIDEO and its extension is in any one of the
     * three support lists; the type and the list need not match. Everything else is skipped with a
     * message saying whether it is already DICOM or of unknown type.
     */
    private boolean skipFile(FileDataExt fileData, Path filePath) {
        String jobType = getStatus().getJobType();
        if (skipCommonFile(fileData, filePath, jobType)) {
            return true;
        }
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        ConfigData data = Config.getConfig();
        String fileType = fileData.getFileType();
        boolean correctTypes = data.getSupportPdfFileExt().contains(ext) ||
                data.getSupportImageFileExt().contains(ext) ||
                data.getSupportVideoFileExt().contains(ext);
        boolean supportedType = "IMAGE".equals(fileType) || "VIDEO".equals(fileType) || "PDF".equals(fileType);
        if (supportedType && correctTypes) {
            return false;
        }
        if ("DICOM".equals(fileType) || data.getSupportDICOMFileExt().contains(ext) || Utils.isDicom(filePath)) {
            fileData.setMessage("Skip " + jobType + " - file is DICOM");
            return true;
        }
        fileData.setMessage("Skip " + jobType + " - file type unknown");
        return true;
    }

    /**
     * Returns only CONVERT_SUCCESS or CONVERT_FAILED. An exception becomes CONVERT_FAILED carrying
     * the text from getErrorMessage, so it never reaches the per-file loop.
     */
    public ConvertStatus convert(StudyData studyData, SeriesData seriesData, InstanceData instanceData,
            Path sourcePath, Path dicomPath, List<DicomAttribute> attributes) {
        try {
            if (!ToDicom.convertToDicom(studyData, seriesData, instanceData, attributes)) {
                LOG.error("Failed to convert to DICOM StudyData:{}, SeriesData:{}, InstanceData:{}  {}-> {}", studyData,
                        seriesData, instanceData, sourcePath, dicomPath);
                // The shared constant's message is reset, so no earlier file's error is reported.
                return ConvertStatus.CONVERT_FAILED.setMessage("");
            }
            return ConvertStatus.CONVERT_SUCCESS;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return ConvertStatus.CONVERT_FAILED.setMessage(getErrorMessage(e));
        }
    }

}
