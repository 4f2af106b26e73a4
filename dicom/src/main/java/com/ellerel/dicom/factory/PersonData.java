package com.ellerel.dicom.factory;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A DICOM person name: family, given and middle names, prefix and suffix
 * ("Family^Given^Middle^Prefix^Suffix").
 */
@Getter
@Setter
@ToString
public class PersonData {

    private String familyName = "";
    private String givenName = "";
    private String middleName = "";
    private String prefix = "";
    private String suffix = "";

    /**
     * Reads the components of a DICOM person name; missing ones become empty. Only the first
     * component group (before any '=') is read.
     */
    public PersonData setName(String name) {
        // A null name gives all-empty parts. Limit -1 keeps trailing empty components. Example:
        // "Doe^John=X" gives family "Doe", given "John", the rest "".
        String[] parts = (name == null ? "" : name.split("=", -1)[0]).split("\\^", -1);
        familyName = part(parts, 0);
        givenName = part(parts, 1);
        middleName = part(parts, 2);
        prefix = part(parts, 3);
        suffix = part(parts, 4);
        return this;
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index].trim() : "";
    }

    /**
     * The name as DICOM writes it, without trailing '^'.
     */
    public String collectAllNames() {
        // Null parts count as empty. Example: family "Doe" and middle "A" give "Doe^^A".
        String name = String.join("^", value(familyName), value(givenName), value(middleName), value(prefix),
                value(suffix));
        int end = name.length();
        // Trailing separators are dropped: "Doe^^^^" becomes "Doe".
        while (end > 0 && name.charAt(end - 1) == '^') {
            end--;
        }
        return name.substring(0, end);
    }

    private static String value(String part) {
        return part == null ? "" : part.trim();
    }

    @JsonIgnore
    public boolean isEmpty() {
        // True when every component is blank or null.
        return collectAllNames().isEmpty();
    }
}
