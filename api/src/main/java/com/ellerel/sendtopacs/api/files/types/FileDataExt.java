/*
 * Adds a transfer syntax to the file record. The copy constructor runs the FileData copy first and
 * then copies the syntax; a null source leaves it empty.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileDataExt extends FileData {
    private String transferSyntax = "";

    public FileDataExt() {
    }
    public FileDataExt(FileDataExt item) {
        super(item);
        if (item != null) {
            this.transferSyntax = item.getTransferSyntax();
        }
    }

    @Override
    public String toString() {
        return "FileDataExt{id='" + getId() + "', name='" + getName() + "', dateTime='" + getDateTime()
                + "', fileType='" + getFileType() + "', path='" + getPath() + "', message='" + getMessage()
                + "', transferSyntax='" + transferSyntax + "'}";
    }
}
