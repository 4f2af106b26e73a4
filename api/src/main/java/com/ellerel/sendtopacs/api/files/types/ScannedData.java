/*
 * Holds scanned DICOM files and the studies they belong to, with studies identified by study UID.
 * Both update methods merge into the first study whose UID matches and return false when none
 * does, leaving the caller to add a new study.
 */
package com.ellerel.sendtopacs.api.files.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScannedData {
    private List<FileDataExtDicom> files = new ArrayList<>();
    private List<ScannedDicomData> studies = new ArrayList<>();

    public boolean updatedExistingStudy(String studyUid, String modality, String charset, int seriesNumber, String fileId) {
        for (ScannedDicomData item : getStudies()) {
            if (item.getStudyUid().equals(studyUid)) {
                if (!item.getFileIds().contains(fileId))
                    item.getFileIds().add(fileId);
                item.setModality(modality);
                item.setCharset(charset);
                // The series number keeps the highest value seen: a stored 3 and an incoming 2
                // stay 3. Modality and charset add up through the ScannedDicomData setters.
                item.setSeriesNumber(Math.max(item.getSeriesNumber(), seriesNumber));
                return true;
            }
        }
        return false;
    }
    public boolean hasFileId(String fileId) {
        return getFiles().stream().anyMatch(item -> item.getId().equals(fileId));
    }
    public boolean updatedExistingStudy(ScannedDicomData study) {
        for (ScannedDicomData item : getStudies()) {
            // The matching study's file ids are joined with the incoming ones as they are, so [a,
            // b] and [b, c] give [a, b, b, c].
            if (item.getStudyUid().equals(study.getStudyUid())) {
                // merged list must stay modifiable, file ids are appended to it later
                item.setFileIds(Stream.of(item.getFileIds(), study.getFileIds()).flatMap(Collection::stream)
                        .collect(Collectors.toCollection(ArrayList::new)));
                item.setModality(study.getModality());
                item.setCharset(study.getCharset());
                item.setSeriesNumber(Math.max(item.getSeriesNumber(), study.getSeriesNumber()));
                return true;
            }
        }
        return false;
    }
}
