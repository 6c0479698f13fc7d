/*
 * Holds the wallpaper's settings in one shared INSTANCE. These are the stored wallpaper's file
 * name, the blur range, and five values held by Preference delegates with defaults 200, false, "",
 * 0 and false. Each getter and setter forwards to its delegate, passing INSTANCE and the matching
 * entry of $$delegatedProperties. So reads and writes of one setting always go through the same
 * delegate and property pair.
 */
package com.elvivan.livewallpaper.setting;

import com.elvivan.livewallpaper.framework.Preference;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AppSetting {
    /**
     * wallpaper file name.
     */
    public static final String WALLPAPER = "wallpaper.jpg";
    /**
     * Max blur pixels.
     */
    public static final int maxBlurPixels = 400;
    /**
     * Min blur pixels.
     */
    public static final int minBlurPixels = 1;

    /**
     * The accessors below rely on this fixed order: 0 blurPixels, 1 isCustom, 2 imagePath, 3
     * downloadTask, 4 darkTheme. Reordering or inserting an entry would hand a delegate another
     * setting's property reference.
     */
    public static final KProperty<?>[] $$delegatedProperties = new KProperty<?>[]{
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(AppSetting.class), "blurPixels", "getBlurPixels()I")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(AppSetting.class), "isCustom", "isCustom()Z")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(AppSetting.class), "imagePath", "getImagePath()Ljava/lang/String;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(AppSetting.class), "downloadTask", "getDownloadTask()J")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(AppSetting.class), "darkTheme", "getDarkTheme()Z"))
    };

    /**
     * Static fields initialize in source order, so the property array exists before INSTANCE and
     * the delegates are created.
     */
    public static final AppSetting INSTANCE = new AppSetting();

    /**
     * Blur algorithm radius.
     */
    public static final Preference<Integer> blurPixels$delegate = new Preference<>(200);
    /**
     * Use a custom file for the wallpaper
     */
    public static final Preference<Boolean> isCustom$delegate = new Preference<>(false);
    /**
     * The path of image file.
     */
    public static final Preference<String> imagePath$delegate = new Preference<>("");
    /**
     * (Setting)Choose image,The task ID.
     */
    public static final Preference<Long> downloadTask$delegate = new Preference<>(0L);
    /**
     * App set to dark theme.
     */
    public static final Preference<Boolean> darkTheme$delegate = new Preference<>(false);

    public final void setImagePath(String imagePath) {
        imagePath$delegate.setValue(this, $$delegatedProperties[2], imagePath);
    }

    public final int getBlurPixels() {
        // getValue yields a boxed Integer and intValue unboxes it, so a null value would throw a
        // NullPointerException.
        return blurPixels$delegate.getValue(this, $$delegatedProperties[0]).intValue();
    }

    public final boolean getDarkTheme() {
        return darkTheme$delegate.getValue(this, $$delegatedProperties[4]);
    }

    public final long getDownloadTask() {
        return downloadTask$delegate.getValue(this, $$delegatedProperties[3]).longValue();
    }

    public final String getImagePath() {
        return imagePath$delegate.getValue(this, $$delegatedProperties[2]);
    }

    public final boolean isCustom() {
        return isCustom$delegate.getValue(this, $$delegatedProperties[1]);
    }

    public final void setBlurPixels(int blurPixels) {
        blurPixels$delegate.setValue(this, $$delegatedProperties[0], blurPixels);
    }

    public final void setCustom(boolean custom) {
        isCustom$delegate.setValue(this, $$delegatedProperties[1], custom);
    }

    public final void setDarkTheme(boolean darkTheme) {
        darkTheme$delegate.setValue(this, $$delegatedProperties[4], darkTheme);
    }

    /**
     * downloadTask defaults to 0L, and the long passed here is boxed to Long on its way to the
     * delegate.
     */
    public final void setDownloadTask(long downloadTask) {
        downloadTask$delegate.setValue(this, $$delegatedProperties[3], downloadTask);
    }
}
