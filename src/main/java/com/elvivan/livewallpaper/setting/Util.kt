@file:JvmName("UtilKt")

package com.elvivan.livewallpaper.setting

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elvivan.livewallpaper.framework.Preference
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting

import org.json.JSONArray

import java.io.File
import java.net.URL

import kotlin.concurrent.thread

/**
 * Where checkUpdate reads the published build's output metadata, a setting so that a run can point
 * it elsewhere.
 */
var updateUrl: String by Preference("https://updates.example/LiveWallpaper/raw/master/app/release/output.json")

fun log(message: String) {
    Log.d("LiveWallpaper", message)
}

/**
 * The image file decoded, sampled down by a power of two to about [width] pixels wide.
 */
fun readBitmap(file: File, width: Int): Bitmap? {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, options)
    options.inJustDecodeBounds = false
    options.inSampleSize = 1
    while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
        options.inSampleSize *= 2
    }
    return BitmapFactory.decodeFile(file.path, options)
}

/**
 * A box blur of [radius], two passes a direction, on a copy of [bitmap] unless
 * [canReuseInBitmap].
 */
fun blurBitmap(bitmap: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap {
    val result = if (canReuseInBitmap) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val w = result.width
    val h = result.height
    val pixels = IntArray(w * h)
    result.getPixels(pixels, 0, w, 0, 0, w, h)
    val size = 2 * radius + 1
    // Division table, so each pass divides a sum by the window size with one lookup.
    val divide = IntArray(256 * size) { it / size }
    repeat(2) {
        blurLines(pixels, w, h, radius, 1, w, divide)
        blurLines(pixels, h, w, radius, w, 1, divide)
    }
    result.setPixels(pixels, 0, w, 0, 0, w, h)
    return result
}

/**
 * One pass over [lines] lines of [length] pixels, [step] apart within a line and [next] apart from
 * one line to the next; edge pixels repeat beyond the ends.
 */
private fun blurLines(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, next: Int, divide: IntArray) {
    val line = IntArray(length)
    val sums = IntArray(4)
    for (l in 0 until lines) {
        for (i in 0 until length) line[i] = pixels[l * next + i * step]
        sums.fill(0)
        for (k in -radius..radius) add(sums, line[k.coerceIn(0, length - 1)], 1)
        for (i in 0 until length) {
            pixels[l * next + i * step] = (divide[sums[0]] shl 24) or (divide[sums[1]] shl 16) or
                    (divide[sums[2]] shl 8) or divide[sums[3]]
            add(sums, line[(i - radius).coerceAtLeast(0)], -1)
            add(sums, line[(i + radius + 1).coerceAtMost(length - 1)], 1)
        }
    }
}

private fun add(sums: IntArray, pixel: Int, sign: Int) {
    for (c in 0..3) sums[c] += sign * (pixel ushr (24 - 8 * c) and 0xff)
}

/**
 * The file path behind a file: uri, or a content: uri of the media store.
 */
fun getFilePathByUri(context: Context, uri: Uri): String {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) return uri.path ?: ""
    return context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: ""
}

/**
 * True when blurring a [width] x [height] picture with [radius] may not fit in [ratio] of the
 * memory the app can still take.
 */
fun checkMemorySize(context: Context, radius: Int, width: Int, height: Int, ratio: Float): Boolean {
    val runtime = Runtime.getRuntime()
    val free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    // The copy, its pixels, and the division table.
    val need = 8L * width * height + 4L * 256 * (2 * radius + 1)
    log("checkMemorySize : ${context.packageName} need=$need free=$free")
    return need > free * ratio
}

/**
 * Whether the system's download manager is enabled.
 */
fun canDownloadState(context: Context): Boolean = try {
    context.packageManager.getApplicationEnabledSetting("com.android.providers.downloads") !in listOf(
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
    )
} catch (e: IllegalArgumentException) {
    false
}

/**
 * Posts, from the background, whether the published version is newer than the installed one;
 * false on any failure.
 */
fun checkUpdate(context: Context): LiveData<Boolean> {
    val result = MutableLiveData<Boolean>()
    thread {
        result.postValue(try {
            val published = JSONArray(URL(updateUrl).readText())
                .getJSONObject(0).getJSONObject("apkInfo").getLong("versionCode")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0)
            published > PackageInfoCompat.getLongVersionCode(installed)
        } catch (e: Exception) {
            log("checkUpdate : $e")
            false
        })
    }
    return result
}

/**
 * Clears AppSetting.downloadTask when the system reports that download complete, so that a later
 * check can start again.
 */
class DownloadComplete : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == AppSetting.downloadTask) {
            AppSetting.downloadTask = 0
        }
    }
}
