/*
 * Application that hands itself to Preference.Companion.init when the app process starts.
 */
package com.elvivan.livewallpaper.setting;

import android.app.Application;

import com.elvivan.livewallpaper.framework.Preference;

/**
 * My wallpaper.
 */
public final class LiveWallpaper extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Preference.Companion.init(this);
    }
}
