/*
 * Adds a raw info string to the file record; toString prints the inherited fields followed by it.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileMediaData extends FileData {
    private String rawInfo = "";

    @Override
    public String toString() {
        return "FileMediaData{id='" + getId() + "', name='" + getName() + "', dateTime='" + getDateTime()
                + "', fileType='" + getFileType() + "', path='" + getPath() + "', message='" + getMessage()
                + "', rawInfo='" + rawInfo + "'}";
    }
}
