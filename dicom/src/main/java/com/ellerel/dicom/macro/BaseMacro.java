package com.ellerel.dicom.macro;

import com.ellerel.dicom.module.BaseModule;

/**
 * The tags of a macro, which become one item of the sequence it is named after.
 */
public abstract class BaseMacro extends BaseModule {

    /**
     * No required tags are passed, so getRequiredTags is always empty for a macro.
     */
    protected BaseMacro(String name) {
        super(name);
    }
}
