/*
 * Main menu screen: it lays out images and buttons sized from the display, loops a 45-frame
 * animation from assets, records microphone audio and passes the recorded or picked file on to
 * other activities. onCreate stores the display size in static fields that every layout
 * computation reads. It then asks for runtime permissions, whose grants start AssetCopyTask to
 * copy asset folders to storage, and builds the layout. FrameListTask fills frameNames off the
 * main thread and then starts a java.util.Timer whose FrameTimerTask pings FrameHandler on the
 * main thread, which decodes and shows the frame at frameIndex; onPause stops that timer and
 * onResume starts it again. The record button toggles between idle and recording, with
 * amplitudeUpdater feeding the waveform and a countdown text showing elapsed seconds, and
 * onActivityResult routes picker and cropper results to editing activities.
 */
package com.elnerio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.elnerio.util.AmplitudeView;
import com.elnerio.utils.FileUtils;
import com.elnerio.collagephoto.BitmapUtil;
import com.elnerio.ladyload.AllProductsActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MenuActivity extends Activity {
    /**
     * Inflated from activity_menu; the images, the animation view, the controls layer and
     * contentLayout are all added to it directly, so later additions draw on top of earlier ones.
     */
    FrameLayout rootLayout;
    /**
     * Created in buildLayout with 60% of the screen height; setupCountdownText adds to it, so it
     * must run after buildLayout.
     */
    FrameLayout controlsLayout;
    FrameLayout contentLayout;
    /**
     * Target of FrameHandler, which replaces its bitmap on every animation tick.
     */
    ImageView frameView;

    TextView countdownText;
    AmplitudeView amplitudeView;

    /**
     * Asset paths of the animation frames, refilled by each FrameListTask and read by
     * FrameHandler.
     */
    ArrayList<String> frameNames = new ArrayList<>();
    /**
     * Scheduled on frameTimerHandle; the two are created and cleared together, and a non-null
     * frameTimerHandle is the sign that the animation is running.
     */
    FrameTimerTask frameTimer;
    private Timer frameTimerHandle;
    /**
     * Incremented by FrameTimerTask on the Timer thread and reset to 0 by FrameHandler and
     * onFrameListReady on the main thread.
     */
    private int frameIndex;

    /**
     * Created during construction on the main thread, so amplitudeUpdater runs on the main thread
     * and may touch amplitudeView.
     */
    private Handler uiHandler = new Handler();
    /**
     * Reposts itself every 10 ms before reading, so it keeps polling until removeCallbacks in the
     * stop branch or onDestroy; zero readings are skipped rather than drawn.
     */
    final Runnable amplitudeUpdater = new Runnable() {
        @Override
        public void run() {
            uiHandler.postDelayed(this, 10);
            if (recorder != null) {
                // getMaxAmplitude returns the peak since the previous call, so each value covers
                // roughly the 10 ms since the last run.
                int amp = recorder.getMaxAmplitude();
                if (amp != 0) {
                    amplitudeView.addAmplitude(amp);
                }
            }
        }
    };

    /**
     * Set when a recording starts and passed under "audio" to EditVideoActivity when it stops.
     */
    String audioPath;

    /**
     * Non-null only while a recording runs; onDestroy releases it if the activity goes away
     * mid-recording.
     */
    private MediaRecorder recorder;
    /**
     * Created by startCountdown when recording starts and cancelled in the stop branch.
     */
    CountDownTimer countdownTimer;
    AdView adView;

    /**
     * Written by onCreate from the default display; being static, they hold the size stored by the
     * most recent onCreate, and every size and margin in this class is a fraction of them.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set only in onRequestPermissionsResult; checkPermissions reads both flags to decide which
     * permission to check next.
     */
    boolean storagePermissionGranted;
    boolean audioPermissionGranted;

    int baseWidth = screenWidth;
    /**
     * Field initializers run at construction, before onCreate stores the screen size, so these use
     * whatever size an earlier instance stored, or 0. With a stored 720 x 1280, topOffset is 1280
     * - 85 - 626 = 569.
     */
    int topOffset = screenHeight - (screenHeight / 15) - ((screenWidth * 626) / 720);

    /**
     * These two are compile-time constants, which lets onRequestPermissionsResult use them as
     * switch case labels.
     */
    final int storageRequestCode = 289;
    final int audioRequestCode = 290;
    final int thirdRequestCode = 291;
    final int fourthRequestCode = 292;
    /**
     * Matched in onActivityResult to open CutMusicActivity with the chosen audio.
     */
    int cutMusicRequestCode = 3;

    /**
     * Created in buildLayout; the null checks in onResume and onPause guard the case where it
     * doesn't exist yet.
     */
    private FrameHandler frameHandler;

    @Override
    protected void onResume() {
        if (this.adView != null) {
            this.adView.resume();
        }
        super.onResume();
        // On first start this runs a second FrameListTask after the one from buildLayout.
        // onFrameListReady cancels any earlier timer, so only one animation timer ticks. After a
        // pause, it restarts the animation that onPause stopped.
        if (this.frameHandler != null) {
            new FrameListTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();

        // Stops the animation so no further frames are sent to the handler and queued ones are
        // dropped.
        if (this.frameTimerHandle != null) {
            this.frameTimerHandle.cancel();
            this.frameHandler.removeCallbacksAndMessages(null);
            this.frameTimerHandle = null;
        }
        // A recording still running is stopped here, so the microphone and this activity are
        // not held by the recorder or the amplitude polling.
        this.uiHandler.removeCallbacks(this.amplitudeUpdater);
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }

        AdSession.getInstance(this).release();
    }

    @Override
    protected void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
        try {
            if (this.frameHandler != null) {
               // Cancels the Timer, drops FrameHandler messages already queued and clears both
               // fields, so onFrameListReady and onDestroy later see no running timer.
               if (this.frameTimer != null) {
                   this.frameTimerHandle.cancel();
                   this.frameHandler.removeCallbacksAndMessages(null);
                   this.frameTimerHandle = null;

                   this.frameTimer.cancel();
                   this.frameTimer = null;
               }

            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Returns null when the asset can't be opened or BitmapFactory can't decode it;
     * try-with-resources closes the stream either way. FrameHandler calls this on the main thread
     * for every frame.
     */
    public static Bitmap loadAssetBitmap(Context c, String file) {
        AssetManager am = c.getAssets();
        Bitmap result = null;
        try (InputStream in = am.open(file)) {
            result = BitmapFactory.decodeStream(in);
        } catch (IOException err) { }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which adds the content; both
        // window settings are made first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_menu);

        Display di = this.getWindowManager().getDefaultDisplay();
        // Pixel size of the default display. For example, width 720 gives a record button 252 px
        // wide (35%).
        screenWidth = di.getWidth();
        screenHeight = di.getHeight();

        rootLayout = findViewById(R.id.layout_root);

        // From API 23 permissions are granted at runtime and AssetCopyTask starts from the
        // permission flow once storage is allowed; older versions copy the assets at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        else {
            new AssetCopyTask().execute();
        }

        AdSetup.init(this);

        // Must run before setupCountdownText, which adds its view to the controlsLayout created in
        // here.
        buildLayout();

        rootLayout.setBackgroundColor(Color.WHITE);

        // A square of screenWidth on each side, added after everything else, so it sits on top in
        // the root FrameLayout's drawing order.
        contentLayout = new FrameLayout(this);
        FrameLayout.LayoutParams canvasParams = new FrameLayout.LayoutParams(MenuActivity.screenWidth,
                MenuActivity.screenWidth);
        contentLayout.setLayoutParams(canvasParams);
        rootLayout.addView(contentLayout);

        setupCountdownText();
    }

    public void setupCountdownText() {
        // Placed at 23% of the screen height inside controlsLayout; it stays empty until a
        // countdown ticks.
        countdownText = BitmapUtil.createTextView(this, 0, (int)(MenuActivity.screenHeight * 0.23), -2, -2);
        controlsLayout.addView(countdownText);
        countdownText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        countdownText.setTextColor(Color.parseColor("#606060"));
    }

    public void buildLayout() {
        // Created on the main thread, so handleMessage can set bitmaps on frameView; it must exist
        // before FrameListTask finishes and schedules the timer.
        this.frameHandler = new FrameHandler();

        // A width of 1.01 x screenWidth with a 600:900 aspect ratio. For a 720-wide screen, 727.2
        // becomes 727 and 727.2 * 600 / 900 = 484.8 becomes 484.
        final ImageView topImage = BitmapUtil.createImageView(this, -3, -4, (int) (MenuActivity.screenWidth * 1.01), (int) (MenuActivity.screenWidth*1.01*600/900));
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_top.png")).into(topImage);
        rootLayout.addView(topImage);

        // Starts 310 px (not scaled) above the bottom edge of the top image, so the two overlap.
        // With a 720-wide screen the top is 484 - 310 = 174 and the height is 720 * 1200 / 900 =
        // 960.
        final ImageView bottomImage = BitmapUtil.createImageView(this, 0, (int)(MenuActivity.screenWidth*1.01*600/900)-310, MenuActivity.screenWidth, (MenuActivity.screenWidth*1200/900));
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_bottom.png")).into(bottomImage);
        rootLayout.addView(bottomImage);

        final ImageView settingsBtn = BitmapUtil.createIconView(this, (int)(MenuActivity.screenHeight * 0.02), (int)(MenuActivity.screenHeight * 0.02), (int)(MenuActivity.screenWidth * 0.07), (int)(MenuActivity.screenWidth * 0.07));
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/settings.png")).into(settingsBtn);
        rootLayout.addView(settingsBtn);
        // Opens the policy page in whichever app handles ACTION_VIEW for that URL.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("http://203.0.113.10/policy/policy.html"));
                startActivity(myIntent);
            }
        });

        // Added before controlsLayout, so the buttons draw above the animation.
        frameView = BitmapUtil.createAnimationView(this, 0, (int)(MenuActivity.screenHeight*0.0),(int) (MenuActivity.screenWidth*1.1),(int) (MenuActivity.screenWidth*1.1));
        rootLayout.addView(frameView);

        new FrameListTask().execute();

        // Full width and 60% of the height, anchored at the top-left of the root; the bottom
        // margins of its children are measured from its own bottom edge.
        controlsLayout = BitmapUtil.createFrameLayout(this, 0, 0, MenuActivity.screenWidth, (int)(MenuActivity.screenHeight*0.6));
        rootLayout.addView(controlsLayout);

        final ImageView recordBtn = new ImageView(this);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.35),
                (int) (MenuActivity.screenWidth * 0.35));
        rParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // For a 720 x 1280 screen, controlsLayout is 768 high, the margin is 473 and the button is
        // 252, which puts its top at 768 - 473 - 252 = 43.
        rParams.bottomMargin = (int) (MenuActivity.screenHeight * 0.37);
        recordBtn.setLayoutParams(rParams);
        controlsLayout.addView(recordBtn);
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_record.png")).into(recordBtn);

        final ImageView galleryButton = new ImageView(this);
        FrameLayout.LayoutParams gParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.25),
                (int) (MenuActivity.screenWidth * 0.25));
        gParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        gParams.bottomMargin = (int) (MenuActivity.screenHeight * 0.08);
        gParams.leftMargin = (int) (MenuActivity.screenWidth * 0.1);
        galleryButton.setLayoutParams(gParams);
        controlsLayout.addView(galleryButton);
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_gallery.png")).into(galleryButton);
        // Returning true for every event keeps the gesture on this view, so ACTION_UP arrives
        // here; the icon shrinks to 80% on press and restores on release before the activity
        // opens.
        galleryButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        galleryButton.setScaleX(0.8f);
                        galleryButton.setScaleY(0.8f);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        galleryButton.setScaleX(1.0f);
                        galleryButton.setScaleY(1.0f);
                        Intent myIntent = new Intent(MenuActivity.this, MyVideoActivity.class);
                        MenuActivity.this.startActivity(myIntent);
                        break;
                    }
                }
                return true;
            }
        });

        final ImageView rateButton = new ImageView(this);
        FrameLayout.LayoutParams rateParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.25),
                (int) (MenuActivity.screenWidth * 0.25));
        rateParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        rateParams.bottomMargin = (int) (MenuActivity.screenHeight * 0.08);
        rateParams.rightMargin = (int) (MenuActivity.screenWidth * 0.1);
        rateButton.setLayoutParams(rateParams);
        controlsLayout.addView(rateButton);
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_rate.png")).into(rateButton);
        rateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        rateButton.setScaleX(0.8f);
                        rateButton.setScaleY(0.8f);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        rateButton.setScaleX(1.0f);
                        rateButton.setScaleY(1.0f);

                        // Store listing for this app's own package, opened by whichever app
                        // handles the URL.
                        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        break;
                    }
                }
                return true;
            }
        });

        // Not added to any layout; its visibility also tracks whether recording is in progress.
        final ImageView collageButton = new ImageView(this);
        FrameLayout.LayoutParams coParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.94),
                (int) (MenuActivity.screenWidth * 0.94 * 261 / 1000));
        coParams.gravity = Gravity.LEFT | Gravity.TOP;
        // For 720 x 1280: 720 * 0.45 * 261 / 500 = 169.128 becomes 169, doubled is 338, plus 76.8
        // gives 414.8, which becomes 414. The size is 676 x 176.
        coParams.topMargin = (int)((int) (MenuActivity.screenWidth * 0.45 * 261 / 500) * 2 + (MenuActivity.screenHeight * 0.06));
        coParams.leftMargin = (int) (MenuActivity.screenWidth * 0.03);
        collageButton.setLayoutParams(coParams);
        Glide.with(this)
                .load(Uri.parse("file:///android_asset/icon_menu/icon_collage.png")).into(collageButton);
        collageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        collageButton.setScaleX(0.8f);
                        collageButton.setScaleY(0.8f);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        collageButton.setScaleX(1.0f);
                        collageButton.setScaleY(1.0f);
                        Intent myIntent = new Intent(MenuActivity.this, ListStyleFrameActivity.class);
                        MenuActivity.this.startActivity(myIntent);
                        break;
                    }
                }
                return true;
            }
        });

        // Full width and 20% of the height, 8% above the bottom of controlsLayout; made visible
        // when a recording starts, hidden when it stops, and fed by amplitudeUpdater.
        amplitudeView = new AmplitudeView(this);
        FrameLayout.LayoutParams aParams = new FrameLayout.LayoutParams(MenuActivity.screenWidth,
                (int) (MenuActivity.screenHeight * 0.2));
        aParams.gravity = Gravity.BOTTOM;
        aParams.bottomMargin = (int) (MenuActivity.screenHeight * 0.08);
        amplitudeView.setLayoutParams(aParams);
        controlsLayout.addView(amplitudeView);

        recordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recordBtn.setScaleX(0.8f);
                    recordBtn.setScaleY(0.8f);
                }
                // On release the button either starts a recording or stops the running one and
                // opens the editor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A hidden collage button means a recording is running.
                    if (collageButton.getVisibility() != View.GONE) {
                        recordBtn.setScaleX(1.0f);
                        recordBtn.setScaleY(1.0f);
                        Glide.with(MenuActivity.this)
                                .load(Uri.parse("file:///android_asset/icon_menu/icon_stop_record.png")).into(recordBtn);
                        collageButton.setVisibility(View.GONE);
                        rateButton.setVisibility(View.GONE);
                        galleryButton.setVisibility(View.GONE);

                        // Clears the audio directory and recreates the app directories before the
                        // output path is chosen, so the recorder writes into a directory that
                        // exists.
                        FileUtils.delete(new File(PathHelper.getAudioDir()));
                        PathHelper.createDirectories();
                        audioPath = PathHelper.getRecordPath("music.mp3");
                        try {
                            // MediaRecorder needs this order: source, output format, encoder,
                            // output file, prepare, start. A call out of order throws
                            // IllegalStateException, which the RuntimeException branch catches.
                            recorder = new MediaRecorder();
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            recorder.setOutputFile(audioPath);
                            recorder.prepare();
                            recorder.start();
                            // Polling starts only after start() has succeeded, so amplitudeUpdater
                            // reads a running recorder.
                            uiHandler.post(amplitudeUpdater);
                            startCountdown(1000 * 1000, 1000);
                        } catch (RuntimeException | IOException error) {
                            // The recorder did not start, e.g. without the microphone permission:
                            // the menu goes back to its idle state, so the next tap starts again.
                            recorder.release();
                            recorder = null;
                            Toast.makeText(MenuActivity.this, "Can't record", Toast.LENGTH_SHORT).show();
                            collageButton.setVisibility(View.VISIBLE);
                            rateButton.setVisibility(View.VISIBLE);
                            galleryButton.setVisibility(View.VISIBLE);
                            Glide.with(MenuActivity.this)
                                    .load(Uri.parse("file:///android_asset/icon_menu/icon_record.png")).into(recordBtn);
                            return true;
                        }

                        // Reached only when recording started, since the failure branch returns
                        // first.
                        amplitudeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Polling is removed before the recorder is released, so amplitudeUpdater
                        // stops reading amplitudes.
                        amplitudeView.setVisibility(View.INVISIBLE);
                        uiHandler.removeCallbacks(amplitudeUpdater);
                        uiHandler.post(null);
                        recorder.stop();
                        recorder.release();
                        recorder = null;

                        collageButton.setVisibility(View.VISIBLE);
                        rateButton.setVisibility(View.VISIBLE);
                        galleryButton.setVisibility(View.VISIBLE);
                        Glide.with(MenuActivity.this)
                                .load(Uri.parse("file:///android_asset/icon_menu/icon_record.png")).into(recordBtn);

                        recordBtn.setScaleX(1.0f);
                        recordBtn.setScaleY(1.0f);

                        // Hands the just-written file path to the editor under the same "audio"
                        // key that onActivityResult uses for picked files.
                        Intent intent = new Intent(MenuActivity.this, EditVideoActivity.class);
                        intent.putExtra("audio", audioPath);
                        MenuActivity.this.startActivity(intent);

                        countdownTimer.cancel();
                        countdownText.setText("");
                    }
                }
                return true;
            }
        });

    }

    // Shows the elapsed seconds of a 30 second countdown; the arguments are not used.
    public void startCountdown(long time, long interval) {
        // onTick shows 30000 minus the remaining time in whole seconds. With 25000 ms left it
        // shows (30000 - 25000) / 1000 = 5, and at the first tick (about 30000 left) it shows 0.
        // onFinish leaves the last value shown until the stop branch clears it.
        countdownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText("" + (30000 - millisUntilFinished) / 1000);
            }

            @Override
            public void onFinish() {
                Log.d("done!", "Time's up!");
            }
        };
        countdownTimer.start();
    }


    /**
     * Checks storage first, then audio, and requests at most one per call; the answer comes back
     * in onRequestPermissionsResult. Only when both are already granted does it start
     * AssetCopyTask and return true. Below API 23 it returns true without copying.
     */
    public boolean checkStoragePermissions() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storageRequestCode);
            }
            else if(this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        audioRequestCode);
            }
            else {
                new AssetCopyTask().execute();
                granted = true;
            }
        }
        else {
            granted = true;
        }
        return granted;
    }

    /**
     * Requests the audio permission, or, if it is already granted, starts AssetCopyTask and
     * returns true.
     */
    public boolean checkAudioPermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        audioRequestCode);
            }
            else {
                new AssetCopyTask().execute();
                granted = true;
            }
        }
        else {
            granted = true;
        }
        return granted;
    }

    /**
     * Walks the chain one step at a time. Each granted callback sets its flag and calls back here,
     * until both are granted or one is denied. Example: storage granted by the user starts a copy,
     * sets the flag and comes back here to check audio; if audio is already granted,
     * checkAudioPermission starts a second copy.
     */
    public void checkPermissions() {
        if (this.storagePermissionGranted == false) {
            checkStoragePermissions();
        }
        else if (this.audioPermissionGranted == false) {
            checkAudioPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, is ignored, so both flags keep
        // their values.
        if (grantResults.length > 0) {
            switch (requestCode) {
                // A storage grant copies the assets at once, then continues the chain for audio.
                case storageRequestCode: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        new AssetCopyTask().execute();
                        this.storagePermissionGranted = true;
                        checkPermissions();
                    }
                    else {
                        // A denial leaves the flag false and ends the chain; only the next
                        // onCreate asks again.
                        Toast.makeText(this, "Storege Permission Denied", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // An audio grant sets the flag, and checkPermissions then goes back to
                // checkStoragePermissions while the storage flag is still false.
                case audioRequestCode: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.audioPermissionGranted = true;
                        checkPermissions();
                    }
                    else {
                        Toast.makeText(this, "AUDIO Permission Denied", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    public void doThing(View v) {

    }

    @Override
    public void onBackPressed() {
        // Doesn't call super, so this activity stays in the back stack while AllProductsActivity
        // opens on top.
        startActivity(new Intent(this, AllProductsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Audio picked under request 200 is copied into the audio directory as a prefixed
        // "final.mp3", and that copy, not the original, goes to EditVideoActivity; nothing happens
        // if the path from FileUtils.getPath does not exist.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            String filePath = FileUtils.getPath(this, data.getData());
            if (FileUtils.exists(filePath)) {
                String finalName = FileUtils.getFilePrefix() + "final.mp3";
                FileUtils.copyFile(filePath, PathHelper.getAudioDir(), finalName);
                Intent intent = new Intent(MenuActivity.this, EditVideoActivity.class);
                intent.putExtra("audio", PathHelper.getAudioDir() + "/" + finalName);
                MenuActivity.this.startActivity(intent);
            }
        }

        // The crop started in the branch for 100 below returns here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The cropper returns a Uri whose file path goes to EditNewPhotoActivity under
                // "link", with "final" set to true.
                String path = result.getUri().getPath();
                if (path != null) {
                    Intent intent = new Intent(MenuActivity.this, EditNewPhotoActivity.class);
                    intent.putExtra("link", path);
                    intent.putExtra("final", true);
                    MenuActivity.this.startActivity(intent);
                }
            }
        }

        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // setGuidelines(ON) shows the grid while the user crops the picked image.
                CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).start(this);
            }
        }

        // Audio picked under request code 3 goes to CutMusicActivity under "audio"; an exception
        // while resolving the path or starting the activity leaves the menu as it is.
        if (requestCode == cutMusicRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = data.getData();
                try {
                    String path = FileUtils.getPath(this, resultUri);
                    Intent intent = new Intent(MenuActivity.this, CutMusicActivity.class);
                    intent.putExtra("audio", path);
                    MenuActivity.this.startActivity(intent);

                } catch (Exception e) {
                }
            }
        }

        // The checks above are separate ifs, so every result also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies asset folders to storage off the main thread; doInBackground delegates to
     * copyAssetFiles and onPostExecute to finishAssetCopy. By default AsyncTask runs tasks one at
     * a time, so several copies started by the permission chain don't overlap.
     */
    public class AssetCopyTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void copyAssetFiles(Void... b) {
            PathHelper.createDirectories();
            try {
                // Each folder is copied only when a known file from it is missing, so repeated
                // runs after each permission grant skip folders that are already on storage.
                if (!FileUtils.exists(PathHelper.getBotherPath("bother/bother1.png"))) {
                    BitmapUtil.copyAssetFolder(MenuActivity.this, MenuActivity.this.getAssets(), "bother", PathHelper.getBotherDir());
                }
                if (!FileUtils.exists(PathHelper.getThemePath("theme1/icon_theme1.png"))) {
                    BitmapUtil.copyAssetFolder(MenuActivity.this, MenuActivity.this.getAssets(), "theme", PathHelper.getThemeDir());
                }
                if (!FileUtils.exists(PathHelper.getSourceAudioPath("clap.mp3"))) {
                    BitmapUtil.copyAssetFolder(MenuActivity.this, MenuActivity.this.getAssets(), "source_audio", PathHelper.getSourceAudioDir());
                }
                if (!FileUtils.exists(PathHelper.getAnimatorPath("d1.png"))) {
                    BitmapUtil.copyAssetFolder(MenuActivity.this, MenuActivity.this.getAssets(), "animator", PathHelper.getAnimatorDir());
                }
                // A .nomedia file tells the Android media scanner not to index the images in that
                // folder.
                PathHelper.createFile(PathHelper.getThemeDir() + "/theme1", ".nomedia");
                PathHelper.createFile(PathHelper.getThemeDir() + "/theme2", ".nomedia");
                PathHelper.createFile(PathHelper.getThemeDir() + "/theme3", ".nomedia");
            }
            catch (Exception e) {
            }

            return null;
        }

        protected void finishAssetCopy(Void b) {
            super.onPostExecute(b);

        }

        @Override
        protected Void doInBackground(Void... params) {
            return this.copyAssetFiles(params);
        }

        @Override
        protected void onPostExecute(Void integer) {
            this.finishAssetCopy(integer);
        }
    }

    /**
     * Rebuilds the frame list in the background, then restarts the animation timer on the main
     * thread.
     */
    public class FrameListTask extends AsyncTask<Void, Integer, Void> {
        int startFrame = 1;
        /**
         * Empties the list and adds the names on the background thread, where tasks run one after
         * another, so a task started right after another never clears the list while it is filled.
         */
        protected Void loadFrameNames(Void... b) {
            if (MenuActivity.this.frameNames != null && MenuActivity.this.frameNames.size() > 0) {
                MenuActivity.this.frameNames.clear();
            }
            // Adds 45 asset paths, animator/d1.png through animator/d45.png; loadAssetBitmap reads
            // them from the APK's assets, not from the copied folder.
            for (int i = 1; i <= 45; ++i) {
                MenuActivity.this.frameNames.add("animator/d" + i + ".png");
            }
            return null;
        }

        /**
         * Runs on the main thread after loadFrameNames. A timer that is still running is cancelled
         * first, so at most one Timer ticks. Example: ticks every 60 ms after a 60 ms delay, so 45
         * frames take 45 x 60 = 2700 ms per loop.
         */
        protected void onFrameListReady(Void b) {
            super.onPostExecute(b);

            // With an empty list no timer is scheduled, and the animation stays on its last frame.
            if (MenuActivity.this.frameNames.size() != 0) {
                if (MenuActivity.this.frameTimerHandle != null) {
                    MenuActivity.this.frameTimerHandle.cancel();
                    MenuActivity.this.frameHandler.removeCallbacksAndMessages(null);
                    MenuActivity.this.frameTimerHandle = null;

                    MenuActivity.this.frameTimer.cancel();
                    MenuActivity.this.frameTimer = null;
                }
                MenuActivity.this.frameIndex = 0;
                MenuActivity.this.frameTimerHandle = new Timer();
                MenuActivity.this.frameTimer = new FrameTimerTask();
                MenuActivity.this.frameTimerHandle.schedule(MenuActivity.this.frameTimer,
                        60, 60);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return this.loadFrameNames(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void integer) {
            this.onFrameListReady(integer);
        }
    }

    /**
     * Runs on the Timer's own thread, where views can't be touched, so it only sends a message to
     * FrameHandler and advances the shared index. The message's what value is not read; the
     * handler uses frameIndex as it is when the message is handled.
     */
    private class FrameTimerTask extends TimerTask {
        @Override
        public void run() {
            MenuActivity.this.frameHandler.sendEmptyMessage(MenuActivity.this.frameIndex);
            ++MenuActivity.this.frameIndex;
        }
    }

    /**
     * Runs on the main thread and decodes one asset bitmap per tick.
     */
    private class FrameHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Once the index has run past the last name it is reset to 0 instead of drawing,
                // which starts the loop again.
                if (MenuActivity.this.frameIndex >= 0 && MenuActivity.this.frameIndex <
                        MenuActivity.this.frameNames.size()) {
                    String asset = MenuActivity.this.frameNames.get(MenuActivity.this.frameIndex);
                    if (MenuActivity.this.frameNames.get(MenuActivity.this.frameIndex).contains(".png")) {
                        Bitmap bitmap = loadAssetBitmap(MenuActivity.this, asset);
                        if (MenuActivity.this.frameView != null) {
                            MenuActivity.this.frameView.setImageBitmap(bitmap);
                        }
                    }
                }
                else {
                    MenuActivity.this.frameIndex = 0;
                }

                // Logs the index on every tick.
                Log.v("Loaing Image: ", "" + MenuActivity.this.frameIndex);
            }
            catch (Exception e) {
                Log.v("Exception in Handler ", e.getMessage());
            }
        }
    }

}
