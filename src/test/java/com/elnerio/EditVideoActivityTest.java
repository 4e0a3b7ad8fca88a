package com.elnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class EditVideoActivityTest extends Host {
    String recording;

    @Before
    public void record() throws Exception {
        installFfmpeg(RuntimeEnvironment.getApplication());
        startMenu();
        for (String sound : new String[] {"clap.mp3", "dance.mp3", "rain.mp3"}) {
            register(PathHelper.getSoundPath(sound));
        }
        recording = tone(PathHelper.getRecordPath("music.mp3"), 440, 3);
    }

    @Test
    public void opensPlayingTheAudioOverTheDefaultBackground() {
        EditVideoActivity editor = openEditor(recording).get();
        assertPlays(editor.mediaPlayer, recording);
        assertTrue(editor.mediaPlayer.isLooping());
        Visualizer visualizer = ReflectionHelpers.getField(editor.audioVisualizer, "visualizer");
        assertTrue(visualizer.getEnabled());
        assertEquals(PathHelper.getImagePath("bother1.jpg"), EditVideoActivity.session.imagePath);
        await(() -> editor.videoView.getDrawable() != null);
        assertEquals(11, editor.filterRow.getChildCount());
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
        assertEquals(12000, probe(output, "sample_rate"));
        assertEquals(11025, probe(output, "duration"), 150);
        assertPlays(editor.mediaPlayer, output);

        editor.applyTheme("theme8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44100, probe(output, "sample_rate"));
        assertEquals(12000, probe(output, "duration"), 150);

        ((ViewGroup) editor.filterRow.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(recording, EditVideoActivity.session.currentAudioPath);
        assertPlays(editor.mediaPlayer, recording);
    }

    @Test
    public void mixedEffectOfAShortRecordingMixesOneCopy() {
        recording = tone(PathHelper.getRecordPath("music.mp3"), 440, 1);
        EditVideoActivity editor = openEditor(recording).get();
        editor.applyTheme("theme6");
        shadowOf(Looper.getMainLooper()).idle();
        String output = PathHelper.getTempPath("music.mp3");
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
        assertEquals(6000, probe(PathHelper.getTempPath("finalMerrain.mp3"), "duration"), 400);
        String output = PathHelper.getTempPath("music.mp3");
        assertEquals(5000, probe(output, "duration"), 150);
        assertEquals(output, EditVideoActivity.session.currentAudioPath);
    }

    @Test
    public void cutTabCutsTheAudioAndTheEditorGoesOnFromTheClip() {
        EditVideoActivity editor = openEditor(recording).get();
        tap(editor.bottomTabs.getChildAt(2));
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(recording, request.intent.getStringExtra("audio"));

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(recording, EditVideoActivity.session.audioPath);

        CutMusicActivity cut = Robolectric.buildActivity(CutMusicActivity.class, request.intent).setup().get();
        assertEquals(3000, cut.endBar.getProgress(), 150);
        cut.startBar.setProgress(1000);
        cut.endBar.setProgress(2500);
        ((ViewGroup) cut.startBar.getParent()).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(cut).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        String clip = result.getStringExtra("linkAudio");
        assertEquals(1500, probe(clip, "duration"), 100);
        assertFalse(clip.startsWith(PathHelper.getTempFolder()));

        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(clip, EditVideoActivity.session.audioPath);
        assertPlays(editor.mediaPlayer, clip);
        editor.applyTheme("theme1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5512, probe(EditVideoActivity.session.currentAudioPath, "duration"), 150);
    }

    @Test
    public void cutKeepsTheChosenStartAndLength() {
        String[] command = CutMusicActivity.buildCutCommand("in.mp3", 1500, 4000, "out.mp3");
        assertEquals("-y -ss 1.5 -t 2.5 -i in.mp3 -acodec libmp3lame out.mp3", String.join(" ", command));
        assertNull(CutMusicActivity.buildCutCommand("in.mp3", 4000, 4000, "out.mp3"));
    }
}
