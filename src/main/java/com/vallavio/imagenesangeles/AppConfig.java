package com.vallavio.imagenesangeles;

import android.content.Context;

public final class AppConfig {

    /**
     * The display mode is the orientation of the context's configuration.
     */
    public static int getDisplayMode(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
