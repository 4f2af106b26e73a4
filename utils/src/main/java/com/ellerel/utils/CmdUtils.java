/*
 * Runs external commands and collects their output, and on Windows finds, counts and kills
 * processes through wmic and taskkill. wrapCmd and the path helpers build argument lists and
 * quoted paths for the shell of the detected OS. runCmd starts the command held in a ProcessData,
 * then polls stdout and stderr until the process ends, the exit flag is set or the time limit runs
 * out. It writes the trimmed output back into that same ProcessData. cmdResult and the wmic
 * queries build on it, and getPid, numberOfApplication and killPid use the pid pattern to pick
 * numbers out of wmic lines.
 */
package com.ellerel.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CmdUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CmdUtils.class);

    /**
     * Matches a run of whitespace followed by digits, and find() takes the first such run. For the
     * line "java.exe   1234", group(0) is "   1234", which trims to 1234.
     */
    private static final Pattern pattern = Pattern.compile("(\\s+)(\\d+)");

    private static final String FAILED_TO_RUN = "Failed to run:{}";

    /**
     * Fixed once when the class loads, from the os.name system property; every method that depends
     * on the OS branches on it.
     */
    public static final boolean OS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.getDefault()).contains("win");

    private CmdUtils() {
    }

    /**
     * The Windows branch puts an opening quote on the first element and a closing quote on the
     * last, so the cmd /c argument reads as one quoted string. With a single element only the
     * opening quote is added, and an empty list gives just "cmd /c". Elsewhere the first element
     * is run with the others as its arguments.
     */
    public static List<String> wrapCmd(List<String> commands) {
        List<String> items = new ArrayList<>();
        if (OS_WINDOWS) {
            items.add("cmd");
            items.add("/c");
            for (int i = 0; i < commands.size(); i++) {
                if (i == 0) {
                    items.add("\"" + commands.get(i));
                } else if (i == commands.size() - 1) {
                    items.add(commands.get(i) + "\"");
                } else {
                    items.add(commands.get(i));
                }
            }
        } else {
            items.add("/bin/sh");
            items.add("-c");
            // sh -c takes the arguments after the script as $0, $1...; the script runs them all.
            items.add("\"$0\" \"$@\"");
            items.addAll(commands);
        }
        return items;
    }

    /**
     * The whole string is one script. On Windows it is wrapped in quotes as the single cmd /c
     * argument, and elsewhere it is passed unchanged to sh -c.
     */
    public static List<String> wrapCmd(String commands) {
        List<String> items = new ArrayList<>();
        if (OS_WINDOWS) {
            items.add("cmd");
            items.add("/c");
            items.add("\"" + commands + "\"");
        } else {
            items.add("/bin/sh");
            items.add("-c");
            items.add(commands);
        }
        return items;
    }

    public static String wrapPath(Path path) {
        if (OS_WINDOWS) {
            return "\"" + path + "\"";
        } else {
            return path.toString();
        }
    }

    /**
     * Quotes are always added on Windows, but on other systems only when the path contains a
     * space.
     */
    public static String wrapPathEscapeSpaces(Path path) {
        if (!OS_WINDOWS && !path.toString().contains(" ")) {
            return path.toString();
        }
        return "\"" + path + "\"";
    }

    /**
     * An IOException from runCmd is logged and swallowed, so callers learn of a failure only
     * through the output fields of procData.
     */
    public static void cmd(final ProcessData procData) {
        try {
            runCmd(procData);
        } catch (IOException e) {
            LOG.error(FAILED_TO_RUN, procData, e);
        }
    }

    /**
     * Returns stdout only when stderr is empty and stdout is not. Any stderr text, even a warning,
     * gives "" just as no output does, so "" covers both failure and silence.
     */
    public static String cmdResult(final ProcessData procData) {
        cmd(procData);
        if (procData.getStdErr().isEmpty() && !procData.getStdOut().isEmpty()) {
            return procData.getStdOut();
        } else {
            LOG.error("Some error running:{}", procData);
            return "";
        }
    }

    /**
     * Output is read only while ready() reports buffered data, so reading never blocks on a quiet
     * process. Between reads checkProcExit sleeps for up to 100 ms. Setting the exit flag on
     * procData from another thread stops the loop at its next pass.
     */
    public static void runCmd(final ProcessData procData) throws IOException {
        LOG.trace("Try run:{}", procData);
        StringBuilder stdOut = new StringBuilder();
        StringBuilder stdErr = new StringBuilder();
        Process proc;
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(procData.getCmd());
        proc = builder.start();
        procData.setRunning(true);
        try (
                InputStreamReader inputReader = new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8);
                InputStreamReader errorReader = new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8);
                BufferedReader stdInputReader = new BufferedReader(inputReader);
                BufferedReader stdErrReader = new BufferedReader(errorReader)
        ) {
            final long startTime = System.nanoTime();
            final long secondsToWait = procData.getMaxWaitSec();
            // Remaining time in nanoseconds, worked out again after each pass from the start time.
            // With maxWaitSec 5 it starts at 5,000,000,000 and the loop ends once it reaches zero
            // or less.
            long rem = TimeUnit.SECONDS.toNanos(secondsToWait);
            do {
                readStdOut(stdInputReader, stdOut);
                readStdErr(stdErrReader, stdErr);
                if (procData.isExit() || checkProcExit(proc, rem)) {
                    break;
                }
                rem = TimeUnit.SECONDS.toNanos(secondsToWait) - (System.nanoTime() - startTime);
            } while (rem > 0);
            // The process may have exited after the reads in the loop, so what it wrote at the
            // very end is read here.
            readStdOut(stdInputReader, stdOut);
            readStdErr(stdErrReader, stdErr);
        } finally {
            // Runs even after a normal exit or a read error: the process is always forcibly
            // destroyed and the running flag cleared.
            closeProcess(proc);
            procData.setRunning(false);
        }
        // Both fields are set only when the run completes without an exception, and trimming drops
        // the trailing newline added after the last line.
        procData.setStdErr(stdErr.toString().trim());
        procData.setStdOut(stdOut.toString().trim());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Cmd result: error:{}, out:{}", procData.getStdErr(), procData.getStdOut());
        }
    }

    /**
     * Each line is added with a "\n", so the text that cmdResult returns can be split on "\n" by
     * the wmic callers.
     */
    private static void readStdOut(final BufferedReader stdInputReader, final StringBuilder stdOut) throws IOException {
        while (stdInputReader.ready()) {
            stdOut.append(stdInputReader.readLine()).append("\n");
        }
    }

    private static void readStdErr(final BufferedReader stdErrReader, final StringBuilder stdErr) throws IOException {
        while (stdErrReader.ready()) {
            stdErr.append(stdErrReader.readLine()).append("\n");
        }
    }

    private static void closeProcess(final Process proc) {
        if (proc != null) {
            proc.destroyForcibly();
        }
    }

    /**
     * Aliveness is sampled before the sleep and is what gets returned, so an exit during the sleep
     * is seen on the next pass. The sleep is min(remaining ms + 1, 100): with 40 ms left it sleeps
     * 41 ms. An interrupt ends the sleep early and sets the interrupt flag again.
     */
    private static boolean checkProcExit(final Process proc, final long rem) {
        boolean alive = proc.isAlive();
        if (alive && rem > 0) {
            try {
                Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
            } catch (InterruptedException e) {
                LOG.error("Failed to wait proc exit", e);
                Thread.currentThread().interrupt();
            }
        }
        return !alive;
    }

    /**
     * Reads the part of the runtime name before "@", which JVMs commonly give as "pid@host". If
     * that part is not a number, 0 is returned.
     */
    public static int getLocalPid() {
        try {
            return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        } catch (Exception e) {
            LOG.trace("Failed to parse pid", e);
            return 0;
        }
    }

    private static void addWmic(final ProcessData procData) {
        procData.addCmd("wmic", "process", "where", "\"", "commandline", "like");
    }

    /**
     * Builds the query: wmic process where " commandline like '%X%' [and caption like '%Y%'] " get
     * caption, ProcessID [, commandline]. Skipped lines are the header-free blanks, any mentioning
     * cmd.exe or wmic.exe, any containing localPid, and, when findInCommandLine is given, any
     * lacking it. The first pid that parses is returned, or 0 if none does.
     */
    public static int getPid(final String cmdContains, final String containsExe, final String localPid, final String findInCommandLine) {
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(5);
        addWmic(procData);
        procData.addCmd("'%" + cmdContains + "%'");
        if (!Common.isEmpty(containsExe)) {
            procData.addCmd("and", "caption", "like", "'%" + containsExe + "%'");
        }
        procData.addCmd("\"", "get", "caption,", "ProcessID");
        if (!findInCommandLine.isEmpty()) {
            procData.addCmd(",", "commandline");
        }
        String cmdOut = cmdResult(procData);
        String[] items = cmdOut.split("\n");
        for (String s : items) {
            String item = s.trim();
            LOG.trace("item:{}, {}", item, localPid);
            if (skipPidFindLine(item, localPid, findInCommandLine)) {
                continue;
            }
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                String pidData = matcher.group(0).trim();
                try {
                    int pid = Integer.parseInt(pidData);
                    LOG.debug("Founded pid:{}", pid);
                    return pid;
                } catch (NumberFormatException e) {
                    LOG.error("Failed to parse pid:{}", pidData);
                }
            }
        }
        LOG.error("Pid not found:{}, {}", containsExe, findInCommandLine);
        return 0;
    }

    /**
     * Runs one wmic query with containsExe in both the command line and the caption filter, then
     * counts every output line with a whitespace-then-digits match, taking each such line as one
     * process.
     */
    public static int numberOfApplication(final String containsExe) {
        int count = 0;
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(5);
        addWmic(procData);
        procData.addCmd("'%" + containsExe + "%'", "and", "caption", "like", "'%" + containsExe + "%'", "\"")
                .addCmd("get", "caption,", "ProcessID");
        String cmdOut = cmdResult(procData);
        String[] items = cmdOut.split("\n");
        for (String s : items) {
            Matcher matcher = pattern.matcher(s.trim());
            if (matcher.find()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Zero or a negative pid does nothing, which fits the 0 that getPid returns when nothing is
     * found. /T also ends child processes of the target.
     */
    public static void killPid(final int pid) {
        if (pid <= 0) {
            return;
        }
        LOG.debug("Kill pid {}", pid);
        try {
            Runtime.getRuntime().exec("taskkill /T /PID " + pid);
        } catch (Exception e) {
            LOG.error("Failed to kill:{}", pid, e);
        }
    }

    /**
     * The child shares this JVM's stdin, stdout and stderr. If it has already exited the process
     * is returned at once; otherwise the call sleeps wait milliseconds first. On any failure it
     * returns null.
     */
    public static Process runProgram(final String cmd, final File location, final long wait) {
        try {
            LOG.debug("Run {}", cmd);
            Process process = new ProcessBuilder().directory(location).command(cmd).inheritIO().start();
            if (!process.isAlive()) {
                return process;
            }
            if (wait > 0) {
                Thread.sleep(wait);
            }
            return process;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Interrupted run:{}", cmd, e);
        } catch (Exception e) {
            LOG.error(FAILED_TO_RUN, cmd, e);
        }
        return null;
    }

    /**
     * Matches lines that belong to the query itself, cmd.exe or wmic.exe, whose command lines
     * contain the search text.
     */
    private static boolean isWmic(final String item) {
        return item.isEmpty()
                || item.toLowerCase(Locale.getDefault()).contains("cmd.exe")
                || item.toLowerCase(Locale.getDefault()).contains("wmic.exe");
    }

    private static boolean hasItemString(final String item, final String findData) {
        return item.toLowerCase(Locale.getDefault()).contains(findData.toLowerCase(Locale.getDefault()));
    }

    /**
     * Blank lines, the query's own processes and lines naming the local pid are always skipped.
     * The findInCommandLine filter only applies after those checks.
     */
    private static boolean skipPidFindLine(final String item, final String localPid, final String findInCommandLine) {
        if (Common.isEmpty(item)
                || isWmic(item)
                || (!Common.isEmpty(localPid) && hasItemString(item, localPid))) {
            return true;
        }

        if (!Common.isEmpty(findInCommandLine)) {
            return !hasItemString(item, findInCommandLine);
        }
        return false;
    }
}
