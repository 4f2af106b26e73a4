package com.ellerel.dicom.library.dcm4che;

import java.nio.file.Path;

/**
 * Writes de-identified copies of DICOM files.
 */
public final class Anonymizer {

    private Anonymizer() {
    }

    /**
     * Writes the target with the config's changes applied, private tags removed and every UID
     * that is not a DICOM-defined one replaced through the config's map.
     */
    public static void anonymize(Config config, Path source, Path target) {
        // true turns on UID replacement and private tag removal; the config's tag changes apply as
        // well.
        new DICOM(config).update(source, target, config.getModifyTags(), true);
    }
}
