package com.renverix.Taylor.Swift;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for code that is handed none: NetworkChecker and the
 * cache directory of AudioCacheMap.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
