/*
 * Sends a batch of DICOM files by C-STORE over one association. Each file is first read up to its
 * SOP Instance UID to learn its class, instance UID, transfer syntax and data set offset. Each
 * distinct class and syntax pair becomes one presentation context. Each file's data set bytes are
 * then streamed unchanged under the context matching its own pair. close may run on another
 * thread: the volatile flags let it stop the loop between files and abort a send in progress.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Sends DICOM files with C-STORE, all in one association, each in its own SOP class and
 * transfer syntax.
 */
public class StoreSCU implements AutoCloseable {

    private final ConnectionConfig config;
    /**
     * Set by query and read by close.
     */
    private volatile Association association;
    /**
     * True for the whole of a query call, so close knows to abort rather than release.
     */
    private volatile boolean active;
    private volatile boolean closed;

    public StoreSCU(ConnectionConfig config) {
        this.config = config;
    }

    private static final class Item {
        private final File file;
        private final String cuid;
        private final String iuid;
        private final String ts;
        /**
         * Byte offset where the data set starts, just after the file meta information.
         */
        private final long datasetPosition;

        private Item(File file, String cuid, String iuid, String ts, long datasetPosition) {
            this.file = file;
            this.cuid = cuid;
            this.iuid = iuid;
            this.ts = ts;
            this.datasetPosition = datasetPosition;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sends the files, calling back once per file with an empty error when the peer stored it,
     * or with what went wrong. Each wait for a response lasts at most timeoutMs.
     *
     * @throws DicomToolServiceException when the association cannot be established
     */
    public void query(List<String> files, BiConsumer<File, String> callback, long timeoutMs) {
        active = true;
        try {
            List<Item> items = new ArrayList<>();
            // Keyed by "cuid ts" so files sharing both share one context. Insertion order fixes
            // the context IDs: e.g. CT/implicit, CT/implicit, MR/explicit give two contexts, with
            // IDs 1 and 3.
            Map<String, String[]> contexts = new LinkedHashMap<>();
            for (String path : files) {
                File file = new File(path);
                String error = check(file, items);
                if (error != null) {
                    // Files failing the check are reported at once, before any association exists,
                    // and are never sent.
                    callback.accept(file, error);
                } else {
                    // When check returns null, its last step was appending this file's item.
                    Item item = items.get(items.size() - 1);
                    contexts.putIfAbsent(item.cuid + " " + item.ts, new String[]{item.cuid, item.ts});
                }
            }
            // With nothing readable, or close called during the scan, no association is opened.
            if (items.isEmpty() || closed) {
                return;
            }
            List<String[]> offered = new ArrayList<>(contexts.values());
            association = Connections.open(config, offered);
            // Clamped before the cast, so a timeoutMs of Long.MAX_VALUE becomes Integer.MAX_VALUE
            // instead of wrapping negative.
            association.setResponseTimeout((int) Math.min(timeoutMs, Integer.MAX_VALUE));
            int messageId = 0;
            for (Item item : items) {
                if (closed) {
                    break;
                }
                // Message IDs start at 1 and grow by one per file; the callback gets "" on success
                // or the error text.
                callback.accept(item.file, send(offered, item, ++messageId));
            }
            association.release(config.getReleaseTimeout());
        } catch (IOException e) {
            throw new DicomToolServiceException("Disconnected: " + e.getMessage(), e);
        } finally {
            if (association != null) {
                association.close();
            }
            active = false;
        }
    }

    private static String check(File file, List<Item> items) {
        if (!file.exists()) {
            return "File do not exist: " + file;
        }
        if (file.isDirectory()) {
            return "File is directory: " + file;
        }
        if (!file.canRead()) {
            return "File not readable: " + file;
        }
        try (DicomInputStream in = new DicomInputStream(file)) {
            // Parsing stops just after the SOP Instance UID, so pixel data is not read here.
            in.setStopTag(Tag.SOPInstanceUID + 1);
            Attributes meta = in.readFileMetaInformation();
            long position = in.getPosition();
            Attributes dataset = in.readDataset();
            // UIDs in the data set win; the meta information's media storage UIDs are the
            // fallback.
            String cuid = dataset.getString(Tag.SOPClassUID, meta == null ? null : meta.getString(Tag.MediaStorageSOPClassUID));
            String iuid = dataset.getString(Tag.SOPInstanceUID, meta == null ? null : meta.getString(Tag.MediaStorageSOPInstanceUID));
            if (cuid == null) {
                return "Missing SOP Class UID: " + file;
            }
            if (iuid == null) {
                return "Missing SOP Instance UID: " + file;
            }
            items.add(new Item(file, cuid, iuid, in.getTransferSyntax(), position));
            return null;
        } catch (IOException | RuntimeException e) {
            return "Failed to parse file: " + file + ": " + e.getMessage();
        }
    }

    private String send(List<String[]> offered, Item item, int messageId) throws IOException {
        // The transfer syntax must match exactly, because the data set bytes are copied as stored,
        // not re-encoded.
        PresentationContext pc = Connections.accepted(association, offered, item.cuid, item.ts);
        if (pc == null) {
            return "Failed to send: " + item.file + ": " + item.cuid + " in " + item.ts + " not accepted";
        }
        association.send(pc, Commands.mkRQ(Commands.C_STORE_RQ, messageId, item.cuid, item.iuid), (out, ts) -> {
            try (InputStream in = new FileInputStream(item.file)) {
                // Skips the meta information so only data set bytes follow the command.
                in.skipNBytes(item.datasetPosition);
                in.transferTo(out);
            }
        });
        Attributes response = association.receive()[0];
        int status = Commands.status(response);
        // A non-success status becomes an error text with the status in hex.
        if (Commands.isSuccess(status)) {
            return "";
        }
        return "Failed to send: " + item.file + ": status " + String.format("%04X", status)
                + " " + response.getString(Commands.ERROR_COMMENT, "");
    }

    /**
     * Stops a running send and releases the association.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        Association as = association;
        // An abort cuts off a send or receive in progress; query's finally block then closes the
        // association.
        if (as != null && as.isOpen()) {
            if (active) {
                as.abort();
            } else {
                as.release(config.getReleaseTimeout());
            }
        }
    }
}
