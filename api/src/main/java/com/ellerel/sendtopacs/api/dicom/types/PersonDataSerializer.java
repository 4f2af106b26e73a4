/*
 * Jackson serializer that writes a PersonData as a flat JSON object whose field values are all
 * strings. It also tells Jackson that a null or empty PersonData counts as empty.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;

import java.io.IOException;
import java.util.Map;

public class PersonDataSerializer extends JsonSerializer<PersonData> {

    @Override
    public void serialize(PersonData value, JsonGenerator gen, SerializerProvider provider) throws IOException {

        Map<String, Object> items = ObjectUtils.objectCleanToMap(value, true, true);

        // An empty map gives an empty object, so a field name always has a value.
        gen.writeStartObject();

        for (Map.Entry<String, Object> item : items.entrySet()) {
            // Each value passes through Common.getString, which returns the String that
            // writeStringField needs, so every field is written as a JSON string.
            gen.writeStringField(item.getKey(), Common.getString(item.getValue()));
        }

        gen.writeEndObject();

    }

    /**
     * With Jackson's NON_EMPTY inclusion, this lets a null or empty PersonData property be left
     * out altogether.
     */
    @Override
    public boolean isEmpty(SerializerProvider provider, PersonData value) {
        return value == null || value.isEmpty();
    }

    /**
     * Jackson modules use this when the serializer is registered without an explicit class.
     */
    @Override
    public Class<PersonData> handledType() {
        return PersonData.class;
    }

}
