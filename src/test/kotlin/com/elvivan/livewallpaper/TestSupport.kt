package com.elvivan.livewallpaper

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elvivan.livewallpaper.setting.LiveWallpaperService

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager

import java.io.File

/**
 * Runs the main looper until [done] holds, while background work posts to it.
 */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * A solid picture written to [file]; with [right], its right half has that colour.
 */
fun writeImage(file: File, width: Int, height: Int, color: Int, right: Int = color): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) color else right)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * Device part: the system wallpaper as a drawable, from the bitmap last set, as Robolectric's
 * WallpaperManager does not draw one.
 */
@Implements(WallpaperManager::class)
class SystemWallpaper : ShadowWallpaperManager() {
    @Implementation
    protected fun getDrawable(): Drawable? =
        getBitmap(WallpaperManager.FLAG_SYSTEM)?.let { BitmapDrawable(RuntimeEnvironment.getApplication().resources, it) }
}

/**
 * Makes the app's service the live wallpaper; the answer counts the ChangeParameters broadcasts.
 */
fun serviceIsLiveWallpaper(): () -> Int {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
    WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, LiveWallpaperService::class.java))
    var reloads = 0
    LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloads++
        }
    }, IntentFilter("ChangeParameters"))
    return { reloads }
}
