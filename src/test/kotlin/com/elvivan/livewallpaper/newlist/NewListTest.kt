/*
 * Robolectric tests for the online wallpaper list: each test starts a stub WallpaperServer over a
 * folder of images, points apiUrl at it and opens NewListActivity, whose pages are ListPhoto
 * fragments. Applying a page is expected to save wallpaper.jpg in the app's files, clear
 * AppSetting.isCustom and start the live wallpaper chooser. When the app's service is the live
 * wallpaper, it should also send one ChangeParameters broadcast. SystemWallpaper stands in for the
 * drawable Robolectric's WallpaperManager lacks, and the last test checks the load extension for
 * image views.
 */
package com.elvivan.livewallpaper.newlist

import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.Button
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.SystemWallpaper
import com.elvivan.livewallpaper.serviceIsLiveWallpaper
import com.elvivan.livewallpaper.framework.load
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting
import com.elvivan.livewallpaper.waitFor

import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import stubs.WallpaperServer

import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpaper::class])
class NewListTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: WallpaperServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun open(folder: File): NewListActivity {
        server = WallpaperServer(folder, 1)
        // apiUrl is a stored setting, so it has to change before the activity builds its Retrofit
        // client.
        apiUrl = server!!.url
        val activity = Robolectric.buildActivity(NewListActivity::class.java).setup().get()
        // The adapter is only set once the answer is observed, so a non-null adapter means the
        // list has arrived.
        waitFor { activity.findViewById<ViewPager>(R.id.pager).adapter != null }
        return activity
    }

    /**
     * first() throws when the pager made no page, which fails the test.
     */
    private fun NewListActivity.page() = supportFragmentManager.fragments.filterIsInstance<ListPhoto>().first()

    private fun NewListActivity.applyShown(): ListPhoto {
        val page = page()
        // Waits until an image is in the view, since pressing apply earlier is meant to do
        // nothing, as applyWhileNoImageIsShownDoesNothing checks.
        waitFor { page.view!!.findViewById<ImageView>(R.id.imageView).drawable != null }
        page.view!!.findViewById<Button>(R.id.applyImage).performClick()
        return page
    }

    @Test
    fun listShowsOnePagePerServedWallpaper() {
        val activity = open(File("stubs/images"))
        // stubs/images is expected to yield three entries, the first being blue.png under the
        // server's images path.
        assertEquals(3, activity.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals(server!!.url + "images/blue.png", activity.page().wallpaper.img)
    }

    @Test
    fun emptyAnswerShowsNoPage() {
        val activity = open(Files.createTempDirectory("empty").toFile())
        // An empty folder still gives an answer and so an adapter, with zero pages.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.pager).adapter!!.count)
    }

    @Test
    fun applySavesShownImageAndOpensChooser() {
        // Set to true first, so that the apply can be seen to reset it.
        AppSetting.isCustom = true
        val activity = open(File("stubs/images"))
        activity.applyShown()
        val saved = BitmapFactory.decodeFile(File(app.filesDir, "wallpaper.jpg").path)
        // The saved picture is checked loosely, blue above 150 at one pixel, rather than by an
        // exact colour.
        assertTrue(Color.blue(saved.getPixel(1, 1)) > 150)
        assertFalse(AppSetting.isCustom)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
    }

    @Test
    fun applyWhileNoImageIsShownDoesNothing() {
        AppSetting.isCustom = true
        val folder = Files.createTempDirectory("broken").toFile()
        // A file that does not decode leaves the page without an image, so there is nothing to
        // apply.
        File(folder, "broken.png").writeText("not an image")
        val activity = open(folder)
        activity.page().view!!.findViewById<Button>(R.id.applyImage).performClick()
        assertFalse(File(app.filesDir, "wallpaper.jpg").exists())
        assertTrue(AppSetting.isCustom)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun applyReloadsTheRunningService() {
        val reloads = serviceIsLiveWallpaper()
        open(File("stubs/images")).applyShown()
        // serviceIsLiveWallpaper's receiver counts the broadcast that tells the running service to
        // reload.
        waitFor { reloads() == 1 }
        assertTrue(ShadowToast.showedToast("应用成功"))
    }

    @Test
    fun loadAppliesOptionsListenerAndTransition() {
        val view = ImageView(app)
        var ready: Drawable? = null
        // Asks for an 8 by 8 result and records the ready drawable. Returning false lets Glide
        // still set the drawable on the view, and the cross-fade should leave a TransitionDrawable
        // there.
        view.load(File("stubs/images/red.png"), RequestOptions().override(8, 8), object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, first: Boolean) = false

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, source: DataSource, first: Boolean): Boolean {
                ready = resource
                return false
            }
        }, DrawableTransitionOptions.withCrossFade())
        // Waits for both the listener and the view, since the view may get its drawable after the
        // listener fires.
        waitFor { ready != null && view.drawable != null }
        assertEquals(8, ready!!.intrinsicHeight)
        assertTrue(view.drawable is TransitionDrawable)
    }
}
