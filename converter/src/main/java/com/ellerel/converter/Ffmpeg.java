package com.ellerel.converter;

import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.ProcessData;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where FFmpeg and FFprobe are, and how they are run: through CmdUtils with the ProcessData of
 * the conversion, so that its exit flag stops them and its time limit holds.
 */
public final class Ffmpeg {

    private static final Logger LOG = LoggerFactory.getLogger(Ffmpeg.class);

    /**
     * Both paths stay empty until setFfmpegDirectoryPath is called.
     */
    private static String ffmpegPath = "";
    private static String ffprobePath = "";
    private static int infoTimeout = 30;

    private Ffmpeg() {
    }

    /**
     * Takes ffmpeg and ffprobe from this folder ("ffmpeg.exe" and "ffprobe.exe" on Windows).
     */
    public static void setFfmpegDirectoryPath(Path directory) {
        String ext = CmdUtils.OS_WINDOWS ? ".exe" : "";
        ffmpegPath = directory.resolve("ffmpeg" + ext).toString();
        ffprobePath = directory.resolve("ffprobe" + ext).toString();
    }

    public static String getFfmpegPath() {
        return ffmpegPath;
    }

    public static String getFfprobePath() {
        return ffprobePath;
    }

    /**
     * The time limit of a probe, in seconds.
     */
    public static void setInfoTimeout(int seconds) {
        infoTimeout = seconds;
    }

    static int getInfoTimeout() {
        return infoTimeout;
    }

    /**
     * Runs ffmpeg with the arguments, overwriting the target; true when it ended in time, was not
     * stopped, reported no error and wrote a non-empty target.
     */
    static boolean run(ProcessData procData, Path target, String... args) {
        // "-v error" keeps warnings out of stderr, so any stderr text counts as a failure below;
        // "-nostdin" stops FFmpeg from reading input; the target goes last, after all options.
        List<String> cmd = new ArrayList<>(List.of(ffmpegPath, "-y", "-nostdin", "-v", "error"));
        cmd.addAll(List.of(args));
        cmd.add(target.toString());
        // Clears a stop flag left on a reused ProcessData; otherwise an earlier stop would fail
        // this run at once.
        procData.setExit(false);
        procData.setCmd(cmd);
        long start = System.nanoTime();
        CmdUtils.cmd(procData);
        // The long factor keeps the product from overflowing; for example, 120 s is
        // 120_000_000_000 ns, and a run that used the whole limit counts as failed.
        boolean inTime = System.nanoTime() - start < procData.getMaxWaitSec() * 1_000_000_000L;
        File file = target.toFile();
        boolean done = inTime && !procData.isExit() && procData.getStdErr().isEmpty() && file.length() > 0;
        if (!done) {
            LOG.error("FFmpeg failed:{}", procData);
            // A failed or stopped run leaves no partial target behind.
            file.delete();
        }
        return done;
    }
}
