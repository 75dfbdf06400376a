package android.app.wallpaper;

/**
 * Host fix: Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its method
 * signatures, which the Android 15 framework jar lacks, so WallpaperManager could not load.
 */
public final class WallpaperDescription {
}
