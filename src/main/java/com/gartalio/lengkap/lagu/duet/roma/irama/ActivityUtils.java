package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Context;

/** The app's label, for the share text. */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The label's string resource id, 0 when the label is a literal. */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppLabel(Context context, int labelId) {
        if (labelId != 0 && labelId != -1) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
