package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class: Robolectric 4.18.1's ShadowWallpaperManager names it, but the
 * SDK 35 android-all jar the tests run on does not have it, so WallpaperManager could not load.
 */
public final class WallpaperDescription {
}
