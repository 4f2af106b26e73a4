package com.ellerel.dicom.library.dcm4che;

import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Writes changed copies of DICOM files. The data set up to the pixel data is read and changed;
 * the pixel data and what follows it are copied byte for byte, in the same transfer syntax.
 */
public class DICOM {

    private final Config config;

    public DICOM(Config config) {
        this.config = config;
    }

    /**
     * Adds the changes that a new Study Instance UID needs: every series and instance gets a
     * new UID, the same one for the same old UID through the config's map.
     */
    public void setModifyTagsWithUids(Map<Integer, ChangeTag> changes) {
        // The same old UID in any file maps to the same new one through the config's map.
        changes.put(Tag.SeriesInstanceUID, new ChangeTag((dataTags, dataTag) ->
                newUid(dataTags.getString(dataTag), UIDLevel.SERIES)));
        changes.put(Tag.SOPInstanceUID, new ChangeTag((dataTags, dataTag) ->
                newUid(dataTags.getString(dataTag), UIDLevel.IMAGE)));
    }

    /**
     * The new UID for an old one, made the first time it is asked for; null for null.
     */
    String newUid(String oldUid, UIDLevel level) {
        if (oldUid == null) {
            return null;
        }
        Map<String, String> uids = config.getAnonymizedUIDs();
        // The index counts this UID too: the third distinct old UID gets 3.
        return uids.computeIfAbsent(oldUid, old -> UIDGeneratorUtil.generateUID(config.getProduct(),
                config.getVersion(), level, uids.size() + 1));
    }

    public void updateTags(Path source, Path target, Map<Integer, ChangeTag> changes) {
        update(source, target, changes, false);
    }

    /**
     * Writes the target with the changes applied, their values computed from the source's data
     * set; when anonymizing, every UID that is not a DICOM-defined one is replaced through the
     * config's map and private tags are removed. The meta's SOP class and instance UIDs follow
     * the data set.
     */
    void update(Path source, Path target, Map<Integer, ChangeTag> changes, boolean anonymize) {
        try {
            Attributes dataset = new Attributes();
            Attributes meta;
            long pixelPosition;
            try (DicomInputStream in = new DicomInputStream(source.toFile())) {
                // Stops before the pixel data, so the changes never touch it and write copies it
                // raw from the stop position.
                in.setStopTag(Tag.PixelData);
                meta = in.readFileMetaInformation();
                in.readDataset(dataset);
                pixelPosition = in.getStopPosition();
                // Without meta, the stream's transfer syntax is recorded so the output is written
                // in the same syntax.
                if (meta == null) {
                    meta = new Attributes();
                    meta.setString(Tag.TransferSyntaxUID, VR.UI, in.getTransferSyntax());
                }
            }
            Map<Integer, Object> values = new HashMap<>();
            // Every value is computed before UIDs are replaced or any change is applied, so each
            // sees the source data set as it was read.
            changes.forEach((tag, change) -> values.put(tag, change.getValue().getValue(dataset, tag)));
            if (anonymize) {
                replaceUids(dataset);
            }
            for (Map.Entry<Integer, ChangeTag> change : changes.entrySet()) {
                int tag = change.getKey();
                // Group 0002 goes to the meta, everything else to the data set.
                apply(tag >>> 16 == 0x0002 ? meta : dataset, tag, change.getValue(), values.get(tag));
            }
            if (anonymize) {
                // Runs after the changes, so private tags they add are removed too.
                removePrivateTags(dataset);
            }
            // Taken after UID replacement and the changes, so the meta matches the written data
            // set; missing values become "".
            meta.setString(Tag.MediaStorageSOPClassUID, VR.UI, dataset.getString(Tag.SOPClassUID, ""));
            meta.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, dataset.getString(Tag.SOPInstanceUID, ""));
            write(source, target, meta, dataset, pixelPosition);
        } catch (IOException | RuntimeException e) {
            // Drops a partly written target; the delete result is not checked.
            target.toFile().delete();
            throw new IODException("Failed to update " + source + ": " + e.getMessage(), e);
        }
    }

    private static void apply(Attributes attrs, int tag, ChangeTag change, Object value) {
        // A null value, or a tag the file lacks when addIfMissing is false, leaves the data set as
        // it is.
        if (value == null || !attrs.contains(tag) && !change.isAddIfMissing()) {
            return;
        }
        if (value instanceof List) {
            // The old items are copied first, because newSequence puts an empty sequence in their
            // place.
            List<Attributes> kept = change.isReplaceItems() || attrs.getSequence(tag) == null
                    ? List.of() : new ArrayList<>(attrs.getSequence(tag));
            List<Attributes> items = attrs.newSequence(tag);
            kept.forEach(items::add);
            ((List<?>) value).forEach(item -> items.add((Attributes) item));
            return;
        }
        // Keeps the file's VR, and falls back to the dictionary for a new tag.
        VR vr = attrs.contains(tag) ? attrs.getVR(tag) : ElementDictionary.vrOf(tag, attrs.getPrivateCreator(tag));
        attrs.setString(tag, vr, value.toString());
    }

    private void replaceUids(Attributes attrs) {
        for (int tag : attrs.tags()) {
            List<Attributes> items = attrs.getSequence(tag);
            if (items != null) {
                items.forEach(this::replaceUids);
            } else if (attrs.getVR(tag) == VR.UI) {
                String[] uids = attrs.getStrings(tag);
                for (int i = 0; uids != null && i < uids.length; i++) {
                    // UIDs under the DICOM root and empty values are kept. The level follows the
                    // tag, and any other UI tag counts as IMAGE.
                    if (!uids[i].startsWith("1.2.840.10008.") && !uids[i].isEmpty()) {
                        uids[i] = newUid(uids[i], tag == Tag.SeriesInstanceUID ? UIDLevel.SERIES
                                : tag == Tag.StudyInstanceUID ? UIDLevel.STUDY : UIDLevel.IMAGE);
                    }
                }
                // A null value is written back as an empty one.
                attrs.setString(tag, VR.UI, uids == null ? "" : String.join("\\", uids));
            }
        }
    }

    private static void removePrivateTags(Attributes attrs) {
        for (int tag : attrs.tags()) {
            // An odd group is private. Items of standard sequences are cleaned in turn.
            if ((tag & 0x00010000) != 0) {
                attrs.remove(tag);
            } else if (attrs.getSequence(tag) != null) {
                attrs.getSequence(tag).forEach(DICOM::removePrivateTags);
            }
        }
    }

    private static void write(Path source, Path target, Attributes meta, Attributes dataset, long pixelPosition)
            throws IOException {
        try (DicomOutputStream out = new DicomOutputStream(target.toFile())) {
            out.writeFileMetaInformation(meta);
            out.writeDataset(dataset);
            if (pixelPosition >= 0) {
                try (InputStream in = new FileInputStream(source.toFile())) {
                    // Throws when the source is shorter than the stop position.
                    in.skipNBytes(pixelPosition);
                    byte[] buffer = new byte[65536];
                    int read;
                    // Copies everything from the pixel data to the end of the file, elements after
                    // it included.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
