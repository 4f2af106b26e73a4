/*
 * Builds a JPG preview for one file record and returns a new FileDataExt with the record's id plus
 * the preview's name and path, or null fields when no preview file exists at the end. makeImage
 * picks a fresh random temp folder under the service's temp root and then dispatches on the file
 * type. Images are re-encoded only when needed, and videos give up one frame. DICOM files are
 * split by transfer syntax into a direct pixel-data copy, a frame grab from embedded video, or an
 * external dcm2jpg run. Every route ends in fillData, so callers check the path rather than catch
 * errors.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileImage extends BaseService {

    private static final Logger LOG = LoggerFactory.getLogger(FileImage.class);
    /**
     * SOP classes with no picture to preview: a record whose SOP class UID contains any of these
     * strings is returned with empty image fields before the file is opened.
     */
    private static final List<String> NO_IMAGE_TS = Arrays.asList(ConfigConstants.SOP_CLASS_PDF, "1.2.840.10008.5.1.4.1.1.9", "1.2.840.10008.5.1.4.1.1.8", "1.2.840.10008.1.3.10");
    /**
     * Set by each makeImage call and read by getTempJpgPath, so the public makeImageFrom* methods
     * and checkAndConvertImage expect makeImage to have run first on this instance.
     */
    private Path tempRootDir;
    private Path tempDir;

    public FileDataExt makeImage(FileDataExtDicom fileData) {
        tempRootDir = getRootTempDir();
        tempDir = tempRootDir.resolve(Config.generateRandomName());

        LOG.debug("Make image from:{}", fileData);
        if ("IMAGE".equals(fileData.getFileType())) {
            return makeImageFromImage(fileData);
        }
        if ("VIDEO".equals(fileData.getFileType())) {
            return makeImageFromVideo(fileData);
        }
        if ("DICOM".equals(fileData.getFileType())) {
            return makeImageFromDicom(fileData);
        }
        return getEmptyFileData(fileData);
    }

    private static FileDataExt getEmptyFileData(FileDataExtDicom fileData) {
        FileDataExt data = new FileDataExt();
        data.setId(fileData.getId());
        return data;
    }

    private Path getTempJpgPath(Path filePath, String ext) {
        return Utils.getTempPath(tempRootDir, tempDir, filePath, ext);
    }

    public FileDataExt makeImageFromDicom(FileDataExtDicom fileData) {
        FileDataExt fileDataExt = getEmptyFileData(fileData);
        String sopClass = fileData.getSopClassUid();
        String ts = fileData.getTransferSyntax();
        for (String item : NO_IMAGE_TS) {
            if (sopClass.contains(item)) {
                LOG.debug("No image:{}", fileData);
                return fileDataExt;
            }
        }

        BaseAttributes attributes = new BaseAttributes();
        Path dicomPath = Paths.get(Utils.getFile(fileData));
        Path tempPath = getTempJpgPath(dicomPath, "JPG");
        try {
            DicomReadHandler handler = attributes.readData(dicomPath.toFile());
            // An empty transfer syntax from the scan is taken from the file header instead, with
            // the given default UID when the tag is absent.
            if (ts.isEmpty()) {
                ts = attributes.getString(Tag.TransferSyntaxUID, "1.2.840.10008.1.2");
            }
            // JPEG Baseline pixel data is written out unchanged as the JPG, video syntaxes need a
            // frame grab, and every other syntax goes through dcm2jpg.
            if (ConfigConstants.TS_50.equals(ts)) {//JPEG Baseline
                LOG.debug("Copy image:{} ->{}", dicomPath, tempPath);
                attributes.writePixelDataTo(tempPath.toFile(), handler);
            } else if (ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
                makeImageFromDicomVideo(dicomPath, tempPath, ts, attributes, handler);
            } else {
                dcm2Jpg(dicomPath, tempPath);
            }
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well; any failure here leaves no output file, so the
            // record ends up without an image.
            LOG.error(e.getMessage(), e);
        } finally {
            attributes.clear();
        }
        // Passing true deletes the intermediate JPG once a re-encoded copy has replaced it.
        tempPath = checkAndConvertImage(tempPath, true);
        LOG.debug("Image path:{}->{}", dicomPath, tempPath);
        fillData(fileDataExt, tempPath);
        return fileDataExt;
    }

    private void makeImageFromDicomVideo(Path dicomPath, Path tempPath, String ts, BaseAttributes attributes, DicomReadHandler handler) {
        Path tempVideoPath = getTempJpgPath(dicomPath, ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.getOrDefault(ts, "MP4"));
        try {
            LOG.debug("Copy part temp video:{} -> {}, max size:{}", dicomPath, tempVideoPath, 10485760);
            // Copies at most 10485760 bytes (10 × 1024 × 1024, 10 MiB) of pixel data, so a first
            // frame can be decoded without writing the whole video.
            attributes.writePixelDataTo(tempVideoPath.toFile(), handler, 10485760L);
            LOG.debug("Make image from video:{} ->{}", tempVideoPath, tempPath);
            FileConverter.setVideoImage(new ConvertData(tempVideoPath), new ConvertData(tempPath));
        } finally {
            // The partial video is removed even if frame extraction throws; the exception still
            // reaches the catch in makeImageFromDicom.
            PathUtils.deletePath(tempVideoPath);
        }
    }

    private void fillData(FileDataExt fileDataExt, Path tempPath) {
        if (PathUtils.pathExist(tempPath)) {
            fileDataExt.setName(tempPath.getFileName().toString());
            fileDataExt.setPath(tempPath.toString());
            fileDataExt.setFileType("IMAGE");
        } else {
            fileDataExt.setName(null);
            fileDataExt.setPath(null);
            fileDataExt.setFileType(null);
        }
    }

    public FileDataExt makeImageFromImage(FileDataExtDicom fileData) {
        FileDataExt fileDataExt = getEmptyFileData(fileData);
        // Passing false keeps the user's own image file when a re-encoded copy is made.
        Path filePath = checkAndConvertImage(Paths.get(Utils.getFile(fileData)), false);
        fillData(fileDataExt, filePath);
        return fileDataExt;
    }

    /**
     * Yields null for a missing file or a failed conversion, the input itself when it is a simple
     * JPG needing no rotation, or a new temp JPG; any other status also falls back to the input
     * path.
     */
    public Path checkAndConvertImage(Path filePath, boolean removeFile) {
        if (!PathUtils.pathExist(filePath)) {
            return null;
        }
        String rotation = Utils.getImageRotation(filePath);
        if (Utils.isSimpleJpg(filePath) && rotation.isEmpty()) {
            LOG.debug("No need to convert:{}", filePath);
            return filePath;
        }
        LOG.debug("Requires convert to JPG:{}, flip:{}", filePath, rotation);
        ConvertData tmpData = new ConvertData(getTempJpgPath(filePath, "JPG"));
        try (Convert convert = new Convert()) {
            convert.setSettings(getSettings());
            ConvertStatus status = convert.convertImage(new ConvertData(filePath), tmpData, rotation);
            if (status == ConvertStatus.CONVERT_SUCCESS) {
                if (removeFile) {
                    PathUtils.deletePath(filePath);
                }
                return tmpData.getPath();
            }
            if (status == ConvertStatus.CONVERT_FAILED) {
                return null;
            }
        }
        return filePath;
    }

    public FileDataExt makeImageFromVideo(FileDataExtDicom fileData) {
        Path filePath = Paths.get(Utils.getFile(fileData));
        ConvertData tmpData = new ConvertData(getTempJpgPath(filePath, "JPG"));
        try {
            LOG.debug("Make image from video:{} ->{}", filePath, tmpData);
            // Errors are only logged, and the record then gets null fields because no JPG was
            // written; the source video is never deleted.
            FileConverter.setVideoImage(new ConvertData(filePath), tmpData);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        FileDataExt fileDataExt = getEmptyFileData(fileData);
        fillData(fileDataExt, tmpData.getPath());
        return fileDataExt;
    }

    public void dcm2Jpg(Path dicomPath, Path tempPath) {
        LOG.debug("Try run dcm4chee:{} ->{}", dicomPath, tempPath);
        // Without the bundled script the method returns quietly and no JPG is produced.
        Path dcm4Che = Config.getAppDirectory().resolve("dcm4che").resolve("bin").resolve("dcm2jpg.bat");
        if (!PathUtils.pathExist(dcm4Che)) {
            return;
        }
        ProcessData procData = new ProcessData();
        // The external run gets at most 10 seconds, and its outcome is only logged; success is
        // judged later by whether the JPG exists.
        procData.setMaxWaitSec(10);
        procData.addCmd(CmdUtils.wrapPath(dcm4Che), CmdUtils.wrapPath(dicomPath), CmdUtils.wrapPath(tempPath));
        CmdUtils.cmd(procData);
        LOG.debug("CMD result:{}", procData);
    }

}
