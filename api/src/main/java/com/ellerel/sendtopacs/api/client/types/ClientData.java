/*
 * Holds the client's working directory, which stays an empty string until it is set.
 */
package com.ellerel.sendtopacs.api.client.types;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ClientData {
    @Getter
    private String workingDir = "";

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }
}
