/*
 * Drives the video editor under Robolectric with real audio files. Before each test the host's
 * ffmpeg is installed, the launcher copies its assets, the three bundled sounds get their
 * durations registered, and a three-second 440 Hz tone is written as the recording. Each test
 * opens the editor on an audio path and acts on its views or calls applyTheme. It then idles the
 * main looper so background results arrive, and checks the static EditVideoActivity.session, the
 * playing MediaPlayer and the output files, whose durations and sample rates are read back with
 * ffprobe. Child indexes into the editor's rows and dialogs pick buttons by their position in the
 * layout.
 */
package com.elnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.ViewGroup;

import com.elnerio.utils.FileUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class EditVideoActivityTest extends Host {
    /**
     * The tone written by record; tests that need a different length write a new tone to the same
     * path and reassign this field.
     */
    String recording;

    @Before
    public void record() throws Exception {
        installFfmpeg(RuntimeEnvironment.getApplication());
        startMenu();
        for (String sound : new String[] {"clap.mp3", "dance.mp3", "rain.mp3"}) {
            // Registering each bundled sound makes MediaMetadataRetriever's shadow report its real
            // duration.
            register(PathHelper.getSoundPath(sound));
        }
        recording = tone(PathHelper.getRecordPath("music.mp3"), 440, 3);
    }

    static int centre(Drawable drawable) {
        if (drawable == null) {
            // -1 never equals a masked pixel, which is always 0 or more, so await keeps polling
            // until the preview holds a drawable.
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        // The mask drops alpha and the low four bits of each channel, so small decoding and
        // scaling differences still compare equal: for example 0xFF3A7C15 becomes 0x307010.
        return bitmap.getPixel(20, 20) & 0xf0f0f0;
    }

    static int centre(String image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        // Samples the middle pixel of the decoded file with the same mask, to compare against the
        // drawable's centre.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xf0f0f0;
    }

    @Test
    public void opensPlayingTheAudioOverTheDefaultBackground() {
        EditVideoActivity editor = openEditor(recording).get();
        assertPlays(editor.mediaPlayer, recording);
        assertTrue(editor.mediaPlayer.isLooping());
        // Reads the private field named visualizer by reflection, to check that the waveform
        // display is running while the audio plays.
        Visualizer visualizer = ReflectionHelpers.getField(editor.audioVisualizer, "visualizer");
        assertTrue(visualizer.getEnabled());
        assertEquals(PathHelper.getImagePath("bother1.jpg"), EditVideoActivity.session.imagePath);
        // The preview image appears only after further runs of the main looper, so the test waits
        // for it instead of asserting at once.
        await(() -> editor.videoView.getDrawable() != null);
        assertEquals(12, editor.filterRow.getChildCount());
    }

    @Test
    public void missingAudioClosesTheEditor() {
        EditVideoActivity editor = openEditor(PathHelper.getRecordPath("none.mp3")).get();
        assertEquals("Video can't create", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void voiceEffectPlaysItsOutputAndASecondEffectReplacesIt() {
        EditVideoActivity editor = openEditor(recording).get();
        String output = PathHelper.getTempPath("music.mp3");
        editor.applyTheme("theme1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(output, EditVideoActivity.session.currentAudioPath);
        // The voice effect writes its output at 12000 Hz.
        assertEquals(12000, probe(output, "sample_rate"));
        // 11025 ms is 3000 × 44100 / 12000: the 44100 Hz three-second tone lasts longer in the
        // same proportion as the rate drop.
        assertEquals(11025, probe(output, "duration"), 150);
        assertPlays(editor.mediaPlayer, output);

        editor.applyTheme("theme8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44100, probe(output, "sample_rate"));
        // Twelve seconds is four times the three-second recording, whereas starting from the first
        // 11025 ms output would give a longer file. So the second effect starts again from the
        // recording and overwrites the same output.
        assertEquals(12000, probe(output, "duration"), 150);

        ((ViewGroup) editor.filterRow.getChildAt(1)).getChildAt(0).performClick();
        // The first child of filter item 1, clicked just above, brings back the unchanged
        // recording.
        assertEquals(recording, EditVideoActivity.session.currentAudioPath);
        assertPlays(editor.mediaPlayer, recording);
    }

    @Test
    public void mixedEffectOfAShortRecordingMixesOneCopy() {
        // A one-second tone replaces the recording made by record.
        recording = tone(PathHelper.getRecordPath("music.mp3"), 440, 1);
        EditVideoActivity editor = openEditor(recording).get();
        editor.applyTheme("theme6");
        shadowOf(Looper.getMainLooper()).idle();
        String output = PathHelper.getTempPath("music.mp3");
        // For a one-second recording no joined file finalMerclap.mp3 is written, and the mix keeps
        // the recording's 1000 ms.
        assertFalse(new File(PathHelper.getTempPath("finalMerclap.mp3")).exists());
        assertEquals(1000, probe(output, "duration"), 150);
        assertPlays(editor.mediaPlayer, output);
    }

    @Test
    public void mixedEffectOfALongerRecordingJoinsEnoughCopiesFirst() {
        recording = tone(PathHelper.getRecordPath("music.mp3"), 440, 5);
        EditVideoActivity editor = openEditor(recording).get();
        editor.applyTheme("theme9");
        shadowOf(Looper.getMainLooper()).idle();
        // Copies of the rain sound are joined until they cover the five-second recording, which
        // comes to about six seconds here, hence the wider 400 ms margin.
        assertEquals(6000, probe(PathHelper.getTempPath("finalMerrain.mp3"), "duration"), 400);
        String output = PathHelper.getTempPath("music.mp3");
        // The mixed output is cut back to the recording's 5000 ms.
        assertEquals(5000, probe(output, "duration"), 150);
        assertEquals(output, EditVideoActivity.session.currentAudioPath);
    }

    @Test
    public void cutTabCutsTheAudioAndTheEditorGoesOnFromTheClip() {
        EditVideoActivity editor = openEditor(recording).get();
        // Bottom tab 2 starts the cut screen for a result, passing the current audio under the
        // "audio" key.
        tap(editor.bottomTabs.getChildAt(2));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(recording, request.intent.getStringExtra("audio"));

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled cut leaves the session's audio as it was.
        assertEquals(recording, EditVideoActivity.session.audioPath);

        // The cut screen is built from the same intent the editor sent.
        CutMusicActivity cut = Robolectric.buildActivity(CutMusicActivity.class, request.intent).setup().get();
        // The end bar starts at the full 3000 ms.
        assertEquals(3000, cut.endBar.getProgress(), 150);
        // Keeping 1000 to 2500 ms should give a 1500 ms clip; the fourth child of the bars' parent
        // runs the cut.
        cut.startBar.setProgress(1000);
        cut.endBar.setProgress(2500);
        ((ViewGroup) cut.startBar.getParent()).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(cut).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        String clip = result.getStringExtra("linkAudio");
        assertEquals(1500, probe(clip, "duration"), 100);
        // The clip is stored outside the temp folder.
        assertFalse(clip.startsWith(PathHelper.getTempFolder()));

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        // An OK result carrying the clip makes it the session's audio and restarts playback on it.
        assertEquals(clip, EditVideoActivity.session.audioPath);
        assertPlays(editor.mediaPlayer, clip);
        editor.applyTheme("theme1");
        shadowOf(Looper.getMainLooper()).idle();
        // theme1 on the 1500 ms clip gives 1500 × 44100 / 12000 ≈ 5512 ms, the same stretch as in
        // the voice effect test.
        assertEquals(5512, probe(EditVideoActivity.session.currentAudioPath, "duration"), 150);
    }

    @Test
    public void cutKeepsTheChosenStartAndLength() {
        String[] command = CutMusicActivity.buildCutCommand("in.mp3", 1500, 4000, "out.mp3");
        // Start 1500 and end 4000 ms become -ss 1.5 and -t 2.5 seconds, where the kept length is
        // end minus start; -y lets ffmpeg overwrite out.mp3.
        assertEquals("-y -ss 1.5 -t 2.5 -i in.mp3 -acodec libmp3lame out.mp3", String.join(" ", command));
        // An empty range, where start equals end, builds no command.
        assertNull(CutMusicActivity.buildCutCommand("in.mp3", 4000, 4000, "out.mp3"));
    }

    @Test
    public void backgroundThumbnailTapShowsItInThePreview() {
        EditVideoActivity editor = openEditor(recording).get();
        // The theme row has 5 items: item 0 picks a photo, item 4 downloads more, and items 1 to 3
        // hold the bundled backgrounds tested below.
        assertEquals(5, editor.themeRow.getChildCount());
        // First waits until the default background is showing.
        await(() -> centre(editor.videoView.getDrawable()) == centre(PathHelper.getImagePath("bother1.jpg")));
        for (int i = 1; i <= 3; i++) {
            ((ViewGroup) editor.themeRow.getChildAt(i)).getChildAt(1).performClick();
            // Copying the value into a local declared inside the loop gives the lambda below an
            // effectively final value, which i is not.
            String shown = EditVideoActivity.session.imagePath;
            // Each chosen background sits directly in the image folder.
            assertEquals(PathHelper.getImageFolder(), new File(shown).getParent());
            await(() -> centre(editor.videoView.getDrawable()) == centre(shown));
        }
    }

    @Test
    public void pickedImageIsCroppedSquareAndShown() throws Exception {
        EditVideoActivity editor = openEditor(recording).get();
        ((ViewGroup) editor.themeRow.getChildAt(0)).getChildAt(0).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling the chooser starts nothing else.
        assertNull(shadowOf(editor).getNextStartedActivity());

        File image = new File(editor.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The picture is 300 by 200 pixels, wider than it is tall.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri of the picture, returned as the chooser's result, leads on to the crop
        // screen.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = shadowOf(editor).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen's own result intent is handed back to the editor.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        Bitmap cropped = BitmapFactory.decodeFile(EditVideoActivity.session.imagePath);
        // The crop comes out square at the shorter side, 200 pixels.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        // Playback of the recording carries on through the pick and the crop.
        assertPlays(editor.mediaPlayer, recording);
    }

    @Test
    public void downloadedBackgroundJoinsTheRow() {
        EditVideoActivity editor = openEditor(recording).get();
        ((ViewGroup) editor.themeRow.getChildAt(4)).getChildAt(0).performClick();
        // Item 4 starts the screen that downloads backgrounds.
        Intent download = shadowOf(editor).getNextStartedActivity();
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class, download).setup().get();
        // Idling lets the list fill before its first entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        themes.listLayout.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(themes.isFinishing());
        // The download stores a fifth background alongside the bundled ones.
        assertTrue(new File(PathHelper.getImagePath("bother5.jpg")).exists());
        shadowOf(editor).receiveResult(download, shadowOf(themes).getResultCode(), null);
        // Returning to the editor adds the new background, so the row grows from 5 to 6.
        assertEquals(6, editor.themeRow.getChildCount());
    }

    @Test
    public void playButtonPausesAndPlaysAgain() {
        ActivityController<EditVideoActivity> controller = openEditor(recording);
        EditVideoActivity editor = controller.get();
        MediaPlayer first = editor.mediaPlayer;
        editor.playButton.performClick();
        // The first click leaves that player released, in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Pausing and resuming gives the editor another MediaPlayer.
        controller.pause().resume();
        MediaPlayer resumed = editor.mediaPlayer;
        editor.playButton.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(resumed).getState());
        // After the second click the editor holds yet another player, which is playing the
        // recording.
        assertPlays(editor.mediaPlayer, recording);
    }

    @Test
    public void saveAudioCopiesTheCurrentAudioAndOpensIt() {
        EditVideoActivity editor = openEditor(recording).get();
        // Dialog button 2 saves the audio.
        Intent saved = save(editor, 2);
        String path = saved.getStringExtra("KEY_LINK_VIDEO");
        // The saved file sits directly in the save folder, and its name ends with the source
        // file's name.
        assertTrue(path.startsWith(PathHelper.getSaveFolder() + "/") && path.endsWith("music.mp3"));
        // Equal byte lengths show that the file was copied as it is.
        assertEquals(new File(recording).length(), new File(path).length());
        // Saving leaves no image folder behind.
        assertFalse(new File(PathHelper.getImageFolder()).exists());
        SaveActivity player = Robolectric.buildActivity(SaveActivity.class, saved).setup().get();
        assertEquals(path, shadowOf(player.videoView).getVideoPath());
        // The player screen starts the saved file at once.
        assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
    }

    @Test
    public void saveVideoWritesTheBackgroundWithTheAudioAndFrames() {
        // Runs twice, with a 3-second and a 5-second tone; the second pass goes through an effect
        // before saving.
        for (int seconds = 3; seconds <= 5; seconds += 2) {
            recording = tone(PathHelper.getRecordPath("music.mp3"), 440, seconds);
            EditVideoActivity editor = openEditor(recording).get();
            if (seconds == 5) {
                // Each theme's place in the filter row is its index in the theme folder's listing
                // plus two, after item 0, which opens the animated themes, and item 1, which
                // restores the recording.
                int theme1 = Arrays.asList(new File(PathHelper.getThemeFolder()).list()).indexOf("theme1");
                ((ViewGroup) editor.filterRow.getChildAt(theme1 + 2)).getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The effect output is registered so that its real duration is reported, and the
                // check confirms it is still the temp music.mp3.
                assertEquals(PathHelper.getTempPath("music.mp3"), register(EditVideoActivity.session.currentAudioPath));
            }
            // The expected video length is the current audio's, probed before saving.
            long length = probe(EditVideoActivity.session.currentAudioPath, "duration");
            // Dialog button 3 saves the video.
            Intent saved = save(editor, 3);
            String video = saved.getStringExtra("KEY_LINK_VIDEO");
            assertEquals(PathHelper.getVideoPath("addframe.mp4"), video);
            // The background is written as borther.jpg in the temp folder, 640 pixels wide.
            assertEquals(640, BitmapFactory.decodeFile(PathHelper.getTempFolder() + "/borther.jpg").getWidth());
            // ffprobe should list one 640 by 640 video stream and one audio stream; blank lines in
            // its output are folded away before comparing.
            assertEquals("video,640,640\naudio\n", run("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,width,height", "-of", "csv=p=0", video).replace("\n\n", "\n"));
            // The video lasts as long as its audio, within 300 ms.
            assertEquals(length, probe(video, "duration"), 300);
            // Runs the launcher again before the second pass, just as record does before each
            // test.
            startMenu();
        }
    }

    /**
     * Taps the save bar's first control to open the dialog, taps the dialog child at the given
     * index (2 saves audio, 3 saves video), and returns the intent that starts SaveActivity.
     */
    Intent save(EditVideoActivity editor, int button) {
        tap(((ViewGroup) editor.saveBar.getChildAt(0)).getChildAt(0));
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
        tap(dialog.getChildAt(button));
        Intent saved = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        return saved;
    }

    @Test
    public void topBackAsksThenOpensTheGallery() {
        EditVideoActivity editor = openEditor(recording).get();
        editor.backButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.next_button).performClick();
        assertFalse(dialog.isShowing());
        // The next button only closes the dialog and starts nothing.
        assertNull(shadowOf(editor).getNextStartedActivity());
        editor.backButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), gallery.getComponent().getClassName());
        // button2 opens the gallery with FLAG_ACTIVITY_CLEAR_TASK, so the editor's task is cleared
        // beneath it.
        assertTrue((gallery.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void systemBackAsksThenResetsAndOpensTheMenu() {
        EditVideoActivity editor = openEditor(recording).get();
        editor.onBackPressed();
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
        // Dialog child 2 dismisses the question and leaves the editor as it is.
        tap(dialog.getChildAt(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        editor.onBackPressed();
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
        // Dialog child 3 resets everything: the session's audio is cleared, the temp and image
        // folders are deleted, and the launcher is started.
        tap(dialog.getChildAt(3));
        assertNull(EditVideoActivity.session.audioPath);
        assertFalse(new File(PathHelper.getTempFolder()).exists());
        assertFalse(new File(PathHelper.getImageFolder()).exists());
        Intent menu = shadowOf(editor).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        startMenu();
        // Running the launcher again restores the default background.
        assertTrue(new File(PathHelper.getImagePath("bother1.jpg")).exists());
    }

    @Test
    public void onlineThemeListLeavesOutDownloadedThemes() throws Exception {
        // A frame file in the stars download folder marks that theme as already downloaded.
        PathHelper.createFile(PathHelper.getDownloadPath("stars"), "d1.png");
        EditVideoActivity editor = openEditor(recording).get();
        // Of the served online list only hearts is left, because stars has already been
        // downloaded.
        assertEquals(1, editor.themeItems.size());
        assertEquals("hearts", editor.themeItems.get(0).link);

        // Nothing answers on port 9 of the local address, so the list stays empty and no toast is
        // shown.
        System.setProperty(PathHelper.SERVER_PROPERTY, "http://127.0.0.1:9");
        assertEquals(0, openEditor(recording).get().themeItems.size());
        assertNull(ShadowToast.getLatestToast());
        // A base address under /error gets an error answer instead of a list, which shows the Load
        // Error toast; startHost restores the property before the next test.
        System.setProperty(PathHelper.SERVER_PROPERTY, SERVER + "/error");
        assertEquals(0, openEditor(recording).get().themeItems.size());
        assertEquals("Load Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenAnimatedThemePlaysOverThePreview() {
        ActivityController<EditVideoActivity> controller = openEditor(recording);
        EditVideoActivity editor = controller.get();
        String hearts = PathHelper.getDownloadPath("hearts");
        // Two frames copied into the hearts download folder make hearts a downloaded animated
        // theme.
        FileUtils.copyFile(PathHelper.getAnimatorPath("d1.png"), hearts, "d1.png");
        FileUtils.copyFile(PathHelper.getAnimatorPath("d2.png"), hearts, "d2.png");
        ((ViewGroup) editor.filterRow.getChildAt(0)).getChildAt(0).performClick();
        // Filter item 0, clicked above, starts the animated theme list for a result.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The editor is paused, as it would be while the list screen covers it.
        controller.pause();
        ThemeAniActivity themes = Robolectric.buildActivity(ThemeAniActivity.class, request.intent).setup().get();
        assertEquals(2, themes.listLayout.getChildCount());
        themes.listLayout.getChildAt(1).performClick();
        // Choosing entry 1 sets the static session's theme directly, before any result reaches the
        // editor.
        assertEquals(hearts, EditVideoActivity.session.theme.link);
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
        controller.resume();
        // The frame image gets its drawable only after resume and further runs of the looper.
        await(() -> editor.frameImage != null && editor.frameImage.getDrawable() != null);
        assertEquals(editor.frameContainer, editor.frameImage.getParent());
        // The frame view sits in frameContainer inside videoContainer, so it is drawn over the
        // preview.
        assertEquals(editor.videoContainer, editor.frameContainer.getParent());
    }
}
