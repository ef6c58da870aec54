/*
 * Tests how cells that hold a "Media:" reference tie the sheet to files in the app's media folder.
 * The cases cover pasting a file picked in the file manager, opening and viewing files, renaming,
 * double-tap viewing, pasting shared text, and sharing a file through a content URI. Each test
 * starts the main screen through AppRule and writes blank PNG files with png. It then drives
 * menus, taps and hand-built activities directly. Finally it reads back cell values, toasts and
 * the intents the activities asked to start.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static me.galnelia.users.watanaby.qess.AppRule.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MediaTest {

    /**
     * Writes a blank 200 by 100 RGB image under the given name, replacing any file already there.
     * The File is returned so tests can later check whether it still exists.
     */
    static File png(MainActivity main, String name) throws Exception {
        File file = new File(FilesTest.dir(main, "media"), name);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Tests read this view's compound drawables to tell whether a thumbnail is shown beside the
     * cell text.
     */
    static TextView cellView(MainActivity main) {
        return main.view.cellTableView.currentCell.getCurrentView();
    }

    /** Taps the current cell once the table is laid out, as a finger would. */
    static void tapCell(MainActivity main) {
        // Advancing the main looper clock by 100 ms first lets pending layout and posted work run.
        // It also spaces successive taps in time, which the double-tap test relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        main.onClickInRecyclerView(cellView(main));
    }

    @Test
    public void pasteMediaFromFileManagerStoresReferenceAndShowsThumbnail() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity main = controller.get();
        png(main, "pic.png");
        // Moves the current cell to (2, 9), so the pasted reference lands there.
        main.view.cellTableView.currentCell.jumpAbsolute(2, 9);
        AppRule.idle();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste_media_file_cell));
        // The paste menu asks for an activity to start. That intent is fed to a
        // FileManagerActivity built by hand, while the main screen is paused and stopped as if
        // covered by it.
        Intent request = FilesTest.next(main);
        controller.pause().stop();
        FileManagerActivity fm = FilesTest.start(FileManagerActivity.class, request);
        FilesTest.tap(fm, "pic.png");
        // Tapping the file must finish the picker with RESULT_OK. The main screen is then
        // restarted and resumed, and the test waits until its view and current cell view exist
        // again before reading them.
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        controller.restart().resume();
        AppRule.waitFor(() -> main.view != null && cellView(main) != null);

        // Only the "Media:" prefix and the bare file name are stored in the cell. The left
        // compound drawable must be set, which is the thumbnail.
        assertEquals("Media:pic.png", cell(main));
        assertNotNull(cellView(main).getCompoundDrawables()[0]);
    }

    @Test
    public void openInMediaFolderListsAndViewsMediaFiles() throws Exception {
        MainActivity main = AppRule.launch().get();
        png(main, "pic.png");
        // With action "open" on the media folder, tapping a file makes the main activity start an
        // ACTION_VIEW intent. That intent's data URI must resolve back to the tapped file's name.
        Intent open = new Intent(main, FileManagerActivity.class).putExtra("path", "media").putExtra("action", "open");
        FileManagerActivity fm = FilesTest.start(FileManagerActivity.class, open);
        FilesTest.tap(fm, "pic.png");
        Intent view = FilesTest.next(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("pic.png", main.media.getDisplayNameFromUri(view.getData()));
    }

    @Test
    public void renameMediaRenamesFileAndCellAndRefusesTakenNameOrPlainCell() throws Exception {
        MainActivity main = AppRule.launch().get();
        File pic = png(main, "pic.png");
        File taken = png(main, "taken.png");
        CurrentCell cur = main.view.cellTableView.currentCell;
        cur.jumpAbsolute(2, 9);
        // Sets the cell value directly, putting a media reference in place without going through
        // the paste flow.
        cur.setSsfSetViewCurrentCellValue("Media:pic.png");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rename_media_cell));
        AlertDialog dialog = AppRule.dialog();
        assertEquals("pic.png", ((TextView) dialog.findViewById(R.id.media_old_name)).getText().toString());
        assertEquals(".png", ((TextView) dialog.findViewById(R.id.media_extension)).getText().toString());
        ((EditText) dialog.findViewById(R.id.media_new_base_name)).setText("taken");
        // The dialog splits the old name into a base and a ".png" extension, so only the base is
        // edited. "taken" plus ".png" clashes with an existing file, so confirming must show
        // file_exists and leave the cell unchanged.
        FilesTest.positive();
        assertEquals(main.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("Media:pic.png", cell(main));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rename_media_cell));
        ((EditText) AppRule.dialog().findViewById(R.id.media_new_base_name)).setText("beach");
        // A free base name renames the file on disk and the cell reference together. It must leave
        // taken.png alone and keep the thumbnail shown.
        FilesTest.positive();
        assertEquals("Media:beach.png", cell(main));
        assertTrue(!pic.exists() && new File(pic.getParentFile(), "beach.png").exists() && taken.exists());
        assertNotNull(cellView(main).getCompoundDrawables()[0]);

        // For a cell with no media reference, the rename menu must answer with the
        // no_media_in_the_cell toast.
        cur.setSsfSetViewCurrentCellValue("plain");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rename_media_cell));
        assertEquals(main.getString(R.string.no_media_in_the_cell), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapOnMediaCellViewsItsOwnFileOnly() throws Exception {
        MainActivity main = AppRule.launch().get();
        File pic = png(main, "pic.png");
        // xpic.png also ends in "pic.png", so the check below proves the viewed file is matched by
        // its whole name.
        png(main, "xpic.png");
        // A very long double_tap_interval makes the two tapCell calls, about 100 ms apart, count
        // as a double tap.
        main.conf.sharedPrefs.edit().putString("double_tap_interval", "600000").commit();
        CurrentCell cur = main.view.cellTableView.currentCell;
        cur.jumpAbsolute(2, 9);
        cur.setSsfSetViewCurrentCellValue("Media:pic.png");
        tapCell(main);
        tapCell(main);
        Intent view = FilesTest.next(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("pic.png", main.media.getDisplayNameFromUri(view.getData()));

        // After the file is deleted, the next tap must show cannot_find_file, and the next started
        // screen must be the text editor.
        pic.delete();
        tapCell(main);
        assertEquals(main.getString(R.string.cannot_find_file), ShadowToast.getTextOfLatestToast());
        assertEquals(TextEditorActivity.class.getName(), FilesTest.next(main).getComponent().getClassName());
    }

    @Test
    public void sharedTextIsPastedIntoSheetAndDropped() {
        // Tab- and newline-separated text fills a 2 by 2 block from the current cell. "x1" lands
        // at (posX, posY) and "y2" one column right and one row down.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "x1\ty1\nx2\ty2")
                .setClassName("me.galnelia.users.watanaby.qess", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send).setup();
        MainActivity main = controller.get();
        AppRule.waitFor(() -> main.view != null);
        CurrentCell cur = main.view.cellTableView.currentCell;
        assertEquals("x1", main.model.getSsfCellValueEval(cur.posX, cur.posY));
        assertEquals("y2", main.model.getSsfCellValueEval(cur.posX + 1, cur.posY + 1));
        // After pasting, the text extra must be gone from the activity's intent.
        assertNull(main.getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedMediaFileGetsContentUriOfFileProvider() throws Exception {
        MainActivity main = AppRule.launch().get();
        File pic = png(main, "pic.png");

        // Goes through the file manager root: tapping "media" opens a second file manager for that
        // folder, and there the file is selected before sharing.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_operate_file));
        FileManagerActivity root = FilesTest.start(FileManagerActivity.class, FilesTest.next(main));
        FilesTest.tap(root, "media");
        FileManagerActivity fm = FilesTest.start(FileManagerActivity.class, FilesTest.next(root));
        FilesTest.tap(fm, "pic.png");
        fm.findViewById(R.id.file_manage_share_button).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the actual send intent. Its
        // stream must be a content URI under the app's ".fileProvider" authority, carrying the PNG
        // MIME type, and must still resolve to the original name.
        Intent chooser = FilesTest.next(fm);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);

        assertEquals("content", uri.getScheme());
        assertEquals(main.getPackageName() + ".fileProvider", uri.getAuthority());
        assertEquals("image/png", share.getType());
        assertEquals("pic.png", main.media.getDisplayNameFromUri(uri));
    }
}
