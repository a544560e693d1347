package com.engagelab.privates.core.api;

import android.content.Context;
import android.util.Log;

/** Stand-in for the private-cloud push SDK's core: it keeps and logs the app key. */
public final class MTCorePrivatesApi {

    public static String appKey;

    public static void configAppKey(Context context, String appKey) {
        MTCorePrivatesApi.appKey = appKey;
        Log.i("MTPush", "app key " + appKey);
    }
}
