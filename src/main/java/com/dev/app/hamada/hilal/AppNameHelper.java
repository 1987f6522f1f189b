package com.dev.app.hamada.hilal;

import android.content.Context;

/** The app's name, as the manifest's label gives it. */
public class AppNameHelper {
    /** The string resource of the app's label, 0 if the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId, or the app's label when resId is not a resource id. */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
