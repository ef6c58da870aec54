/*
 * Robolectric tests of the main screen's device-facing commands: hand writing, sound recording and
 * playback, QR codes, camera capture, speech input, text-to-speech, web search and sharing. Most
 * tests launch the main screen through AppRule, put the cursor on a cell and fire a context-menu
 * command. They then take the Intent the screen started and either build the target activity from
 * it or answer it through AppRule.answer or receiveResult with a restart. Last, they wait until
 * the cell or model shows the result. Timers and playback are driven by advancing the main looper
 * with idleFor. Shadow media data is registered before a player is built.
 */
package me.galnelia.users.watanaby.qess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static me.galnelia.users.watanaby.qess.AppRule.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen at 360x720 dp at xhdpi, which is two pixels per dp, so 720x1440
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DevicesTest {

    /** Robolectric lays windows out but never draws them: this draws the screen once, as a frame would. */
    static void frame(Activity screen) {
        SheetJobsTest.settle();
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so this needs a laid-out window:
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Draws one straight stroke with the finger: down, moves, up. */
    static void stroke(View v, float x0, float y0, float x1, float y1) {
        // Every event shares the down time t; the moves get event times t+1 to t+10 and the up
        // gets t+20, so time only moves forward.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves split the line evenly: for x0=20 and x1=200, i=1 gives 20 + 180*1/10 = 38, i=5
        // gives 110 and i=10 lands on 200.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        // The cast needs the view's context to be an Activity; the frame afterwards lets the drawn
        // stroke reach the screen before the next step.
        frame((Activity) v.getContext());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handWritingIsSavedAsJpegInMediaAndReferencedInTheCell() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        // Column 2, row 9 is the cell the voice test reaches as B9, so the result lands in B9.
        main.view.cellTableView.currentCell.jumpAbsolute(2, 9);
        AppRule.idle();
        // The hand-write command starts another activity rather than drawing in place, so its
        // Intent is taken from the shadow's started-activity queue.
        main.contextMenuExec(R.id.menu_hand_write_cell);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The main screen is paused and stopped, as when another activity comes to the front; it
        // is restarted below once the result is handed back.
        controller.pause().stop();

        // Building from the very request keeps the extras the main screen put on it.
        HandWriteActivity hw = Robolectric.buildActivity(HandWriteActivity.class, request).setup().get();
        frame(hw);
        RelativeLayout layout = hw.findViewById(R.id.hand_write_layout);
        HandWriteCanvasView canvas = (HandWriteCanvasView) layout.getChildAt(0);
        // The strokes reach x=200 and y=250, so the canvas must be at least that large or the
        // drawing would fall off it.
        assertTrue(canvas.getWidth() + "x" + canvas.getHeight(), canvas.getWidth() > 200 && canvas.getHeight() > 300);
        // Two strokes at y=50 and y=150; undo should take away only the later one, which the pixel
        // checks confirm below.
        stroke(canvas, 20, 50, 200, 50);
        stroke(canvas, 20, 150, 200, 150);
        hw.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_undo));
        frame(hw);
        hw.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_properties));
        AlertDialog props = AppRule.dialog();
        ((Spinner) props.findViewById(R.id.pen_color_spinner)).setSelection(4);
        AppRule.ok(props);
        stroke(canvas, 20, 250, 200, 250);
        // Back ends the screen, and this is where the drawing is saved and the result set.
        hw.onBackPressed();
        AppRule.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(hw).getResultCode());
        Intent data = shadowOf(hw).getResultIntent();
        String name = data.getData().getLastPathSegment();
        // The saved file is looked up by the last segment of the result Uri, inside the media
        // folder under the app's external files dir.
        File jpeg = new File(new File(main.getExternalFilesDir(null), "media"), name);
        assertTrue(name, name.endsWith(".jpg") && jpeg.exists());
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(canvas.getWidth(), saved.getWidth());
        // x=100 is the middle of each 20-to-200 stroke, sampled on the three stroke rows.
        int drawn = saved.getPixel(100, 50), undone = saved.getPixel(100, 150), red = saved.getPixel(100, 250);
        // The first stroke, drawn before any colour change, must be dark.
        assertTrue(Integer.toHexString(drawn), Color.red(drawn) < 80 && Color.green(drawn) < 80);
        // The undone stroke must have left the background white.
        assertTrue(Integer.toHexString(undone), Color.red(undone) > 200 && Color.blue(undone) > 200);
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 80);

        // The result is handed to the main screen by hand, then the screen is restarted so it can
        // act on it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
        controller.restart().resume();
        AppRule.waitFor(() -> main.view != null && cell(main).equals("Media:" + name));
        // Index 0 of getCompoundDrawables is the left drawable; a picture there shows the media
        // cell is rendered with an image.
        assertTrue(main.view.cellTableView.currentCell.getCurrentView().getCompoundDrawables()[0] != null);

        // Hand writing on the same cell again opens its JPEG; clear makes it white.
        main.contextMenuExec(R.id.menu_hand_write_cell);
        request = shadowOf(main).getNextStartedActivity();
        // Reopening a cell that already holds media passes its file name, so the same JPEG is
        // edited again.
        assertEquals(name, request.getStringExtra("file_name"));
        // Right after the command the cell reads empty.
        assertEquals("", cell(main));
        controller.pause().stop();
        hw = Robolectric.buildActivity(HandWriteActivity.class, request).setup().get();
        frame(hw);
        hw.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hand_write_clear));
        frame(hw);
        hw.onBackPressed();
        // The same Uri comes back, so clearing overwrote the existing file rather than making a
        // new one.
        assertEquals(data.getData(), shadowOf(hw).getResultIntent().getData());
        drawn = BitmapFactory.decodeFile(jpeg.getPath()).getPixel(100, 50);
        // Where the first stroke was dark, the cleared file is now white.
        assertTrue(Integer.toHexString(drawn), Color.red(drawn) > 200 && Color.blue(drawn) > 200);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(hw).getResultIntent());
        controller.restart().resume();
        AppRule.waitFor(() -> cell(main).equals("Media:" + name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handWritingGivenAFolderButNoFileNameSavesANewJpeg() {
        MainActivity main = AppRule.launch().get();
        // Only the folder extra is given; with no file name a fresh .jpg name is expected.
        Intent request = new Intent(main, HandWriteActivity.class).putExtra("path", "media");
        HandWriteActivity hw = Robolectric.buildActivity(HandWriteActivity.class, request).setup().get();
        frame(hw);
        hw.onBackPressed();
        String name = shadowOf(hw).getResultIntent().getData().getLastPathSegment();
        // The file must exist as a regular file in that folder even though nothing was drawn.
        assertTrue(name, name.endsWith(".jpg") && new File(FilesTest.dir(main, "media"), name).isFile());
    }

    /**
     * Grants a permission the main screen asked for and returns the activity it starts in answer,
     * or null when it starts none.
     */
    static Intent grantAndGetLaunched(MainActivity main, int requestCode, String permission) {
        // Checks that the last permission request carried this code, so the grant below answers
        // the right request.
        assertEquals(requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        // Clearing the queue first makes the return value only what the grant itself started.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(main).getNextStartedActivity();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, and throws
        // NoSuchFieldException if the name is absent there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void soundRecorderRecordsPausesAndStopsAndTheCellGetsTheRecording() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        main.view.cellTableView.currentCell.jumpAbsolute(2, 9);
        AppRule.idle();
        main.contextMenuExec(R.id.menu_capture_audio_cell);
        // Audio capture asks for the record permission under request code 2017 before anything is
        // launched.
        Intent request = grantAndGetLaunched(main, 2017, Manifest.permission.RECORD_AUDIO);
        // The app's own activity that answers the request is looked up so the recorder can be
        // built by that class name.
        ResolveInfo recorderApp = main.getPackageManager().resolveActivity(request, PackageManager.MATCH_DEFAULT_ONLY);
        controller.pause().stop();

        SoundRecorder rec = Robolectric.buildActivity(SoundRecorder.class,
                new Intent(request).setClassName(main, recorderApp.activityInfo.name)).setup().get();
        // The recorder screen asks for the permission again under code 200, and it is granted
        // directly here.
        rec.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Button record = rec.findViewById(R.id.record_button), pause = rec.findViewById(R.id.pause_button);
        TextView timer = rec.findViewById(R.id.timer_view);
        record.performClick();
        // The recorder is read out of the private field only after the record click.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(rec, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File output = new File(recorder.getOutputPath());
        // Recordings go to the same media folder as the hand-written JPEGs.
        assertEquals(new File(main.getExternalFilesDir(null), "media"), output.getParentFile());
        assertTrue(output.getName(), output.getName().endsWith(".3gp"));
        // 2500 ms of main-looper time shows 00:00:02, so the timer shows whole elapsed seconds,
        // rounded down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:00:02", timer.getText().toString());
        // Pausing turns the record button into resume and hides the pause button.
        pause.performClick();
        assertEquals(rec.getString(R.string.resume_rec), record.getText().toString());
        assertEquals(View.GONE, pause.getVisibility());
        String paused = timer.getText().toString();
        // Five seconds of idle time while paused must leave the timer unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(paused, timer.getText().toString());
        // Record resumes the same recording; after 1.5 s more, stop ends it.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        rec.findViewById(R.id.stop_button).performClick();
        // Stop releases the recorder, closes the screen and returns the file's name as the result
        // Uri.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        Intent data = shadowOf(rec).getResultIntent();
        assertEquals(output.getName(), data.getData().getLastPathSegment());

        // As with hand writing, the result is fed back and the cell must end up as Media: plus the
        // file name.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
        controller.restart().resume();
        AppRule.waitFor(() -> main.view != null && cell(main).equals("Media:" + output.getName()));

        // Stop before anything was recorded cancels.
        SoundRecorder empty = Robolectric.buildActivity(SoundRecorder.class, request).setup().get();
        // A stop before any record click must cancel rather than return an empty file.
        empty.findViewById(R.id.stop_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void soundRecorderStoppedWhileRecordingEndsItsTimer() throws Exception {
        AppRule.launch();   // the recorder is built with the main screen's context
        // Built with no intent; only the timer behaviour after stop is under test here.
        ActivityController<SoundRecorder> controller = Robolectric.buildActivity(SoundRecorder.class).setup();
        SoundRecorder rec = controller.get();
        rec.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView timer = rec.findViewById(R.id.timer_view);
        rec.findViewById(R.id.record_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        rec.findViewById(R.id.stop_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        // The screen is taken down fully before the looper is advanced, so any timer still posted
        // would change the text.
        controller.pause().stop().destroy();
        String recorded = timer.getText().toString();
        // Five seconds of further idle time must not move the timer once recording has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(recorded, timer.getText().toString());
    }

    @Test
    public void soundPlayerButtonsDriveTheMediaPlayer() throws Exception {
        MainActivity main = AppRule.launch().get();
        File file = new File(FilesTest.dir(main, "media"), "talk.3gp");
        // The 64 zero bytes only make the file exist for the FileProvider; what playback sees
        // comes from the media info below.
        Files.write(file.toPath(), new byte[64]);
        Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".fileProvider", file);
        // The shadow player gets a 65000 ms duration and no preparation delay for this Uri, so
        // preparing succeeds and the length shows as 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
        // The app's own activity that handles an audio view intent is looked up and built by its
        // class name.
        ResolveInfo playerApp = main.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        SoundPlayer player = Robolectric.buildActivity(SoundPlayer.class,
                view.setClassName(main, playerApp.activityInfo.name)).setup().get();
        MediaPlayer mp = player.mediaPlayer;
        TextView counter = player.findViewById(R.id.player_time_counter);
        SeekBar bar = player.findViewById(R.id.player_time_seek_bar);
        assertEquals("talk.3gp", ((TextView) player.findViewById(R.id.player_filename)).getText().toString());
        // The counter shows position and duration as m:ss; 65000 ms is 1:05.
        assertEquals("0:00 / 1:05", counter.getText().toString());

        player.findViewById(R.id.player_button_play).performClick();
        assertTrue(mp.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_button_pause).getVisibility());
        // 25.2 s of looper time gives a counter of 0:25 and a seek bar near 25200; the 150 ms
        // tolerance covers the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25200));
        assertEquals("0:25 / 1:05", counter.getText().toString());
        assertEquals(25200, bar.getProgress(), 150);
        // Back 10 from about 25200 lands near 15200, and playback goes on.
        player.findViewById(R.id.player_button_back_10).performClick();
        AppRule.idle();
        assertEquals(15200, mp.getCurrentPosition(), 150);
        assertTrue(mp.isPlaying());
        player.findViewById(R.id.player_button_pause).performClick();
        assertFalse(mp.isPlaying());
        // Moving the seek bar while paused seeks the player to exactly that position.
        bar.setProgress(40000);
        AppRule.idle();
        assertEquals(40000, mp.getCurrentPosition());
        // To head goes to 0 and leaves the player stopped.
        player.findViewById(R.id.player_button_to_head).performClick();
        AppRule.idle();
        assertEquals(0, mp.getCurrentPosition());
        assertFalse(mp.isPlaying());
        // Back 10 at position 0 clamps to 0 instead of going negative.
        player.findViewById(R.id.player_button_back_10).performClick();
        AppRule.idle();
        assertEquals(0, mp.getCurrentPosition(), 150);

        // Played to the end, it goes back to the head and waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_button_play).getVisibility());
        // Stop releases the player, putting the shadow in the END state, and closes the screen.
        player.findViewById(R.id.player_button_stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void soundPlayerOfAnUnreadableFileIgnoresItsButtons() throws Exception {
        MainActivity main = AppRule.launch().get();
        File file = new File(FilesTest.dir(main, "media"), "broken.3gp");
        Files.write(file.toPath(), new byte[64]);
        Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".fileProvider", file);
        // The shadow now throws this IOException when the player is given this source, so setup
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(main, uri), new IOException("unreadable"));
        // As on a device, a call in a wrong state throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        SoundPlayer player = Robolectric.buildActivity(SoundPlayer.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*").setClass(main, SoundPlayer.class)).setup().get();
        // The failed setup is reported with a toast.
        assertEquals("Cannot setup media player.", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.player_button_play).performClick();
        ((SeekBar) player.findViewById(R.id.player_time_seek_bar)).setProgress(1000);
        AppRule.idle();
        // With no prepared media, the counter stays at zero duration.
        assertEquals("0:00 / 0:00", ((TextView) player.findViewById(R.id.player_time_counter)).getText().toString());
    }

    /** Reads the QR code in the bitmap back into text. */
    static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills the array row by row with a stride of one bitmap width, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // ZXing turns the pixels into luminance and then black and white; decode throws
        // NotFoundException when it finds no QR code.
        return new QRCodeReader().decode(image).getText();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeOfARowScansBackIntoAnotherRow() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        // Column 1, row 3 holds the row whose text starts Bread, 1, 1.8.
        main.view.cellTableView.currentCell.jumpAbsolute(1, 3);
        AppRule.idle();
        main.contextMenuExec(R.id.menu_generate_qr_code_row);
        AlertDialog dialog = AppRule.dialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        // The generated QR bitmap is 720 pixels wide.
        assertEquals(720, qr.getWidth());
        String text = decode(qr);
        // The row is encoded as tab-separated text; startsWith allows for more columns after the
        // third.
        assertTrue(text, text.startsWith("Bread\t1\t1.8\t"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        main.view.cellTableView.currentCell.jumpAbsolute(1, 9);
        main.contextMenuExec(R.id.menu_capture_qr_code_cell);
        // Scanning is handed to the bundled capture activity, not to an outside scanner app.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        // The scanner's SCAN_RESULT text is answered with the tab-separated row read from the
        // code.
        AppRule.answer(controller, scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        AppRule.waitFor(() -> main.view != null && "Bread".equals(main.model.getSsfCellValueEval(1, 9)));
        // The tab-split text fills across the row: Bread in column 1 and 1.8 in column 3 of row 9.
        assertEquals("1.8", main.model.getSsfCellValueEval(3, 9));

        // A failed scan says so and leaves the cell; the script waiting for it goes on.
        SheetJobsTest.run(main, "<GO A10><QRCODE><GO B10>5");
        scan = shadowOf(main).getNextStartedActivity();
        // A cancelled scan carries no data.
        AppRule.answer(controller, scan, Activity.RESULT_CANCELED, null);
        AppRule.idle();
        assertEquals("Fail to read QR/Bar Code", ShadowToast.getTextOfLatestToast());
        // A10 stays empty after the failure, but the script still reached B10 and typed 5.
        assertEquals("", main.model.getSsfCellValueEval(1, 10));
        assertEquals("5", main.model.getSsfCellValueEval(2, 10));
    }

    /** A camera app that answers the capture action, as the package manager would list it. */
    static void installCameraFor(MainActivity main, String action) {
        // Only the package and class names are set; that is enough for the package manager to
        // report an app for the action.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // The resolve info is matched to an intent with just this action, which is how the capture
        // intents below resolve.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    @Test
    public void photoAndVideoCapturesLandInMediaAndTheCellUnlessCancelled() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        main.contextMenuExec(R.id.menu_capture_photo_cell);
        // With no camera app installed, the grant starts nothing and the shadow returns null.
        assertNull("no camera app, nothing to start", grantAndGetLaunched(main, 2015, Manifest.permission.CAMERA));
        installCameraFor(main, MediaStore.ACTION_IMAGE_CAPTURE);
        installCameraFor(main, MediaStore.ACTION_VIDEO_CAPTURE);

        main.view.cellTableView.currentCell.jumpAbsolute(2, 9);
        main.contextMenuExec(R.id.menu_capture_photo_cell);
        Intent photo = grantAndGetLaunched(main, 2015, Manifest.permission.CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The app picks the output Uri; the test stands in for the camera by writing a 400x300
        // JPEG there.
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // Null data on success: the app must take the picture from the output Uri it chose, not
        // from the result intent.
        AppRule.answer(controller, photo, Activity.RESULT_OK, null);
        String name = output.getLastPathSegment();
        assertTrue(name, name.endsWith(".jpg"));
        AppRule.waitFor(() -> cell(main).equals("Media:" + name));
        assertTrue(main.view.cellTableView.currentCell.getCurrentView().getCompoundDrawables()[0] != null);

        main.view.cellTableView.currentCell.jumpAbsolute(2, 10);
        main.contextMenuExec(R.id.menu_capture_video_cell);
        // Video capture uses request code 2016 and the same camera permission as photos, which
        // uses 2015.
        Intent video = grantAndGetLaunched(main, 2016, Manifest.permission.CAMERA);
        output = video.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(FilesTest.dir(main, "media"), output.getLastPathSegment());
        assertTrue(file.getName(), file.getName().endsWith(".mp4"));
        // 32 bytes are written so the file exists before the cancel; the test then checks that it
        // is gone.
        Files.write(file.toPath(), new byte[32]);
        AppRule.answer(controller, video, Activity.RESULT_CANCELED, null);
        AppRule.idle();
        // Cancelling deletes the partly written file and leaves the cell empty.
        assertFalse(file.exists());
        assertEquals("", cell(main));
    }

    @Test
    public void voiceResultGoesIntoTheCellAndTheScriptGoesOnUnlessCancelled() {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        // The script moves to B9, waits for speech, then moves to C9 and types 5.
        SheetJobsTest.run(main, "<GO B9><VOICE><GO C9>5");
        Intent voice = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Free-form is the language model requested.
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("green tea", "greens tea")));
        AppRule.answer(controller, voice, Activity.RESULT_OK, heard);
        AppRule.waitFor(() -> "green tea".equals(main.model.getSsfCellValueEval(2, 9)));
        assertEquals("5", main.model.getSsfCellValueEval(3, 9));

        main.view.cellTableView.currentCell.jumpAbsolute(2, 10);
        SheetJobsTest.run(main, "<VOICE><GO C10>5");
        voice = shadowOf(main).getNextStartedActivity();
        AppRule.answer(controller, voice, Activity.RESULT_CANCELED, null);
        AppRule.idle();
        // Unlike the failed scan, a cancelled voice input ends the script: neither B10 nor C10
        // gets a value, and the cursor stays on B10.
        assertEquals("", main.model.getSsfCellValueEval(2, 10));
        assertEquals("", main.model.getSsfCellValueEval(3, 10));
        assertEquals("B10", SheetJobsTest.at(main));
    }

    @Test
    public void speakWebSearchAndShareTakeTheCellsText() {
        MainActivity main = AppRule.launch().get();
        main.view.cellTableView.currentCell.jumpAbsolute(1, 3);
        AppRule.idle();
        main.contextMenuExec(R.id.menu_speak_cell);
        // The shadow keeps every spoken text, so the row command adds after the earlier "Bread",
        // which is why it appears twice.
        assertEquals(List.of("Bread"), shadowOf(MainActivity.tts).getSpokenTextList());
        main.contextMenuExec(R.id.menu_speak_row);
        // Speaking the row says each cell in order: Bread, 1 and 1.8.
        assertEquals(List.of("Bread", "Bread", "1", "1.8"), shadowOf(MainActivity.tts).getSpokenTextList());

        main.contextMenuExec(R.id.menu_web_search_cell);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The web search query for the cell is its text with a leading apostrophe.
        assertEquals("'Bread", search.getStringExtra(SearchManager.QUERY));

        main.contextMenuExec(R.id.menu_share_cell);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Sharing one cell sends its text followed by CRLF, inside a chooser around a plain-text
        // ACTION_SEND.
        assertEquals("Bread\r\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // Marking the range starts at the cursor cell (A3), and the jump to column 3, row 4 sets
        // its other corner.
        main.contextMenuExec(R.id.menu_specify_range_cell);
        main.view.cellTableView.currentCell.jumpAbsolute(3, 4);
        main.contextMenuExec(R.id.menu_share_cell);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A range is shared as tab-separated columns with a CRLF after each row, here rows 3 and 4
        // over columns 1 to 3.
        assertEquals("Bread\t1\t1.8\r\nApples\t6\t3\r\n", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing a range also ends range selection.
        assertFalse(Range.active);
    }
}
