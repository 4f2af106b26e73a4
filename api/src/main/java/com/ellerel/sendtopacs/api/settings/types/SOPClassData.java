/*
 * Holds a named SOP class entry with a file extension and a defaultForAll flag; all strings start
 * empty.
 */
package com.ellerel.sendtopacs.api.settings.types;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class SOPClassData {
    private String name = "";
    private String sopClass = "";
    private String fileExt = "";
    private boolean defaultForAll;

    /**
     * Delegates to the four-argument constructor with defaultForAll false; unlike the no-arg
     * constructor, null arguments are stored as given.
     */
    public SOPClassData(String name, String sopClass, String fileExt) {
        this(name, sopClass, fileExt, false);
    }

    public SOPClassData(String name, String sopClass, String fileExt, boolean defaultForAll) {
        this.name = name;
        this.sopClass = sopClass;
        this.fileExt = fileExt;
        this.defaultForAll = defaultForAll;
    }
}
