/*
 * A single test boots the app's launcher screen on a fixed phone-sized configuration, waits until
 * the menu's frame image is loaded, then renders the whole window to a PNG. The host's ffmpeg and
 * permission setup run before the activity is built, so both are in place when it is created.
 */
package com.elnerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a device would: the host grants the permissions a user would, serves the
 * content stand-in and puts its ffmpeg in place, then the manifest's launcher activity starts and
 * its window is written to target/screens/menu.png.
 */
public class StartExample extends Host {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void start() throws Exception {
        installFfmpeg(RuntimeEnvironment.getApplication());
        grantPermissions(RuntimeEnvironment.getApplication());
        // The launcher activity is found through the package manager, so the test follows whatever
        // the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cast assumes the launcher is MenuActivity; any other launcher class throws
        // ClassCastException here.
        MenuActivity menu = (MenuActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View window = menu.getWindow().getDecorView();
        await(() -> menu.frameView.getDrawable() != null);
        // Advances the main looper's clock by one second and runs everything that becomes due, so
        // posted work settles before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The bitmap takes the decor view's laid-out size, which is 720 by 1280 under the
        // qualifiers above.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(screen));
        File out = new File("target/screens/menu.png");
        // target/screens is created relative to the working directory when it does not already
        // exist.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
