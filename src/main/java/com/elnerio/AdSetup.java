/*
 * Sets the static ffmpeg field on the first init and asks the library to load its binary, so
 * callers must run init before they use AdSetup.ffmpeg.
 */
package com.elnerio;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * Creates the shared FFmpeg instance and loads its binary once per process.
 */
public final class AdSetup {
    public static FFmpeg ffmpeg;

    private AdSetup() {
    }

    public static void init(Context context) {
        // Once the field is set it stays set, even when loading threw, so every later call returns
        // here.
        if (ffmpeg != null) {
            return;
        }
        ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            Log.e("AdSetup", "FFmpeg is not supported on this device", e);
        }
    }
}
