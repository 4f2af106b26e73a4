/*
 * Mutable holder for an external command's arguments, its running and exit flags, a wait limit in
 * seconds and captured standard output and error; it runs nothing itself. reset clears everything
 * except maxWaitSec, so one instance can be reused for several runs with the same limit.
 */
package com.ellerel.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessData {

    private boolean running;
    private boolean exit;
    private long maxWaitSec = 5;
    /**
     * This final list is changed in place by setCmd, addCmd and reset. getCmd returns the live
     * list, so edits made through it change this instance.
     */
    private final List<String> cmd = new ArrayList<>();
    private String stdOut = "";
    private String stdErr = "";

    public ProcessData() {
    }

    public ProcessData(long maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    public List<String> getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd.clear();
        this.cmd.add(cmd);
    }

    public void setCmd(List<String> cmd) {
        this.cmd.clear();
        this.cmd.addAll(cmd);
    }

    /**
     * Appends to the existing arguments instead of replacing them and returns this for chaining,
     * so addCmd("ls").addCmd("-l") yields [ls, -l]. A null or empty array changes nothing.
     */
    public ProcessData addCmd(String... cmd) {
        if (cmd != null) {
            if (cmd.length > 0) {
                Collections.addAll(this.cmd, cmd);
            }
        }
        return this;
    }

    public long getMaxWaitSec() {
        return maxWaitSec;
    }

    public void setMaxWaitSec(long maxWaitSec) {
        this.maxWaitSec = maxWaitSec;
    }

    public String getStdOut() {
        return Common.getString(stdOut);
    }

    public void setStdOut(String stdOut) {
        this.stdOut = stdOut;
    }

    public String getStdErr() {
        return Common.getString(stdErr);
    }

    public void setStdErr(String stdErr) {
        this.stdErr = stdErr;
    }

    public void reset() {
        running = false;
        exit = false;
        cmd.clear();
        stdOut = "";
        stdErr = "";
    }

    @Override
    public String toString() {
        return "{" + "running=" + running + ", exit=" + exit + ", maxWaitSec=" + maxWaitSec + ", cmd=" + cmd + ", stdOut='" + stdOut + '\'' + ", stdErr='" + stdErr + '\'' + '}';
    }

}
