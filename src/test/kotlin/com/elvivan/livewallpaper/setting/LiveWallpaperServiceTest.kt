/*
 * Robolectric tests for the live wallpaper engine and the permission screen. The engine comes from
 * a real LiveWallpaperService and is given a surface holder whose canvas draws into a 100 by 200
 * bitmap, so each test reads that bitmap's pixels to see what was drawn. Pictures are written to
 * wallpaper.jpg in the app's files before or while the engine runs. The tests drive surface
 * callbacks, offsets, double taps and ChangeParameters broadcasts, then check the picture, its
 * blur and which thread drew. Without the storage permission the engine is expected to open
 * CheckPermission instead.
 */
package com.elvivan.livewallpaper.setting

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.internal.view.BaseSurfaceHolder
import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.waitFor
import com.elvivan.livewallpaper.writeImage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wallpaper = File(app.filesDir, "wallpaper.jpg")
    private val screen = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
    /**
     * Every thread that locks the canvas is recorded, so a test can check that drawing stayed on
     * one thread.
     */
    private val drawingThreads = mutableSetOf<Thread>()

    /**
     * Device part: the surface, a canvas on a bitmap the test reads.
     */
    private val holder = object : BaseSurfaceHolder() {
        override fun onUpdateSurface() {}

        override fun onRelayoutContainer() {}

        override fun onAllowLockCanvas() = true

        override fun isCreating() = false

        override fun setKeepScreenOn(screenOn: Boolean) {}

        // Each lock draws on the same screen bitmap, so pixels from an earlier frame stay until
        // drawn over.
        override fun lockCanvas() = Canvas(screen).also { drawingThreads += Thread.currentThread() }

        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }

    private fun engine(): LiveWallpaperService.LiveWallpaperEngine {
        val service = Robolectric.buildService(LiveWallpaperService::class.java).create().get()
        val engine = service.onCreateEngine() as LiveWallpaperService.LiveWallpaperEngine
        // Set by reflection so the engine's surface holder is this test holder, since no window
        // attaches the engine here.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", holder)
        engine.onCreate(holder)
        return engine
    }

    private fun shown(engine: LiveWallpaperService.LiveWallpaperEngine): LiveWallpaperService.LiveWallpaperEngine {
        // Created, then sized to 100 by 200, the same size as the screen bitmap.
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, 0, 100, 200)
        return engine
    }

    /**
     * Two down-up pairs at one spot, the second press 100 ms after the first release, close enough
     * to count as a double tap.
     */
    private fun LiveWallpaperService.LiveWallpaperEngine.doubleTap() =
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (time, action) -> onTouchEvent(MotionEvent.obtain(0, time, action, 5f, 5f, 0)) }

    @Test
    fun engineCoversSurfaceFollowsOffsetAndDoubleTapSwitchesBlur() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        writeImage(wallpaper, 40, 20, Color.RED, Color.BLUE)
        val engine = shown(engine())
        // 40x20 on 100x200 is scaled by 10: its red half covers x 0..199 of a 400 wide picture.
        assertEquals(Color.RED, screen.getPixel(99, 199))
        engine.onSurfaceChanged(holder, 0, 100, 200)
        // An x pixel offset of -150 shifts the picture left, so screen x 99 shows picture x 249,
        // inside the blue half that starts at 200.
        engine.onOffsetsChanged(0.5f, 0f, 0f, 0f, -150, 0)
        assertEquals(Color.BLUE, screen.getPixel(99, 199))
        // The blur is made in the background, so the tap is only tried once it exists.
        waitFor { engine.blur != null }
        engine.doubleTap()
        assertTrue(engine.isBlur)
        val mixed = screen.getPixel(50, 100)
        // Screen x 50 is picture x 200, right on the seam, so the blur mixes red and blue there
        // and neither channel is 0 or 255.
        assertTrue(Color.red(mixed) in 1..254 && Color.blue(mixed) in 1..254)
        engine.doubleTap()
        // A second double tap switches back to the sharp picture: screen x 49 is picture x 199,
        // the last red column.
        assertEquals(Color.RED, screen.getPixel(49, 100))
    }

    @Test
    fun blurAskedForBeforeItIsReadyIsDrawnOnTheMainThread() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A large picture, so that the double tap is expected to arrive before the background blur
        // is ready.
        wallpaper.outputStream().use {
            Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val engine = shown(engine())
        engine.doubleTap()
        waitFor { engine.isBlur }
        // Every canvas lock, the blurred frame included, must come from the test's main thread.
        assertEquals(setOf(Thread.currentThread()), drawingThreads)
    }

    @Test
    fun changeParametersReloadsNowOrOnceTheSurfaceIsBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        writeImage(wallpaper, 10, 20, Color.RED)
        val engine = shown(engine())
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // Larger than the surface both ways: shrunk by 4 to cover it.
        writeImage(wallpaper, 400, 800, Color.GREEN, Color.RED)
        broadcasts.sendBroadcast(Intent("ChangeParameters"))
        shadowOf(Looper.getMainLooper()).idle()
        // 400 by 800 shrunk by 4 is exactly 100 by 200, so the green and red halves meet at screen
        // x 50.
        assertEquals(Color.GREEN, screen.getPixel(45, 100))
        assertEquals(Color.RED, screen.getPixel(55, 100))
        engine.onSurfaceDestroyed(holder)
        writeImage(wallpaper, 10, 20, Color.BLUE, Color.YELLOW)
        broadcasts.sendBroadcast(Intent("ChangeParameters"))
        shadowOf(Looper.getMainLooper()).idle()
        // While the surface is destroyed the broadcast draws nothing, so the screen is still green
        // at x 45.
        assertEquals(Color.GREEN, screen.getPixel(45, 100))
        // Blue at the left edge of the blur shows the new picture was loaded while the surface was
        // gone.
        waitFor { engine.blur?.let { Color.blue(it.getPixel(0, 5)) > 0 } == true }
        engine.onSurfaceCreated(holder)
        // The new picture as it is, not its blur: blue just left of the seam.
        assertEquals(Color.BLUE, screen.getPixel(45, 100))
        assertEquals(Color.YELLOW, screen.getPixel(55, 100))
        assertFalse(engine.isBlur)
        // A destroyed engine takes no more reloads.
        engine.onDestroy()
        broadcasts.sendBroadcast(Intent("ChangeParameters"))
        shadowOf(Looper.getMainLooper()).idle()
        // After onDestroy the broadcast must not reload, and the engine's bitmap is expected to be
        // null.
        assertNull(engine.bitmap)
    }

    @Test
    fun withoutPermissionEngineOpensCheckPermissionAndTells() {
        // Building the engine alone, without READ_EXTERNAL_STORAGE granted, should start
        // CheckPermission and show the permission message as a toast.
        engine()
        assertEquals(CheckPermission::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.read_ext_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkPermissionAsksAndCloses() {
        val activity = Robolectric.buildActivity(CheckPermission::class.java).setup().get()
        // Robolectric records the permission request, which should ask for READ_EXTERNAL_STORAGE
        // only.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Answering with a denial is expected to finish the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
