package android.app.wallpaper

/**
 * Host part: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class in its methods,
 * and android-all for API 35 lacks it, so WallpaperManager could not load without it. The app
 * never uses it.
 */
class WallpaperDescription
