/*
 * Records microphone audio into a new .3gp file and hands a content URI for it back to the calling
 * activity. onCreate creates the output file and asks for the record permission, closing the
 * screen if it is refused. The record button then starts a MediaRecorder, and on API 24 and up
 * pause and resume work on it. The nested TimeCounter ticks an hh:mm:ss display once a second on
 * the main thread and saves its count to the default shared preferences on pause and reset, and
 * resume continues from that stored value. Stop ends the recorder and returns RESULT_OK only when
 * the counter is above zero.
 */
package me.galnelia.users.watanaby.qess;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SoundRecorder extends AppCompatActivity implements View.OnClickListener {
    File file = null;
    /**
     * Static, so it holds the path made by the latest onCreate. It is used both as the recorder
     * output and for the returned URI.
     */
    private static String filePath;

    private Button recordButton = null;
    private Button pauseButton = null;
    private Button resetButton = null;
    private Button stopButton = null;
    private MediaRecorder recorder = null;

    /**
     * True from a successful start until reset. It decides whether the record button starts a new
     * recording or resumes one.
     */
    boolean isRecordingStarted = false;

    private static final String logTag = "QESS-SoundRecorder";

    private boolean permissionToRecordAccepted = false;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    static class TimeCounter {
        /**
         * Seconds counted so far; sendDataAndFinish reads it directly to choose the result code.
         */
        private int timeCount;

        private final Handler handler;
        private final TextView timeView;
        private final SharedPreferences sharedPrefs;

        /**
         * Shows the count, schedules the next tick a second later, then increments. The display
         * therefore trails the field by one: right after start it shows 00:00:00 while timeCount
         * is already 1.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setTimeViewText();
                handler.postDelayed(this, 1000);
                timeCount++;
            }
        };

        TimeCounter(Activity activity) {
            this.handler = new Handler(Looper.getMainLooper());
            this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            this.timeView = activity.findViewById(R.id.timer_view);
        }

        /**
         * For example, 3725 gives 01:02:05, and hours are not wrapped.
         */
        void setTimeViewText() {
            int seconds = timeCount % 60;
            int minutes = (timeCount / 60) % 60;
            int hours = (timeCount / 60) / 60;

            String timeString = String.format(
                    Locale.getDefault(),
                    "%02d:%02d:%02d", hours, minutes, seconds
            );
            timeView.setText(timeString);
        }

        void start() {
            timeCount = 0;
            setTimeViewText();
            handler.post(runnable);
        }

        /**
         * Takes the count from preferences rather than the field, so it relies on pause or reset
         * having stored it. It posts a tick at once, which shows that count and increments it.
         */
        void resume() {
            timeCount = sharedPrefs.getInt("time_count", 0);
            handler.post(runnable);
        }

        /**
         * Stops ticking and stores the count for resume. apply writes in the background.
         */
        void pause() {
            handler.removeCallbacks(runnable);
            setTimeViewText();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("time_count", timeCount);
            editor.apply();
        }

        /**
         * Stores 0 as well, so a later resume cannot bring back the old count.
         */
        void reset() {
            handler.removeCallbacks(runnable);
            timeCount = 0;
            setTimeViewText();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("time_count", timeCount);
            editor.apply();
        }
    }

    TimeCounter timeCounter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_recorder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        file = Media.createMediaFileForExtension(this, ".3gp");

        filePath = file.toString();

        // Asked on each create; the answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO_PERMISSION
        );

        resetButton = findViewById(R.id.reset_button);
        recordButton = findViewById(R.id.record_button);
        pauseButton = findViewById(R.id.pause_button);
        stopButton = findViewById(R.id.stop_button);

        resetButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        recordButton.setText(R.string.start_rec);
        recordButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        timeCounter = new TimeCounter(this);
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            // Resume needs API 24, so below that this branch does nothing.
            if (isRecordingStarted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resumeRecording();
                    recordButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            } else {
                startRecording();
                // startRecording leaves recorder null if the API 31 path finds no MainActivity or
                // if prepare fails. The buttons and flag then stay unchanged.
                if (recorder == null) return;
                recordButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                isRecordingStarted = true;
            }
        } else if (v == pauseButton) {
            if (isRecordingStarted) {
                pauseRecording();
                recordButton.setText(R.string.resume_rec);
                recordButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        } else if (v == resetButton) {
            // After reset the next record press creates a fresh recorder writing to the same
            // filePath.
            resetRecording();
            isRecordingStarted = false;
            recordButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            recordButton.setText(R.string.start_rec);
        } else if (v == stopButton) {
            stopRecording();
            sendDataAndFinish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the output file in a FileProvider content URI under the package name plus
     * ".fileProvider" authority. The URI is attached whichever result code is set.
     */
    private void sendDataAndFinish() {
        Intent data = new Intent();
        data.setData(FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".fileProvider",
                new File(filePath)
        ));

        // timeCount becomes 1 on the first tick after start and drops to 0 on reset. So a
        // recording that started and was not reset gives RESULT_OK.
        if (timeCounter.timeCount > 0) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any recording; a later record press on a started session only
        // tries to resume.
        stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecording();
        // The timer's ticks stop with the screen.
        timeCounter.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Only a grant as the first result counts as accepted.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        // Any outcome without a recorded grant closes the screen.
        if (!permissionToRecordAccepted) {
            finish();
        }
    }

    /**
     * On API 31 and up the recorder is built with the context from
     * MainActivity.getInstanceActivity, and the method returns without recording if that is null.
     */
    private void startRecording() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MainActivity activity = MainActivity.getInstanceActivity();
            if (activity == null)
                return;

            recorder = new MediaRecorder(activity);
        } else {
            recorder = deprecatedCodeForGetMediaRecorder();
        }
        // Source, format, output file and encoder are set in the order MediaRecorder requires
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(logTag, "prepare() failed");
            MyToast.show(this, getString(R.string.failed), Toast.LENGTH_LONG);
            recorder.release();
            recorder = null;
            return;
        }

        recorder.start();
        // The timer starts only after the recorder has started.
        timeCounter.start();
    }

    @SuppressWarnings("deprecation")
    private MediaRecorder deprecatedCodeForGetMediaRecorder() {
        return new MediaRecorder();
    }

    /**
     * Called by stop, onPause and onDestroy, with the null check covering repeats. An exception
     * from stop, for example when stop comes right after start, is swallowed. In that case the
     * nulling is skipped, so recorder stays set.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * The timer pauses even when there is no recorder.
     */
    private void pauseRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recorder != null) {
                try {
                    recorder.pause();
                } catch (Exception ignored) {

                }
            }
            timeCounter.pause();
        }
    }

    private void resumeRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recorder != null) {
                try {
                    //noinspection ConstantConditions
                    recorder.resume();
                } catch (Exception ignored) {

                }
            }
            // The timer resumes even when there is no recorder.
            timeCounter.resume();
        }
    }

    private void resetRecording() {
        if (recorder != null) {
            try {
                // startRecording makes a new recorder, so the reset one is released.
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception ignored) {

            }
        }
        // Runs even when there is no recorder, so the display and the stored count both return to
        // zero.
        timeCounter.reset();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (recorder != null) {
            // Releases without calling stop; onPause, which always comes before onStop, has
            // usually already stopped and nulled the recorder.
            recorder.release();
            recorder = null;
        }
    }
}
