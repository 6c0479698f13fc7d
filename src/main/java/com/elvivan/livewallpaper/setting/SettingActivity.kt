/*
 * Runs the wallpaper settings screen, where the user chooses the image to preview, sets the blur
 * radius, applies the live wallpaper, checks for updates and switches the theme. The shared
 * AppSetting object holds every choice (image path, custom flag, blur radius, theme, download id)
 * between this screen and the rest of the app. Actions that need storage access go through
 * checkPermission, which runs the action right away or requests the permission;
 * onRequestPermissionsResult then repeats the matching action, chosen by request code. A picked
 * image goes through two activity results: the picker, then a UCrop crop. The result refreshes the
 * preview, and PreviewListener blurs the preview on a worker thread and swaps it in on double tap.
 */
package com.elvivan.livewallpaper.setting

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elvivan.livewallpaper.R
import com.elvivan.livewallpaper.setting.AppSetting.INSTANCE as AppSetting
import com.elvivan.livewallpaper.newlist.NewListActivity
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.concurrent.thread

class SettingActivity : AppCompatActivity() {

    /**
     * Created lazily on first use, which is after setContentView. Its init copies whatever the
     * preview shows at that moment and starts blurring it.
     */
    internal val listener: PreviewListener by lazy {
        PreviewListener(findViewById(R.id.previewView))
    }

    /**
     * Touches on the preview reach the listener through this detector, so the first touch also
     * creates the listener.
     */
    private val previewDetector: GestureDetector by lazy { GestureDetector(this.baseContext, listener) }

    /**
     * Picking takes two results. Request 101 from the picker records the path and starts UCrop.
     * UCrop.REQUEST_CROP then replaces the path with the cropped file. The crop ratio is the
     * screen size, for example 1080:2340 on a 1080x2340 display.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (uri != null) {
                // The uncropped path and the custom flag are stored before cropping, so a
                // cancelled crop leaves the original image selected.
                AppSetting.imagePath = getFilePathByUri(this, uri)
                AppSetting.isCustom = true
                // Every crop writes to the same cache file and overwrites the previous one.
                val destinationUri = Uri.fromFile(File(cacheDir, "crop_tmp.tmp"))
                UCrop.of(uri, destinationUri)
                    .withAspectRatio(
                        resources.displayMetrics.widthPixels.toFloat(),
                        resources.displayMetrics.heightPixels.toFloat()
                    )
                    .start(this)
            }
        }

        // If the crop result has no output URI, showImage still runs with the path stored at
        // request 101.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            data?.let {
                val resultUri = it.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)
                if (resultUri != null) {
                    AppSetting.imagePath = getFilePathByUri(this, resultUri)
                }
                showImage()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers empty results
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Each code repeats the action that onCreate passed to checkPermission with that code.
            // Code 105 matches no branch, so nothing runs after that grant.
            when (requestCode) {
                104 -> if (File(AppSetting.imagePath).exists()) FileInputStream(File(AppSetting.imagePath)).use {
                    findViewById<ImageView>(R.id.previewView).setImageBitmap(BitmapFactory.decodeStream(it))
                }
                102, 106 -> {
                    findViewById<ImageView>(R.id.previewView).setImageDrawable(
                        WallpaperManager.getInstance(this).drawable
                    )
                }
                103 -> {
                    val intent = Intent()
                    intent.action = Intent.ACTION_PICK
                    intent.type = "image/*"
                    startActivityForResult(intent, 101)
                }
            }
        } else {
            // Also shown on a denial for any request code, including the wallpaper and update-free
            // ones.
            Toast.makeText(this, resources.getString(R.string.read_ext_permission), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The action runs at once only when the permission is already held. The lambda is not kept, so
     * a requestCode passed here needs its own branch in onRequestPermissionsResult to take effect
     * later.
     */
    internal fun checkPermission(requestCode: Int, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                requestCode
            )
        } else {
            action()
        }
    }

    private fun openImageList() {
        startActivity(Intent(this, NewListActivity::class.java))
    }


    /**
     * Copies the current system wallpaper to filesDir/wallpaper.jpg at JPEG quality 100. When no
     * custom image is chosen, onCreate previews this file in place of the live drawable.
     */
    private fun saveWallpaper() {
        val file = File(filesDir, "wallpaper.jpg")
        if (file.exists()) file.delete()

        val manager = WallpaperManager.getInstance(this)

        // The drawable is the current system wallpaper, so this copy must be made before the clear
        // in setLiveWallpaper.
        val bitmap = manager.drawable.toBitmap()
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
        }
    }

    /**
     * Limits the system-wallpaper clear to one per activity instance; onDestroy resets it.
     */
    private var isClear = false

    /**
     * If this app's service is already the active live wallpaper, a local broadcast named after
     * ChangeParameters goes to it. Otherwise the current wallpaper is saved, the system wallpaper
     * is cleared once, and the system live-wallpaper chooser opens with this service preselected.
     */
    internal fun setLiveWallpaper() {
        val manager = WallpaperManager.getInstance(this)
        log("setLiveWallpaper : ServiceName=${manager.wallpaperInfo?.serviceName} 2=${LiveWallpaperService::class.java.name}")
        // wallpaperInfo is null for a static wallpaper, so the comparison fails and the else
        // branch runs.
        if (manager.wallpaperInfo?.serviceName == LiveWallpaperService::class.java.name) {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent(ChangeParameters::class.java.simpleName))
            Toast.makeText(this, "应用成功", Toast.LENGTH_SHORT).show()
        } else {
            saveWallpaper()
            if (!isClear) {
                isClear = true
                manager.clear(WallpaperManager.FLAG_SYSTEM)
            }
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, LiveWallpaperService::class.java)
            )
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isClear = false
    }

    /**
     * Keeps the preview's original bitmap and a blurred copy, built on a background thread.
     * isFinished is false from clear() until the worker's finally block. needBlur asks the worker
     * to display the blur once it is ready.
     */
    class PreviewListener(private val imageView: ImageView) : GestureDetector.SimpleOnGestureListener() {
        var bitmap: Bitmap? = null
        var blur: Bitmap? = null
        var needBlur = false

        @Volatile
        var isFinished = true

        init {
            // The snapshot must come first, because blurBitmap blurs whatever bitmap holds.
            saveBitmap()
            blurBitmap()
        }

        /**
         * clear() runs first, on the caller's thread. It resets the view and recycles the old
         * blur, so blur is null when the worker reads oldBlur.
         */
        fun blurBitmap() {
            clear()
            thread {
                val oldBlur = blur
                try {
                    // With no bitmap (the preview had no drawable), nothing is blurred, but
                    // finally still marks the work finished.
                    bitmap?.let {
                        // The radius is read when the worker runs, so it is the latest value set
                        // by the seek bar.
                        blur = blurBitmap(it, AppSetting.blurPixels, false)
                        if (needBlur) {
                            // The view is changed on the main thread, with the blur current then.
                            imageView.post {
                                blur?.let { blur ->
                                    isBlur = true
                                    imageView.setImageBitmap(blur)
                                }
                            }
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    // After an OutOfMemoryError, blur is restored and the view keeps showing the
                    // original.
                    log("blurBitmap : OOM:${e.printStackTrace()}")
                    blur = oldBlur
                } finally {
                    System.gc()
                    System.runFinalization()
                    System.gc()
                    // Set last, so onStopTrackingTouch accepts a new blur only after the
                    // collections above.
                    isFinished = true
                }
            }
        }

        /**
         * isFinished turns false before the worker starts, so a second blur request is refused
         * while one is running.
         */
        fun clear() {
            isFinished = false
            // A blur still shown gives way to the original before it is recycled.
            if (isBlur) {
                isBlur = false
                imageView.setImageBitmap(bitmap)
            }
            // The blur is recycled only after the view has switched back to the original bitmap.
            blur?.recycle()
            blur = null
        }

        /**
         * True only while the view shows the blurred bitmap; changed only on the main thread.
         */
        var isBlur = false
        /**
         * Double tap toggles between the original and the blurred image. If the blur isn't ready
         * yet, needBlur makes the worker show it when it finishes, and isBlur stays false until
         * then.
         */
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            if (isBlur) {
                isBlur = false
                imageView.setImageBitmap(bitmap)
            } else {
                val blur = blur
                if (blur == null) {
                    needBlur = true
                    return true
                }
                isBlur = true
                imageView.setImageBitmap(blur)
            }
            return true
        }

        /**
         * toBitmap copies the drawable the view shows now. Callers must set the new image first,
         * as showImage does.
         */
        fun saveBitmap() {
            bitmap = imageView.drawable?.toBitmap()
        }
    }

    /**
     * Decodes the chosen file at the preview's width, then re-snapshots and re-blurs in that
     * order, so the blur matches the new image.
     */
    private fun showImage() {
        findViewById<ImageView>(R.id.previewView).setImageBitmap(
            readBitmap(File(AppSetting.imagePath), findViewById<ImageView>(R.id.previewView).width)
        )
        listener.saveBitmap()
        listener.blurBitmap()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark and light branches load different layouts, so every view id used below must
        // exist in both. Only the light branch makes the navigation bar the accent color and lays
        // content under it.
        if (AppSetting.darkTheme) {
            window.statusBarColor = Color.BLACK
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.navigationBarColor = Color.TRANSPARENT
            setContentView(R.layout.activity_setting)
        } else {
            val statusBarColor = resources.getColor(R.color.colorAccent, null)
            window.statusBarColor = statusBarColor
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.navigationBarColor = statusBarColor
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            setContentView(R.layout.activity_setting_light)
            // This view is looked up only in the light layout; tapping it just runs garbage
            // collection.
            findViewById<TextView>(R.id.bottomLogo).setOnClickListener {
                System.gc()
                System.runFinalization()
                System.gc()
            }
        }

        // Picks the startup preview in this order: the custom image (permission 104), then the
        // saved wallpaper snapshot decoded with 1920, then the live system wallpaper (permission
        // 102).
        if (AppSetting.isCustom) {
            checkPermission(104) {
                // The image may be gone, such as a crop in the cache that the system cleared; the
                // preview then stays empty.
                if (File(AppSetting.imagePath).exists()) FileInputStream(File(AppSetting.imagePath)).use {
                    findViewById<ImageView>(R.id.previewView).setImageBitmap(
                        BitmapFactory.decodeStream(it)
                    )
                }
            }
        } else {
            val file = File(filesDir, "wallpaper.jpg")
            if (file.exists()) {
                findViewById<ImageView>(R.id.previewView).setImageBitmap(
                    readBitmap(file, 1920)
                )
            } else {
                checkPermission(102) {
                    findViewById<ImageView>(R.id.previewView).setImageDrawable(
                        WallpaperManager.getInstance(this).drawable
                    )
                }
            }
        }
        // Returning true claims the whole gesture, so the detector also receives the second tap of
        // a double tap.
        findViewById<ImageView>(R.id.previewView).setOnTouchListener { _, event ->
            previewDetector.onTouchEvent(event)
            true
        }
        findViewById<TextView>(R.id.blurText).text = "模糊半径(${AppSetting.blurPixels})"
        findViewById<AppCompatSeekBar>(R.id.blurPixelsBar).progress = AppSetting.blurPixels
        findViewById<AppCompatSeekBar>(R.id.blurPixelsBar).max = 400
        findViewById<AppCompatSeekBar>(R.id.blurPixelsBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                AppSetting.blurPixels = progress
                // The radius has a floor of 1, so dragging to 0 stores and shows 1.
                if (AppSetting.blurPixels < 1) AppSetting.blurPixels = 1
                findViewById<TextView>(R.id.blurText).text = "模糊半径(${AppSetting.blurPixels})"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Blurring starts only when the drag ends, not at each progress step. Without a
            // bitmap, the memory check uses 1080x1920. When checkMemorySize returns true, the user
            // must confirm first. needBlur makes the finished blur appear without a double tap.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (listener.isFinished) {
                    if (checkMemorySize(
                            this@SettingActivity,
                            AppSetting.blurPixels,
                            listener.bitmap?.width ?: 1080,
                            listener.bitmap?.height ?: 1920,
                            0.3f
                        )
                    ) {
                        AlertDialog.Builder(this@SettingActivity)
                            .setTitle("OOM提醒")
                            .setMessage("过大的模糊半径可能会导致应用崩溃，你要继续吗？")
                            .setPositiveButton("确定") { _, _ ->
                                listener.needBlur = true
                                listener.blurBitmap()
                            }
                            .setNegativeButton("取消") { _, _ ->
                            }
                            .create().show()
                    } else {
                        listener.needBlur = true
                        listener.blurBitmap()
                    }
                } else {
                    Toast.makeText(this@SettingActivity, "正在模糊中，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // The pick result arrives in onActivityResult as request 101.
        findViewById<Button>(R.id.selectWallpaper).setOnClickListener {
            checkPermission(103) {
                val intent = Intent()
                intent.action = Intent.ACTION_PICK
                intent.type = "image/*"
                startActivityForResult(intent, 101)
            }
        }
        // The custom flag is cleared before the permission check, so a denial still turns off the
        // custom image for the next start.
        findViewById<Button>(R.id.clearSelection).setOnClickListener {
            AppSetting.isCustom = false
            checkPermission(106) {
                findViewById<ImageView>(R.id.previewView).setImageDrawable(
                    WallpaperManager.getInstance(this).drawable
                )
            }
        }
        findViewById<Button>(R.id.settingWallpaper).setOnClickListener {
            // Code 105 has no branch in onRequestPermissionsResult, so after a grant the button
            // must be tapped again.
            checkPermission(105) {
                setLiveWallpaper()
            }
        }
        findViewById<Button>(R.id.checkUpdate).setOnClickListener {
            // A nonzero downloadTask holds the id of an enqueued download; 0L means none is
            // recorded.
            if (AppSetting.downloadTask != 0L) {
                Toast.makeText(this, "正在下载中", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "正在检查，请稍后", Toast.LENGTH_SHORT).show()
                // checkUpdate's result is observed with this activity's lifecycle; true offers the
                // download dialog.
                checkUpdate(this).observe(this, Observer {
                    log("onCreate : checkUpdate=$it")
                    if (it) {
                        AlertDialog.Builder(this)
                            .setTitle("检查更新")
                            .setMessage("检测到版本更新，确定下载吗？")
                            .setPositiveButton("确定") { _, _ ->
                                if (canDownloadState(this)) {

                                    val downloadManager =
                                        getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                                    try {
                                        val request =
                                            DownloadManager.Request(Uri.parse("https://updates.example/LiveWallpaper/raw/master/app/release/app-release.apk"))
                                        // The APK is saved as livewallpaper.apk in the app's own
                                        // external Downloads directory.
                                        request.setDestinationInExternalFilesDir(
                                            this, Environment.DIRECTORY_DOWNLOADS, "livewallpaper.apk"
                                        )
                                        request.setMimeType("application/vnd.android.package-archive")
                                        request.setDescription("LiveWallpaper新版安装包")
                                        request.setTitle("LiveWallpaper更新")
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                                        // Storing the enqueue id makes later taps show the
                                        // downloading toast instead of checking again.
                                        AppSetting.downloadTask = downloadManager.enqueue(request)
                                    } catch (e: Throwable) {
                                        Toast.makeText(this, "下载出错", Toast.LENGTH_SHORT).show()
                                        log("onCreate : Download failed\n${e.printStackTrace()}")
                                    }
                                } else {
                                    Toast.makeText(this, "请先启用下载程序", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("取消") { _, _ ->
                            }
                            .create().show()
                    } else {
                        Toast.makeText(this, "暂未发现新版本", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        // Flips the theme, then finishes and restarts this activity so that onCreate loads the
        // other layout.
        findViewById<Button>(R.id.switchTheme).setOnClickListener {
            AppSetting.darkTheme = !AppSetting.darkTheme
            finish()
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<Button>(R.id.viewList).setOnClickListener {
            openImageList()
        }
    }
}
