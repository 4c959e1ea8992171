package com.lanvino.common.controller.broadworks;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.broadworks.BroadWorksException;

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

    /** The account BroadWorks serves: the primary account. */
    public Account getBroadWorksAccount() throws BroadWorksException {
        Account account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        if (!isBroadworksFullEnabled() || account == null) {
            throw new BroadWorksException("No BroadWorks account");
        }
        return account;
    }
}
