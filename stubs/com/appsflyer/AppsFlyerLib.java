package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the AppsFlyer attribution SDK: it keeps and logs the events it is given. */
public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String lastEventName;
    public Map<String, Object> lastEventValues;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        lastEventName = name;
        lastEventValues = values;
        Log.i("AppsFlyer", name + " " + values);
    }
}
