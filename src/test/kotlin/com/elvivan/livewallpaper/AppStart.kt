/*
 * Starts whichever activity the manifest names as launcher under Robolectric, renders its window
 * to target/start.png at 1080 by 1920 and prints its visible texts. The class comes from the
 * package manager's launch intent, not from a fixed name.
 */
package com.elvivan.livewallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/**
 * The host's part of a start: the manifest's launcher activity under Robolectric, with the app's own
 * Application; its screen goes to target/start.png and its visible texts to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The non-null assertions fail the test when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch)
            .setup().get()
        val root = activity.window.decorView
        // The decor view is measured and laid out by hand so that draw paints it at exactly this
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Depth first: a hidden view drops its whole subtree, and only TextViews, buttons
        // included, contribute text.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> listOf()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }
        println("${activity.javaClass.simpleName}: ${texts(root)}")
    }
}
