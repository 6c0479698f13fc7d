/*
 * Checks the settings helpers outside any activity. It tests AppSetting defaults and their
 * persistence through Preference.init, readBitmap downsampling to a target width, and blurBitmap
 * copy versus in-place output. It also covers the memory check that guards a blur and
 * checkUpdate's version comparison against local HTTP servers.
 */
package com.elvivan.livewallpaper.setting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import com.elvivan.livewallpaper.framework.Preference
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting
import com.elvivan.livewallpaper.waitFor
import com.elvivan.livewallpaper.writeImage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.WallpaperServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsReadDefaultsAndKeepStoredValuesAcrossRestart() {
        assertEquals(200, AppSetting.blurPixels)
        assertFalse(AppSetting.isCustom)
        assertEquals("", AppSetting.imagePath)
        assertEquals(0L, AppSetting.downloadTask)
        assertFalse(AppSetting.darkTheme)
        AppSetting.blurPixels = 30
        AppSetting.isCustom = true
        AppSetting.imagePath = "/sdcard/a.png"
        AppSetting.downloadTask = 9
        AppSetting.darkTheme = true
        // Re-running init reloads from the stored preferences, so the values read back show they
        // were written there.
        Preference.init(app)
        assertEquals(30, AppSetting.blurPixels)
        assertTrue(AppSetting.isCustom)
        assertEquals("/sdcard/a.png", AppSetting.imagePath)
        assertEquals(9L, AppSetting.downloadTask)
        // Read straight from the preferences named after the package, which shows the file and key
        // darkTheme is kept under.
        assertTrue(app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getBoolean("darkTheme", false))
    }

    @Test
    fun readBitmapSamplesDownToTheWidth() {
        val file = writeImage(File(app.cacheDir, "big.png"), 400, 200, Color.RED)
        // Halving goes on only while the width stays at or above the target: 400 with 100 gives
        // 100, and with 150 stops at 200. A target of 1920, wider than the image, and one of 0
        // both keep 400.
        assertEquals(100, readBitmap(file, 100)!!.width)
        assertEquals(200, readBitmap(file, 150)!!.width)
        assertEquals(400, readBitmap(file, 1920)!!.width)
        assertEquals(400, readBitmap(file, 0)!!.width)
    }

    @Test
    fun blurMixesPixelsKeepsSizeAndLeavesSource() {
        val source = BitmapFactory.decodeFile(writeImage(File(app.cacheDir, "two.png"), 40, 10, Color.RED, Color.BLUE).path)
            .copy(Bitmap.Config.ARGB_8888, true)
        // With false a new bitmap is returned and the source stays unchanged; with true the source
        // itself comes back, as the last assert shows.
        val blur = blurBitmap(source, 4, false)
        assertNotSame(source, blur)
        assertEquals(40, blur.width)
        assertEquals(10, blur.height)
        assertEquals(Color.RED, source.getPixel(19, 5))
        val mixed = blur.getPixel(19, 5)
        assertTrue(Color.red(mixed) in 1..254 && Color.blue(mixed) in 1..254)
        // The edge pixel stays pure red, so mixing is limited to the radius around where the
        // colours meet.
        assertEquals(Color.RED, blur.getPixel(0, 5))
        assertSame(source, blurBitmap(source, 4, true))
    }

    @Test
    fun memoryCheckWarnsOnlyWhenTheBlurMayNotFit() {
        // Returns false when the blur fits and true only for the oversized 200000 by 200000 case
        // that needs a warning.
        assertFalse(checkMemorySize(app, 200, 1080, 1920, 0.3f))
        assertTrue(checkMemorySize(app, 200, 200_000, 200_000, 0.3f))
    }

    private fun published(url: String): Boolean? {
        // Sets the shared updateUrl, then waits until the result holds a value, since null means
        // still pending.
        updateUrl = url
        val result = checkUpdate(app)
        waitFor { result.value != null }
        return result.value
    }

    @Test
    fun checkUpdateComparesPublishedVersionAndFailsToFalse() {
        val newer = WallpaperServer(File("stubs/images"), 2)
        val same = WallpaperServer(File("stubs/images"), 1)
        try {
            assertEquals(true, published(newer.url + "output.json"))
            assertEquals(false, published(same.url + "output.json"))
            // A 404 for an unknown file yields false rather than an error.
            assertEquals(false, published(same.url + "missing.json"))
        } finally {
            newer.stop()
            same.stop()
        }
    }
}
