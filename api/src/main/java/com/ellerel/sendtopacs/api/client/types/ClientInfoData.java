/*
 * A plain mutable holder describing the client: license, working and temp paths, accepted file
 * extensions per category, supported video transfer syntaxes, model name lists and an about block.
 * Every field except about starts non-null, as an empty string or an empty collection, so a fresh
 * instance can be read without null checks. Setters store the given reference and getters return
 * that same reference, so a caller that keeps a collection shares it with this object.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.ToString;

@ToString
public class ClientInfoData {
    private String licPath = "";
    private String workingDir = "";
    private String tempDir = "";
    /**
     * The default extension sets are HashSets, so their iteration order is unspecified and a
     * repeated extension is held once; a setter may replace them with any Set.
     */
    private Set<String> supportImageFileExt = new HashSet<>();
    private Set<String> supportVideoFileExt = new HashSet<>();
    private Set<String> supportPdfFileExt = new HashSet<>();
    private Set<String> supportArchiveFileExt = new HashSet<>();
    private Set<String> supportDICOMFileExt = new HashSet<>();
    private List<VideoTsData> supportVideoTs = new ArrayList<>();
    /**
     * Unlike the extension sets, these are lists, so order is kept and duplicate names are
     * allowed.
     */
    private List<String> rootModels = new ArrayList<>();
    private List<String> modelLevels = new ArrayList<>();
    private InfoData about;

    public void setLicPath(String licPath) {
        this.licPath = licPath;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * The caller's set is stored as given, so changes the caller makes to it afterwards show
     * through getSupportImageFileExt.
     */
    public void setSupportImageFileExt(Set<String> supportImageFileExt) {
        this.supportImageFileExt = supportImageFileExt;
    }

    public void setSupportVideoFileExt(Set<String> supportVideoFileExt) {
        this.supportVideoFileExt = supportVideoFileExt;
    }

    public void setSupportPdfFileExt(Set<String> supportPdfFileExt) {
        this.supportPdfFileExt = supportPdfFileExt;
    }

    public void setSupportArchiveFileExt(Set<String> supportArchiveFileExt) {
        this.supportArchiveFileExt = supportArchiveFileExt;
    }

    public void setSupportDICOMFileExt(Set<String> supportDICOMFileExt) {
        this.supportDICOMFileExt = supportDICOMFileExt;
    }

    public void setSupportVideoTs(List<VideoTsData> supportVideoTs) {
        this.supportVideoTs = supportVideoTs;
    }

    public void setRootModels(List<String> rootModels) {
        this.rootModels = rootModels;
    }

    public void setModelLevels(List<String> modelLevels) {
        this.modelLevels = modelLevels;
    }

    public void setAbout(InfoData about) {
        this.about = about;
    }

    public String getLicPath() {
        return licPath;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getTempDir() {
        return tempDir;
    }

    public Set<String> getSupportImageFileExt() {
        return supportImageFileExt;
    }

    public Set<String> getSupportVideoFileExt() {
        return supportVideoFileExt;
    }

    public Set<String> getSupportPdfFileExt() {
        return supportPdfFileExt;
    }

    public Set<String> getSupportArchiveFileExt() {
        return supportArchiveFileExt;
    }

    public Set<String> getSupportDICOMFileExt() {
        return supportDICOMFileExt;
    }

    public List<VideoTsData> getSupportVideoTs() {
        return supportVideoTs;
    }

    public List<String> getRootModels() {
        return rootModels;
    }

    public List<String> getModelLevels() {
        return modelLevels;
    }

    public InfoData getAbout() {
        return about;
    }
}
