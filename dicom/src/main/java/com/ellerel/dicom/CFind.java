/*
 * Runs one C-FIND over a new association. The model's SOP class is offered with the chosen
 * transfer syntaxes, the level goes into the keys, and pending answers are collected until the
 * final status. Each query call reads the state that the constructor, setInformationModel and
 * setLevel leave behind. setInformationModel resets the level, so setLevel must come after it.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * C-FIND in one information model, at one query level, offering the transfer syntaxes given.
 */
public class CFind {

    /**
     * Implicit VR little endian first, then explicit VR little endian.
     */
    public static final List<String> IVR_LE_FIRST =
            List.of(DicomInputStream.IMPLICIT_VR_LE, DicomInputStream.EXPLICIT_VR_LE);
    /**
     * The tag the level is written to; nothing is written when level is null.
     */
    private static final int QUERY_RETRIEVE_LEVEL = 0x00080052;

    private InformationModel informationModel;
    private List<String> transferSyntaxes = IVR_LE_FIRST;
    private String level;

    public CFind(InformationModel informationModel) {
        this.informationModel = informationModel;
        // Starts from the model's default level, which is null for MWL, so a worklist query
        // carries no level key unless setLevel adds one.
        this.level = informationModel.getLevel();
    }

    /**
     * Sets the model, and its default level (PATIENT, STUDY or none for worklists).
     */
    public void setInformationModel(InformationModel informationModel, List<String> transferSyntaxes) {
        this.informationModel = informationModel;
        this.transferSyntaxes = transferSyntaxes;
        // Any level set earlier is replaced by the new model's default.
        this.level = informationModel.getLevel();
    }

    public void setLevel(String level) {
        // Null or empty clears the level. Any other value is upper-cased with Locale.ROOT so the
        // default locale plays no part, e.g. "study" becomes "STUDY".
        this.level = level == null || level.isEmpty() ? null : level.toUpperCase(Locale.ROOT);
    }

    /**
     * The data sets of at most maxResult matches.
     *
     * @throws DicomToolServiceException when the association fails, the peer does not support
     *                                    the model or answers with a failure
     */
    List<Attributes> query(ConnectionConfig config, Attributes keys, int maxResult) {
        String cuid = informationModel.getCuid();
        List<String> offer = new ArrayList<>(List.of(cuid));
        offer.addAll(transferSyntaxes);
        // One context holding the SOP class UID followed by the transfer syntaxes, e.g. [cuid,
        // implicit LE, explicit LE]. Connections.open takes element 0 as the abstract syntax and
        // gives this context ID 1.
        List<String[]> contexts = List.<String[]>of(offer.toArray(new String[0]));
        if (level != null) {
            // Written into the caller's keys, which keep the level after the call.
            keys.setString(QUERY_RETRIEVE_LEVEL, VR.CS, level);
        }
        Association as = Connections.open(config, contexts);
        try {
            // A null transfer syntax accepts whichever one the peer chose.
            PresentationContext pc = Connections.accepted(as, contexts, cuid, null);
            if (pc == null) {
                as.release(config.getReleaseTimeout());
                throw new DicomToolServiceException((informationModel == InformationModel.MWL ? "Modality Worklist"
                        : informationModel.name()) + " not supported by " + config.getRemoteAET());
            }
            // Message ID 1 is the only request; the keys are encoded in the accepted context's
            // transfer syntax.
            as.send(pc, Commands.mkRQ(Commands.C_FIND_RQ, 1, cuid, null),
                    (out, ts) -> new DicomOutputStream(out, ts).writeDataset(keys));
            List<Attributes> matches = new ArrayList<>();
            while (true) {
                // Element 0 is the command and element 1 the matching data set, if any.
                Attributes[] response = as.receive();
                int status = Commands.status(response[0]);
                if (!Commands.isPending(status)) {
                    // Only status 0 ends normally. Any other final status throws, shown in hex,
                    // e.g. 0xA700 as "A700".
                    if (status != 0) {
                        throw new DicomToolServiceException("C-FIND failed: status " + String.format("%04X", status)
                                + " " + response[0].getString(Commands.ERROR_COMMENT, ""));
                    }
                    break;
                }
                // Answers past maxResult are still received and dropped so the loop reaches the
                // final response. A maxResult of 0 or less gives an empty list.
                if (response[1] != null && matches.size() < maxResult) {
                    matches.add(response[1]);
                }
            }
            as.release(config.getReleaseTimeout());
            return matches;
        } catch (IOException e) {
            throw new DicomToolServiceException("Disconnected: " + e.getMessage(), e);
        } finally {
            as.close();
        }
    }
}
