package com.wellelia.wakanimapp.common.remoteconfig;

import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;

/**
 * The app's remotely switchable settings, at their defaults: registration on, no banner alert.
 */
public class AppRemoteConfig {

    private static AppRemoteConfig instance;

    private boolean registrationEnabled = true;
    private BannerAlertConfig bannerAlertConfig = new BannerAlertConfig();

    private AppRemoteConfig() {
    }

    public static synchronized AppRemoteConfig getInstance() {
        if (instance == null) {
            instance = new AppRemoteConfig();
        }
        return instance;
    }

    /**
     * Whether new accounts can be created from the app (register and subscribe buttons).
     */
    public boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    /**
     * Never null: a disabled config when none was applied.
     */
    public BannerAlertConfig getBannerAlertConfig() {
        return bannerAlertConfig;
    }
}
