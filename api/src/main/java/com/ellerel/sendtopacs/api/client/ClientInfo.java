/*
 * Holds one instance of each background job worker, the thread each runs on, and an optional local
 * file watcher. The workers are created with the object, while threads are supplied later through
 * setters. setSettings passes one StationSettings to every worker, and setMonitor hands the
 * watcher whatever settings are current, so setSettings should come before setMonitor or
 * updateMonitor. Each close method stops a worker and then passes its thread to ThreadUtils.
 */
package com.ellerel.sendtopacs.api.client;

import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.dicom.DicomConvert;
import com.ellerel.sendtopacs.api.dicom.DicomUpdate;
import com.ellerel.sendtopacs.api.dicom.Forward;
import com.ellerel.sendtopacs.api.files.Convert;
import com.ellerel.sendtopacs.api.files.FileWatcher;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.ThreadUtils;

/**
 * Daemon Processes store class. Each one is with separated thread to manage multiple jobs one time.
 */
public class ClientInfo {
    private StationSettings settings;
    private final Forward forward;
    private Thread forwardThread;
    private final Decompress decompress;
    private Thread decompressThread;
    private final Convert convert;
    private Thread convertThread;
    private final DicomConvert convertDicom;
    private Thread convertDicomThread;
    private final DicomUpdate dicomUpdate;
    private Thread dicomUpdateThread;
    private FileWatcher monitor;


    {
        forward = new Forward();
        decompress = new Decompress();
        convert = new Convert();
        convertDicom = new DicomConvert();
        dicomUpdate = new DicomUpdate();
    }

    public StationSettings getSettings() {
        return settings;
    }

    /**
     * Updates the five workers but not the monitor, so a watcher set earlier keeps the settings it
     * was given then.
     */
    public void setSettings(StationSettings settings) {
        forward.setSettings(settings);
        decompress.setSettings(settings);
        convert.setSettings(settings);
        convertDicom.setSettings(settings);
        dicomUpdate.setSettings(settings);
        this.settings = settings;
    }

    public Forward getForward() {
        return forward;
    }

    public Thread getForwardThread() {
        return forwardThread;
    }

    public void setForwardThread(Thread forwardThread) {
        this.forwardThread = forwardThread;
    }

    public Decompress getDecompress() {
        return decompress;
    }

    public Thread getDecompressThread() {
        return decompressThread;
    }

    public void setDecompressThread(Thread decompressThread) {
        this.decompressThread = decompressThread;
    }

    public Convert getConvert() {
        return convert;
    }

    public Thread getConvertThread() {
        return convertThread;
    }

    public void setConvertThread(Thread convertThread) {
        this.convertThread = convertThread;
    }

    public DicomConvert getConvertDicom() {
        return convertDicom;
    }

    public Thread getConvertDicomThread() {
        return convertDicomThread;
    }

    public void setConvertDicomThread(Thread convertDicomThread) {
        this.convertDicomThread = convertDicomThread;
    }

    public DicomUpdate getDicomUpdate() {
        return dicomUpdate;
    }

    public Thread getDicomUpdateThread() {
        return dicomUpdateThread;
    }

    public void setDicomUpdateThread(Thread dicomUpdateThread) {
        this.dicomUpdateThread = dicomUpdateThread;
    }

    public FileWatcher getMonitor() {
        return monitor;
    }

    public void setMonitor(FileWatcher monitor) {
        // Uses the settings field as it is now, which is null if setSettings has not run; a null
        // monitor argument throws NullPointerException here.
        monitor.setSettings(settings);
        this.monitor = monitor;
    }

    /** Start Monitor (local file watcher). */
    public void updateMonitor() {
        // Creates a watcher when none is held; if start returns false the reference is dropped, so
        // the next call builds a fresh one.
        if (monitor == null)
            setMonitor(new FileWatcher());
        if (!monitor.start()) {
            monitor = null;
        }
    }

    /** Send job close event. */
    public void closeForward() {
        // Each close method follows this order: the worker's own close runs first, then its thread
        // is passed to ThreadUtils.closeThread with 5000 ms.
        forward.close();
        ThreadUtils.closeThread(forwardThread, 5000L);
    }

    /** Convert job close event. */
    public void closeConvert() {
        convert.close();
        ThreadUtils.closeThread(convertThread, 5000L);
    }

    /** Update DICOM job close event. */
    public void closeUpdate() {
        dicomUpdate.close();
        ThreadUtils.closeThread(dicomUpdateThread, 5000L);
    }

    /** Decompress job close event. */
    public void closeDecompress() {
        decompress.close();
        ThreadUtils.closeThread(decompressThread, 5000L);
    }

    /** Convert To DICOM job close event. */
    public void closeConvertToDicom() {
        convertDicom.close();
        ThreadUtils.closeThread(convertDicomThread, 5000L);
    }

    /** All opened jobs close event. */
    public void close() {
        // Closes forward, convert, decompress, update and convert-to-DICOM jobs in that order,
        // then the monitor if one is held; the monitor field is not cleared.
        closeForward();
        closeConvert();
        closeDecompress();
        closeUpdate();
        closeConvertToDicom();
        if (monitor != null) {
            monitor.close();
        }
    }
}
