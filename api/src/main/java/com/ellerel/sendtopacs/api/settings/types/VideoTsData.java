/*
 * Holds a named video transfer syntax with a defaultForAll flag; the strings start empty under the
 * no-arg constructor.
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
public class VideoTsData {
    private String name = "";
    private String transferSyntax = "";
    private boolean defaultForAll;

    /**
     * Delegates to the three-argument constructor, leaving defaultForAll false.
     */
    public VideoTsData(String name, String transferSyntax) {
        this(name, transferSyntax, false);
    }

    public VideoTsData(String name, String transferSyntax, boolean defaultForAll) {
        this.name = name;
        this.transferSyntax = transferSyntax;
        this.defaultForAll = defaultForAll;
    }
}
