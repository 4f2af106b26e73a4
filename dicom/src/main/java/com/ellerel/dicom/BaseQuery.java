package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.module.SOPCommonModule;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * The keys and the running of a C-FIND query; setters return the query itself.
 */
public abstract class BaseQuery<T extends BaseQuery<T>> implements AutoCloseable {

    /**
     * All setters write into this one object, and CFind also adds the query level to it; the keys
     * persist across repeated queries.
     */
    protected final Attributes keys = new Attributes();
    private final ConnectionConfig config;
    private final CFind cfind;
    /**
     * No limit on the number of matches by default.
     */
    private int maxResult = Integer.MAX_VALUE;

    protected BaseQuery(ConnectionConfig config, InformationModel informationModel) {
        this.config = config;
        this.cfind = new CFind(informationModel);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * @throws IllegalArgumentException "Invalid charset: value=..." for a term not offered
     */
    public T setCharset(String charset) {
        // null is refused here; an empty charset passes only if CHARSET has it as a key, and then
        // no Specific Character Set key is added.
        if (charset == null || !SOPCommonModule.CHARSET.containsKey(charset)) {
            throw new IllegalArgumentException("Invalid charset: value=" + charset);
        }
        if (!charset.isEmpty()) {
            keys.setString(Tag.SpecificCharacterSet, VR.CS, charset);
        }
        return self();
    }

    public T setPatientName(String value) {
        return setKey(keys, Tag.PatientName, value);
    }

    public T setPatientId(String value) {
        return setKey(keys, Tag.PatientID, value);
    }

    public T setPatientBirthDate(String value) {
        return setKey(keys, Tag.PatientBirthDate, date(value));
    }

    /**
     * A key; an empty value asks for the attribute to be returned without matching on it.
     */
    protected T setKey(Attributes target, int tag, String value) {
        // The VR comes from the dictionary; null becomes an empty value, which matches everything.
        target.setString(tag, ElementDictionary.vrOf(tag, null), value == null ? "" : value);
        return self();
    }

    /**
     * "yyyy-MM-dd" as a DICOM date; other values (DICOM dates and ranges) as they are.
     */
    protected static String date(String value) {
        // "2001-02-03" becomes "20010203"; a range such as "20010101-20011231" and null pass
        // unchanged.
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}") ? value.replace("-", "") : value;
    }

    /**
     * Unlike the other setters, this does not return the query.
     */
    public void setSearchAttribute(int tag, String value) {
        setKey(keys, tag, value);
    }

    public void setMaxResult(int maxResult) {
        this.maxResult = maxResult;
    }

    public CFind getCfind() {
        return cfind;
    }

    protected List<Attributes> find() {
        return cfind.query(config, keys, maxResult);
    }

    /**
     * Each query opens and releases its own association, so nothing is left to close.
     */
    @Override
    public void close() {
    }
}
