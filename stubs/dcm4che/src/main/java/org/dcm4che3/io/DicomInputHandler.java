/*
 * Stand-in for dcm4che3 (org.dcm4che3.*), which no registry here serves: the members this
 * project calls, written for it.
 */
package org.dcm4che3.io;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;

/**
 * Hooks of {@link DicomInputStream}: they decide, element by element, what is kept.
 */
public interface DicomInputHandler {

    /**
     * Called at each element of a data set or item, the stream standing at the first byte of
     * its value ({@link DicomInputStream#getPosition()}); length is -1 when undefined. True has
     * the stream read the value into attrs (a sequence with its items, encapsulated pixel data
     * with its fragments), false has it skip the value whole.
     */
    boolean readValue(DicomInputStream in, Attributes attrs, int tag, VR vr, long length) throws IOException;

    /**
     * Called at each fragment of encapsulated pixel data (index 0 is the basic offset table),
     * the stream standing at its first byte. True keeps its bytes, false skips them.
     */
    default boolean readFragment(DicomInputStream in, Attributes attrs, int tag, int index, long length)
            throws IOException {
        return true;
    }
}
