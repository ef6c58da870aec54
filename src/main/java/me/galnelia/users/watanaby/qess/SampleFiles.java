/*
 * Installs and checks the sample spreadsheets bundled in the app's assets. copySamples copies the
 * data and layout assets into user directories, drops any copied file of zero bytes, and creates a
 * media directory. isSamplesFound decides from how many entries the layout directory holds.
 * checkSamples copies the samples again into scratch directories, compares each with the user's
 * copy while ignoring non-word characters, lists the names that differ, and then deletes the
 * scratch files. The static assetManager is set by the two public copy methods before the private
 * helper uses it.
 */
package me.galnelia.users.watanaby.qess;

import android.content.res.AssetManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SampleFiles {
    static String dirStrForCheckData = "check_data";
    static String dirStrForCheckLayout = "check_layout";
    private static final String logTag = "QESS-SampleFiles";
    private static AssetManager assetManager;

    /**
     * Returns false when the layout directory is missing, cannot be listed, or holds two entries
     * or fewer; three entries give true.
     */
    static boolean isSamplesFound(AppCompatActivity activity) {
        boolean ret = true;
        String dirPath = FileUtilMisc.getAbsoluteDirPath(activity, "layout");
        File dir = new File(dirPath);
        if (dir.exists()) {
            File files[] = dir.listFiles();
            if (files == null || files.length <= 2) ret = false;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * The first IOException stops the remaining steps and is only logged. For example, a failure
     * while copying data skips both the layout copy and the media directory.
     */
    static void copySamples(AppCompatActivity activity) {
        assetManager = activity.getAssets();
        try {
            copySamplesFromResToUserDir(activity, "data", "data", true);
            copySamplesFromResToUserDir(activity, "layout", "layout", true);
            makeDirInUserDir(activity, "media");
        } catch (IOException e) {
            Log.w(logTag, "Sample file copy is failed");
        }
    }

    /**
     * Copies into the check directories and keeps zero-length files. It returns false if any copy
     * throws.
     */
    static boolean copySamplesForCheck(AppCompatActivity activity) {
        boolean ret = true;
        assetManager = activity.getAssets();
        try {
            copySamplesFromResToUserDir(activity, "data", dirStrForCheckData, false);
            copySamplesFromResToUserDir(activity, "layout", dirStrForCheckLayout, false);
        } catch (IOException e) {
            ret = false;
            Log.w(logTag, "Sample file copy is failed");
        }
        return ret;
    }

    /**
     * The asset folder is the sample string resource joined with resPath. mkdir creates only the
     * last directory level, so its parent must already exist.
     */
    private static void copySamplesFromResToUserDir(AppCompatActivity activity, String resPath, String userPath, boolean isMakeDirs)
            throws IOException {
        String dirPath = FileUtilMisc.getAbsoluteDirPath(activity, userPath);
        File dir = new File(dirPath);
        if (!dir.exists()) { dir.mkdir(); }
        resPath = activity.getString(R.string.sample) + File.separator + resPath;

        String[] filenames = assetManager.list(resPath);
        if (filenames == null) { return; }
        for (String filename : filenames) {
            String from = resPath + File.separator + filename;
            String to = dir + File.separator + filename;
            if (resPath.equals("")) { from = filename; }
            copy(assetManager.open(from), new FileOutputStream(to));
            // In install mode, any copied file of zero bytes is deleted right after the copy.
            if (isMakeDirs) {
                File afile = new File(dir, filename);
                if (afile.length() == 0) {
                    afile.delete();
                }
            }
        }
    }

    private static void makeDirInUserDir(AppCompatActivity activity, String userPath)
            throws IOException {
        String dirPath = FileUtilMisc.getAbsoluteDirPath(activity, userPath);
        File dir = new File(dirPath);
        if (!dir.exists()) { dir.mkdir(); }
    }

    /**
     * Closes both streams when the copy completes or a read or write throws.
     */
    private static void copy(InputStream input, OutputStream output)
            throws IOException {
        // Copies in 1024-byte chunks and stops when read returns -1. Only len bytes are written,
        // because the last read may fill the buffer only partly.
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int len = input.read(buf);
                if (-1 == len) break;
                output.write(buf, 0, len);
            }
        } finally {
            input.close();
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Returns one prefixed line per file that differs, such as "layout/name". It returns an empty
     * string both when every file matches and when the check copy failed.
     */
    static String checkSamples(MainActivity activity) {
        StringBuilder message = new StringBuilder();
        if (copySamplesForCheck(activity)) {
            String dirPath = FileUtilMisc.getAbsoluteDirPath(activity, dirStrForCheckData);
            File dir = new File(dirPath);
            String[] fileNames = dir.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    String newContents = SheetPreviewerActivity.readFileAsString(activity, dirStrForCheckData, fileName);
                    String orgContents = SheetPreviewerActivity.readFileAsString(activity, "data", fileName);
                    // Any nonzero result from stringDiff counts as a difference.
                    if (stringDiff(newContents, orgContents) != 0) {
                        message.append("data/").append(fileName).append("\n");
                    }
                    // Each scratch file is deleted after its comparison, because File.delete
                    // removes only empty directories and the dir.delete below would fail
                    // otherwise.
                    File file = new File(dirPath,fileName);
                    file.delete();
                }
            }
            dir.delete();

            dirPath = FileUtilMisc.getAbsoluteDirPath(activity, dirStrForCheckLayout);
            dir = new File(dirPath);
            fileNames = dir.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    String newLayout = SheetPreviewerActivity.readFileAsString(activity, dirStrForCheckLayout, fileName);
                    String orgLayout = SheetPreviewerActivity.readFileAsString(activity, "layout", fileName);
                    if (stringDiff(newLayout, orgLayout) != 0) {
                        message.append("layout/").append(fileName).append("\n");
                    }
                    File file = new File(dirPath,fileName);
                    file.delete();
                }
            }
            dir.delete();
        }
        return message.toString();
    }

    /**
     * A null first argument gives 1 and a null second gives -1, so two nulls give 1. Only ASCII
     * letters, digits and underscores are kept, so spacing, punctuation and line endings do not
     * count: "a, b\n" and "ab" both reduce to "ab" and return 0.
     */
    static int stringDiff(String s0, String s1) {
        if (s0 == null) return 1;
        if (s1 == null) return -1;
        s0 = s0.replaceAll("[^\\w]", "");
        s1 = s1.replaceAll("[^\\w]", "");
        return s0.compareTo(s1);
    }
}
