package com.ellerel.dicom.library.dcm4che;

import java.util.List;

import org.dcm4che3.data.Attributes;

/**
 * One change of a tag: its new value and when it applies.
 * <ul>
 * <li>addIfMissing: true sets the tag also in a file that lacks it; false changes it only where
 * the file has it (the de-identification defaults).</li>
 * <li>replaceItems, for a sequence: true puts the given items in place of the file's items,
 * false adds them after the file's items.</li>
 * </ul>
 * The value is a text, a list of sequence items (data sets), or computed from the file's data
 * set and the tag; a computed null leaves the tag as it is.
 */
public class ChangeTag {

    /**
     * Gives the new value of a tag from the data set of the file being changed.
     */
    @FunctionalInterface
    public interface TagValue {
        /**
         * Returning null leaves the tag unchanged.
         */
        Object getValue(Attributes dataTags, int dataTag);
    }

    private final TagValue value;
    private final boolean addIfMissing;
    private final boolean replaceItems;

    /**
     * A fixed text for a tag that is changed only where the file has it.
     */
    public ChangeTag(String value) {
        this(value, false);
    }

    public ChangeTag(String value, boolean addIfMissing) {
        // The file's data is ignored. replaceItems has no effect on text.
        this.value = (dataTags, dataTag) -> value;
        this.addIfMissing = addIfMissing;
        this.replaceItems = true;
    }

    /**
     * Each item must be an Attributes; any other type fails with a ClassCastException when
     * applied.
     */
    public ChangeTag(List<?> items, boolean addIfMissing, boolean replaceItems) {
        this.value = (dataTags, dataTag) -> items;
        this.addIfMissing = addIfMissing;
        this.replaceItems = replaceItems;
    }

    /**
     * A value computed from the file's data set, set also where the file lacks the tag.
     */
    public ChangeTag(TagValue value) {
        // Added even where the file lacks the tag, unless the computed value is null.
        this.value = value;
        this.addIfMissing = true;
        this.replaceItems = true;
    }

    public TagValue getValue() {
        return value;
    }

    public boolean isAddIfMissing() {
        return addIfMissing;
    }

    public boolean isReplaceItems() {
        return replaceItems;
    }
}
