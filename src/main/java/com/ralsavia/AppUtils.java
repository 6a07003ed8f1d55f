/*
 * Turns the application's label resource into text: getAppId yields the resource id and getAppName
 * resolves it.
 */
package com.ralsavia;

import android.content.Context;

/**
 * The app's name for the share text.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
