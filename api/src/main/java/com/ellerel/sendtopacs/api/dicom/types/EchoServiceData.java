/*
 * Connection parameters: a local AET, a remote AET, a remote host, and a remote port that is 0
 * until set.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Echo service data.
 */
@Getter
@Setter
@ToString
public class EchoServiceData {

    private String localAet = "";

    private String remoteAet = "";

    private String remoteHost = "";

    private int remotePort;

}
