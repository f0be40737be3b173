/*
 * Stores the application context of whatever Context init receives; getAppContext returns null
 * until init has run.
 */
package com.welmelin.lib_temp;

import android.content.Context;

/**
 * 应用上下文, 由使用者在创建TempBle前传入一次
 */
public class CommonModule {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
