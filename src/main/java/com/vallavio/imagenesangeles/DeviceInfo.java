/*
 * Compares the running SDK level with ECLAIR to tell callers whether wallpaper calls are
 * unavailable.
 */
package com.vallavio.imagenesangeles;

import android.os.Build;

public final class DeviceInfo {

    /**
     * WallpaperManager arrived in ECLAIR (API 5).
     */
    public static boolean isWallpaperUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
