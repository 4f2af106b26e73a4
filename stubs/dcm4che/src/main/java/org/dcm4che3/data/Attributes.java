/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.util.TagUtils;

/**
 * A DICOM data set: elements by tag, each with its VR and value. Text values are held as
 * decoded strings (several values joined by a backslash), binary numbers and bulk data as their
 * little endian bytes, sequences as lists of item data sets and encapsulated pixel data as
 * {@link Fragments}.
 */
public class Attributes {

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
    private Attributes parent;

    private static final class Element {
        private final VR vr;
        private final Object value;

        private Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    /**
     * The fragments of encapsulated pixel data; the first is the basic offset table.
     */
    public static class Fragments extends ArrayList<byte[]> {
    }

    public Attributes getParent() {
        return parent;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int[] tags() {
        return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    public VR getVR(int tag) {
        Element element = elements.get(tag);
        return element == null ? null : element.vr;
    }

    /**
     * The value as held: a String, a byte[], a List of items or Fragments; null when absent.
     */
    public Object getValue(int tag) {
        Element element = elements.get(tag);
        return element == null ? null : element.value;
    }

    /**
     * Puts every element of the other data set into this one, replacing those of the same tag;
     * values are shared, not copied.
     */
    public void addAll(Attributes other) {
        // Items of a shared sequence keep the other data set as their parent; dcm4che3 copies
        // sequence items into this data set instead.
        elements.putAll(other.elements);
    }

    public Object remove(int tag) {
        Element element = elements.remove(tag);
        return element == null ? null : element.value;
    }

    public void clear() {
        elements.clear();
    }

    public String getString(int tag) {
        return getString(tag, null);
    }

    /**
     * The first value as text, without its padding; the default when the element is absent,
     * empty, a sequence or bulk data.
     */
    public String getString(int tag, String defVal) {
        String[] values = getStrings(tag);
        return values == null || values.length == 0 || values[0].isEmpty() ? defVal : values[0];
    }

    /**
     * All values as text, or null when the element is absent, a sequence or bulk data.
     */
    public String[] getStrings(int tag) {
        Element element = elements.get(tag);
        if (element == null) {
            return null;
        }
        VR vr = element.vr;
        if (element.value instanceof String) {
            String text = (String) element.value;
            if (text.isEmpty()) {
                return new String[0];
            }
            boolean single = vr == VR.LT || vr == VR.ST || vr == VR.UT || vr == VR.UR;
            String[] values = single ? new String[]{text} : text.split("\\\\", -1);
            for (int i = 0; i < values.length; i++) {
                values[i] = single ? stripEnd(values[i]) : values[i].trim();
            }
            return values;
        }
        if (element.value instanceof byte[] && vr.valueSize() > 0) {
            return binaryStrings(vr, (byte[]) element.value);
        }
        return null;
    }

    private static String stripEnd(String value) {
        int end = value.length();
        while (end > 0 && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == 0)) {
            end--;
        }
        return value.substring(0, end);
    }

    private static String[] binaryStrings(VR vr, byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String[] values = new String[bytes.length / vr.valueSize()];
        for (int i = 0; i < values.length; i++) {
            switch (vr) {
                case US: values[i] = Integer.toString(buffer.getShort() & 0xFFFF); break;
                case SS: values[i] = Short.toString(buffer.getShort()); break;
                case UL: values[i] = Long.toString(buffer.getInt() & 0xFFFFFFFFL); break;
                case SL: values[i] = Integer.toString(buffer.getInt()); break;
                case UV: values[i] = Long.toUnsignedString(buffer.getLong()); break;
                case SV: values[i] = Long.toString(buffer.getLong()); break;
                case FL: values[i] = Float.toString(buffer.getFloat()); break;
                case FD: values[i] = Double.toString(buffer.getDouble()); break;
                default:
                    int at = buffer.getShort() << 16 | buffer.getShort() & 0xFFFF;
                    values[i] = String.format("%08X", at);
            }
        }
        return values;
    }

    public byte[] getBytes(int tag) {
        Object value = getValue(tag);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @SuppressWarnings("unchecked")
    public List<Attributes> getSequence(int tag) {
        Object value = getValue(tag);
        return value instanceof Fragments || !(value instanceof List) ? null : (List<Attributes>) value;
    }

    public void setString(int tag, VR vr, String value) {
        if (vr.isStringType()) {
            elements.put(tag, new Element(vr, value == null ? "" : value));
        } else if (vr.valueSize() > 0) {
            setBinaryText(tag, vr, value == null ? "" : value);
        } else {
            byte[] bytes = value == null ? new byte[0] : value.getBytes(charset());
            elements.put(tag, new Element(vr, bytes));
        }
    }

    private void setBinaryText(int tag, VR vr, String value) {
        String[] parts = value.isBlank() ? new String[0] : value.split("\\\\");
        ByteBuffer buffer = ByteBuffer.allocate(parts.length * vr.valueSize()).order(ByteOrder.LITTLE_ENDIAN);
        for (String part : parts) {
            String text = part.trim();
            switch (vr) {
                case FL: buffer.putFloat(Float.parseFloat(text)); break;
                case FD: buffer.putDouble(Double.parseDouble(text)); break;
                case AT:
                    int at = Integer.parseUnsignedInt(text, 16);
                    buffer.putShort((short) (at >>> 16)).putShort((short) at);
                    break;
                default: putInt(buffer, vr, Long.parseLong(text));
            }
        }
        elements.put(tag, new Element(vr, buffer.array()));
    }

    private static void putInt(ByteBuffer buffer, VR vr, long value) {
        switch (vr.valueSize()) {
            case 2: buffer.putShort((short) value); break;
            case 4: buffer.putInt((int) value); break;
            default: buffer.putLong(value);
        }
    }

    public void setInt(int tag, VR vr, int... values) {
        if (vr.isStringType()) {
            StringBuilder text = new StringBuilder();
            for (int value : values) {
                text.append(text.length() > 0 ? "\\" : "").append(value);
            }
            setString(tag, vr, text.toString());
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(values.length * Math.max(vr.valueSize(), 2))
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            putInt(buffer, vr.valueSize() == 0 ? VR.US : vr, value);
        }
        elements.put(tag, new Element(vr, buffer.array()));
    }

    public void setBytes(int tag, VR vr, byte[] value) {
        elements.put(tag, new Element(vr, value == null ? new byte[0] : value));
    }

    /**
     * Puts an empty sequence under the tag and returns its item list; items added to it get
     * this data set as their parent.
     */
    public List<Attributes> newSequence(int tag) {
        List<Attributes> items = new ArrayList<>() {
            @Override
            public boolean add(Attributes item) {
                item.parent = Attributes.this;
                return super.add(item);
            }
        };
        elements.put(tag, new Element(VR.SQ, items));
        return items;
    }

    public Fragments newFragments(int tag, VR vr) {
        Fragments fragments = new Fragments();
        elements.put(tag, new Element(vr, fragments));
        return fragments;
    }

    /**
     * The private creator of a private data element (gggg,xxyy with xx from 10), read from
     * (gggg,00xx); null for other tags or when this data set does not hold it.
     */
    public String getPrivateCreator(int tag) {
        int element = tag & 0xFFFF;
        if ((tag & 0x00010000) == 0 || element < 0x1000) {
            return null;
        }
        return getString((tag & 0xFFFF0000) | (element >>> 8), null);
    }

    /**
     * The charset that the Specific Character Set of this data set, or of its parents, names;
     * the default repertoire is read as ISO-8859-1.
     */
    public Charset charset() {
        for (Attributes item = this; item != null; item = item.parent) {
            String[] names = item.getStrings(Tag.SpecificCharacterSet);
            if (names != null) {
                // Only the last value counts, and an ISO 2022 code extension is read as one fixed
                // charset; dcm4che3 switches charsets on ISO 2022 escape sequences.
                return charsetOf(names.length > 0 ? names[names.length - 1] : "");
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    private static final Map<String, String> CHARSETS = Map.ofEntries(
            Map.entry("ISO_IR 100", "ISO-8859-1"), Map.entry("ISO_IR 101", "ISO-8859-2"),
            Map.entry("ISO_IR 109", "ISO-8859-3"), Map.entry("ISO_IR 110", "ISO-8859-4"),
            Map.entry("ISO_IR 144", "ISO-8859-5"), Map.entry("ISO_IR 127", "ISO-8859-6"),
            Map.entry("ISO_IR 126", "ISO-8859-7"), Map.entry("ISO_IR 138", "ISO-8859-8"),
            Map.entry("ISO_IR 148", "ISO-8859-9"), Map.entry("ISO_IR 203", "ISO-8859-15"),
            Map.entry("ISO_IR 13", "Shift_JIS"), Map.entry("ISO_IR 166", "TIS-620"),
            Map.entry("ISO_IR 192", "UTF-8"), Map.entry("GB18030", "GB18030"), Map.entry("GBK", "GBK"));

    private static Charset charsetOf(String specificCharacterSet) {
        String name = CHARSETS.get(specificCharacterSet.trim().replace("ISO 2022 IR", "ISO_IR"));
        return name == null ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
    }

    @Override
    public String toString() {
        return toString(50, 78);
    }

    /**
     * A dump of the data set, one line an element and item, nested items marked with '>': at
     * most limit lines, each cut to maxWidth characters.
     */
    public String toString(int limit, int maxWidth) {
        StringBuilder text = new StringBuilder();
        int lines = dump(text, "", limit, maxWidth);
        if (lines > limit) {
            text.append("...\n");
        }
        return text.toString();
    }

    private int dump(StringBuilder text, String prefix, int limit, int maxWidth) {
        int lines = 0;
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            if (lines >= limit) {
                return lines + 1;
            }
            int tag = entry.getKey();
            Element element = entry.getValue();
            String line = prefix + TagUtils.toString(tag) + " " + element.vr + " " + describe(tag, element)
                    + " " + ElementDictionary.keywordOf(tag, getPrivateCreator(tag));
            text.append(line.length() > maxWidth ? line.substring(0, maxWidth) : line).append('\n');
            lines++;
            List<Attributes> items = getSequence(tag);
            for (int i = 0; items != null && i < items.size() && lines < limit; i++) {
                text.append(prefix).append(">Item #").append(i + 1).append('\n');
                lines += 1 + items.get(i).dump(text, prefix + ">", limit - lines - 1, maxWidth);
            }
        }
        return lines;
    }

    private String describe(int tag, Element element) {
        if (element.value instanceof Fragments) {
            return "[" + ((Fragments) element.value).size() + " fragments]";
        }
        if (element.value instanceof List) {
            return "[" + ((List<?>) element.value).size() + " items]";
        }
        String[] values = getStrings(tag);
        if (values == null) {
            return "[" + ((byte[]) element.value).length + " bytes]";
        }
        return "[" + String.join("\\", values) + "]";
    }
}
