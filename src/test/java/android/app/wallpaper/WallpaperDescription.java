/*
 * Stand-in for the host: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * android-all for SDK 35 lacks, so WallpaperManager can't load without it. Nothing creates one.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
