/*
 * Decompresses DICOM files by running gdcmconv with -w into a per-run temp directory, and records
 * progress in the inherited status. The list entry point validates its input and spreads the files
 * over a parallel stream. Each worker builds a new FileDataExtDicom from its entry, decides
 * whether to skip it, converts it, then sets that object's name, path and UIDs from the output.
 * All workers count through one shared AtomicInteger. Afterwards the temp directory is removed
 * only when no output was left in it.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Decompress extends StatusService<FileDataExtDicom> {
    // DICOM tag (0008,0016)
    private static final int SOP_CLASS_UID = 0x00080016;
    // DICOM tag (0002,0010)
    private static final int TRANSFER_SYNTAX_UID = 0x00020010;

    public Decompress(){
        getStatus().setJobType("DECOMPRESS");
    }

    public void convert(List<FileDataExtDicom> files) {
        initStatus();
        log.debug("Decompress data:{}", files);
        getStatus().setStarted(DateTimeUtils.currentDateTime());
        // An empty list records the error and a completion time before throwing, so the status
        // shows a finished run that failed.
        if (Common.isEmpty(files)) {
            String message = "No files to decompress";
            log.error("{}:{}",message, files);
            getStatus().setError(message);
            getStatus().setCompleted(DateTimeUtils.currentDateTime());
            throw new IllegalArgumentException(message);
        }
        getStatus().setTotal(files.size());

        Path tempRootDir = getRootTempDir();
        // Every worker in one run writes under the same random subdirectory of the temp root.
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();
        // forEach returns only after all workers finish, so the lines below see the final count.
        files.parallelStream().forEach(fileData -> convert(new FileDataExtDicom(fileData), tempRootDir, tempDir, processedFiles));
        // Workers may store their counts out of order, so the final count is stored once more.
        getStatus().setProcessed(processedFiles.get());
        // Only an empty directory is deleted, so converted outputs are kept; the root is passed
        // along with it to bound the deletion.
        if (PathUtils.isDirEmpty(tempDir))
            PathUtils.deletePathWithEmptyDirectoryInRoot(tempRootDir, tempDir);
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    private boolean skipFile(FileDataExtDicom fileData, Path filePath) {
        if (!PathUtils.pathExist(filePath)) {
            fileData.setMessage("Skip decompress - file do not exist");
            return true;
        }
        if (Config.skipFileName(filePath)) {
            fileData.setMessage("Skip decompress - bad file name");
            return true;
        }

        // For DICOM input, a false result means the file goes on to conversion.
        if ("DICOM".equals(fileData.getFileType())) {
            String sopClass = fileData.getSopClassUid();

            // A SOP class in SKIP_SOP_CLASS, or the PDF class, is passed on rather than skipped
            // here; for PDF, the later convert(Path, Path) then returns CONVERT_SKIP.
            if (!sopClass.isEmpty() && (ConfigConstants.SKIP_SOP_CLASS.contains(sopClass) ||
                        ConfigConstants.SOP_CLASS_PDF.equals(sopClass)))
                return false;

            // video transfer syntaxes are not decompressed
            return !fileData.getTransferSyntax().isEmpty() && ConfigConstants.VIDEO_TS_LIST.contains(fileData.getTransferSyntax());
        }

        // Any file not typed DICOM is skipped with a message, whereas DICOM files skipped by the
        // video check above get no message.
        fileData.setMessage("Skip decompress - not DICOM type");
        return true;
    }

    public void convert(FileDataExtDicom fileData, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        Path dicomPath = Paths.get(Utils.getFile(fileData));

        // Once the service is asked to close, the remaining files are still counted as processed,
        // so the final count reaches the list size.
        if (isCloseService()) {
            getStatus().setError("Force to close");
            getStatus().setProcessed(processedFiles.incrementAndGet());
            return;
        }
        if (skipFile(fileData, dicomPath)) {
            log.debug("Skip decompress file:{}", fileData);
            getStatus().setProcessed(processedFiles.incrementAndGet());
            return;
        }

        Path newPath = Utils.getTempPath(tempRootDir, tempDir, dicomPath, "dec");
        ConvertStatus statusResult = convert(dicomPath, newPath);
        // CONVERT_SKIP falls to the last branch: the file is counted but marked neither completed
        // nor failed, and its path still points at the original.
        if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
            fileData.setName(newPath.getFileName().toString());
            fileData.setPath(newPath.toString());

            BaseAttributes attributes = Utils.getUIAttributes(newPath);
            // An output that cannot be read leaves both UIDs empty, as convert does for its input.
            fileData.setSopClassUid(attributes == null ? "" : attributes.getString(SOP_CLASS_UID, ""));
            fileData.setTransferSyntax(attributes == null ? "" : attributes.getString(TRANSFER_SYNTAX_UID, ""));
            if (attributes != null)
                attributes.clear();

            getStatus().setCompletedFile(fileData);
        }else if (statusResult == ConvertStatus.CONVERT_FAILED){
            getStatus().setFailedFile(fileData);
        }else{
            log.debug("Skip decompress file:{}", fileData);
        }

        getStatus().setProcessed(processedFiles.incrementAndGet());
    }

    public ConvertStatus convert(Path dicomPath, Path dicomConvertedPath) {
        String transferSyntax = "";
        String sopClass = "";

        // An unreadable input leaves both UIDs empty and so ends as CONVERT_SKIP rather than
        // CONVERT_FAILED.
        BaseAttributes attributes = Utils.getUIAttributes(dicomPath);
        if (attributes != null) {
            transferSyntax = attributes.getString(TRANSFER_SYNTAX_UID, "");
            sopClass = attributes.getString(SOP_CLASS_UID, "");
            attributes.clear();
        }

        if (transferSyntax.isEmpty() || sopClass.isEmpty() ||
                sopClass.equalsIgnoreCase(ConfigConstants.SOP_CLASS_PDF) ||
                ConfigConstants.VIDEO_TS_LIST.contains(transferSyntax)) {
            log.debug("No decompression required for:{}", dicomPath);
            return ConvertStatus.CONVERT_SKIP;
        }

        // Any old file at the output path is removed first, so the existence check below reflects
        // only this run.
        PathUtils.deletePath(dicomConvertedPath);

        ProcessData procData = new ProcessData();
        // The command is given a 10 second wait limit, and success is judged only by whether the
        // output file exists afterwards.
        procData.setMaxWaitSec(10L);
        // The -w option asks gdcmconv to write uncompressed (raw) pixel data.
        procData.addCmd(new String[]{CmdUtils.wrapPath(Config.getAppDirectory().resolve("gdcm").resolve("gdcmconv.exe")),
                "-w", CmdUtils.wrapPath(dicomPath), CmdUtils.wrapPath(dicomConvertedPath)});
        CmdUtils.cmd(procData);
        log.debug("CMD result:{}", procData);

        if (PathUtils.pathExist(dicomConvertedPath))
            return ConvertStatus.CONVERT_SUCCESS;

        return ConvertStatus.CONVERT_FAILED;
    }
}
