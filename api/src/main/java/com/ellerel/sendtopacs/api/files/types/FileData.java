/*
 * Base file record that adds id, name, date-time and file type strings, all starting empty. The
 * copy constructor copies these after the base copy; with a null source they keep their defaults.
 */
package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileData extends BaseFileData {
    private String id = "";
    private String name = "";
    private String dateTime = "";
    private String fileType = "";

    public FileData() {
    }
    public FileData(FileData item) {
        super(item);
        if (item != null) {
            this.id = item.getId();
            this.name = item.getName();
            this.fileType = item.getFileType();
            this.dateTime = item.getDateTime();
        }
    }

    @Override
    public String toString() {
        return "FileData{id='" + id + "', name='" + name + "', dateTime='" + dateTime + "', fileType='" + fileType
                + "', path='" + getPath() + "', message='" + getMessage() + "'}";
    }
}
