package com.vallavio.imagenesangeles;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's wallpaper switches: the "set as" chooser is used, and no fallback screen ships, so a
 * chooser that no app takes sets the wallpaper directly.
 */
public final class WallpaperSupport {

    public static boolean useChooser() {
        return true;
    }

    public static boolean hasFallback() {
        return false;
    }

    public static void showFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
