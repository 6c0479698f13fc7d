/*
 * Drives the settings screen under Robolectric and checks its behaviour. It covers which picture
 * the preview shows and which storage permission request it raises, how the blur seek bar stores
 * its radius and blurs off the main thread, and the pick-then-crop flow. It also covers applying
 * the wallpaper, the update check against a local HTTP server, and the theme and list buttons.
 * Every test builds its activity through start(), often after seeding AppSetting or image files,
 * then feeds it clicks, touch events, permission results or activity results by hand. The system
 * wallpaper is served by the SystemWallpaper shadow named in @Config.
 */
package com.elvivan.livewallpaper.setting

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.newlist.NewListActivity
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting
import com.elvivan.livewallpaper.SystemWallpaper
import com.elvivan.livewallpaper.serviceIsLiveWallpaper
import com.elvivan.livewallpaper.waitFor
import com.elvivan.livewallpaper.writeImage
import com.yalantis.ucrop.UCrop

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubs.WallpaperServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpaper::class])
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by checkUpdate(), so it stays null for tests that never start a server.
     */
    private var server: WallpaperServer? = null

    /**
     * Runs after every test, failed ones included, so a server started by checkUpdate() always
     * releases its port.
     */
    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Tests that skip this see the activity ask for the permission instead of loading the image at
     * once.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * setup() runs create, start and resume, so the preview is already loaded on return; a second
     * call builds a separate activity that reads the same AppSetting values.
     */
    private fun start(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun SettingActivity.preview(): ImageView = findViewById(R.id.previewView)

    /**
     * The nullable cast turns an empty ImageView into null instead of throwing.
     */
    private fun SettingActivity.shown(): Bitmap? = (preview().drawable as BitmapDrawable?)?.bitmap

    private fun SettingActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /**
     * A 30-wide bitmap, so a preview width of 30 marks the system-wallpaper fallback, as against
     * 60 for the custom image and 50 for the saved copy.
     */
    private fun systemWallpaper() = WallpaperManager.getInstance(app)
        .setBitmap(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })

    /**
     * Null when no dialog has been shown in this test.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun previewShowsCustomImageWithPermissionInLightLayout() {
        grant()
        // Width 60 in the preview proves it read imagePath rather than any other source.
        AppSetting.imagePath = writeImage(File(app.cacheDir, "custom.png"), 60, 30, Color.RED).path
        AppSetting.isCustom = true
        val activity = start()
        assertEquals(60, activity.shown()!!.width)
        // bottomLogo exists only in the light layout, and darkTheme is left unset here.
        assertNotNull(activity.findViewById(R.id.bottomLogo))
        // A custom image that is gone leaves the preview empty.
        File(AppSetting.imagePath).delete()
        // A fresh activity, so this checks the load done at creation with the file gone.
        assertNull(start().shown())
    }

    @Test
    fun previewAsksForCustomImagePermissionThenShowsIt() {
        AppSetting.imagePath = writeImage(File(app.cacheDir, "custom.png"), 60, 30, Color.RED).path
        AppSetting.isCustom = true
        val activity = start()
        // Without grant(), a custom image makes the activity request the permission with code 104
        // and leave the preview empty for now.
        assertEquals(104, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(activity.shown())
        // The grant is delivered by hand; the activity then loads the custom image into the same
        // preview.
        activity.onRequestPermissionsResult(104, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(60, activity.shown()!!.width)
    }

    @Test
    fun previewShowsSavedCopyInDarkLayout() {
        AppSetting.darkTheme = true
        // The saved copy lives in the app's own files folder, so the activity loads it without
        // recording any permission request.
        writeImage(File(app.filesDir, "wallpaper.jpg"), 50, 20, Color.GREEN)
        val activity = start()
        assertEquals(50, activity.shown()!!.width)
        assertNull(activity.findViewById(R.id.bottomLogo))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun previewFallsBackToSystemWallpaperAndRefusalShowsNotice() {
        // No custom image and no saved copy, so the preview falls back to the system wallpaper
        // behind request code 102.
        systemWallpaper()
        val activity = start()
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        // A denial only shows the read_ext_permission toast; a later grant on the same code still
        // loads the wallpaper into the same activity.
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.read_ext_permission), ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(30, activity.shown()!!.width)
    }

    @Test
    fun blurRadiusIsStoredShownAndBlursOnRelease() {
        grant()
        // Two colours, so a blurred centre pixel can differ from both; a one-colour image would
        // blur to itself.
        writeImage(File(app.filesDir, "wallpaper.jpg"), 40, 40, Color.RED, Color.BLUE)
        val activity = start()
        val bar = activity.findViewById<SeekBar>(R.id.blurPixelsBar)
        // A radius of 0 is stored as 1, while 5 is stored as is and written into the label.
        bar.progress = 0
        assertEquals(1, AppSetting.blurPixels)
        bar.progress = 5
        assertEquals(5, AppSetting.blurPixels)
        assertEquals("模糊半径(5)", activity.findViewById<TextView>(R.id.blurText).text.toString())
        // Setting progress alone does not blur; the blur starts on onStopTrackingTouch, which the
        // test calls on the listener directly.
        val seekListener = shadowOf(bar).onSeekBarChangeListener
        seekListener.onStopTrackingTouch(bar)
        waitFor { activity.listener.isFinished && activity.listener.blur != null }
        val blur = activity.listener.blur!!
        // A centre pixel that is neither pure colour proves pixels were mixed.
        assertTrue(blur.getPixel(20, 20) != Color.RED && blur.getPixel(20, 20) != Color.BLUE)

        // A finished blur is shown from the main thread, and recycled only once it is off screen.
        seekListener.onStopTrackingTouch(bar)
        // Sleeping instead of idling leaves the main-thread post queued, so the preview still
        // holds the original bitmap.
        while (!activity.listener.isFinished) Thread.sleep(10)
        assertSame(activity.listener.bitmap, activity.shown())
        // Running the queued post puts the finished blur on screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(activity.listener.blur, activity.shown())
        // A new blur while the old one is shown must not recycle the bitmap on screen.
        seekListener.onStopTrackingTouch(bar)
        assertFalse(activity.shown()!!.isRecycled)
        waitFor { activity.listener.isFinished }

        // Forcing isFinished false makes the listener behave as if a blur is running, so a release
        // only shows the busy toast.
        activity.listener.isFinished = false
        seekListener.onStopTrackingTouch(bar)
        assertEquals("正在模糊中，请稍后再试", ShadowToast.getTextOfLatestToast())

        // Reset first so the busy toast does not preempt the memory check.
        activity.listener.isFinished = true
        // A huge radius fails the memory check, so the warning dialog appears instead of a blur.
        AppSetting.blurPixels = 500_000_000
        seekListener.onStopTrackingTouch(bar)
        assertEquals("OOM提醒", latestDialog()!!.title())
    }

    @Test
    fun doubleTapSwitchesBetweenOriginalAndBlur() {
        writeImage(File(app.filesDir, "wallpaper.jpg"), 40, 40, Color.RED, Color.BLUE)
        val activity = start()
        // Two down/up pairs at the same point 150 ms apart fall inside the double-tap timeout, so
        // GestureDetector reports a double tap.
        fun tap(time: Long, action: Int) =
            activity.preview().dispatchTouchEvent(MotionEvent.obtain(0, time, action, 5f, 5f, 0))
        tap(0, MotionEvent.ACTION_DOWN)
        tap(50, MotionEvent.ACTION_UP)
        tap(150, MotionEvent.ACTION_DOWN)
        tap(200, MotionEvent.ACTION_UP)
        // The first double tap blurs and shows the blur in place of the original.
        waitFor { activity.listener.blur != null && activity.shown() === activity.listener.blur }
        // A direct call with a null event is accepted and switches back to the original.
        assertTrue(activity.listener.onDoubleTap(null))
        assertSame(activity.listener.bitmap, activity.shown())
    }

    @Test
    fun selectWallpaperPicksCropsAndShowsIt() {
        val activity = start()
        activity.click(R.id.selectWallpaper)
        // Choosing a wallpaper first asks for storage with code 103; the picker opens only after
        // the grant.
        assertEquals(103, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(103, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(101, pick.requestCode)

        val picked = writeImage(File(app.cacheDir, "picked.png"), 80, 80, Color.RED)
        // The picked file becomes imagePath and turns isCustom on before the crop screen is
        // started.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(picked.path, AppSetting.imagePath)
        assertTrue(AppSetting.isCustom)
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)

        // The 45-wide crop result replaces imagePath, and a preview width of 45 rather than 80
        // shows the cropped file was loaded.
        val cropped = writeImage(File(app.cacheDir, "crop_tmp.tmp"), 45, 80, Color.GREEN)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        assertEquals(cropped.path, AppSetting.imagePath)
        assertEquals(45, activity.shown()!!.width)
    }

    @Test
    fun clearSelectionShowsSystemWallpaper() {
        grant()
        systemWallpaper()
        // With a 60-wide custom image set, width 30 after the click shows clearing switched the
        // preview to the system wallpaper.
        AppSetting.isCustom = true
        AppSetting.imagePath = writeImage(File(app.cacheDir, "custom.png"), 60, 30, Color.RED).path
        val activity = start()
        activity.click(R.id.clearSelection)
        assertFalse(AppSetting.isCustom)
        assertEquals(30, activity.shown()!!.width)
    }

    @Test
    fun setWallpaperReloadsTheRunningService() {
        grant()
        // The returned counter is checked for exactly one reload: with the service already live,
        // applying reloads it and toasts success.
        val reloads = serviceIsLiveWallpaper()
        val activity = start()
        activity.click(R.id.settingWallpaper)
        waitFor { reloads() == 1 }
        assertEquals("应用成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setWallpaperSavesSystemWallpaperAndOpensChooser() {
        grant()
        systemWallpaper()
        val activity = start()
        activity.click(R.id.settingWallpaper)
        // With no saved copy, applying writes the system wallpaper to wallpaper.jpg and clears the
        // system wallpaper.
        assertTrue(File(app.filesDir, "wallpaper.jpg").exists())
        assertNull(WallpaperManager.getInstance(app).getBitmap())
        // The chooser names LiveWallpaperService as the live wallpaper to preview.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        assertEquals(LiveWallpaperService::class.java.name,
            chooser.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!.className)
    }

    /**
     * Installs the downloads provider package so a download can be offered, then points updateUrl
     * at a fresh server that reports the given version code. It then clicks the check button; the
     * checking toast appears before any network answer.
     */
    private fun checkUpdate(version: Long): SettingActivity {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
        server = WallpaperServer(File("stubs/images"), version)
        // updateUrl is package-level and shared by all tests, so it must be set before the click.
        updateUrl = server!!.url + "output.json"
        val activity = start()
        activity.click(R.id.checkUpdate)
        assertEquals("正在检查，请稍后", ShadowToast.getTextOfLatestToast())
        return activity
    }

    @Test
    fun checkUpdateOffersNewerVersionAndDownloadsIt() {
        // Robolectric numbers downloads from 0, a device from 1: take the 0 first.
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/")))
        // The server reports version 2, which counts as newer; 1 does not, as
        // checkUpdateReportsNoNewVersion shows.
        val activity = checkUpdate(2)
        waitFor { latestDialog() != null }
        assertEquals("检查更新", latestDialog()!!.title())
        // The positive button enqueues the download and stores its id in downloadTask, which is
        // nonzero because 0 was taken above.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { AppSetting.downloadTask != 0L }
        // While downloadTask is set, a new check is refused with the downloading toast.
        activity.click(R.id.checkUpdate)
        assertEquals("正在下载中", ShadowToast.getTextOfLatestToast())
        // The system's word that this download is complete lets a later check start again.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        shadowOf(Looper.getMainLooper()).idle()
        // A completion for another id, 7, leaves downloadTask at 1.
        assertEquals(1L, AppSetting.downloadTask)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        waitFor { AppSetting.downloadTask == 0L }
    }

    @Test
    fun checkUpdateAsksToEnableDownloaderWhenDisabled() {
        checkUpdate(2)
        // Disabled after the check starts but before the dialog is answered, so the button warns
        // instead of enqueueing.
        app.packageManager.setApplicationEnabledSetting("com.android.providers.downloads",
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        waitFor { latestDialog() != null }
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先启用下载程序" }
        assertEquals(0L, AppSetting.downloadTask)
    }

    @Test
    fun checkUpdateReportsNoNewVersion() {
        checkUpdate(1)
        // An equal version only toasts, with no dialog.
        waitFor { ShadowToast.getTextOfLatestToast() == "暂未发现新版本" }
        assertNull(latestDialog())
    }

    @Test
    fun switchThemeReopensInTheOtherLayout() {
        val activity = start()
        // The click flips darkTheme, finishes this activity and starts a new one, which builds the
        // dark layout without bottomLogo.
        activity.click(R.id.switchTheme)
        assertTrue(AppSetting.darkTheme)
        assertTrue(activity.isFinishing)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(start().findViewById(R.id.bottomLogo))
    }

    @Test
    fun viewListOpensOnlineList() {
        val activity = start()
        activity.click(R.id.viewList)
        assertEquals(NewListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
