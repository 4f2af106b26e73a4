package com.ellerel.sendtopacs.api.settings.types;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One option offered for the station's additional info tag: the name shown and the value
 * written. Any other field the settings give is kept as it is, so it survives a save and a
 * reload.
 */
@Getter
@Setter
@ToString
public class AdditionalFieldOptionData {
    private String name = "";
    private String value = "";
    /**
     * The map itself is kept out of the JSON, and the any-getter below writes each entry as a
     * top-level field. The linked map keeps those fields in the order they were read.
     */
    @JsonIgnore
    private Map<String, Object> other = new LinkedHashMap<>();

    @JsonAnySetter
    public void setOther(String key, Object item) {
        other.put(key, item);
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }
}
