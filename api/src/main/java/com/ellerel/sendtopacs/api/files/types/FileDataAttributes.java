/*
 * Adds a free-form attributes string to the file record; unlike its siblings it has no copy
 * constructor.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileDataAttributes extends FileData {
    private String attributes = "";

    @Override
    public String toString() {
        return "FileDataAttributes{id='" + getId() + "', name='" + getName() + "', dateTime='" + getDateTime()
                + "', fileType='" + getFileType() + "', path='" + getPath() + "', message='" + getMessage()
                + "', attributes='" + attributes + "'}";
    }
}
