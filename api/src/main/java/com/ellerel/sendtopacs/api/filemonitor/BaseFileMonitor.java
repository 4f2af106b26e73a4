package com.ellerel.sendtopacs.api.filemonitor;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public class BaseFileMonitor extends BaseService implements AutoCloseable {

    /**
     * Runs a PowerShell command and returns its text output, used as the list searched by
     * isNetworkDrive.
     */
    public static String getNetworkDirectoryList()
    {
        ProcessData p = new ProcessData();
        p.setCmd(CmdUtils.wrapCmd("powerShell.exe \"Get-WmiObject Win32_NetworkConnection | ft \"LocalName\" -A\""));
        return CmdUtils.cmdResult(p);
    }

    /**
     * Looks for the part up to and with the first colon as a substring of the list; for "Z:\scans"
     * it checks whether the list contains "Z:", which its column header does not. A path with no
     * colon is searched for as a whole.
     */
    public static boolean isNetworkDrive(String list, Path path) {
        return list.contains(path.toString().split("(?<=:)", 2)[0]);
    }

    /**
     * Closes and drops the monitors whose directory is not among the paths.
     */
    public static void closeOthers(Map<Path, ? extends BaseFileMonitor> monitors, Set<Path> paths) {
        monitors.forEach((key, value) -> {
            if (!paths.contains(key)) {
                value.close();
            }
        });
        monitors.keySet().retainAll(paths);
    }

    public boolean start() {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * The base check only requires a directory to be set; subclasses compare their own settings.
     */
    public boolean isTheSame(WatcherData item) {
        return item.getDirectory() != null;
    }
}
