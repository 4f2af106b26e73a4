package com.ellerel.dicom.config;

import com.ellerel.dicom.factory.VRs;

import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how to open an association: local and remote AE titles, remote host and port,
 * timeouts in milliseconds, and the implementation class UID and version name sent in the
 * request. The AE titles, host and port are checked when set.
 */
@Getter
public class ConnectionConfig {

    /**
     * Letters, digits, dot and hyphen cover names and IPv4; colon and brackets cover IPv6; %
     * covers a zone index. Only the characters are checked, not the form.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9._:\\[\\]%-]+");

    private String localAET;
    private String remoteAET;
    private String remoteHost;
    private int remotePort;
    /**
     * Milliseconds: 10 s to connect and to be accepted, 5 s to release.
     */
    @Setter
    private int connectTimeout = 10000;
    @Setter
    private int acceptTimeout = 10000;
    @Setter
    private int releaseTimeout = 5000;
    @Setter
    private String implClassUID = "";
    @Setter
    private String implVersionName = "";

    public void setLocalAET(String localAET) {
        // Null, blank or non-AE values are rejected. The value is checked as given and stored
        // trimmed.
        if (!validAet(localAET)) {
            throw new IllegalArgumentException("Invalid local AET: VR.AE, value=" + localAET);
        }
        this.localAET = localAET.trim();
    }

    public void setRemoteAET(String remoteAET) {
        if (!validAet(remoteAET)) {
            throw new IllegalArgumentException("Invalid remote AET: VR.AE, value=" + remoteAET);
        }
        this.remoteAET = remoteAET.trim();
    }

    private static boolean validAet(String aet) {
        return aet != null && !aet.isBlank() && VRs.validVrAE(aet);
    }

    public void setRemoteHost(String remoteHost) {
        // Trimmed both before the check and before storing.
        if (remoteHost == null || !HOST.matcher(remoteHost.trim()).matches()) {
            throw new IllegalArgumentException("Invalid remote Host: value=" + remoteHost);
        }
        this.remoteHost = remoteHost.trim();
    }

    public void setRemotePort(int remotePort) {
        // Both 0 and values above 65535 are rejected; the port is 0 until it is set.
        if (remotePort < 1 || remotePort > 65535) {
            throw new IllegalArgumentException("Invalid remote port: value=" + remotePort);
        }
        this.remotePort = remotePort;
    }
}
