/*
 * Plays one audio item whose content URI comes in as the launching intent's data, and shows its
 * display name, a position and duration counter, and a seek bar. onCreate builds the MediaPlayer
 * through preparePlayer, then starts a main-thread Handler loop that copies the player position
 * into the counter and the bar every 100 ms. The play, pause, to-head and back-10 buttons drive
 * the player and swap which of play or pause is visible. They also attach or detach the seek-bar
 * listener, so the loop's own setProgress calls do not cause seeks while audio runs. Stop and
 * onDestroy release the player and set the field to null, which onClick and the loop both test.
 */
package me.galnelia.users.watanaby.qess;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SoundPlayer extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String logTag = "QESS-SoundPlayerAct";
    /**
     * Null when the intent has no data. getDisplayNameFromUri then returns an empty name.
     */
    Uri uri = null;
    String fileName = "";
    /**
     * Null until preparePlayer succeeds, and again after stop or onDestroy. onClick, updateTime
     * and onDestroy test it before use.
     */
    MediaPlayer mediaPlayer = null;
    Button toHeadButton;
    Button back10Button;
    Button playButton;
    Button pauseButton;
    Button stopButton;
    /**
     * Playback position in milliseconds, refreshed by updateTime and by the back-10 button.
     */
    int currentTime = 0;
    TextView timeCounterView;
    /**
     * Track length in milliseconds. It is also the seek bar's max, so bar progress and player
     * positions share one unit.
     */
    int endTime = 0;
    SeekBar timeSeekBar;
    private Handler handler;
    /**
     * Bar progress is in milliseconds because the bar's max is endTime, so progress goes to seekTo
     * unchanged.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks on every progress change, including the ones updateTime makes, so the listener
            // is only attached while paused or while the bar is touched.
            mediaPlayer.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Runs on the main thread and reposts itself after 100 ms. Once mediaPlayer is null it returns
     * without posting, which ends the loop.
     */
    private final Runnable updateTime = new Runnable() {
        public void run() {
            if(mediaPlayer == null) {
                return;
            }

            currentTime = mediaPlayer.getCurrentPosition();
            // Whole seconds, e.g. 125400 ms becomes 125; setTimeCounter splits it into minutes
            // and seconds.
            long position = TimeUnit.MILLISECONDS.toSeconds(currentTime);
            long duration = TimeUnit.MILLISECONDS.toSeconds(endTime);
            setTimeCounter(position, duration);
            // While the seek listener is attached, this also makes the player seek to the position
            // just read.
            timeSeekBar.setProgress(currentTime);
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        uri = intent.getData();
        fileName = getDisplayNameFromUri(uri);

        TextView v = findViewById(R.id.player_filename);
        v.setText(fileName);

        toHeadButton = findViewById(R.id.player_button_to_head);
        back10Button = findViewById(R.id.player_button_back_10);
        playButton = findViewById(R.id.player_button_play);
        pauseButton = findViewById(R.id.player_button_pause);
        stopButton = findViewById(R.id.player_button_stop);

        toHeadButton.setOnClickListener(this);
        back10Button.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        // Starts in the stopped state, so only play shows until playback begins.
        pauseButton.setVisibility(View.GONE);
        stopButton.setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        preparePlayer();

        // preparePlayer leaves no player when the file cannot be played; the times then stay 0.
        if (mediaPlayer != null) {
            currentTime = mediaPlayer.getCurrentPosition();
            endTime = mediaPlayer.getDuration();
        }
        timeCounterView = findViewById(R.id.player_time_counter);
        long position = TimeUnit.MILLISECONDS.toSeconds(currentTime);
        long duration = TimeUnit.MILLISECONDS.toSeconds(endTime);
        setTimeCounter(position, duration);

        timeSeekBar = findViewById(R.id.player_time_seek_bar);
        // The bar ranges over 0..endTime ms; for example, a 3 min 5 s clip gives a max of 185000.
        timeSeekBar.setMax(endTime);
        timeSeekBar.setProgress(currentTime);
        timeSeekBar.setOnTouchListener(this);

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(updateTime, 100);
        // Attached at start because nothing is playing yet, so dragging the bar seeks.
        timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Takes whole seconds and shows m:ss / m:ss, or h:mm:ss for both halves once the duration
     * reaches an hour. For example, position 125 and duration 3725 give 1 hour 2 min 5 s for the
     * duration and 0:02:05 / 1:02:05 as the text.
     */
    void setTimeCounter(long position, long duration) {
        long positionSeconds = position % 60;
        long positionMinutes = position / 60 % 60;
        long positionHours = position / 60 / 60;

        long durationSeconds = duration % 60;
        long durationMinutes = duration / 60 % 60;
        long durationHours = duration / 60 / 60;

        // The layout is chosen from the duration alone, and the position always uses the same
        // layout.
        if (durationHours == 0) {
            timeCounterView.setText(String.format(
                    Locale.getDefault(),
                    "%d:%02d / %d:%02d",
                    positionMinutes, positionSeconds,
                    durationMinutes, durationSeconds)
            );
        } else {
            timeCounterView.setText(String.format(
                    Locale.getDefault(),
                    "%d:%02d:%02d / %d:%02d:%02d",
                    positionHours, positionMinutes, positionSeconds,
                    durationHours, durationMinutes, durationSeconds)
            );
        }
    }

    @Override
    public void onClick(View v) {
        if (mediaPlayer == null) {
            return;
        }

        // Rewinds and pauses, leaving the screen in the same state as after playback completes.
        if (v == toHeadButton) {
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        } else if (v == back10Button) {
            currentTime = mediaPlayer.getCurrentPosition();
            // Clamped at 0. For example, at 7400 ms this gives -2600, so playback restarts from 0.
            int backTime = currentTime - 10 * 1000;
            if(backTime < 0) {
                backTime = 0;
            }

            mediaPlayer.seekTo(backTime);
            // Back-10 always resumes playback, even when pressed while paused.
            mediaPlayer.start();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            // Detached because updateTime's setProgress would otherwise make the player seek every
            // 100 ms while it plays.
            timeSeekBar.setOnSeekBarChangeListener(null);
        } else if (v == playButton) {
            mediaPlayer.start();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            timeSeekBar.setOnSeekBarChangeListener(null);
        } else if (v == pauseButton) {
            mediaPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        } else if (v == stopButton) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulled so onDestroy does not release it a second time and updateTime stops polling
            // it.
            mediaPlayer = null;
            finish();
        }
    }

    /**
     * Attaches the seek listener while a finger is down on the bar, so drags seek during playback,
     * and detaches it on release. Returning false lets the SeekBar still handle the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // performClick keeps accessibility click events in step with this custom touch
                // handling.
                v.performClick();

                if (v == timeSeekBar) {
                    timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                }

                break;

            case MotionEvent.ACTION_UP:
                if (v == timeSeekBar) {
                    timeSeekBar.setOnSeekBarChangeListener(null);
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // The toolbar's home arrow behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates, configures and synchronously prepares a player for uri. On any exception
     * mediaPlayer ends up null, so the screen shows zero times and the buttons do nothing.
     */
    void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            // At the end of the track it rewinds, shows play and reattaches the seek listener, so
            // the clip can be replayed or scrubbed.
            mediaPlayer.setOnCompletionListener(player -> {
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                timeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            });

            // API 26 and up set AudioAttributes; older releases use the stream type instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("Record", "setAudioAttributes()");
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(AudioAttributes.USAGE_MEDIA);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                AudioAttributes attributes = builder.build();
                mediaPlayer.setAudioAttributes(attributes);
            } else {
                deprecatedCodeForSetAudioStreamType();
            }
            // If this or prepare throws, the unprepared player is released and a toast is shown.
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            // prepare blocks the calling thread, here the UI thread inside onCreate, until the
            // source is ready.
            mediaPlayer.prepare();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            MyToast.show(this, "Cannot setup media player.", Toast.LENGTH_LONG);
        }
    }

    @SuppressWarnings("deprecation")
    private void deprecatedCodeForSetAudioStreamType() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        // Skipped when stop already released the player and set the field to null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Queries the content resolver for the URI and reads the DISPLAY_NAME column of the first row.
     * It returns an empty string for a null URI, a null cursor or a missing column.
     */
    @SuppressLint("Range")
    String getDisplayNameFromUri(Uri uri) {
        String ret = "";
        if (uri != null) {
            ContentResolver resolver = getContentResolver();
            Cursor c = resolver.query(uri, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                int nameIndex = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    ret = c.getString(nameIndex);
                }
                c.close();
            }
        }

        return ret;
    }
}
