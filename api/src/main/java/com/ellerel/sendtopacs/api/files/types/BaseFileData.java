package com.ellerel.sendtopacs.api.files.types;

import lombok.Getter;
import lombok.Setter;

/**
 * A file's path and the message a job left on it; both default to "".
 */
@Getter
@Setter
public class BaseFileData {
    private String path = "";
    private String message = "";

    public BaseFileData() {
    }

    /**
     * Copy constructor; a null source leaves the default values in place.
     */
    public BaseFileData(BaseFileData item) {
        // Strings are immutable, so the copy shares no changeable state with the source.
        if (item != null) {
            this.path = item.getPath();
            this.message = item.getMessage();
        }
    }
}
