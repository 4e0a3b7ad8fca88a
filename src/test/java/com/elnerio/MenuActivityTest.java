/*
 * Checks the launcher screen: the order of its permission requests and the asset copy that
 * follows, recording with a countdown and an amplitude display, its buttons and back key, the
 * results of picking audio, images and tracks, and how AmplitudeView draws. Most tests start
 * through Host.startMenu, which grants both permissions first; the first two tests build the
 * activity themselves so they control which permissions are held. A MediaRecorder shadow refuses
 * to start without the microphone permission, so the refused path can be tested.
 */
package com.elnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import com.elnerio.ladyload.AllProductsActivity;
import com.elnerio.util.AmplitudeView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

public class MenuActivityTest extends Host {

    @Test
    public void firstStartAsksPermissionsOneAtATimeThenCopiesAssets() {
        // No permission has been granted yet, so setup asks for storage first.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        menu.onRequestPermissionsResult(menu.storageRequestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storege Permission Denied", ShadowToast.getTextOfLatestToast());
        // A refusal shows a toast and asks nothing more: the last request is still the same
        // object.
        assertSame(asked, shadowOf(menu).getLastRequestedPermission());

        grantPermissions(RuntimeEnvironment.getApplication());
        // Storage is granted while the microphone stays refused, so the granted storage result
        // leads on to the next request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        menu.onRequestPermissionsResult(menu.storageRequestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Permissions are asked one at a time, with the microphone only after storage.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // Idling runs the asset copy.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 1; i <= 10; i++) {
            // Each of the ten themes gets an icon and a .nomedia file.
            assertTrue(new File(PathHelper.getThemePath("theme" + i + "/icon_theme" + i + ".png")).exists());
            assertTrue(new File(PathHelper.getThemePath("theme" + i + "/.nomedia")).exists());
        }
        assertTrue(new File(PathHelper.getSoundPath("rain.mp3")).exists());
        assertTrue(new File(PathHelper.getImagePath("bother1.jpg")).exists());

        ImageView frameView = menu.frameView;
        // The frame preview loads its image asynchronously.
        await(() -> frameView.getDrawable() != null);

        File icon = new File(PathHelper.getThemePath("theme1/icon_theme1.png"));
        icon.setLastModified(1000);
        startMenu();
        // A file stamped with time 1000 keeps that stamp through another launch, so assets already
        // in place are not copied again.
        assertEquals(1000, icon.lastModified());
    }

    /**
     * A recorder that, as on a device, does not start without the microphone permission.
     */
    @Implements(MediaRecorder.class)
    public static class MicrophoneRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Throws as a device recorder does when the microphone permission is missing;
            // otherwise the normal shadow starts.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("start failed.");
            }
            super.start();
        }
    }

    @Test
    @Config(shadows = MicrophoneRecorder.class)
    public void recordTapStartsTheRecorderAndTheSecondOpensTheEditor() {
        grantPermissions(RuntimeEnvironment.getApplication());
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        View record = menu.controlsLayout.getChildAt(0);
        // The microphone is refused after setup, so the first tap fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(record);
        assertEquals("Can't record", ShadowToast.getTextOfLatestToast());
        // The failure shows a toast and leaves the gallery button visible.
        assertEquals(View.VISIBLE, menu.controlsLayout.getChildAt(1).getVisibility());

        grantPermissions(RuntimeEnvironment.getApplication());
        tap(record);
        // The recorder is read from the activity's private field.
        MediaRecorder recorder = ReflectionHelpers.getField(menu, "recorder");
        assertEquals(PathHelper.getRecordPath("music.mp3"), shadowOf(recorder).getOutputPath());
        assertEquals(View.VISIBLE, menu.amplitudeView.getVisibility());
        // 2.5 seconds of looper time move the countdown on to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("2", menu.countdownText.getText().toString());

        tap(record);
        // The second tap opens the editor on the recorded file.
        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(PathHelper.getRecordPath("music.mp3"), editor.getStringExtra("audio"));
        assertEquals(View.INVISIBLE, menu.amplitudeView.getVisibility());

        // A third tap starts a new recording with a new recorder.
        tap(record);
        recorder = ReflectionHelpers.getField(menu, "recorder");
        controller.pause().stop().destroy();
        // Destroying the screen releases that recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        Handler handler = ReflectionHelpers.getField(menu, "uiHandler");
        // Once the screen is destroyed, no amplitudeUpdater callback is left waiting on the UI
        // handler.
        assertFalse(handler.hasCallbacks(menu.amplitudeUpdater));
    }

    @Test
    public void galleryButtonOpensMyVideos() {
        MenuActivity menu = startMenu();
        tap(menu.controlsLayout.getChildAt(1));
        assertEquals(MyVideoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateButtonOpensThisAppsStorePage() {
        MenuActivity menu = startMenu();
        tap(menu.controlsLayout.getChildAt(2));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link ends with this package's details id.
        assertTrue(intent.getDataString().endsWith("details?id=com.elnerio"));
    }

    @Test
    public void settingsIconAsksToViewThePrivacyPage() {
        MenuActivity menu = startMenu();
        // Child 2 of the root layout is the settings icon.
        menu.rootLayout.getChildAt(2).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/policy/policy.html"));
    }

    @Test
    public void backOpensOtherProducts() {
        MenuActivity menu = startMenu();
        menu.onBackPressed();
        assertEquals(AllProductsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Back opens the other products screen without finishing the launcher.
        assertFalse(menu.isFinishing());
    }

    @Test
    public void pickedAudioImageAndTrackOpenTheirScreens() throws Exception {
        MenuActivity menu = startMenu();
        File picked = new File(tone(menu.getCacheDir() + "/picked.mp3", 440, 1));
        // Request code 200 carries a picked audio file, which the launcher copies into the audio
        // folder under a name ending in final.mp3.
        menu.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String copy = shadowOf(menu).getNextStartedActivity().getStringExtra("audio");
        assertTrue(copy.startsWith(PathHelper.getAudioDir() + "/") && copy.endsWith("final.mp3"));
        // The copy has the same length as the picked file.
        assertEquals(picked.length(), new File(copy).length());

        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        File image = new File(menu.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 100 carries a picked image and leads to a crop request.
        menu.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ShadowActivity.IntentForResult crop = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        menu.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        Intent photo = shadowOf(menu).getNextStartedActivity();
        assertEquals(EditNewPhotoActivity.class.getName(), photo.getComponent().getClassName());
        EditNewPhotoActivity shown = Robolectric.buildActivity(EditNewPhotoActivity.class, photo).setup().get();
        // The photo screen receives the picture at its full 300-pixel width.
        assertEquals(300, ((BitmapDrawable) shown.photoView.getDrawable()).getBitmap().getWidth());

        Uri track = Uri.parse("content://media/external/audio/media/7");
        // Registering the stream makes the content resolver serve the tone for that media Uri.
        shadowOf(menu.getContentResolver()).registerInputStream(track, new FileInputStream(picked));
        menu.onActivityResult(menu.cutMusicRequestCode, Activity.RESULT_OK, new Intent().setData(track));
        Intent cut = shadowOf(menu).getNextStartedActivity();
        assertEquals(CutMusicActivity.class.getName(), cut.getComponent().getClassName());
        // A content Uri gives the cut screen a file of the same length as the served stream.
        assertEquals(picked.length(), new File(cut.getStringExtra("audio")).length());
    }

    @Test
    public void amplitudeViewDrawsTheAmplitudesItWasGiven() {
        AmplitudeView view = new AmplitudeView(RuntimeEnvironment.getApplication());
        // Layout gives the view a 60 by 40 size to draw into.
        view.layout(0, 0, 60, 40);
        view.addAmplitude(32767);
        view.addAmplitude(0);
        // The three values are full scale, zero and half scale.
        view.addAmplitude(16384);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The newest value, half scale, is drawn at x 57 and reaches y 12 but not y 8.
        assertNotEquals(0, bitmap.getPixel(57, 12));
        assertEquals(0, bitmap.getPixel(57, 8));
        // The zero value at x 51 draws nothing at y 12, so values are spaced six pixels apart with
        // the newest on the right.
        assertEquals(0, bitmap.getPixel(51, 12));
        // The full-scale value at x 45 reaches y 1, near the top edge.
        assertNotEquals(0, bitmap.getPixel(45, 1));
    }
}
