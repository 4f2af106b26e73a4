/*
 * Loads, caches, validates and saves the station's settings as JSON in settings.json under the
 * private settings directory, which is seeded from a public copy on first use. getSettings loads
 * data lazily through loadSettingsData and getSettingsPath and keeps it in memory. Each setter
 * validates its input, changes the cached data and writes it all back with saveSettings.
 * setSettings replaces the whole data set; when the set of PACS and worklist ports changes, it
 * deletes the firewall rules for the old ports before saving and adds rules for the new ports
 * afterwards. SOP class defaults are normalized whenever station data is read or validated.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.FailedException;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.settings.types.CharsetItem;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.StationData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationSettings {

    private static final Logger LOG = LoggerFactory.getLogger(StationSettings.class);

    @Getter
    @Setter
    private PrivateConfigData privateConfigData;

    /**
     * Cached settings; null means not loaded yet, and the next getSettings call reads them from
     * disk.
     */
    private StationSettingsData settingsData;
    /**
     * Cached location of settings.json; null makes getSettingsPath resolve it again from
     * privateConfigData.
     */
    private Path settingsPath;
    /**
     * Optional callback that setSettings runs after saving the full settings, before firewall
     * rules are added again.
     */
    private Runnable settingsUpdater;

    public void setSettingsUpdater(Runnable settingsUpdater) {
        this.settingsUpdater = settingsUpdater;
    }

    /**
     * Nulling both fields makes the next getSettings resolve the path and read the file again.
     */
    public void clear() {
        settingsPath = null;
        settingsData = null;
    }

    /**
     * The path is reset first, so a settings directory changed in privateConfigData takes effect
     * before the reload.
     */
    public void reLoadSettingsData() {
        settingsPath = null;
        loadSettingsData();
    }

    /**
     * A missing file gives empty defaults without writing anything. A file that reads back as null
     * throws FailedException. Loaded SOP classes are normalized in memory only.
     */
    public void loadSettingsData() {
        // getSettingsPath is called first, so on first use it may copy the public settings.json
        // before the existence check.
        if (PathUtils.pathExist(getSettingsPath())) {
            settingsData = ObjectUtils.readJson(getSettingsPath(), StationSettingsData.class);
            if (settingsData == null) {
                throw new FailedException(Language.translate("settings.failsToReadStationSetting", "Fails to read station settings:%s", settingsPath));
            }
            updateSopClass(settingsData.getStation());
        } else {
            settingsData = new StationSettingsData();
        }
    }

    /**
     * privateConfigData must be set before the first call, because it supplies the settings
     * directory.
     */
    public Path getSettingsPath() {
        if (settingsPath == null) {
            settingsPath = privateConfigData.getSettingsDir().resolve("settings.json");
            Path publicConfig = Config.getAppPublicDirectory().resolve("settings.json");
            // Seeding happens only when the private directory does not exist yet; an existing
            // directory without settings.json is not filled from the public copy.
            if (!PathUtils.pathExist(privateConfigData.getSettingsDir()) && PathUtils.pathExist(publicConfig)) {
                PathUtils.copyPath(publicConfig, settingsPath);
            }

            LOG.debug("Settings path:{}", settingsPath);
        }

        return settingsPath;
    }

    public StationSettingsData getSettings() {
        if (settingsData == null) {
            loadSettingsData();
        }
        return settingsData;
    }

    /**
     * Writes the whole cached data set; a false result from writeJson becomes a FailedException
     * naming the path.
     */
    public void saveSettings() {
        if (!ObjectUtils.writeJson(getSettingsPath(), ObjectUtils.objectCleanToMap(settingsData, true, false))) {
            throw new FailedException(Language.translate("settings.failsToWriteStationSetting", "Fails to write station settings:%s", settingsPath));
        }
    }


    /*********** General settings **********/
    public StationData getStationSettings() {
        // Normalizes the SOP class flags on each read, changing the cached object without saving
        // it.
        StationData item = getSettings().getStation();

        updateSopClass(item);

        LOG.debug("Get station settings:{}", item);
        return item;
    }

    /**
     * The parsed object is checked by CommonValidator before the typed overload validates and
     * saves it.
     */
    public void setStationSettings(String jsonString) {
        StationData data = ObjectUtils.parseJson(jsonString, StationData.class);
        CommonValidator.nullBadJsonFormat(data);

        setStationSettings(data);
    }

    private void validateStationSettings(StationData data) {
        CommonValidator.validateInstitutionName(data.getInstitutionName());
        CommonValidator.validateStationName(data.getStationName());
        CommonValidator.validateAet(data.getAet());

        // A comma-separated list is checked entry by entry after trimming, so "US, CT" validates
        // "US" and "CT".
        if (data.getModality().contains(",")) {
            for (var mod : data.getModality().split(",")) {
                CommonValidator.validateModality(mod.trim());
            }
        }
        for (var item: data.getSopClass()) {
            CommonValidator.validateSOPClassData(item);
        }
        // Runs after each entry has passed validation and changes data in place, so the saved list
        // carries normalized default flags.
        updateSopClass(data);
        CommonValidator.validateVideoTs(data.getVideoTs());
        CommonValidator.validateAdditionalTag(data.getAdditionalInfoTag());
    }

    /**
     * Picks one default SOP class and flags the entries that carry it. Example: A(ext "jpg",
     * default) and C(ext "", SOP Y, default) give A cleared and default Y. If several wildcard
     * entries are flagged, the last one wins. If none is flagged, the first entry with ext "" or
     * "*" is used. An empty list is replaced by the first built-in entry.
     */
    private void updateSopClass(StationData data) {
        String defaultSopClass = "";
        for (var item: data.getSopClass()) {
            if (item.isDefaultForAll()) {
                String ext = item.getFileExt();
                if (ext.isEmpty() || "*".equals(ext)) {
                    defaultSopClass = item.getSopClass();
                } else {
                    item.setDefaultForAll(false);
                }
            }
        }

        if (defaultSopClass.isEmpty()) {
            if (!data.getSopClass().isEmpty()) {
                defaultSopClass = data.getSopClass().stream().filter(item -> item.getFileExt().isEmpty() || "*".equals(item.getFileExt()))
                        .findFirst().map(SOPClassData::getSopClass).orElse("");
            } else {
                data.setSopClass(Arrays.asList(ConfigConstants.SOP_CLASS.get(0)));
            }
        }
        // Covers a list with no wildcard entry: the first built-in SOP class is used even if no
        // entry in the list carries it.
        if (defaultSopClass.isEmpty()) {
            defaultSopClass = ConfigConstants.SOP_CLASS.get(0).getSopClass();
        }

        final String selectedDefault = defaultSopClass;
        // Matches by SOP class value, so every entry sharing the chosen value is flagged and all
        // others are cleared.
        data.getSopClass().forEach(item -> item.setDefaultForAll(item.getSopClass().equals(selectedDefault)));
    }

    public void setStationSettings(StationData data) {
        validateStationSettings(data);

        getSettings().setStation(data);
        LOG.debug("Save general settings:{}", data);
        saveSettings();
    }

    /**
     * Returns the built-in spelling for a case-insensitive match, e.g. a lowercase UID string
     * returns the stored one. Otherwise it returns the last built-in entry flagged as default, or
     * "" if none is flagged.
     */
    public String getVideoTs(String ts) {
        String defaultTs = "";
        for (var item : ConfigConstants.VIDEO_TS) {
            if (item.getTransferSyntax().equalsIgnoreCase(ts)) {
                return item.getTransferSyntax();
            }
            if (item.isDefaultForAll()) {
                defaultTs = item.getTransferSyntax();
            }
        }

        return defaultTs;
    }

    /**
     * Looks up the SOP class by file extension, ignoring case, so "PNG" matches an entry for
     * "png". Without a match it falls back to the last flagged default, then to the first built-in
     * SOP class.
     */
    public String getSopClass(String ext) {
        List<SOPClassData> items = getSettings().getStation().getSopClass();
        String defaultSopClass = "";
        for (SOPClassData item : items) {
            if (item.getFileExt().equalsIgnoreCase(ext)) {
                return item.getSopClass();
            }
            if (item.isDefaultForAll()) {
                defaultSopClass = item.getSopClass();
            }
        }

        if (Common.isEmpty(defaultSopClass)) {
            defaultSopClass = ConfigConstants.SOP_CLASS.get(0).getSopClass();
        }

        return defaultSopClass;
    }

    /*********** Pacs settings **********/
    private void validateDevice(List<PacsDeviceData> data) {
        // Stops at the first invalid device, because the single-device check throws.
        for (var device : data) {
            validateDevice(device);
        }
    }

    /**
     * Checks only the fields shared by PACS and worklist devices: AE title, host and port.
     */
    public void validateDevice(BaseDeviceData data) {
        CommonValidator.validateAet(data.getAet());
        CommonValidator.validateHost(data.getAddress());
        CommonValidator.validatePort(data.getPort());
    }

    /**
     * An existing entry whose id matches, ignoring case, is updated in place and keeps its own id;
     * otherwise the input object is appended. If ids are duplicated, only the first match is
     * updated. Firewall rules are not touched here.
     */
    public void setPacsSettings(PacsDeviceData data) {
        validateDevice(data);

        boolean updated = false;
        List<PacsDeviceData> devices = getSettings().getPacs();
        for (var device : devices) {
            if (device.getId().equalsIgnoreCase(data.getId())) {
                device.setDecompress(data.isDecompress());
                setDeviceData(device, data);

                updated = true;
                break;
            }
        }
        if (!updated) {
            devices.add(data);
        }
        LOG.debug("Save pacs device settings:{}", data);
        saveSettings();
    }

    /**
     * Copies the shared device fields except the id; callers copy their subtype fields themselves.
     */
    private void setDeviceData(BaseDeviceData target, BaseDeviceData source) {
        target.setAddress(source.getAddress());
        target.setAet(source.getAet());
        target.setDescription(source.getDescription());
        target.setCharset(source.getCharset());
        target.setPort(source.getPort());
        target.setSelected(source.isSelected());
    }

    public PacsDeviceData getPacsDevice(String id) {
        return getPacsDevice(getSettings().getPacs(), id);
    }

    /**
     * Static and list-based, so validateWatcher can check ids against settings that have not been
     * saved yet.
     */
    private static PacsDeviceData getPacsDevice(List<PacsDeviceData> devices, String id) {
        PacsDeviceData deviceData = devices.stream().filter(item -> item.getId().equalsIgnoreCase(id)).findFirst().orElse(null);
        if (deviceData == null) {
            LOG.error("Pacs device not found:{}", id);
            throw new IllegalArgumentException(Language.translate("settings.invalidPacs", "Pacs device not found:%s", id));
        }
        LOG.debug("Found device:{}", deviceData);
        return deviceData;
    }

    /*********** Worklist settings **********/
    public WorklistDeviceData getWorklistDevice(String id) {
        // Same lookup as for PACS devices: the first id matching without regard to case, otherwise
        // an IllegalArgumentException.
        List<WorklistDeviceData> devices = getSettings().getWorklist();
        WorklistDeviceData deviceData = devices.stream().filter(item -> item.getId().equalsIgnoreCase(id)).findFirst().orElse(null);
        if (deviceData == null) {
            LOG.error("Worklist device not found:{}", id);
            throw new IllegalArgumentException(Language.translate("settings.invalidWorklist", "Worklist device not found:%s", id));
        }
        return deviceData;
    }

    private void validateWorklist(List<WorklistDeviceData> data) {
        for (var device : data) {
            validateWorklist(device);
        }
    }

    /**
     * Besides rejecting bad values, this changes the input: an empty or unknown root model becomes
     * "WORKLIST", and an unknown model level becomes "".
     */
    private void validateWorklist(WorklistDeviceData data) {
        validateDevice(data);
        CommonValidator.validateModality(data.getModality());
        CommonValidator.validateCharset(data.getCharset());
        String scheduledAet = data.getScheduledAet();
        // An empty scheduled AE title is allowed; only a non-empty value must be a valid AE
        // string.
        if (!scheduledAet.isEmpty() && !VRs.validVrAE(scheduledAet)) {
            LOG.error("Invalid scheduled AETitle value:{}", scheduledAet);
            throw new IllegalArgumentException(Language.translate("settings.invalidScheduledAET", "Invalid scheduled AETitle value:%s", scheduledAet));
        }

        String rootModel = data.getRootModel();
        if (rootModel.isEmpty() || !ConfigConstants.ROOT_MODELS.containsKey(rootModel)) {
            data.setRootModel("WORKLIST");
        }

        String modelLevel = data.getModelLevel();
        if (!modelLevel.isEmpty() && !ConfigConstants.MODEL_LEVELS.contains(modelLevel)) {
            data.setModelLevel("");
        }
    }

    /**
     * Validation runs first and may normalize root model and model level on the input. A matching
     * entry then receives the modality, scheduled AE title and shared fields, and the change is
     * saved at once.
     */
    public void setWorklistSettings(WorklistDeviceData data) {
        validateWorklist(data);

        boolean updated = false;
        List<WorklistDeviceData> devices = getSettings().getWorklist();
        for (var device : devices) {
            if (device.getId().equalsIgnoreCase(data.getId())) {
                device.setModality(data.getModality());
                device.setScheduledAet(data.getScheduledAet());
                setDeviceData(device, data);

                updated = true;
                break;
            }
        }
        if (!updated) {
            devices.add(data);
        }
        LOG.debug("Save worklist device settings:{}", data);
        saveSettings();
    }

    /*********** Other settings **********/
    public static List<CharsetItem> getCharset() {
        List<CharsetItem> items = new ArrayList<>();
        for (var item : SOPCommonModule.CHARSET.entrySet()) {
            items.add(new CharsetItem(item.getValue(), item.getKey()));
        }
        LOG.debug("Get charset settings:{}", items);
        return items;
    }

    private void validateWatcher(List<WatcherData> data, List<PacsDeviceData> pacs) {
        for (var item : data) {
            validateWatcher(item, pacs);
        }
    }

    /**
     * Id, directory and a positive timeout are always required. Forwarding and retry fields are
     * checked only when auto-forward is on, so a disabled watcher may leave them blank or zero.
     */
    private void validateWatcher(WatcherData data, List<PacsDeviceData> pacs) {
        if (Common.isBlank(data.getId())) {
            LOG.error("Invalid watcher id value");
            throw new IllegalArgumentException(Language.translate("settings.invalidWatcherId", "Invalid watcher id value"));
        }
        if (Common.isBlank(data.getDirectory())) {
            LOG.error("Invalid watcher directory value");
            throw new IllegalArgumentException(Language.translate("settings.invalidWatcherDirectory", "Invalid watcher directory value"));
        }
        if (data.getTimeout() <= 0) {
            LOG.error("Invalid watcher timeout value");
            throw new IllegalArgumentException(Language.translate("settings.invalidWatcherTimeout", "Invalid watcher timeout value"));
        }
        if (data.isAutoForward()) {
            if (Common.isBlank(data.getPacsId())) {
                LOG.error("Invalid watcher pacs id value");
                throw new IllegalArgumentException(Language.translate("settings.invalidWatcherPacsId", "Invalid watcher pacs id value"));
            }
            // The PACS id is looked up in the settings being saved, which replace the stored ones.
            getPacsDevice(pacs, data.getPacsId()); //validate pacs id

            if (Common.isBlank(data.getFailedDirectory())) {
                LOG.error("Invalid watcher failed directory value");
                throw new IllegalArgumentException(Language.translate("settings.invalidWatcherFailedDirectory", "Invalid watcher failed directory value"));
            }
            if (data.getRetryCount() <= 0) {
                LOG.error("Invalid watcher retry count value");
                throw new IllegalArgumentException(Language.translate("settings.invalidWatcherRetryCount", "Invalid watcher retry count value"));
            }
            if (data.getRetryTimeout() <= 0) {
                LOG.error("Invalid watcher retry timeout value");
                throw new IllegalArgumentException(Language.translate("settings.invalidWatcherRetryTimeout", "Invalid watcher retry timeout value"));
            }
        }
    }

    /*********** All settings **********/
    public void setSettings(String jsonString) {
        StationSettingsData data = ObjectUtils.parseJson(jsonString, StationSettingsData.class);
        CommonValidator.nullBadJsonFormat(data);

        validateStationSettings(data.getStation());
        if (!data.getPacs().isEmpty()) {
            validateDevice(data.getPacs());
        }
        if (!data.getWatcher().isEmpty()) {
            validateWatcher(data.getWatcher(), data.getPacs());
        }
        if (!data.getWorklist().isEmpty()) {
            validateWorklist(data.getWorklist());
        }

        // Compared against the current cached settings, which are loaded first if needed.
        boolean changed = portsChanged(data);
        if (changed) {
            // Runs while settingsData still holds the old devices, so the old ports' rules are the
            // ones deleted.
            removePorts();
        }

        // The parsed object replaces the cache wholesale; sections omitted from the JSON are
        // whatever StationSettingsData defaults to.
        settingsData = data;
        LOG.debug("Save settings:{}", data);
        saveSettings();
        if (settingsUpdater != null) {
            settingsUpdater.run();
        }

        if (changed) {
            // Runs after the replacement, so rules are created for the new ports.
            addPorts();
        }
    }

    /**
     * Example: old {104, 11112} and new {104, 11113} have the same size, but removing the shared
     * 104 leaves 11112, so the result is true. A pure reordering of devices gives false.
     */
    private boolean portsChanged(StationSettingsData data) {
        Set<Integer> oldPorts = getPorts();
        Set<Integer> newPorts = getPorts(data);
        if (oldPorts.size() != newPorts.size()) {
            return true;
        }

        oldPorts.removeIf(newPorts::contains);
        return !oldPorts.isEmpty();
    }

    /**
     * Rule names are derived only from the port, so addPorts and removePorts meet on the same
     * "SendToPACS_<port>" name.
     */
    public void removePorts() {
        getPorts().forEach(port -> removePortCmd("SendToPACS_" + port));
    }

    public void addPorts() {
        getPorts().forEach(port -> addPortCmd("SendToPACS_" + port, port));
    }

    private Set<Integer> getPorts() {
        return getPorts(getSettings());
    }

    /**
     * Merges PACS and worklist ports into one set, so a port used by both appears once; zero and
     * negative ports are left out.
     */
    private Set<Integer> getPorts(StationSettingsData data) {
        Set<Integer> ports = data.getPacs().stream()
                .map(BaseDeviceData::getPort).filter(port -> port > 0).collect(Collectors.toSet());

        ports.addAll(data.getWorklist().stream().map(BaseDeviceData::getPort)
                .filter(port -> port > 0).collect(Collectors.toSet()));

        return ports;
    }

    /**
     * Creates two rules with the same name, one inbound and one outbound, for the TCP port.
     */
    private void addPortCmd(String name, int port) {
        if (port <= 0) {
            return;
        }
        addPortCmd(name, port, "in");
        addPortCmd(name, port, "out");
    }

    /**
     * Builds a netsh advfirewall command allowing TCP on the local port and waits at most 3
     * seconds; the outcome of CmdUtils.cmd is not checked.
     */
    private void addPortCmd(String name, int port, String inOut) {
        if (port <= 0) {
            return;
        }
        LOG.info("Add port to firewall: {}, {}", name, port);
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(3);

        procData.addCmd("netsh", "advfirewall", "firewall", "add", "rule", "name=\"" + name + "\"")
                .addCmd("dir=" + inOut, "action=allow", "protocol=TCP", "localport=\"" + port + "\"");
        procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));

        CmdUtils.cmd(procData);
    }

    /**
     * netsh deletes every rule with the given name, so one call removes both the in and out rules
     * made by addPortCmd.
     */
    private void removePortCmd(String name) {

        LOG.debug("Remove port from firewall:{}", name);
        ProcessData procData = new ProcessData();
        procData.setMaxWaitSec(3);

        procData.addCmd("netsh", "advfirewall", "firewall", "delete", "rule", "name=\"" + name + "\"");
        procData.setCmd(CmdUtils.wrapCmd(procData.getCmd()));

        CmdUtils.cmd(procData);
    }
}
