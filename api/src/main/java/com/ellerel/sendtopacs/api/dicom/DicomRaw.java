/*
 * Copies the pixel data of a DICOM file out into plain image, video or PDF files in a fresh
 * temporary folder. savePixels picks the folder and hands DICOM entries to makeImageFromDicom,
 * which reads the attributes, chooses file type and extension from the transfer syntax and writes
 * each non-empty pixel item to its own file. The temp folder lives in two fields set by
 * savePixels, so makeImageFromDicom relies on that call having run on the same instance. The
 * result is a new entry carrying the source ID and, when output exists, its name, path and type.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.dicom.factory.PixelPointerData;
import com.ellerel.sendtopacs.api.dicom.types.FExtType;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.PathUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomRaw extends BaseService {

    /**
     * Signatures that getJ2kExt compares against the first bytes of a pixel item.
     */
    private static final byte[] JP2_RFC3745_MAGIC = new byte[] {
        0x00, 0x00, 0x00, 0x0c, 0x6a, 0x50, 0x20, 0x20, 0x0d, 0x0a, (byte) 0x87, 0x0a };
    private static final byte[] JP2_MAGIC = new byte[] { 0x0d, 0x0a, (byte) 0x87, 0x0a };
    private static final byte[] J2K_CODESTREAM_MAGIC = new byte[] { (byte) 0xff, 0x4f, (byte) 0xff, 0x51 };
    private static final Logger LOG = LoggerFactory.getLogger(DicomRaw.class);

    private Path tempRootDir;
    private Path tempDir;

    /**
     * Each call picks a new random temp subfolder. Entries not typed DICOM get back an entry
     * holding only their ID.
     */
    public FileDataExt savePixels(FileDataExtDicom fileData) {
        tempRootDir = getRootTempDir();
        tempDir = tempRootDir.resolve(Config.generateRandomName());
        LOG.debug("Copy pixels from:{}", fileData);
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

    private Path getTempPath(Path filePath, String prefix, String ext) {
        return Utils.getTempPath(tempRootDir, tempDir, filePath, prefix, ext);
    }

    public FileDataExt makeImageFromDicom(FileDataExtDicom fileData) {
        FileDataExt fileDataExt = getEmptyFileData(fileData);
        String sopClass = fileData.getSopClassUid();
        String ts = fileData.getTransferSyntax();
        // SOP classes listed as having no pixels return the ID-only entry without reading the
        // file.
        if (ConfigConstants.SKIP_SOP_CLASS.contains(sopClass)) {
            LOG.debug("No pixel:{}", fileData);
            return fileDataExt;
        }
        BaseAttributes attributes = new BaseAttributes();
        Path dicomPath = Paths.get(Utils.getFile(fileData));
        Path tempPath = null;
        FExtType fileType = new FExtType();
        int itemsFound = 0;
        try {
            DicomReadHandler handler = attributes.readData(dicomPath.toFile());
            // The transfer syntax on the entry wins, and the file's own is read only when the
            // entry has none.
            if (ts.isEmpty()) {
                // Defaults to Implicit VR Little Endian
                ts = attributes.getString(Tag.TransferSyntaxUID, "1.2.840.10008.1.2");
            }
            itemsFound = handler.getPixelItemsSize();
            setFExtType(fileType, ts, attributes);
            // Each non-empty item is written to its own file named with _0, _1 and so on, and
            // tempPath ends up holding the last one written.
            for (int i = 0; i < itemsFound; i++) {
                PixelPointerData item = handler.getPixelDataItem(i);
                if (item == null || item.getLength() <= 0) {
                    continue;
                }
                tempPath = makeImageFromDicomTemp(dicomPath, attributes, item, i, fileType.getExt());
            }
        } catch (Exception | OutOfMemoryError e) {
            LOG.error(e.getMessage(), e);
            // A failed read or write gives no path, not a partial result.
            tempPath = null;
        } finally {
            attributes.clear();
        }
        if (tempPath != null) {
            // With several items, or RAW or J2K output, the folder holding the files is reported
            // instead of a single file; e.g. two frames written as _0 and _1 give their shared
            // folder.
            if (itemsFound > 1 || "RAW".equals(fileType.getExt()) || "J2K".equals(fileType.getExt())) {
                tempPath = tempPath.getParent();
            }
            fillData(fileDataExt, tempPath, fileType.getFileType());
        }
        LOG.debug("Raw path:{}->{}", dicomPath, tempPath);
        return fileDataExt;
    }

    /**
     * The checks run in order: the JPEG Baseline syntax, the two J2K syntax constants, the listed
     * video syntaxes, then an encapsulated document. When none matches, the type is left as it was
     * created.
     */
    private void setFExtType(FExtType fileType, String ts, BaseAttributes attributes) {
        if (ConfigConstants.TS_50.equals(ts)) {
            fileType.setFileType("IMAGE");
            fileType.setExt("JPG");
        } else if (ConfigConstants.TS_J2K90.equals(ts) || ConfigConstants.TS_J2K91.equals(ts)) {
            fileType.setFileType("IMAGE");
            fileType.setExt("J2K");
        } else if (ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
            fileType.setFileType("VIDEO");
            fileType.setExt(ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.getOrDefault(ts, "MP4"));
        } else if (attributes.contains(0x00420011)) {
            // (0042,0011) Encapsulated Document
            fileType.setFileType("PDF");
            fileType.setExt("PDF");
        }
    }

    private Path makeImageFromDicomTemp(Path dicomPath, BaseAttributes attributes, PixelPointerData item, int i,
            String ext) {
        Path tempPath;
        // J2K items take their extension from their own leading bytes, so the files written for
        // one DICOM can differ in extension.
        if ("J2K".equals(ext)) {
            tempPath = getTempPath(dicomPath, "_" + i, getJ2kExt(item));
        } else {
            tempPath = getTempPath(dicomPath, "_" + i, ext);
        }
        LOG.debug("Copy image:{} ->{}", dicomPath, tempPath);
        attributes.writePixelDataTo(tempPath.toFile(), item, 0L);
        return tempPath;
    }

    /**
     * Compares only the first find.length bytes, so src must be at least that long; the 12-byte
     * buffer covers all three signatures.
     */
    private static boolean equalsBytes(byte[] src, byte[] find) {
        for (int i = 0; i < find.length; i++) {
            if (src[i] != find[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads 12 bytes at the item's position. If reading fails, the bytes not read stay zero and
     * the checks run on what was read. The two JP2 signatures are tried first, then the codestream
     * one, where a '/' at offset 5 still counts as JP2; anything else is RAW.
     */
    public static String getJ2kExt(PixelPointerData item) {
        byte[] src = new byte[12];
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(item.getFileName(), "r")) {
            randomAccessFile.seek(item.getPosition());
            for (int i = 0; i < src.length; i++) {
                src[i] = randomAccessFile.readByte();
            }
        } catch (IOException e) {
            LOG.trace("Failed to read file first 12 bytes", e);
        }
        if (equalsBytes(src, JP2_RFC3745_MAGIC) || equalsBytes(src, JP2_MAGIC)) {
            return "JP2";
        }

        if (equalsBytes(src, J2K_CODESTREAM_MAGIC)) {
            if (src[5] == (byte)'/') {
                return "JP2";
            }
            return "J2K";
        }

        return "RAW";
    }

    /**
     * The path is reported only if it exists on disk. Otherwise name, path and type are cleared to
     * null.
     */
    private void fillData(FileDataExt fileDataExt, Path tempPath, String fileType) {
        if (PathUtils.pathExist(tempPath)) {
            fileDataExt.setName(tempPath.getFileName().toString());
            fileDataExt.setPath(tempPath.toString());
            fileDataExt.setFileType(fileType);
        } else {
            fileDataExt.setName(null);
            fileDataExt.setPath(null);
            fileDataExt.setFileType(null);
        }
    }

}
