/*
 * Builds its screen in code: two seek bars measured in milliseconds pick a range within the
 * audio's duration, and a shared listener prints that range in seconds. The Cut button turns the
 * range into an FFmpeg command and runs it through the process-wide FFmpeg from AdSetup. On
 * success the screen returns the output path to its caller and closes; the progress dialog is
 * dismissed however the run ends.
 */
package com.elnerio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerio.utils.FileUtils;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

/**
 * Cuts the audio between a start and an end within its duration, writes the clip into the audio
 * folder and returns it as linkAudio.
 */
public class CutMusicActivity extends Activity {
    String audioPath;
    SeekBar startBar, endBar;
    TextView rangeText;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioPath = getIntent().getStringExtra("audio");
        // Duration is in milliseconds; if reading it throws, it stays 0, both bars span 0..0, and
        // any cut is refused because the end is not after the start.
        int duration = 0;
        try {
            duration = (int) FileUtils.getDuration(audioPath);
        } catch (Exception e) {
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        rangeText = new TextView(this);
        startBar = new SeekBar(this);
        endBar = new SeekBar(this);
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The end bar starts at the far right, so an untouched range covers the whole file.
        endBar.setProgress(duration);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads both bars whichever one moved; for example start 1500 and end 4000 show
                // "1.5 s - 4.0 s".
                rangeText.setText(startBar.getProgress() / 1000f + " s - " + endBar.getProgress() / 1000f + " s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        // Fills the range text once, before the user touches a bar.
        listener.onProgressChanged(endBar, duration, false);
        Button cutButton = new Button(this);
        cutButton.setText("Cut");
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cut();
            }
        });
        layout.addView(rangeText);
        layout.addView(startBar);
        layout.addView(endBar);
        layout.addView(cutButton);
        setContentView(layout);
    }

    /**
     * Seeks to the start before reading the input and keeps end - start; null when the end is not
     * after the start.
     */
    public static String[] buildCutCommand(String audio, long startMs, long endMs, String output) {
        if (endMs <= startMs) {
            return null;
        }
        // For start 1500 and end 4000 this gives -ss 1.5 -t 2.5; the line is split on single
        // spaces, so the audio and output paths must hold no space.
        return ("-y -ss " + startMs / 1000.0 + " -t " + (endMs - startMs) / 1000.0 + " -i " + audio
                + " -acodec libmp3lame " + output).split(" ");
    }

    void cut() {
        final String output = PathHelper.getRecordPath(FileUtils.getFilePrefix() + "cut.mp3");
        String[] command = buildCutCommand(audioPath, startBar.getProgress(), endBar.getProgress(), output);
        if (command == null) {
            Toast.makeText(this, "The end must come after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        // The audio folder must exist before FFmpeg writes the output into it.
        PathHelper.createFolders();
        progressDialog = ProgressDialog.show(this, "Cutting..", "", true);
        // Makes sure AdSetup.ffmpeg is set before execute is called on it.
        AdSetup.init(this);
        try {
            AdSetup.ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    setResult(RESULT_OK, new Intent().putExtra("linkAudio", output));
                    finish();
                }

                @Override
                public void onFailure(String s) {
                    Toast.makeText(CutMusicActivity.this, "Can't cut the audio", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Another command is running, so nothing starts and only the dialog is closed.
            progressDialog.dismiss();
        }
    }
}
