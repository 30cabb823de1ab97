package com.letv.recorder.util;

import android.content.Context;

public final class NetworkUtils {
    public static boolean isNetAvailable(Context context) { return true; }
}
