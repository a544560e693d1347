package com.engagelab.privates.push.api;

import android.content.Context;
import android.util.Log;

/** Stand-in for the private-cloud push SDK's entry point: it keeps and logs what it is given. */
public final class MTPushPrivatesApi {

    public static Context context;

    public static void init(Context context) {
        MTPushPrivatesApi.context = context;
        Log.i("MTPush", "init " + context.getPackageName());
    }
}
