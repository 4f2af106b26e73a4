package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BaseMacro;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;

/**
 * The tags of one module (PS3.3) or macro. Setters check the value against its VR and refuse
 * an invalid one; the tags listed as required are those of Type 1, which the factory's
 * validation asks for.
 */
public abstract class BaseModule {

    protected final BaseAttributes tags = new BaseAttributes();
    private final String name;
    private final int[] requiredTags;

    /**
     * requiredTags are the module's Type 1 tags. The array is stored as given and is not copied.
     */
    protected BaseModule(String name, int... requiredTags) {
        this.name = name;
        this.requiredTags = requiredTags;
    }

    public String getName() {
        return name;
    }

    public BaseAttributes getTags() {
        return tags;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes this module's list.
     */
    public int[] getRequiredTags() {
        return requiredTags;
    }

    /**
     * Removes the tags whose value is empty: no text, no bytes or no items.
     */
    public void clearEmptyTags() {
        clearEmptyTags(tags);
    }

    public static void clearEmptyTags(Attributes attributes) {
        // Only the top-level tags of this set are checked. Items nested in sequences are not
        // visited.
        for (int tag : attributes.tags()) {
            Object value = attributes.getValue(tag);
            // A tag holding only spaces is kept, and so is a sequence whose items are all empty.
            // Only zero-length values count as empty.
            if (value instanceof String && ((String) value).isEmpty() || value instanceof byte[] && ((byte[]) value).length == 0
                    || value instanceof List && ((List<?>) value).isEmpty()) {
                attributes.remove(tag);
            }
        }
    }

    public void clear() {
        tags.clear();
    }

    /**
     * Sets the tag after checking the value; null is taken as empty.
     *
     * @throws IllegalArgumentException naming the attribute when the value is not valid for the VR
     */
    protected void setValue(int tag, VR vr, String name, String value) {
        // Null is stored as empty text, which must still pass the VR check. clearEmptyTags can
        // later drop such a tag.
        String text = value == null ? "" : value;
        if (!VRs.isValid(vr, text)) {
            throw new IllegalArgumentException("Invalid " + name + ": " + text);
        }
        // Reached only after validation, so an invalid value throws and leaves the earlier value
        // in place.
        tags.setString(tag, vr, text);
    }

    protected String getValue(int tag) {
        // An unset tag reads as "", never null.
        return tags.getString(tag, "");
    }

    /**
     * Sets a sequence whose items are the macros' tags.
     */
    protected void setSequence(int tag, List<? extends BaseMacro> macros) {
        // Any earlier items of this tag are replaced. A null or empty list leaves an empty
        // sequence, which clearEmptyTags removes.
        List<Attributes> items = tags.newSequence(tag);
        if (macros != null) {
            macros.forEach(macro -> items.add(macro.getTags()));
        }
    }
}
