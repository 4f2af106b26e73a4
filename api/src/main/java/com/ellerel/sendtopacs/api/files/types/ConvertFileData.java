/*
 * Holds a list of extended file records together with one transfer syntax, both starting empty.
 */
package com.ellerel.sendtopacs.api.files.types;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ConvertFileData {
    private List<FileDataExt> files = new ArrayList<>();
    private String transferSyntax = "";
}
