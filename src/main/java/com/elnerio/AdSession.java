/*
 * Keeps one lazily created AdSession per process behind a synchronized getInstance; release clears
 * the shared reference, so the next getInstance call builds a fresh object.
 */
package com.elnerio;

import android.content.Context;

/**
 * The app's ad session, one per process while a screen uses it; it shows no ads. release drops it,
 * so the next screen starts a new one.
 */
public final class AdSession {
    private static AdSession instance;

    private AdSession() {
    }

    public static synchronized AdSession getInstance(Context context) {
        if (instance == null) {
            instance = new AdSession();
        }
        return instance;
    }

    public synchronized void release() {
        instance = null;
    }
}
