package com.elnerio;

import android.content.Context;

/**
 * The app's ad session: one per process, kept while a screen uses it. It shows no ads; release
 * drops it so the next screen starts a new one.
 */
public final class AdSession {
    private static AdSession instance;
    private Context context;

    private AdSession(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdSession getInstance(Context context) {
        if (instance == null) {
            instance = new AdSession(context);
        }
        return instance;
    }

    public synchronized void release() {
        context = null;
        instance = null;
    }
}
