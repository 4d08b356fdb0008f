/*
 * Holds the channel code and update base URL read from the app's manifest meta-data, and builds
 * the manifest URL from that base. Instances come only from Companion.getInstance, because the
 * constructor is private.
 */
package com.cysalix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's settings, read from the application's meta-data in AndroidManifest.xml.
 */
public final class AppConfig {

    public static final AppConfig.Companion Companion = new AppConfig.Companion();

    private final String channelCode;

    private final String updateBaseUrl;

    private AppConfig(String channelCode, String updateBaseUrl) {
        this.channelCode = channelCode;
        this.updateBaseUrl = updateBaseUrl;
    }

    public final String getChannelCode() {
        return this.channelCode;
    }

    public final String getUpdateBaseUrl() {
        return this.updateBaseUrl;
    }

    /**
     * Bundles live beside the manifest on the same host, at "/hot-update/<version>/bundle.zip".
     */
    public final String getManifestUrl() {
        return this.updateBaseUrl + "/hot-update/manifest.json";
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Reads the settings anew from the given context on every call, so a changed value is seen.
         */
        public final AppConfig getInstance(Context context) {
            Bundle metaData;
            try {
                metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package should always be found, so the checked exception becomes
                // an unchecked one that callers need not catch.
                throw new IllegalStateException("Package not installed", e);
            }
            return new AppConfig(metaData.getString("com.cysalix.app.CHANNEL_CODE"),
                    metaData.getString("com.cysalix.app.UPDATE_BASE_URL"));
        }
    }
}
