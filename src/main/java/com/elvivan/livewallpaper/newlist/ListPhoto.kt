/*
 * Shows one wallpaper item and applies it as this app's live wallpaper. newInstance puts the item
 * into the fragment arguments, onCreate reads it back into wallpaper before the view exists, and
 * onViewCreated loads its img into the image view. Tapping the apply button writes the drawable
 * currently on screen to wallpaper.jpg in the app's files directory. It then either tells the
 * running LiveWallpaperService to reload or opens the system live wallpaper chooser with that
 * service preselected.
 */
package com.elvivan.livewallpaper.newlist

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.core.graphics.drawable.toBitmap
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import androidx.fragment.app.Fragment

import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.framework.load
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting
import com.elvivan.livewallpaper.setting.ChangeParameters
import com.elvivan.livewallpaper.setting.LiveWallpaperService

import java.io.File

class ListPhoto : Fragment() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var wallpaper: Wallpaper.Res.Item
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_photo, container, false)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val imageView = this.view!!.findViewById<ImageView>(R.id.imageView)
        imageView.load(wallpaper.img)
        val button = this.view!!.findViewById<Button>(R.id.applyImage)
        button.setOnClickListener {
            setLiveWallpaper()
        }
    }

    /**
     * Encodes whatever drawable the image view holds at call time, so the saved file is the image
     * already shown, not a new download.
     */
    private fun saveWallpaper() {
        val parent = activity!!.filesDir
        val file = File(parent, "wallpaper.jpg")
        // Removes the earlier file so the new write starts from an empty file.
        if (file.exists()) {
            file.delete()
        }
        val imageView = view!!.findViewById<ImageView>(R.id.imageView)
        val drawable = imageView.drawable
        val toBitmap = drawable.toBitmap()
        // use closes the stream even if compress throws; quality 100 keeps the most JPEG detail.
        file.outputStream().use {
            toBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }
    }

    // If our service is already the live wallpaper, tell it to reload; otherwise open the system chooser.
    private fun setLiveWallpaper() {
        // Until the image has loaded there is nothing to save or apply.
        if (view!!.findViewById<ImageView>(R.id.imageView).drawable == null) return
        saveWallpaper()
        // Runs before both the broadcast and the chooser, so either path sees the updated setting.
        AppSetting.setCustom(false)
        val manager = WallpaperManager.getInstance(context!!)
        // wallpaperInfo is null when a static wallpaper is set, so the safe call makes the
        // comparison false and the chooser opens.
        if (manager.wallpaperInfo?.serviceName == LiveWallpaperService::class.java.name) {
            // Only receivers registered on the local broadcast manager for the ChangeParameters
            // simple-name action get this.
            LocalBroadcastManager.getInstance(context!!)
                .sendBroadcast(Intent(ChangeParameters::class.java.simpleName))
            Toast.makeText(context!!, "应用成功", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(
                    context!!,
                    LiveWallpaperService::class.java
                )
            )
            startActivity(intent)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both !! throw if the fragment was created without newInstance, because arguments or the
        // item would then be missing.
        wallpaper = arguments!!.getParcelable(ARG_PARAM1)!!
    }

    companion object {

        const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance(param1: Wallpaper.Res.Item) =
            ListPhoto().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                }
            }
    }
}
