package com.elvivan.livewallpaper.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvivan.livewallpaper.R;

import java.io.File;
import java.util.Arrays;

import kotlin.Unit;

/**
 * My wallpaper service.
 */
public final class LiveWallpaperService extends WallpaperService {
    /**
     * Receiver.
     */
    public ChangeParameters receiver;

    /**
     * Check for permissions.
     *
     * @return Whether you have permission.
     */
    private boolean checkPermission() {
        boolean granted = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // NEW_TASK is required to start an activity from a service context.
            Intent intent = new Intent(this, CheckPermission.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Returns false even while the request is showing, so the caller gives up on this refresh.
        return granted;
    }

    private Context getContext() {
        return getBaseContext();
    }

    private AppSetting getSetting() {
        return AppSetting.INSTANCE;
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LiveWallpaperEngine engine = new LiveWallpaperEngine();
        // The receiver field keeps only the latest engine's receiver, and that is the one
        // onDestroy unregisters. Each engine also keeps its own and unregisters it when destroyed.
        receiver = new ChangeParameters(engine);
        engine.receiver = receiver;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(
                receiver,
                new IntentFilter(ChangeParameters.class.getSimpleName())
        );
        return engine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(receiver);
    }

    /**
     * The wallpaper engine.
     */
    public final class LiveWallpaperEngine extends WallpaperService.Engine {
        /**
         * This engine's receiver.
         */
        public ChangeParameters receiver;
        /**
         * bitmap content.
         */
        public Bitmap bitmap;
        /**
         * blur bitmap content.
         */
        public Bitmap blur;
        /**
         * Whether the blurred wallpaper is shown.
         */
        public boolean isBlur;
        /**
         * The wallpaper changed, so the blurred one must be made again.
         */
        public boolean isChanged;
        /**
         * SurfaceHolder is destroy.
         */
        public boolean isSurfaceDestroy;
        /**
         * Show the blurred wallpaper once it is ready.
         */
        public boolean needBlur;
        /**
         * Now Display offset.
         */
        public int xOffset;
        /**
         * Gesture.
         */
        public final GestureDetector gestureDetector =
                new GestureDetector(LiveWallpaperService.this.getBaseContext(), new SimpleGesture());
        /**
         * For zoom.
         */
        public final Rect desc = new Rect();
        /**
         * Zoom matrix.
         */
        public final Matrix matrix = new Matrix();
        /**
         * Handler.
         */
        public final Handler handler = new Handler();
        /**
         * Reloads the wallpaper with the current settings.
         */
        public final Runnable runnable = () -> {
            // Forces a new blur even though an old one exists.
            isChanged = true;
            // zoom() multiplies onto the matrix with postScale. Without this reset, each reload
            // would compound the previous scale.
            matrix.reset();
            refreshWallpaper();
            zoom();
            draw();
        };

        public final void changeParameters() {
            // While the surface is gone, the reload is queued on the handler rather than run in
            // place.
            if (isSurfaceDestroy) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Loads once per engine. Later reloads come through changeParameters.
            if (bitmap == null) {
                refreshWallpaper();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A destroyed engine takes no more reloads, neither new ones nor queued ones.
            LocalBroadcastManager.getInstance(LiveWallpaperService.this).unregisterReceiver(receiver);
            handler.removeCallbacks(runnable);
            // After recycling, both fields are null, so any later draw or zoom returns early. The
            // lock waits for a blur that is reading the bitmap.
            synchronized (this) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (blur != null) {
                    blur.recycle();
                    blur = null;
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Stores the surface size before the null check, so a later zoom() still has it.
            desc.set(0, 0, width, height);
            if (bitmap == null) {
                return;
            }
            // zoom() multiplies onto the matrix, so the previous size's scale is dropped first.
            matrix.reset();
            zoom();
            draw();
            String message = "onSurfaceChanged : w=" + width + " h=" + height;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Cleared first, otherwise switchWallpaper would skip the draw below.
            isSurfaceDestroy = false;
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Drops reloads queued before this point.
            handler.removeCallbacks(runnable);
            isSurfaceDestroy = true;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            if (bitmap != null) {
                // The launcher's scroll position, applied as a horizontal translate when drawing.
                this.xOffset = xPixelOffset;
                draw();
            }
            String message = "onOffsetsChanged : "
                    + Arrays.asList(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        /**
         * Alternate draw.
         */
        final void draw() {
            // The double flip repaints the current image: draw inverts isBlur and switchWallpaper
            // inverts it back. If isBlur was true, this draws the blur again. switchWallpaper
            // returns early without its flip while nothing can be drawn, so no flip is made then.
            if (bitmap == null || isSurfaceDestroy) {
                return;
            }
            isBlur = !isBlur;
            switchWallpaper();
        }

        /**
         * Get the normal wallpaper bitmap.
         *
         * @return Bitmap.
         */
        @SuppressLint("ServiceCast")
        private Bitmap getNormalWallpaper() {
            File file;
            if (AppSetting.INSTANCE.isCustom()) {
                file = new File(AppSetting.INSTANCE.getImagePath());
            } else {
                file = new File(LiveWallpaperService.this.getBaseContext().getFilesDir(), AppSetting.WALLPAPER);
            }
            String message = "getNormalWallpaper : filePath=" + file.getPath();

            if (file.exists()) {
                return UtilKt.readBitmap(file, 1920);
            }
            // Fallback when the chosen file is missing: the current system wallpaper at its
            // intrinsic size.
            Drawable drawable = WallpaperManager.getInstance(LiveWallpaperService.this.getBaseContext())
                    .getDrawable();
            return DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
        }

        /**
         * Switches between the normal and the blurred wallpaper.
         */
        final void switchWallpaper() {
            String message = "isBlur=" + isBlur + " needBlur=" + needBlur + " bitmapIsNull=" + (bitmap == null)
                    + " blurIsNull=" + (blur == null);
            // Nothing can be drawn without a bitmap or a surface.
            if (bitmap == null || isSurfaceDestroy) {
                return;
            }

            SurfaceHolder holder = getSurfaceHolder();

            Canvas canvas;
            // Here true means "switch to normal". Afterwards isBlur reflects what is on screen.
            if (isBlur) {
                isBlur = false;
                needBlur = false;
                canvas = holder.lockCanvas();
                // lockCanvas may return null; then nothing is drawn or posted.
                if (canvas != null) {
                    canvas.translate(xOffset, 0f);
                    canvas.drawBitmap(bitmap, matrix, null);
                }
            } else {
                isBlur = true;
                // Blur is not ready yet. The request is remembered and the state stays normal, and
                // the blurring thread draws the blur once it finishes.
                needBlur = blur == null;
                if (needBlur) {
                    isBlur = false;
                    return;
                }
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.translate(xOffset, 0f);
                    canvas.drawBitmap(blur, matrix, null);
                }
            }

            if (canvas != null) {
                // Only a canvas that was actually locked is posted.
                holder.unlockCanvasAndPost(canvas);
                message = "isBlur=" + isBlur + " needBlur=" + needBlur + " bitmapIsNull=" + (bitmap == null)
                        + " blurIsNull=" + (blur == null);
            }
        }

        /**
         * Zoom the wallpaper to full screen.
         */
        final void zoom() {
            if (bitmap == null) {
                return;
            }
            float min;
            float max;
            float scale;
            if (bitmap.getHeight() > desc.height() && bitmap.getWidth() > desc.width()) {
                // Both ratios are below one, and the larger one shrinks the image just enough to
                // still cover the screen.
                float s1 = 1f * desc.height() / bitmap.getHeight();
                float s2 = 1f * desc.width() / bitmap.getWidth();
                min = Math.min(s1, s2);
                max = Math.max(s1, s2);
                String message = "zoom : - s1=" + s1 + " s2=" + s2;
                if (bitmap.getWidth() * min < desc.width()) {
                    scale = max;
                } else if (bitmap.getHeight() * min < desc.height()) {
                    scale = max;
                } else {
                    scale = min;
                }
            } else {
                // The bitmap fits inside the screen in at least one dimension. Both branches below
                // end up choosing the larger ratio, so the image covers the screen. For example,
                // with a 1080x2340 screen and a 1000x1000 bitmap, s1=2.34 and s2=1.08, so the
                // scale is 2.34 and the bitmap becomes 2340x2340.
                float s1 = 1f * desc.height() / bitmap.getHeight();
                float s2 = 1f * desc.width() / bitmap.getWidth();
                min = Math.min(s1, s2);
                max = Math.max(s1, s2);

                String message = "zoom : + s1=" + s1 + " s2=" + s2;
                if (bitmap.getWidth() * min < desc.width()) {
                    scale = max;
                } else if (bitmap.getHeight() * min < desc.height()) {
                    scale = max;
                } else {
                    scale = min;
                }
            }

            String message = "zoom : scale=" + scale;

            // Multiplies onto the current matrix. The reload runnable and onSurfaceChanged reset it
            // first.
            matrix.postScale(scale, scale);
        }

        /**
         * Simple gesture event.
         */
        public final class SimpleGesture extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles directly between normal and blurred, without draw's extra flip.
                switchWallpaper();
                return true;
            }
        }

        /**
         * Refresh wallpaper.
         */
        final void refreshWallpaper() {
            // Without permission, the old bitmap stays and only a notice is shown. checkPermission
            // has already launched the request.
            if (!checkPermission()) {
                Context context = LiveWallpaperService.this.getBaseContext();
                Toast.makeText(
                        context,
                        context.getResources().getString(R.string.read_ext_permission),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            try {
                bitmap = getNormalWallpaper();
                // Reads as isChanged || (bitmap != null && blur == null). A new blur is made only
                // after a settings change or when none exists yet.
                if (isChanged || bitmap != null && blur == null) {
                    isChanged = false;
                    // Blur in the background.
                    new Thread(() -> {
                        // Reads the field once, so the null check and the blur use the same
                        // bitmap; onDestroy does not recycle it while the lock is held.
                        synchronized (LiveWallpaperEngine.this) {
                            Bitmap source = bitmap;
                            if (source != null) {
                                blur = UtilKt.blurBitmap(source, AppSetting.INSTANCE.getBlurPixels(), false);
                            }
                        }
                        // A blur request made while this was running is drawn now, on the main
                        // thread, where every other draw is made.
                        handler.post(() -> {
                            if (needBlur) {
                                switchWallpaper();
                            }
                        });
                    }).start();
                }
            } catch (OutOfMemoryError e) {
                // Out of memory during decoding leaves the previous bitmap in place and only shows
                // a toast.
                e.printStackTrace();
                String message = "refreshWallpaper : OOM:" + Unit.INSTANCE;
                Toast.makeText(LiveWallpaperService.this.getBaseContext(), "内存不足OOPS!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
