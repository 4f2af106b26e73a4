/*
 * Groups one station's settings with its lists of PACS devices, worklist devices and watchers;
 * each part starts non-null, and the lists start empty.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class StationSettingsData {
    private StationData station = new StationData();
    private List<PacsDeviceData> pacs = new ArrayList<>();
    private List<WorklistDeviceData> worklist = new ArrayList<>();
    private List<WatcherData> watcher = new ArrayList<>();
}
