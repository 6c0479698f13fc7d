/*
 * Broadcast receiver tied to one engine: every broadcast it receives, whatever its action, makes
 * that engine reload the wallpaper with the current settings through changeParameters.
 */
package com.elvivan.livewallpaper.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the engine to reload the wallpaper with the new settings.
 */
public final class ChangeParameters extends BroadcastReceiver {
    public final LiveWallpaperService.LiveWallpaperEngine engine;

    public ChangeParameters(LiveWallpaperService.LiveWallpaperEngine engine) {
        super();
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = "onReceive : action=" + intent.getAction();
        engine.changeParameters();
    }
}
