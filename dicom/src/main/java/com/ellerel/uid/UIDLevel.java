package com.ellerel.uid;

/**
 * The DICOM level a UID is made for; the number is its UID component.
 */
public enum UIDLevel {
    /**
     * The id follows the version component; IMAGE gives .3. in the UID.
     */
    STUDY(1), SERIES(2), IMAGE(3);

    public final int id;

    UIDLevel(int id) {
        this.id = id;
    }
}
