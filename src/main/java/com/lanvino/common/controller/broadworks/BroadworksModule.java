package com.lanvino.common.controller.broadworks;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

/** BroadWorks as the settings set it up. */
public class BroadworksModule {

    private final Settings mSettings;

    public BroadworksModule(Settings settings) {
        mSettings = settings;
    }

    /** True when the settings turn BroadWorks on. */
    public boolean isBroadworksFullEnabled() {
        return mSettings.getBool(ESetting.BroadWorksEnabled);
    }
}
