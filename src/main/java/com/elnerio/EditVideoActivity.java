/*
 * Runs the editing screen that pairs one still picture with an audio track. It builds its panels
 * in code on a root FrameLayout and plays the current audio on a looping MediaPlayer. The user can
 * swap the picture, cut the audio, apply sound effects through ffmpeg, or overlay an animated
 * frame sequence from a theme folder. Shared state lives in the static EditSession: audioPath is
 * the base track, currentAudioPath is what plays and gets saved, imagePath is the shown picture,
 * and theme.link names the frame folder. Effects run applyTheme, then runFfmpegChain, then restart
 * playback; saving runs saveVideo, then SaveVideoTask, then runFfmpegStep, ending in SaveActivity.
 */
package com.elnerio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.ybq.android.spinkit.SpinKitView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.elnerio.collagephoto.CollageHelper;
import com.elnerio.ladyload.JsonHttpClient;
import com.elnerio.model.ThemeItem;
import com.elnerio.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditVideoActivity extends Activity {
    /**
     * Read once in onCreate from the default display. Every panel below is sized as a fraction of
     * these two values. For example, on a 1080x1920 screen the top bar is (int)(0.09*1920) = 172
     * px high and the picture square is 1080 px. They are static, so another instance created
     * later overwrites them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Taken from the KEY_DURATION intent extra in onCreate, with 1 as the fallback when the extra
     * is absent.
     */
    public static float videoDuration = 1;
    ImageView musicIcon;
    FrameLayout saveBar;
    ImageView backButton;
    /**
     * Static, so it outlives this Activity instance. onCreate replaces it with a fresh, reset
     * session and fills all three audio paths from the "audio" extra; the exit dialog's confirm
     * path resets it again before leaving.
     */
    public static EditSession session;
    SeekBar seekBar;
    ImageView playButton, durationIcon;
    public FrameLayout rootLayout;
    MediaPlayer mediaPlayer;
    String outputPath;
    FrameLayout themeMenu;
    FrameLayout aniThemeMenu, themeMenuBar;
    LinearLayout themeRow,  filterRow;
    ImageView frameImage;
    FrameTickTask frameTask;
    FrameLayout videoContainer, frameContainer;
    ImageView videoView;
    com.a.a.a audioVisualizer;
    FrameLayout bottomTabs;
    ImageView themeIcon, aniThemeIcon;
    /**
     * FrameHandler draws a frame only while this is true; otherwise it rewinds frameIndex to 0.
     * addMoreButton clears it before opening ThemeAniActivity, and LoadThemeTask.onPostExecute
     * sets it again when it starts a new frame timer.
     */
    boolean isPlaying = true;
    ArrayList<ThemeItem> themeItems = new ArrayList<ThemeItem>();
	ArrayList<String> framePaths = new ArrayList<String>();
	public ProgressDialog progressDialog;
	/**
	 * onActivityResult tests each request code with its own if, not else-if. These values must
	 * therefore differ from each other and from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, or one
	 * result would run two branches.
	 */
	final int pickRequestCode = 1048577;
	boolean isInitialized = false;
	int clickCount = 0;
	final int cutMusicRequestCode = 4608;
	/**
	 * Starts true, so the first tap on playButton takes the branch that shows the pause icon and
	 * releases the player. The next tap rebuilds the player. Each tap flips the flag at the end of
	 * onClick.
	 */
	boolean isPaused = true;
	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			uiHandler.postDelayed(this, 1); 
		} 
	};
	private Handler uiHandler = new Handler();
	int selectedIndex = 0;
	final int DURATION_REQUEST_CODE = 1;
	final int ADD_THEME_REQUEST_CODE = 3;
	final int ANIMATOR_THEME_REQUEST_CODE = 5;
	final String INDEX_NAME_KEY = "index_name";
	final int SAVE_REQUEST_CODE = 2;

    /**
     * The setup order matters. initBottomTabs, initVideoPlayer, initSeekBar, initTopBar,
     * initThemeMenu and initAniThemeMenu all read screenWidth/screenHeight, so those are set
     * first. initVideoPlayer must run before the com.a.a.a view is added, because it creates both
     * videoContainer and mediaPlayer, which the last lines use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws, so this stays ahead of the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_edit_video);
        Display display = getWindowManager().getDefaultDisplay();               
		// A no-argument Handler binds to the looper of the thread that creates it. Creating it
		// here puts FrameHandler on the main thread, which is what lets handleMessage set bitmaps
		// on frameImage while the Timer thread only sends messages.
		frameHandler = new FrameHandler();
		screenWidth = display.getWidth(); 
        screenHeight = display.getHeight();

        rootLayout = findViewById(R.id.layout_root);
        videoDuration = getIntent().getFloatExtra("KEY_DURATION", 1f);
        // All three audio fields start as the same path. audioPath stays the input for effects and
        // the "none" reset. currentAudioPath is replaced by effect output and is what plays and
        // gets saved. originalAudioPath is set only here.
        session = new EditSession();
        session.reset();
        session.audioPath = getIntent().getStringExtra("audio");
        session.currentAudioPath = getIntent().getStringExtra("audio");
        session.originalAudioPath = getIntent().getStringExtra("audio");
        initBottomTabs();
        initVideoPlayer();
        initSeekBar();
        initTopBar();
        initThemeMenu();
        initAniThemeMenu();

        rootLayout.setBackgroundColor(Color.parseColor("#fafafa"));
        // The com.a.a.a view is laid out full screen width at the bottom of videoContainer and
        // given the player's audio session id. Each player rebuild after onCreate calls setPlayer
        // again with the new id, since a released player's id no longer applies.
        audioVisualizer = new com.a.a.a(this);
        audioVisualizer.setColor(Color.parseColor("#19eac5"));
        audioVisualizer.setDensity(70f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        audioVisualizer.setLayoutParams(params);
        videoContainer.addView(audioVisualizer);
        audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
    }

  	private Timer frameTimer;
	private int frameIndex;
	private FrameHandler frameHandler;
	
	/**
	 * Runs on the main thread and ignores msg.what: it always reads the shared frameIndex field
	 * that FrameTickTask advances on the Timer thread. When the index runs past the last path, or
	 * isPlaying is false, the index goes back to 0 and nothing is drawn on that tick. This makes
	 * the sequence loop: with 4 paths, indices 0 to 3 are shown, then 4 rewinds to 0.
	 */
	private class FrameHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if (frameIndex < 0 || frameIndex >= framePaths.size() || !isPlaying) {
					frameIndex = 0;
				} else {
					// Paths containing ".png" are decoded straight from disk; anything else goes
					// through CollageHelper.loadBitmap. LoadThemeTask only ever adds d<i>.png
					// paths, so its frames take the first branch. A null frameImage skips the draw
					// without stopping the cycle.
					if (framePaths.get(frameIndex).contains(".png")) {
						Bitmap bm = BitmapFactory.decodeFile(framePaths.get(frameIndex));
						if (frameImage!=null) {
							frameImage.setImageBitmap(bm);
						}
					} else {
						Bitmap bm = CollageHelper.loadBitmap(framePaths.get(frameIndex));
						if (frameImage!=null) {
							frameImage.setImageBitmap(bm);
						} 
					}
				}
				Log.v("Loaing Image: ", "" + frameIndex);
			} catch (Exception e) {
				Log.v("Exception in Handler ", e.getMessage());
			}
		}
	}
	
	/**
	 * Runs on the Timer thread every 60 ms (about 16 frames a second) once LoadThemeTask schedules
	 * it. It touches no views. It only posts a message to FrameHandler and bumps the shared index,
	 * leaving all drawing to the main thread.
	 */
	private class FrameTickTask extends TimerTask {
		@Override
		public void run() {
			frameHandler.sendEmptyMessage(frameIndex);
			frameIndex = frameIndex + 1;
		}
	}
  	
    /**
     * Cancels the frame timer and drops any queued frame messages, so no tick reaches views that
     * are about to be released. releaseView then clears drawables and children down the whole tree
     * from rootLayout, and the AdSession singleton is released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameTimer!=null) {
			frameTimer.cancel();
			frameHandler.removeCallbacksAndMessages(null);
			frameTimer = null;
		}
        releaseView(rootLayout);
        AdSession.getInstance(this).release();

    }

    /**
     * Builds the picture panel below the bottom tabs. On a 1080x1920 screen its top is 1080 +
     * 172.8 + 172.8, which is 1425 px, and its height is 1920 - 172.8 - 1080 - 230.4, which is 436
     * px. The row inside is H - 0.18H - W = 494 px high. It starts invisible and is toggled by
     * musicIcon.
     */
    public void initThemeMenu() {
       themeMenu = FileUtils.createLayout(this, 0,
                (int) (screenWidth + screenHeight * 0.09f + screenHeight * 0.09),
                screenWidth, (int) (screenHeight - screenHeight * 0.09 - screenWidth - screenHeight * 0.12));
        rootLayout.addView(themeMenu);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        themeRow = new LinearLayout(this);
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight - screenHeight * 0.18 - screenWidth));
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        themeRow.setLayoutParams(params);
        scroll.addView(themeRow);
        themeMenu.addView(scroll);
        themeMenu.setVisibility(View.INVISIBLE);

        // Row order is pick button, saved "bother" pictures, then download button.
        // onActivityResult rebuilds themeRow in this same order after ThemeActivity returns.
        addPickButton(themeRow, R.drawable.icon_none, 0);
        addBotherThemes(themeRow);
        addDownloadButton(themeRow);

        // Placed at 0.08H + W + 0.13H, which is 1483 px on a 1080x1920 screen, with height 0.13H
        // (249 px). It starts invisible, and the tab listeners hide it again on each tap.
        themeMenuBar = FileUtils.createLayout(this, 0,
                (int) (screenHeight * 0.08 + screenWidth + screenHeight * 0.13), screenWidth, (int) (screenHeight * 0.13));
        themeMenuBar.setBackgroundColor(Color.parseColor("#a0b1b6"));
        rootLayout.addView(themeMenuBar);
        themeMenuBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the effects panel directly under the bottom tabs: its top is 0.18H + W (1425 px on
     * 1080x1920) and its height runs to the screen bottom. Unlike themeMenu it stays visible from
     * the start, which matches the pressed icon initBottomTabs loads for aniThemeIcon.
     */
    public void initAniThemeMenu() {
        aniThemeMenu = FileUtils.createLayout(this, 0,
                (int) (screenHeight * 0.18 + screenWidth), screenWidth, (int) (screenHeight - screenHeight * 0.18 - screenWidth));
        rootLayout.addView(aniThemeMenu);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        filterRow = new LinearLayout(this);
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight - screenHeight * 0.18 - screenWidth));
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        filterRow.setLayoutParams(params);
        scroll.addView(filterRow);
        aniThemeMenu.addView(scroll);

        // Order is more button, "none" button, then the locally stored theme folders.
        // ThemeListTask then fetches the remote list in the background. onActivityResult repeats
        // this whole sequence after ThemeAniActivity returns.
        addMoreButton(filterRow);
        addNoneButton(filterRow, R.drawable.icon_none, 0);
        addLocalThemes(filterRow);
        new ThemeListTask(this).execute();
    }

    /**
     * Adds a square cell 0.16H wide (307 px on a 1920-high screen). A tap releases the player and
     * clears isPlaying before opening ThemeAniActivity, so audio and frame drawing stop while that
     * screen is on top. onResume then builds a new player when the user comes back.
     */
    public void addMoreButton(LinearLayout row) {
        FrameLayout more = CollageHelper.createFrameLayout(this, 0, 0, (int) (screenHeight * 0.16), (int) (screenHeight * 0.16));
        ImageView image = CollageHelper.createImageView(this, 0, 0, (int) (screenHeight * 0.16), (int) (screenHeight * 0.16));
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_more.png")).into(image);
        more.addView(image);
        row.addView(more);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isPlaying = false;
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                } catch (Exception e) {
                }
                Intent intent = new Intent(EditVideoActivity.this, ThemeAniActivity.class);
                startActivityForResult(intent, ANIMATOR_THEME_REQUEST_CODE);
            }
        });
    }

    /**
     * The res and index parameters are not read. A tap undoes any effect by making the base
     * audioPath current again. The old player is released before the new one is built, so two
     * players never play at once. The new session id goes to the com.a.a.a view. Any failure in
     * setup is swallowed, leaving no player playing.
     */
    public void addNoneButton(LinearLayout row, int res, int index) {
        FrameLayout btnlayout = CollageHelper.createFrameLayout(this, 0, 0, (int) (screenHeight * 0.16), (int) (screenHeight * 0.16));
        ImageView image = CollageHelper.createImageView(this, 0, 0, (int) (screenHeight * 0.16), (int) (screenHeight * 0.16));
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_none2.png")).into(image);
        btnlayout.addView(image);
        row.addView(btnlayout);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(session.audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    session.currentAudioPath = session.audioPath;
                    audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * mkdir makes sure the theme folder exists before it is listed. Entries whose names contain
     * "_MA" or "nomedia" are deleted. Any other entry becomes a button only if it holds a matching
     * icon. For example, folder "theme3" is shown only when theme3/icon_theme3.png exists, and
     * tapping it calls applyTheme("theme3").
     */
    public void addLocalThemes(LinearLayout row) {
        String savePath = PathHelper.getThemeFolder();
        File f = new File(savePath);
        f.mkdir();

        File files[] = f.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                if (fileName.contains("_MA") || fileName.contains("nomedia")) {
                    FileUtils.delete(files[i]);
                } else {
                    String filePath = files[i].getPath() + "/icon_" + fileName + ".png";
                    boolean fileExisted = FileUtils.exists(filePath);
                    if (fileExisted) {
                        addThemeItem(row, fileName, files[i].getPath());
                    }
                }
            }
        }
    }

    /**
     * Only names containing "bother" and ".png" or ".jpg" are considered. A thumbnail is kept only
     * when a full picture with the same name exists under getImagePath. Otherwise the thumbnail is
     * deleted along with a companion file. For "bother3.png" that companion is "bother3_tst". For
     * a .jpg the ".png" replace does nothing, so "bother3.jpg" pairs with "bother3.jpg_tst".
     */
    public void addBotherThemes(LinearLayout row) {
        String savepath = PathHelper.getThumbFolder();
        File f = new File(savepath);
        f.mkdir();

        File files[] = f.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                String filename = files[i].getName();
                if (filename.contains("bother")) {
                    if (filename.contains(".png") || filename.contains(".jpg")) {
                        String picturePath = files[i].getParent() + "/" + filename;
                        boolean fileExisted = FileUtils.exists(PathHelper.getImagePath("" + filename));
                        boolean fileThumb = FileUtils.exists(picturePath);
                        if (fileExisted && fileThumb) {
                            addBotherItem(row, picturePath, files[i].getPath());
                        } else {
                            FileUtils.delete(new File(files[i].getPath()));
                            String nomedia = filename.replace(".png", "") + "_tst";
                            FileUtils.delete(new File(PathHelper.getImagePath(nomedia)));
                        }
                    }
                }

            }
        }
    }

    /**
     * The icon is narrower than its cell: 0.16H * 300/368, which is 250 px against a 307 px cell
     * on a 1920-high screen. A tap passes the folder name to applyTheme, so only folders named
     * theme1 to theme10 produce an effect.
     */
    public void addThemeItem(LinearLayout row, String fileName, String path) {
        FrameLayout btnlayout = CollageHelper.createFrameLayout(this, 0, 0, (int) (screenHeight * 0.16), (int) (screenHeight * 0.16));

        ImageView image = CollageHelper.createImageView(this, 0, 0, (int) (screenHeight * 0.16 * 300f / 368f), (int) (screenHeight * 0.16));
        Glide.with(EditVideoActivity.this).load(path + "/icon_" + fileName + ".png").into(image);
        btnlayout.addView(image);
        row.addView(btnlayout);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                applyTheme(fileName);
            }
        });
    }

    /**
     * Each themeN name has its own if block; any other name falls through all of them and does
     * nothing. Every block reads session.audioPath, the base track, not currentAudioPath, so a new
     * effect replaces the last one instead of stacking on it. Every block writes to a temp file
     * named after the base file, releases the player, shows a progress dialog and hands the
     * commands to runFfmpegChain, which starts a new player when done.
     */
    public void applyTheme(String name) {

        // asetrate relabels the sample rate, so pitch and speed change together; atempo=0.5 then
        // halves the tempo without changing pitch. Commands are split on single spaces, so each
        // filter graph must stay one space-free token.
        if (name.equals("theme10")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex asetrate=r=12K,atempo=0.5 " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }



        // rain.mp3 is copied from the source_audio assets only when it is missing, and any copy
        // error is swallowed. Both durations are in milliseconds from getMediaDuration. Which mix
        // runs depends on whether the background is at least as long as the current recording.
        if (name.equals("theme9")) {
            try {
                if (!FileUtils.exists(PathHelper.getSoundPath("rain.mp3"))) {
                    CollageHelper.copyAssets(this, getAssets(), "source_audio", PathHelper.getSoundFolder());

                }
            } catch (Exception e) {
            }
            long originalDuration = getMediaDuration(session.currentAudioPath);
            long themeDuration = getMediaDuration(PathHelper.getSoundPath("rain.mp3"));
            if (originalDuration <= themeDuration) {
                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                // amix with duration=shortest ends the mix when the shorter input ends. In this
                // branch that is the recording, so the output keeps the recording's length. The
                // recording is mixed at half volume and the rain at 0.3.
                String command = "-i " + session.audioPath + " -i " + PathHelper.getSoundPath("rain.mp3") + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.3[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }else{
                // repeat the sound until it is at least as long as the recording
                int i=1;
                boolean flag = true;
                // Finds the smallest repeat count i, starting at 2, with i*themeDuration >=
                // originalDuration. For example, a 25 000 ms recording with a 10 000 ms sound
                // gives i=2 (20 000, too short), then i=3 (30 000), and the loop stops at 3. The
                // product is long because themeDuration is long.
                do{
                    i++;
                    if(i*themeDuration >= originalDuration)
                        flag = false;
                }while(flag);

                // Builds ffmpeg's concat protocol input, with i copies of the same path joined by
                // "|". For i=3 it reads "concat:P|P|P". The join command below writes those copies
                // end to end with -c copy, so nothing is re-encoded.
                String aAudio = "concat:"+ PathHelper.getSoundPath("rain.mp3");
                for(int j=2;j<=i;j++)
                {
                    aAudio = aAudio +"|"+PathHelper.getSoundPath("rain.mp3");
                }

                String f = new File(PathHelper.getSoundPath("rain.mp3")).getName();
                String finalMer = PathHelper.getTempPath("finalMer"+f);
                String[] join = {"-i",aAudio,"-c","copy",finalMer};

                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                String command = "-i " + session.audioPath + " -i " + finalMer + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.2[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                // The join is added before the mix because the mix reads finalMer as its second
                // input. runFfmpegChain starts each command only from the previous one's onFinish,
                // so the file is written before it is read. Only outputfile becomes the playing
                // audio.
                cmds.add(join);
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }
        }

        // Two atempo stages of 0.5 multiply to a quarter of the original tempo while keeping the
        // pitch. The output has about four times the length.
        if (name.equals("theme8")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex atempo=0.5,atempo=0.5 " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

        // Same flow as theme9 with dance.mp3. The background is mixed at 0.3 when it already
        // covers the recording, and at 0.1 when it has to be repeated.
        if (name.equals("theme7")) {
            try {
                if (!FileUtils.exists(PathHelper.getSoundPath("dance.mp3"))) {
                    CollageHelper.copyAssets(this, getAssets(), "source_audio", PathHelper.getSoundFolder());

                }
            } catch (Exception e) {
            }
            long originalDuration = getMediaDuration(session.currentAudioPath);
            long themeDuration = getMediaDuration(PathHelper.getSoundPath("dance.mp3"));
            if (originalDuration <= themeDuration) {
                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                String command = "-i " + session.audioPath + " -i " + PathHelper.getSoundPath("dance.mp3") + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.3[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }else{
                int i=1;
                boolean flag = true;
                do{
                    i++;
                    if(i*themeDuration >= originalDuration)
                        flag = false;
                }while(flag);

                String aAudio = "concat:"+ PathHelper.getSoundPath("dance.mp3");
                for(int j=2;j<=i;j++)
                {
                    aAudio = aAudio +"|"+PathHelper.getSoundPath("dance.mp3");
                }

                String f = new File(PathHelper.getSoundPath("dance.mp3")).getName();
                String finalMer = PathHelper.getTempPath("finalMer"+f);
                String[] join = {"-i",aAudio,"-c","copy",finalMer};

                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                String command = "-i " + session.audioPath + " -i " + finalMer + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.1[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                cmds.add(join);
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }
        }

        // Same flow as theme9 with clap.mp3. Here the background volume is 0.1 in both branches,
        // against 0.5 for the recording.
        if (name.equals("theme6")) {
            try {
                if (!FileUtils.exists(PathHelper.getSoundPath("clap.mp3"))) {
                    CollageHelper.copyAssets(this, getAssets(), "source_audio", PathHelper.getSoundFolder());
                    
                }
            } catch (Exception e) {
            }
            long originalDuration = getMediaDuration(session.currentAudioPath);
            long themeDuration = getMediaDuration(PathHelper.getSoundPath("clap.mp3"));
            if (originalDuration <= themeDuration) {
                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                String command = "-i " + session.audioPath + " -i " + PathHelper.getSoundPath("clap.mp3") + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.1[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }else{
                int i=1;
                boolean flag = true;
                do{
                    i++;
                    if(i*themeDuration >= originalDuration)
                        flag = false;
                }while(flag);

                String aAudio = "concat:"+ PathHelper.getSoundPath("clap.mp3");
                for(int j=2;j<=i;j++)
                {
                    aAudio = aAudio +"|"+PathHelper.getSoundPath("clap.mp3");
                }

                String f = new File(PathHelper.getSoundPath("clap.mp3")).getName();
                String finalMer = PathHelper.getTempPath("finalMer"+f);
                String[] join = {"-i",aAudio,"-c","copy",finalMer};

                String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
                String command = "-i " + session.audioPath + " -i " + finalMer + " -filter_complex [0:0]volume=0.5" + "[a];[1:0]volume=0.1[b];[a][b]amix=inputs=2:duration=shortest -c:a libmp3lame -q:a 4 " + outputfile;
                ArrayList<String[]> cmds = new ArrayList<String[]>();
                cmds.add(join);
                cmds.add(command.split(" "));
                progressDialog = ProgressDialog.show(this, "Applying..", "", true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                runFfmpegChain(0, cmds, outputfile);
            }
        }

        // Three identical aecho stages are applied in series, then the sample rate is relabelled
        // to 6K and the tempo scaled by 0.7. Each step works on the previous step's output in the
        // same filter graph.
        if (name.equals("theme5")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex aecho=0.8:0.88:6:0.4,aecho=0.8:0.88:6:0.4,aecho=0.8:0.88:6:0.4,asetrate=r=6K,atempo=0.7 " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

        // The tempo factors multiply to 0.5 * 0.5 * 0.7 = 0.175 before asetrate relabels the rate
        // to 6K. theme3 below differs only in using 12K.
        if (name.equals("theme4")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex atempo=0.5,atempo=0.5,atempo=0.7,asetrate=r=6K " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

        if (name.equals("theme3")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex atempo=0.5,atempo=0.5,atempo=0.7,asetrate=r=12K " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

        // A single asetrate stage; theme1 below is the same with 12K instead of 6K.
        if (name.equals("theme2")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex asetrate=r=6K " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

        if (name.equals("theme1")) {
            String outputfile = PathHelper.getTempPath(new File(session.audioPath).getName());
            String command = "-i " + session.audioPath + " -filter_complex asetrate=r=12K " + outputfile;
            ArrayList<String[]> cmds = new ArrayList<String[]>();
            cmds.add(command.split(" "));
            progressDialog = ProgressDialog.show(this, "Applying..", "", true);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            runFfmpegChain(0, cmds, outputfile);
        }

    }

    /**
     * The cell is 0.13H and the button inside it 0.12H, on a layout from
     * FileUtils.createItemLayout. A tap opens the system image chooser through pickImage. The
     * index parameter is not read.
     */
    public void addPickButton(LinearLayout row, int res, int index) {
        FrameLayout btnlayout = FileUtils.createItemLayout(this, 0, 0, (int) (screenHeight * 0.13), (int) (screenHeight * 0.13));
        Button pickButton = FileUtils.createButton(this, 0, 0, (int) (screenHeight * 0.12), (int) (screenHeight * 0.12));
        pickButton.setBackgroundResource(res);
        btnlayout.addView(pickButton);
        row.addView(btnlayout);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
    }

    /**
     * The chosen image comes back through onActivityResult under pickRequestCode. That branch
     * starts a 1:1 crop, and the cropped file then arrives under CropImage's own request code.
     */
    public void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), pickRequestCode);
    }

    /**
     * Stacks a white square, the image view and a centred spinner in one cell. Glide loads a
     * 150x150 bitmap into the image and hides the spinner only when it arrives; if loading fails,
     * the spinner stays. A tap shows path in the main picture view and records it as
     * session.imagePath, which SaveVideoTask later decodes.
     */
    public void addBotherItem(LinearLayout row, String pictureFile, String path) {
        FrameLayout btnlayout = FileUtils.createItemLayout(this, 0, 0, (int) (screenHeight * 0.13), (int) (screenHeight * 0.13));
        FrameLayout frame = FileUtils.createInnerLayout(this, 0, 0, (int) (screenHeight * 0.12), (int) (screenHeight * 0.12));
        frame.setBackgroundColor(Color.parseColor("#ffffff"));
        btnlayout.addView(frame);

        final ImageView image = FileUtils.createImageView(this, 0, 0, (int) (screenHeight * 0.12), (int) (screenHeight * 0.12));

        btnlayout.addView(image);
        final SpinKitView spinKitView = new SpinKitView(this);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams((int) (screenHeight * 0.07), (int) (screenHeight * 0.07));
        spinnerParams.gravity = Gravity.CENTER;
        spinKitView.setLayoutParams(spinnerParams);
        com.github.b.a.a.c.o sprite = new com.github.b.a.a.c.o();
        spinKitView.setIndeterminateDrawable(sprite);
        btnlayout.addView(spinKitView);
        Glide.with(EditVideoActivity.this).load(pictureFile).asBitmap().into(new SimpleTarget<Bitmap>(150, 150) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                image.setImageBitmap(bitmap);
                spinKitView.setVisibility(View.INVISIBLE);
            }
        });
        row.addView(btnlayout);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Glide.with(EditVideoActivity.this).load(path).into(videoView);
                session.imagePath = path;
            }
        });
    }

    /**
     * Opens ThemeActivity, and onActivityResult rebuilds themeRow when it returns OK, so newly
     * stored pictures show up. The download icon's size is set after it is added, through its
     * layout params: 0.06H, which is 115 px on a 1920-high screen.
     */
    public void addDownloadButton(LinearLayout row) {
        FrameLayout btnlayout = FileUtils.createItemLayout(this, 0, 0, (int) (screenHeight * 0.15), (int) (screenHeight * 0.15));
        Button downloadButton = FileUtils.createButton(this, 0, 0, (int) (screenHeight * 0.12), (int) (screenHeight * 0.12));
        downloadButton.setBackgroundColor(Color.parseColor("#269bd8"));
        btnlayout.addView(downloadButton);
        row.addView(btnlayout);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditVideoActivity.this, ThemeActivity.class);
                startActivityForResult(intent, ADD_THEME_REQUEST_CODE);
            }
        });
        ImageView download = new ImageView(this);
        download.setBackgroundResource(R.drawable.icon_download_online);
        FrameLayout.LayoutParams downloadParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadParams.gravity = Gravity.CENTER;
        download.setLayoutParams(downloadParams);
        btnlayout.addView(download);
        download.getLayoutParams().width = (int) (screenHeight * 0.06);
        download.getLayoutParams().height = (int) (screenHeight * 0.06);
    }

    /**
     * Walks the view tree depth first. It detaches background callbacks, clears ImageView
     * drawables, then removes each group's children once they have been released. AdapterView
     * subclasses are neither walked nor emptied, since AdapterView does not support removeAllViews
     * and throws if it is called. A null view is ignored.
     */
    protected void releaseView(View view) {
        if (view != null) {
            if (view.getBackground() != null)
                view.getBackground().setCallback(null);
            if (view instanceof ImageView) {
                ImageView mImageView = (ImageView) view;               
                mImageView.setImageDrawable(null);
            }
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View mView = ((ViewGroup) view).getChildAt(i);
                    releaseView(mView);
                }
                if (!(view instanceof AbsSpinner || view instanceof AbsListView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    /**
     * The picture square sits just below the top bar at 0.09H and is screenWidth on each side.
     * frameContainer is added after videoView, so theme frames draw on top of the picture. The
     * player starts from currentAudioPath inside a swallowing try. If the base audio file does not
     * exist, the Activity shows a toast and finishes.
     */
    public void initVideoPlayer() {
        videoContainer = FileUtils.createLayout(this, 0, (int) (screenHeight * 0.09), screenWidth, screenWidth);
        videoContainer.setBackgroundColor(Color.BLUE);
        rootLayout.addView(videoContainer);
        videoView = CollageHelper.createImageView(this, 0, 0, screenWidth, screenWidth);

        videoContainer.addView(videoView);
        frameContainer = CollageHelper.createFrameLayout(this, 0, 0, screenWidth, screenWidth);
        videoContainer.addView(frameContainer);
        Glide.with(EditVideoActivity.this).load(PathHelper.getImagePath("bother1.jpg")).into(videoView);
        session.imagePath = PathHelper.getImagePath("bother1.jpg");
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(session.currentAudioPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
        }
        if (!FileUtils.exists(session.audioPath)) {
            Toast.makeText(this, "Video can't create", Toast.LENGTH_SHORT).show();
            finish();
        }
    }



	
	/**
	 * Back does not finish directly; it always asks through showExitDialog. The top bar's back
	 * button uses the separate showConfirmExit dialog instead.
	 */
	@Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * The dialog is 0.9 of the screen width, with height one third of that: 972x324 on a 1080-wide
     * screen. Both touch listeners return true so they receive ACTION_UP after ACTION_DOWN. On the
     * confirm button, ACTION_UP resets the session, deletes the temp and image folders, and opens
     * MenuActivity in a cleared task.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);
        Window window = dialog.getWindow();
        window.setLayout((int) (screenWidth * 0.9), (int) ((screenWidth * 0.9) / 3.0));
        FrameLayout.LayoutParams params;
        int dialogWidth = (int) (screenWidth * 0.9);
        int dialogHeight = (int) ((screenWidth * 0.9) / 3.0);
        FrameLayout dv = dialog.findViewById(R.id.layout_root_dialog);
        dv.setBackgroundColor(Color.parseColor("#ffffff"));
        FrameLayout titleBar = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(dialogWidth, (int) (dialogHeight * 0.2));
        params.gravity = Gravity.TOP;
        titleBar.setLayoutParams(params);
        titleBar.setBackgroundColor(Color.parseColor("#ece8ed"));
        dv.addView(titleBar);
        TextView tv_exit = new TextView(this);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.LEFT|Gravity.TOP;
        params.leftMargin=(int)(dialogWidth*0.05);
        tv_exit.setLayoutParams(params);
        tv_exit.setText("Exit without save?");
        tv_exit.setTextColor(Color.parseColor("#484747"));
        tv_exit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        dv.addView(tv_exit);
        final FrameLayout b1 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(dialogWidth / 2, (int) (dialogHeight * 0.4));
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        b1.setLayoutParams(params);
        dv.addView(b1);
        ImageView bt1 = FileUtils.createImageView(this, 0, 0,
                (int) (dialogHeight * 0.23), (int) (dialogHeight * 0.23));
        bt1.setBackgroundResource(R.drawable.icon_cancel);
        b1.addView(bt1);
        b1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        b1.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    case MotionEvent.ACTION_UP:
                        b1.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        break;
                }
                return true;
            }
        });
        final FrameLayout b2 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(dialogWidth / 2, (int) (dialogHeight * 0.4));
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        b2.setLayoutParams(params);
        dv.addView(b2);
        ImageView bt2 = FileUtils.createImageView(this, 0, 0,(int) (dialogHeight * 0.23), (int) (dialogHeight * 0.23));
        bt2.setBackgroundResource(R.drawable.icon_ok);
        b2.addView(bt2);
        b2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        b2.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    case MotionEvent.ACTION_UP:
                       	b2.setBackgroundColor(Color.parseColor("#ffffff"));
                       	dialog.dismiss();
                       	session.reset();
               			FileUtils.delete(new File(PathHelper.getTempFolder()));
               			FileUtils.delete(new File(PathHelper.getImageFolder()));
                       	Intent i = new Intent(EditVideoActivity.this, MenuActivity.class);
                       	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       	startActivity(i);
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Four equal cells across the bar, each screenWidth/4 wide. The icon height uses left-to-right
     * integer math: 1080/4 = 270, then 270*200 = 54000, then 54000/500 = 108 px. Cells are placed
     * by gravity: p1 at the left, p2 at the left with a quarter-width margin, p3 at the right with
     * a quarter-width margin, and p4 at the right.
     */
    public void initBottomTabs() {
        bottomTabs = FileUtils.createLayout(this, 0, (int) (screenWidth + screenHeight * 0.09),
                screenWidth, (int) (screenHeight * 0.09));
        bottomTabs.setBackgroundColor(Color.parseColor("#fafafa"));
        rootLayout.addView(bottomTabs);
        FrameLayout.LayoutParams params;
        FrameLayout tabLine = CollageHelper.createLineLayout(this, 0, 0, screenWidth, 2);
        tabLine.setBackgroundColor(Color.parseColor("#fa1581"));
        bottomTabs.addView(tabLine);

        FrameLayout p1 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, (int) (screenHeight * 0.09));
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        p1.setLayoutParams(params);
        durationIcon = new ImageView(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER;
        durationIcon.setLayoutParams(params);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_duration.png")).into(durationIcon);

        p1.addView(durationIcon);
        bottomTabs.addView(p1);

        FrameLayout p2 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        params.leftMargin = screenWidth / 4;
        p2.setLayoutParams(params);
        themeIcon = new ImageView(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER;
        themeIcon.setLayoutParams(params);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_theme.png")).into(themeIcon);

        p2.addView(themeIcon);
        bottomTabs.addView(p2);
        // Despite the icon it shows, this cell opens CutMusicActivity with the current audio. It
        // first resets the other icons and hides both panels. onActivityResult takes the
        // "linkAudio" extra as the new base and current audio.
        p2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_duration.png")).into(durationIcon);
                        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_ani_theme.png")).into(aniThemeIcon);
                        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music.png")).into(musicIcon);
                        themeMenu.setVisibility(View.INVISIBLE);
                        aniThemeMenu.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(EditVideoActivity.this, CutMusicActivity.class);
                        intent.putExtra("audio", session.currentAudioPath);
                        startActivityForResult(intent, cutMusicRequestCode);
                        break;
                }
                return true;
            }
        });

        FrameLayout p3 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        params.rightMargin = screenWidth / 4;
        p3.setLayoutParams(params);
        aniThemeIcon = new ImageView(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER;
        aniThemeIcon.setLayoutParams(params);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_ani_theme_press.png")).into(aniThemeIcon);

        p3.addView(aniThemeIcon);
        bottomTabs.addView(p3);
        // Hides the picture panel and its bar, then toggles the effects panel and swaps
        // aniThemeIcon between its normal and pressed images. The other icons are reset first. Any
        // exception inside is swallowed.
        p3.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
             
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    	try{
                        	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_theme.png")).into(themeIcon);
                        	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_duration.png")).into(durationIcon);
                        	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music.png")).into(musicIcon);
	                       	themeMenuBar.setVisibility(View.INVISIBLE);	                       
	                       	themeMenu.setVisibility(View.INVISIBLE);
	                        if (aniThemeMenu.getVisibility() == View.VISIBLE) {
	                        	aniThemeMenu.setVisibility(View.INVISIBLE);
	                        	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_ani_theme.png")).into(aniThemeIcon);
	                        }else{
	                        	aniThemeMenu.setVisibility(View.VISIBLE);
	                        	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_ani_theme_press.png")).into(aniThemeIcon);
	                        }                      
                        }catch(Exception e){
                        	
                        }
                        break;
                }
                return true;
            }
        });

        FrameLayout p4 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        p4.setLayoutParams(params);
        musicIcon = new ImageView(this);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music.png")).into(musicIcon);

        params = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth / 4 * 200 / 500);
        params.gravity = Gravity.CENTER;
        musicIcon.setLayoutParams(params);
        p4.addView(musicIcon);
        // This listener is on the icon itself, not on its p4 cell, so only touches on the image
        // react. It also loads the pressed image into themeIcon, unlike the other tab listeners.
        musicIcon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_ani_theme.png")).into(aniThemeIcon);
                    	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_theme_press.png")).into(themeIcon);
                    	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_duration.png")).into(durationIcon);
                    	Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music.png")).into(musicIcon);
                    	// Read before the panels are hidden, so a second tap closes the open panel.
                    	boolean open = themeMenu.getVisibility() == View.VISIBLE;
                       	themeMenu.setVisibility(View.INVISIBLE);
	                    themeMenuBar.setVisibility(View.INVISIBLE);
                    	aniThemeMenu.setVisibility(View.INVISIBLE);                    	
                       	if (!open) {
                       		themeMenu.setVisibility(View.VISIBLE);
                       		Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music_press.png")).into(musicIcon);

                       	}else{
                       		themeMenu.setVisibility(View.INVISIBLE);
                       		Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon_menu/icon_music.png")).into(musicIcon);
                       	}                     	
                        break;
                }
                return true;
            }
        });

        bottomTabs.addView(p4);
    }

    /**
     * The save button keeps its image's aspect ratio: height 0.057H (109 px on a 1920-high screen)
     * and width height*450/224, which is 219 px. The save icon opens showSaveDialog on ACTION_UP.
     * The back button sits 1/30 of the width from the left edge and opens showConfirmExit.
     */
    public void initTopBar() {
        saveBar = FileUtils.createLayout(this, 0, 0,
                screenWidth, (int) (screenHeight * 0.09));
        saveBar.setBackgroundColor(Color.parseColor("#ffffff"));
        rootLayout.addView(saveBar);
        FrameLayout save = CollageHelper.createButtonLayout(this, (int) (screenWidth * 0.02), 0, (int) (screenHeight * 0.057 * 450f / 224f), (int) (screenHeight * 0.057));
        saveBar.addView(save);

        ImageView iv_save = new ImageView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (screenHeight * 0.057 * 450f / 224f), (int) (screenHeight * 0.057));
        params.gravity = Gravity.CENTER;
        iv_save.setLayoutParams(params);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon/icon_save_blue.png")).into(iv_save);
        save.addView(iv_save);
            iv_save.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            showSaveDialog();
                            break;
                    }
                    return true;
                }
            });

        backButton = new ImageView(this);
        Glide.with(EditVideoActivity.this).load(Uri.parse("file:///android_asset/icon/icon_back_cirle.png")).into(backButton);
        params = new FrameLayout.LayoutParams(
                (int) (screenHeight * 0.06), (int) (screenHeight * 0.06));
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.leftMargin = screenWidth/30;
        backButton.setLayoutParams(params);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmExit();

            }
        });
        saveBar.addView(backButton);

    }

    /**
     * The dialog is 0.94 of the screen width, with height width/2.2: 1015x461 on a 1080-wide
     * screen. The black line sits at 48% of the height, and the two buttons share the bottom
     * third. The "Exit" text dismisses on any touch event, while the two buttons act only on
     * ACTION_UP.
     */
    public void showSaveDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);
        Window window = dialog.getWindow();
        window.setLayout((int) (screenWidth * 0.94), (int) ((screenWidth * 0.94) / 2.2));
        FrameLayout.LayoutParams params;
        int w = (int) (screenWidth * 0.94);
        int h = (int) ((screenWidth * 0.94) / 2.2);
        FrameLayout dv = dialog.findViewById(R.id.layout_root_dialog);
        dv.setBackgroundColor(Color.parseColor("#ffffff"));
        FrameLayout line = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(w, 2);
        params.gravity = Gravity.TOP;
        params.topMargin = (int) (h * 0.48);
        line.setLayoutParams(params);
        line.setBackgroundColor(Color.parseColor("#000000"));
        dv.addView(line);
        TextView tv_exit = new TextView(this);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = (int) (h * 0.1);
        tv_exit.setLayoutParams(params);
        tv_exit.setText("Exit");
        tv_exit.setTextColor(Color.parseColor("#484747"));
        tv_exit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        dv.addView(tv_exit);
        tv_exit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialog.dismiss();
                return false;
            }
        });
        final FrameLayout b1 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(w / 2, h / 3);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        b1.setLayoutParams(params);
        dv.addView(b1);
        ImageView bt1 = FileUtils.createIconView(this, 0, 0, (int) (h * 0.22 * 190f / 160f), (int) (h * 0.22));
        bt1.setBackgroundResource(R.drawable.icon_save_audio);
        b1.addView(bt1);
        b1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        b1.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    case MotionEvent.ACTION_UP:
                        b1.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        // The saved copy is named with FileUtils.getFilePrefix() in front of the
                        // current audio file's name. SaveActivity receives that same save-folder
                        // path, so the two must be built the same way.
                        String saveName = FileUtils.getFilePrefix() + new File(session.currentAudioPath).getName();
                       
                        FileUtils.copyFile(session.currentAudioPath, PathHelper.getSaveFolder(), saveName);
                        // Deletes the image folder
                        FileUtils.delete(new File(PathHelper.getImageFolder()));
                        Intent i = new Intent(EditVideoActivity.this, SaveActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("KEY_LINK_VIDEO", PathHelper.getSaveFolder() + "/" + saveName);
                        startActivity(i);
                        break;
                }
                return true;
            }
        });
        final FrameLayout b2 = new FrameLayout(this);
        params = new FrameLayout.LayoutParams(w / 2, h / 3);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        b2.setLayoutParams(params);
        dv.addView(b2);
        ImageView bt2 = FileUtils.createIconView(this, 0, 0, (int) (h * 0.22 * 190 / 160f), (int) (h * 0.22));
        bt2.setBackgroundResource(R.drawable.icon_save_video);
        b2.addView(bt2);
        b2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        b2.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    case MotionEvent.ACTION_UP:
                        b2.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        // Audio export copies a file at once, but video export runs saveVideo.
                        // That path builds a still image in the background and two ffmpeg steps
                        // before SaveActivity opens.
                        saveVideo();
                        break;
                }
                return true;
            }
        });
        dialog.show();

    }

    public void showConfirmExit() {

        // Reached only from the top bar's back button. Its Yes path goes to MyVideoActivity
        // without resetting the session or deleting any folder, unlike the confirm path of
        // showExitDialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        // The dialog is not cancelable, so only Yes or No closes it. Yes opens MyVideoActivity in
        // a cleared task.
        dialog.setCancelable(false);
        TextView txt = dialog.findViewById(R.id.message);
        TextView title = dialog.findViewById(R.id.title);
        Button btn = dialog.findViewById(R.id.button2);
        Button next_button = dialog.findViewById(R.id.next_button);
        title.setText(styleTitle("Exit Without Save"));
        txt.setText("Confirm Exit ?");
        dialog.show();
        btn.setText(styleTitle("Yes"));
        next_button.setText(styleTitle("No"));

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent go_videos = new Intent(EditVideoActivity.this, MyVideoActivity.class);
                go_videos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(go_videos);
            }
        });
        next_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Applies bold and underline spans over the full length with flags 0. For "Yes", both spans
     * cover indices 0 to 3.
     */
    public SpannableString styleTitle(String s) {
        SpannableString string = new SpannableString(s);
        string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), 0);
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        return string;

    }


    /**
     * Any result other than RESULT_OK returns early, so a cancelled chooser, crop or sub-screen
     * changes nothing. After that, each request code has its own independent branch. The pick
     * branch feeds the crop, the crop branch changes the picture, the two theme codes rebuild
     * their rows, and the cut branch replaces the audio.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                // The cropped file becomes both the shown picture and session.imagePath, which
                // SaveVideoTask later reads. Playback is then rebuilt from currentAudioPath, and
                // the new session id goes to the com.a.a.a view.
                String cropFile = result.getUri().getPath();
                if (cropFile != null) {
                    Glide.with(EditVideoActivity.this).load(cropFile).into(videoView);
                    session.imagePath = cropFile;
                    
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(session.currentAudioPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);

                        audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                    } catch (Exception e) {

                    }
                }
            }
        }
        if (requestCode == pickRequestCode) {
            // Crop is forced to a 1:1 ratio with guidelines on. The result returns under
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and is handled by the branch above.
            CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1)
                    .start(EditVideoActivity.this);
        }

        if (requestCode == ADD_THEME_REQUEST_CODE) {
            if (themeRow == null) {
                return;
            }
            // themeRow is emptied and refilled in the same order initThemeMenu uses, so newly
            // saved pictures appear between the pick and download buttons.
            themeRow.removeAllViews();
            addPickButton(themeRow, R.drawable.icon_none, 0);
            addBotherThemes(themeRow);
            addDownloadButton(themeRow);
        }

        if (requestCode == ANIMATOR_THEME_REQUEST_CODE) {
            if (filterRow == null) {
                return;
            }
            filterRow.removeAllViews();
            // After a return from ThemeAniActivity the row is rebuilt in the same order as the
            // first build in initAniThemeMenu: the more button first.
            addMoreButton(filterRow);
            addNoneButton(filterRow, R.drawable.icon_none, 0);
            addLocalThemes(filterRow);
            new ThemeListTask(this).execute();
        }

        if (requestCode == cutMusicRequestCode ) {
            // When the extra is present, it replaces both the base and current paths, so later
            // effects start from the cut audio. Without it the paths stay as they were, but the
            // player is rebuilt either way.
            String audioPath = data.getStringExtra("linkAudio");
            if (audioPath != null) {
                session.currentAudioPath = audioPath;
                session.audioPath = audioPath;
            }
            // Plays the audio again
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(session.currentAudioPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
                audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
            } catch (Exception e) {
            }
        }

    }

    /**
     * Runs after onCreate as well as after each return, so the player made in initVideoPlayer is
     * released and replaced straight away. If session.theme is set, its frames are loaded again
     * from theme.link, because onPause stops the frame timer. The player is rebuilt only when
     * currentAudioPath names an existing file.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (session.theme != null) {
            new LoadThemeTask(session.theme.link).execute();
        }
        if (session.currentAudioPath != null) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            if (session.currentAudioPath != null
                    && FileUtils.exists(session.currentAudioPath)) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(session.currentAudioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops the frame timer only when a theme is set and both frameHandler and frameTask exist.
     * The player is released and set to null, leaving onResume to build a new one. Any exception
     * here is swallowed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (session.theme != null && frameHandler != null && frameTask != null) {
				frameTimer.cancel();
				frameHandler.removeCallbacksAndMessages(null);
				frameTimer = null;
				frameTask.cancel();
				frameTask = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {

        }
    }


    /**
     * Runs cmds[position], and its onFinish() callback starts cmds[position + 1], so the commands
     * run strictly one after another. position is 0-based and currentPostion is the 1-based count of
     * commands reached. Only finalPath becomes the playing audio. Earlier outputs, such as the
     * repeated background track, serve only as inputs to later commands.
     */
    private void runFfmpegChain(final int position, final ArrayList<String[]> cmds, final String finalPath) {
        // Worked example with two commands: position 0 gives currentPostion 1 and runs cmds[0].
        // Its onFinish sees 1 != 2 and calls this method with 1, which runs cmds[1]. That onFinish
        // sees 2 == 2 and finishes. The string s joins tokens with no spaces and is used only for
        // the log.
        int currentPostion = position + 1;
        String s = "";
        try {
        	String[] tempCmd = cmds.get(currentPostion - 1);
            for (int i = 0; i < tempCmd.length; i++) {
                s += tempCmd[i];
            }
            Log.d("Start Command:", "Started command : ffmpeg " + s);
            AdSetup.init(EditVideoActivity.this);
			// The step's tokens are handed to concatenate along with a leading "-y" array, which
			// lets ffmpeg overwrite an existing output. If the library reports a command already
			// running, the exception is caught and this step does not start.
			AdSetup.ffmpeg.execute(AdSetup.ffmpeg.concatenate(new String[] {"-y"}, cmds.get(currentPostion - 1)), new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d("TAG", "Fail with output " + s);

                }

                @Override
                public void onSuccess(String s) {
                    Log.d("TAG", "SUCCESS with output" + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.d("TAG", "Process command : ffmpeg " + s);
                    progressDialog.setMessage("Processing\n" + s);

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    if (currentPostion == cmds.size()) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (final IllegalArgumentException e) {
                        } catch (final Exception e) {
                        } finally {
                            progressDialog = null;
                        }
                        EditVideoActivity.session.currentAudioPath = finalPath;
                        playButton.setBackgroundResource(R.drawable.icon_play);
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(session.currentAudioPath);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            mediaPlayer.setLooping(true);
                            audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
                        } catch (Exception e) {
                        }

                    } else {
                        runFfmpegChain(currentPostion, cmds,finalPath);
                    }

                }
            });
        } catch (final FFmpegCommandAlreadyRunningException e) {

        }


    }

	
	/**
	 * Same one-after-another recursion as runFfmpegChain but for export. It skips the command log,
	 * and onProgress checks the dialog for null. After the last step it records outputPath,
	 * deletes the image folder, and opens SaveActivity in a cleared task with finalPath as
	 * KEY_LINK_VIDEO.
	 */
	private void runFfmpegStep(final int position, final ArrayList<String[]> cmds,
                               final String finalPath) {
        int currentPostion = position + 1;
        try {
            AdSetup.init(EditVideoActivity.this);
			AdSetup.ffmpeg.execute(AdSetup.ffmpeg.concatenate(new String[] {"-y"}, cmds.get(currentPostion - 1)), new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {

                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onProgress(String s) {
                    Log.d("TAG", "Processs command : ffmpeg " + s);
                    if (progressDialog != null) {
                        progressDialog.setMessage("Processing\n" + s);
                    }

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    if (currentPostion == cmds.size()) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (final IllegalArgumentException e) {

                        } catch (final Exception e) {

                        } finally {
                            progressDialog = null;
                        }
                        outputPath = finalPath;
                        FileUtils.delete(new File(PathHelper.getImageFolder()));
                        Intent i = new Intent(EditVideoActivity.this, SaveActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("KEY_LINK_VIDEO", finalPath);
                        startActivity(i);
                    } else {
                        runFfmpegStep(currentPostion, cmds,finalPath);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {

        }

    }

    /**
     * Stops the frame timer when a theme is set, so no frame is drawn during export. The player is
     * only paused, not released. The progress dialog is shown before SaveVideoTask starts so its
     * message can be updated during both ffmpeg steps.
     */
    public void saveVideo() {
    	try {
            if (session.theme != null && frameHandler != null && frameTask != null) {
				frameTimer.cancel();
				frameHandler.removeCallbacksAndMessages(null);
				frameTimer = null;
				frameTask.cancel();
				frameTask = null;
            }
            if (mediaPlayer != null) {
            	mediaPlayer.pause();
            }
		} catch (Exception e) {
		}
        progressDialog = ProgressDialog.show(this, "Saving Video...", "",
                true);
        progressDialog.show();
        new SaveVideoTask().execute();
    }

    /**
     * Builds a single space-separated string, which the caller splits on spaces. The -t value
     * casts getDuration's result to int before dividing, so 12 345 ms gives 12 seconds. The filter
     * graph lays the first input, scaled to 640 wide, on a 640x640 base. It then places the
     * looping d%d.png frames, scaled to 640x640, on top. Audio is copied unchanged. Any exception
     * yields null, which the caller reports as a toast.
     */
    public ArrayList<String> buildVideoCommand(String audioFile, String destFile) {
        ArrayList<String> command = new ArrayList<String>();
        try {
            String filePatern = PathHelper.getFramesFolder() + "/d%d.png";
            command.add("-i " + audioFile + " -loop 1 -t " + (int) FileUtils.getDuration(session.currentAudioPath) / 1000 + " -r 24 -i " + filePatern
                    + " -filter_complex nullsrc=size=640x640[base];[0:v]setpts=PTS-STARTPTS,scale=640:-2[upperleft];[1:v]setpts=PTS-STARTPTS,scale=640:640[upperright];[base][upperleft]overlay=shortest=1:x=0:y=0[tmp1];[tmp1][upperright]overlay=shortest=0:x=0:y=0 -vcodec mpeg4 -q:v 3 -acodec copy " + destFile);
        } catch (Exception e) {
            command = null;
        }
        return command;
    }


    /**
     * The constructor runs on the calling thread (onResume, so the main thread). It empties
     * framePaths and makes sure a progress dialog is showing before the background scan fills the
     * list.
     */
    public class LoadThemeTask extends AsyncTask<Void, Integer, Void> {
		String framesDir;
		int frameCount = 1;

		public LoadThemeTask(String path) {
			framesDir = path;
			if (framePaths != null && framePaths.size() > 0) {
				framePaths.clear();
			}
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(EditVideoActivity.this, "Load Theme..",
						"", true);
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		/**
		 * Clears the dialog reference in finally so the next task's constructor creates a new one.
		 * If no frame was found, the old overlay is left in place. Otherwise frameContainer gets a
		 * fresh image view, any previous timer and task are cancelled, and a new timer starts at
		 * index 0 after a 60 ms delay.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);                    
			try {
				if (progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				} 
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
			} finally {
				progressDialog = null;
			}
			if (framePaths.size() == 0) {
				return;
			} else {		
				frameContainer.removeAllViews();
				frameImage = CollageHelper.createImageView(EditVideoActivity.this, 0,0, screenWidth, screenWidth);
				frameContainer.addView(frameImage);
				frameImage.clearAnimation();
				if (frameTimer!=null) {
					frameTimer.cancel();
					frameHandler.removeCallbacksAndMessages(null);
					frameTimer = null;
					frameTask.cancel();
					frameTask = null;
				}
				isPlaying = true;
				frameIndex = 0;
				frameTimer = new Timer();
				frameTimer.schedule(frameTask = new FrameTickTask(), 60L,
						60L);
			}
		}

		/**
		 * Percent is computed from the checked index over the folder's entry count. For example,
		 * index 2 of 5 entries gives 2*100/5 = 40%. A zero count returns early to avoid dividing
		 * by zero, and any failure in setting the message is ignored.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values == null || frameCount == 0) {
				return;
			}
			try {
				int index = values[0];
				progressDialog.setMessage("Load " + index * 100 / frameCount
						+ "%");
			} catch (Exception e) {
			}

		}

		/**
		 * Checks names d1.png to dN.png, where N is the number of entries in the folder, and keeps
		 * only those that exist. For example, a folder with d1.png to d4.png plus one other file
		 * checks d1 to d5 and keeps four paths. frameCount stays N, the entry count, even if fewer
		 * frames are kept.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			File dir = new File(framesDir);
			File[] files = dir.listFiles();
			frameCount = files.length;
			for (int i = 1; i <= files.length; i++) {
				if (FileUtils.exists(framesDir + "/d" + i + ".png")) {
					publishProgress(i);
					framePaths.add(framesDir + "/d" + i + ".png");
				}
			}
			return null;
		}
	}
	
	/**
	 * Adds nothing to the bundle; the editing state lives in the static session rather than in
	 * saved instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
    	
    	/**
    	 * The strip sits at 0.08H with no thumb, and the play button sits over the lower left of
    	 * the picture. Its top is W + 0.09H - 0.14W, which is 1101 px on 1080x1920. It is 0.12W
    	 * (129 px) square, so it ends at 1230 px, inside the picture's bottom edge at 1252 px.
    	 */
    	public void initSeekBar() {
    		
    		FrameLayout layout = CollageHelper.createTopLayout(this, 0, (int) (screenHeight * 0.08), screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    		layout.setBackgroundColor(Color.parseColor("#e6f1f1"));
    		rootLayout.addView(layout);
    		seekBar = new SeekBar(this);
    		FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    		seekParams.gravity = Gravity.CENTER;
    		seekBar.setLayoutParams(seekParams);
    	 
    		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
    		seekBar.setThumb(null);
    		layout.addView(seekBar);
    		
    		playButton = new ImageView(this);
    		
    		seekParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.12), (int) (screenWidth * 0.12));
    		
    		playButton.setAlpha(0.3f);
    		playButton.setBackgroundResource(R.drawable.icon_play);
    		playButton.getBackground().setDither(true);
    		
    		seekParams.gravity = Gravity.LEFT | Gravity.TOP;
    		seekParams.leftMargin = (int) (screenWidth * 0.02);
    		seekParams.topMargin = (int) (screenWidth + screenHeight * 0.09 - screenWidth * 0.14);
    		playButton.setLayoutParams(seekParams);
    		rootLayout.addView(playButton);
    		playButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				
    				// While isPaused is true, a tap shows the pause icon and releases the player,
    				// which stops the audio. Otherwise it shows the play icon and rebuilds a
    				// looping player from currentAudioPath. The flag flips after either branch,
    				// even if the rebuild threw.
    				if (isPaused) {
						playButton.setBackgroundResource(R.drawable.icon_pause);
						playButton.setAlpha(0.8f);
						if (mediaPlayer!=null) {
							mediaPlayer.release();
						}
					}else{
						try {
							playButton.setBackgroundResource(R.drawable.icon_play);
						playButton.setAlpha(0.8f);
						
						if (session.currentAudioPath!=null) {
							// The player that onResume may have started is released first.
							if (mediaPlayer!=null) {
								mediaPlayer.release();
							}
							mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(session.currentAudioPath);
						mediaPlayer.prepare();
						mediaPlayer.start();
						audioVisualizer.setPlayer(mediaPlayer.getAudioSessionId());
						mediaPlayer.setLooping(true);
						}
						} catch (Exception e) {
							
						}
						
					}
					isPaused = !isPaused;
    			}
    		});
    	}

    	/**
    	 * Returns milliseconds as parsed from the retriever's duration string. If the metadata
    	 * lacks a duration, parseInt(null) throws NumberFormatException, and nothing in the theme
    	 * branches of applyTheme catches it. Errors while releasing the retriever are ignored.
    	 */
    	public long getMediaDuration(String mediaPath) {
    		Uri uri = Uri.parse(mediaPath);
    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    		mmr.setDataSource(EditVideoActivity.this, uri);
    		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    		try {
    			mmr.release();
    		} catch (Exception e) {
    		}
    		return Integer.parseInt(durationStr);
    	}
    	
    	
    	/**
    	 * Fetches the remote theme list and fills the Activity's themeItems. The constructor
    	 * clears themeItems at once on the calling thread. themeItemMaps is created first thing in
    	 * doInBackground, so onPostExecute can read its size even when the request returns
    	 * nothing.
    	 */
    	public class ThemeListTask extends
	AsyncTask<String, String, String> {
		private String API_URL;
    	public ArrayList<HashMap<String, String>> themeItemMaps;
		JsonHttpClient jsonClient = new JsonHttpClient();
		JSONArray themesJson = null;
		Context context;
		
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

		}

    	public ThemeListTask(Activity activity) {
    		context = activity;
    		API_URL = PathHelper.getThemeListUrl();
    		themeItems.clear();
    	}

    	/**
    	 * Each remaining map becomes a ThemeItem with its link and icon and four zero values.
    	 */
    	@Override
    	protected void onPostExecute(String file_url) {
    		if (themeItemMaps.size() == 0) {
                return;
            } else {
                for (int i = 0; i < themeItemMaps.size(); i++) {
					String link = themeItemMaps.get(i).get("link");
					String icon = themeItemMaps.get(i).get("icon");
                	ThemeItem item = new ThemeItem(link, icon, 0f, 0f, 0f, 0f);
                	themeItems.add(item);
			}		  
		}

    	}

    	/**
    	 * A null response returns early with an empty map list. A success value other than 1 shows
    	 * "Load Error" through runOnUiThread, since this method runs off the main thread. JSON
    	 * errors only print a stack trace, and any entries parsed before the error are kept.
    	 */
    	@Override
    	protected String doInBackground(String... args) {
    		themeItemMaps = new ArrayList<HashMap<String, String>>();

    		int success;
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    		JSONObject json = jsonClient.makeHttpRequest(API_URL,
    				"GET", params);
		
    		
    		if (json == null) {

    			return "";

    		} else {
    			Log.d("All Products: ", json.toString());
    			
    			// Checking for SUCCESS TAG
    			try {
					success = json.getInt("success");

					if (success == 1) {
						themesJson = json.getJSONArray("table_animator_slideshow_design_art");
						    			for (int i = 0; i < themesJson.length(); i++) {
		    				JSONObject c = themesJson.getJSONObject(i);

		    				// Storing each json item in variable
		    				String id = c.getString("id");
		    				String iconUrl = c.getString("icon");
		    				String link = c.getString("link");
		    				PathHelper.createFolders();
		    				 	
		    				// An entry is listed only when its folder under the download path
		    				// holds no first-frame file in either spelling checked, so only themes
		    				// not yet downloaded are offered. PathHelper.createFolders runs once
		    				// per entry before the check.
		    				if(!FileUtils.exists(PathHelper.getDownloadPath("" + link +"/" +"d1.pn")) && !FileUtils.exists(PathHelper.getDownloadPath("" + link +"/" +"d1.png"))){
		    					// adding each child node to HashMap key => value
			    				HashMap<String, String> map = new HashMap<String, String>();
			    				map.put("id", id);
			    				map.put("icon", iconUrl);
			    				map.put("link", link);
			    				themeItemMaps.add(map);
		    				}

		    			}
					} else {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "Load Error",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			 	
    		}

    		return null;
    	}
    }
    	
    	
    	
    	
    	/**
    	 * doInBackground prepares the still picture off the main thread, and onPostExecute builds
    	 * both ffmpeg commands on the main thread. The field outputImagePath carries the picture's
    	 * path from one method to the other.
    	 */
    	public class SaveVideoTask extends
		AsyncTask<Void, Void, Void> {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				

    			ArrayList<String[]> cmds = new ArrayList<String[]>();
    			progressDialog.setMessage("Creating..");
				String outputFile = PathHelper.getTempPath("addframe.mp4");
				String saveFile = PathHelper.getVideoPath("addframe.mp4");
				// Step one takes the current audio and the saved still and writes addframe.mp4 in
				// getTempPath's folder. Only element 0 of the returned list is used.
				String command = FfmpegCommandBuilder.buildCommand(EditVideoActivity.this, session.currentAudioPath, outputImagePath, outputFile).get(0);
				// The built string is split on single spaces into tokens, so any path it contains
				// must not include a space.
				cmds.add(command.split(" "));
				
				// The second step reads the first step's temp output and writes the final file
				// under getVideoPath. runFfmpegStep receives that final path, so SaveActivity
				// opens the overlaid video rather than the intermediate one.
				ArrayList<String> command1 = buildVideoCommand(outputFile, saveFile);
    			if (command1 == null) {
    				Toast.makeText(EditVideoActivity.this, "Can't export video", Toast.LENGTH_SHORT).show();
    			} else {
    				cmds.add(command1.get(0).split(" "));
    				runFfmpegStep( 0, cmds, saveFile);
				}
    			

			}

			String outputImagePath;

			/**
			 * Decodes session.imagePath at 640 and forces it to 640x640. It then deletes the whole
			 * temp folder, recreates the folders, and writes borther.jpg there. The delete happens
			 * before the save, so the fresh picture is not removed; any other file kept in the
			 * temp folder is removed.
			 */
			@Override
			protected Void doInBackground(Void... params) {
				Bitmap frameBitmap = CollageHelper.decodeBitmap(new File(session.imagePath), 640);
				frameBitmap =  FileUtils.resizeBitmap(frameBitmap, 640, 640);
				FileUtils.delete(new File(PathHelper.getTempFolder()));

				PathHelper.createFolders();
				outputImagePath = PathHelper.getTempFolder()+"/borther.jpg";
				FileUtils.saveBitmap(frameBitmap, PathHelper.getTempFolder(),"borther.jpg");

				return null;
			}
		
		
    	}
}
