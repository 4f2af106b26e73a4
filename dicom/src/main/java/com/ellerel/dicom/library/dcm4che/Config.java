package com.ellerel.dicom.library.dcm4che;

import com.ellerel.uid.Product;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.dcm4che3.data.Tag;

/**
 * What a run of tag changes shares: the product and version its new UIDs are made for, the
 * changes (at first the product's de-identification defaults), and the new UID given to each
 * old one, so that an old UID gets the same new UID in every file of the run.
 */
@Getter
@Setter
public class Config {

    private Product product;
    private String version = "";
    private final Map<Integer, ChangeTag> modifyTags = new HashMap<>();
    private final Map<String, String> anonymizedUIDs = new HashMap<>();

    public Config() {
        modifyTags.put(Tag.PatientName, new ChangeTag("Anonymized"));
        modifyTags.put(Tag.PatientID, new ChangeTag("Anonymized"));
        for (int tag : new int[]{0x00020016, 0x00080050, 0x00080080, 0x00080081, 0x00080090, 0x00080092,
                0x00080094, 0x00081010, 0x00081040, 0x00081048, 0x00081050, 0x00081060, 0x00081070,
                0x00100021, 0x00100030, 0x00100032, 0x00101000, 0x00101001, 0x00101010, 0x00101040,
                0x00102154, 0x00102160, 0x00102180, 0x001021B0, 0x00104000, 0x00181000, 0x00200010,
                0x00321032, 0x00380010, 0x00400006}) {
            modifyTags.put(tag, new ChangeTag(""));
        }
    }
}
