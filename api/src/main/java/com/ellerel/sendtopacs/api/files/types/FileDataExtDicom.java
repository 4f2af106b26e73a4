/*
 * Adds a SOP class UID to the extended record and is the file type that ScannedData stores. Its
 * copy constructor chains through FileDataExt and FileData, so a copy carries the fields of all
 * three levels.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileDataExtDicom extends FileDataExt {
    private String sopClassUid = "";

    public FileDataExtDicom() {
    }
    public FileDataExtDicom(FileDataExtDicom item) {
        super(item);
        if (item != null) {
            this.sopClassUid = item.getSopClassUid();
        }
    }

    @Override
    public String toString() {
        return "FileDataExtDicom{id='" + getId() + "', name='" + getName() + "', dateTime='" + getDateTime()
                + "', fileType='" + getFileType() + "', path='" + getPath() + "', message='" + getMessage()
                + "', transferSyntax='" + getTransferSyntax() + "', sopClassUid='" + sopClassUid + "'}";
    }
}
