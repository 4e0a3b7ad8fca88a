/*
 * Base class for the Robolectric tests that prepares each run the way a device and a user would.
 * Before every test it resets the FFmpeg library for the host, makes background tasks run at once
 * and starts the local HTTP server, which is done only once per JVM. Its helpers run the host's
 * ffmpeg and ffprobe as processes, tell the media shadows the files' real durations, open the
 * launcher and the editor, tap views, and idle the main looper until a condition holds.
 * installFfmpeg must run before the app issues FFmpeg commands or players need durations.
 */
package com.elnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: what a user or the device would do. It grants permissions, serves the
 * content stand-in, puts Debian's ffmpeg where the FFmpeg library runs its binary and tells
 * Robolectric's media shadows the real durations of files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Read once, when the class loads, so later changes to the property don't move the server.
     */
    static final String SERVER = System.getProperty(PathHelper.SERVER_PROPERTY, "http://127.0.0.1:8089");
    /**
     * Shared by every test in the JVM and never stopped, so serveContent binds it only once.
     */
    private static HttpServer server;

    /**
     * The FFmpeg library asks a native library about ARM devices, which the host lacks: the host
     * reports x86, and each test starts with no FFmpeg loaded. Creating FFmpeg clears the flags of
     * the app's ApplicationInfo as it reads its debug flag: on a device that is the process's own
     * copy, here it is also the package manager's, which Glide reads, so the host puts them back.
     * Background tasks run at once, their results when the main looper runs. The content stand-in
     * answers at the address the build sets.
     */
    @Before
    public void startHost() throws IOException {
        // Set before FFmpeg.getInstance below so the library reads the x86 value.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        AdSetup.ffmpeg = null;
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The flags are saved before getInstance clears them and written back right after it.
        int flags = info.flags;
        FFmpeg.getInstance(RuntimeEnvironment.getApplication());
        info.flags = flags;
        // Tasks run on the calling thread, while their results still go to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Puts back the address in case an earlier test changed the property.
        System.setProperty(PathHelper.SERVER_PROPERTY, SERVER);
        serveContent();
    }

    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Serves stubs/server on the port of the default content setting (the build sets it).
     */
    public static synchronized void serveContent() throws IOException {
        // Later calls find the server already running and return.
        if (server != null) {
            return;
        }
        URI uri = URI.create(SERVER);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        } catch (BindException e) {
            // If the port is taken, the method returns with no server; server stays null, so the
            // next call tries to bind again.
            return;
        }
        server.createContext("/", exchange -> {
            // Request paths map onto files under stubs/server, relative to the working folder: a
            // request for /a/b.json reads stubs/server/a/b.json.
            File file = new File("stubs/server" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404. A length of -1 tells HttpServer that no body follows, used
            // for any empty body, while a positive length sends exactly those bytes.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Lets AdSetup's one loadBinary end (it finds no device binary), then puts Debian's ffmpeg
     * into the app's files folder, where the library runs it. As on a device it reads no input,
     * so a question such as whether to overwrite a file ends the command. Players get the files'
     * real durations.
     */
    public static void installFfmpeg(Application app) throws IOException {
        AdSetup.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        File binary = new File(app.getFilesDir(), "ffmpeg");
        // exec replaces the shell with ffmpeg, so its exit code and output reach the library
        // directly, and "$@" passes each argument on unchanged.
        Files.write(binary.toPath(), "#!/bin/sh\nexec /usr/bin/ffmpeg -nostdin \"$@\"\n".getBytes());
        // Without the execute bit the library could not start the script.
        binary.setExecutable(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            // A path that is not an existing file gets no media info, so no duration is reported
            // for it.
            return new File(path).isFile() ? new ShadowMediaPlayer.MediaInfo((int) probe(path, "duration"), 0) : null;
        });
    }

    /**
     * A stream or format value of the file as the host's ffprobe reads it: "duration" in
     * milliseconds, else the audio stream's entry, such as "sample_rate".
     */
    public static long probe(String path, String entry) {
        boolean duration = entry.equals("duration");
        // a:0 selects the first audio stream, and csv=p=0 prints the bare value without the
        // section name.
        String text = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                (duration ? "format=" : "stream=") + entry, "-of", "csv=p=0", path).trim();
        // The format duration is given in seconds, so "3.000000" becomes 3000; every other entry
        // must be a whole number, such as 44100.
        return duration ? Math.round(Double.parseDouble(text) * 1000) : Long.parseLong(text);
    }

    /**
     * Makes a tone of the given length with the host's ffmpeg and registers its duration.
     */
    public static String tone(String path, int frequency, double seconds) {
        new File(path).getParentFile().mkdirs();
        // Generates a lavfi sine wave, written as mono at 44100 Hz; -y replaces an older file at
        // the same path.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                "-ac", "1", "-ar", "44100", path);
        return register(path);
    }

    public static String register(String path) {
        // Stores the probed milliseconds as a string, the form that extractMetadata returns, so
        // FileUtils.getDuration can parse it for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                "" + probe(path, "duration"));
        return path;
    }

    public static String run(String... command) {
        try {
            // Merging stderr into stdout puts the tool's error text into the failure message, and
            // reading all the output before waitFor stops a full pipe from stalling the process.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                // A non-zero exit fails the test, reporting the command and its output.
                throw new IllegalStateException(String.join(" ", command) + ": " + out);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher with both permissions granted; it has copied its assets on return.
     */
    public static MenuActivity startMenu() {
        grantPermissions(RuntimeEnvironment.getApplication());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    public static ActivityController<EditVideoActivity> openEditor(String audio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditVideoActivity.class).putExtra("audio", audio);
        // setup takes the activity through create, start, resume and visible; the idle that
        // follows runs whatever those steps posted.
        ActivityController<EditVideoActivity> editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    public static void assertPlays(MediaPlayer player, String path) {
        // DataSource.toDataSource puts the path into the same form that the shadow stores.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /**
     * A finger's press and release on the view.
     */
    public static void tap(View view) {
        // Both events land at 0,0 with time 0; the click they produce is posted, so the idle below
        // delivers it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void await(BooleanSupplier condition) {
        // Gives up after two minutes, which leaves room for real ffmpeg work.
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping between looper runs lets background threads make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
