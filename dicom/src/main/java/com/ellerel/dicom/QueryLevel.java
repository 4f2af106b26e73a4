package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A C-FIND query in a root information model (study root unless set otherwise) at a level.
 */
public class QueryLevel extends BaseQuery<QueryLevel> {

    /**
     * The patient attributes asked for.
     */
    public static final int[] PATIENT_KEYS = {Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID,
            Tag.PatientBirthDate, Tag.PatientSex};

    /**
     * Study root unless the model is changed later.
     */
    public QueryLevel(ConnectionConfig config) {
        super(config, InformationModel.STUDY_ROOT);
    }

    /**
     * Asks for these attributes to be returned.
     */
    public QueryLevel setAttributes(int[] tags) {
        // Tags already among the keys keep their value, so a matching key set earlier is not
        // cleared. New tags are added empty, which asks the peer to return them.
        for (int tag : tags) {
            if (!keys.contains(tag)) {
                setKey(keys, tag, "");
            }
        }
        return this;
    }

    public List<Attributes> getQueryResult() {
        return find();
    }
}
