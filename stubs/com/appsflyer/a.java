package com.appsflyer;

import android.content.Context;
import android.util.TypedValue;

/** Stand-in for the AppsFlyer SDK's colour helper: the theme's primary colour. */
public final class a {

    public static int a(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }
}
