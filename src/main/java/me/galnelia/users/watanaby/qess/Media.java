/*
 * Manages media files attached to cells under the app's external files directory, and the
 * thumbnails drawn from them. Thumbnails live in one LRU cache measured in kilobytes. Media
 * thumbnails are keyed "dir/file" and drawable resources "ResourceID=n"; each lookup falls back to
 * building and caching a bitmap. Cell text such as MEDIA:sub/name is parsed into a directory and
 * file name, which is then resolved to a FileProvider content Uri for a thumbnail, for viewing in
 * another app, or as the target when a picked file is copied in. capturedFile and capturedUri are
 * shared state that the create methods set together, or reset together to null on failure.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.LruCache;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Media {
    private final static String logTag = "QESS-Media";

    MainActivity act;

    /**
     * Built by the constructor; the get, put and remove calls below assume it is non-null, which
     * holds after construction.
     */
    private LruCache<String, Bitmap> bitmapCache = null;

    Uri capturedUri = null;
    File capturedFile = null;

    Media(MainActivity act) {
        this.act = act;
        this.createBitmapCache();
    }

    /**
     * The budget is one eighth of the maximum heap, in kilobytes; for example, 256 MB of max
     * memory gives 262144 KB and a 32768 KB cache. sizeOf also returns kilobytes, so the units
     * match. Calling this again replaces the cache and drops every entry.
     */
    void createBitmapCache() {
        // Maximum memory available to the VM, in kilobytes
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
    /**
     * Empties the cache but keeps it and its capacity for later use.
     */
    void resetBitmapCache() {
        if (bitmapCache != null) bitmapCache.evictAll();
    }

    /**
     * Stores only when the key is absent, so an existing thumbnail for the same key is kept until
     * it is removed explicitly.
     */
    void addBitmapToBitmapCache(String key, Bitmap bitmap) {
        if (getBitmapFromBitmapCache(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }
    Bitmap getBitmapFromBitmapCache(String key) {
        return bitmapCache.get(key);
    }

    /**
     * The name is the current local time in yyyyMMdd_HHmmss form followed by the extension, such
     * as ".jpg". FileProvider throws for a file outside its configured paths; the catch then
     * clears both fields so callers never see a Uri without its file.
     */
    boolean createMediaUriAndFileForExtension(String extension)
    {
        File root = new File(act.getExternalFilesDir(null), "media");
        // Two calls within the same second produce the same name, and the later file would
        // overwrite the earlier one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String datetimeName = sdf.format(new Date());
        try {
            capturedFile = new File(root, datetimeName + extension);
            capturedUri = FileProvider.getUriForFile(act,
                    act.getPackageName() + ".fileProvider", capturedFile);
            return true;
        } catch (Exception e) {
            capturedFile = null;
            capturedUri = null;
            return false;
        }
    }

    /**
     * Looks in the cache first; the key is the same one createBitmapForResId stores under.
     */
    Bitmap getBitmapForResId(int resourceId) {
        String key = "ResourceID="+resourceId;
        Bitmap bitmap = getBitmapFromBitmapCache(key);
        if (bitmap == null) {
            bitmap = createBitmapForResId(resourceId);
            // createBitmapForResId has already cached the bitmap, so this put is skipped by the
            // absence check.
            if (bitmap != null) addBitmapToBitmapCache(key, bitmap);
        }
        return bitmap;
    }
    /**
     * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap. Bitmap.createBitmap
     * throws when either size is not positive, as it is for drawables without an intrinsic size;
     * that exception and any other return null.
     */
    Bitmap createBitmapForResId(int resourceId) {
        String key = "ResourceID="+resourceId;
        try {
            Drawable drawable = ContextCompat.getDrawable(act, resourceId);
            if (drawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // A drawable's bounds start empty, so without this it would draw nothing into the
                // bitmap.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                if (bitmap != null) addBitmapToBitmapCache(key, bitmap);
                return bitmap;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Static variant that builds only the File, with the same time-based name, and leaves the
     * shared capturedFile and capturedUri untouched.
     */
    static File createMediaFileForExtension(Activity act, String extension)
    {
        File file;
        File root = new File(act.getExternalFilesDir(null), "media");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String datetimeName = sdf.format(new Date());

        try {
            file = new File(root, datetimeName + extension);
        } catch (Exception e) {
            file = null;
        }
        return file;
    }

    /**
     * Like createMediaUriAndFileForExtension, but for an explicit directory and file name; both
     * fields are set on success and both are nulled on any exception.
     */
    boolean createUriAndFile(String dirName, String fileName)
    {
        File dir = new File(act.getExternalFilesDir(null), dirName);
        try {
            capturedFile = new File(dir, fileName);
            capturedUri = FileProvider.getUriForFile(act,
                    act.getApplicationContext().getPackageName() + ".fileProvider", capturedFile);
            return true;
        } catch (Exception e) {
            capturedFile = null;
            capturedUri = null;
            return false;
        }
    }

    /**
     * Always decodes anew and skips the cache lookup that getBitmapDrawable does.
     */
    BitmapDrawable createBitmapDrawable(String dirName, String fileName)
    {
        Bitmap bitmap = createBitmap(dirName, fileName);
        return new BitmapDrawable(act.getResources(), bitmap);
    }

    // dirName : directory relative to the external files dir
    // fileName: name of the media file in that directory
    Bitmap createBitmap(String dirName, String fileName)
    {
        // The file must appear in the directory listing; getMediaUriAndFileFromFileName returns
        // null otherwise and also drops any stale cache entry.
        UriAndFile uaf = getMediaUriAndFileFromFileName(dirName, fileName);
        if (uaf == null) return null;
        Uri mediaUri = uaf.uri;
        File file = uaf.file;
        if (mediaUri == null) return null;

        Bitmap bitmap = null;
        ContentResolver cr = act.getContentResolver();
        // FileProvider derives the type from the file extension, so a file that is neither image
        // nor video, such as audio, yields no bitmap and nothing is cached.
        String mediaMimeType = cr.getType(mediaUri);
        if (mediaMimeType != null && mediaMimeType.startsWith("image/")) {
            bitmap = createImageBitmap(file);
        }
        if (mediaMimeType != null && mediaMimeType.startsWith("video/")) {
            bitmap = createVideoBitmap(file);
        }

        // Same key format as getBitmap, isBitmapCacheFound and removeBitmapFromBitmapCache use.
        if (bitmap != null) addBitmapToBitmapCache(dirName+File.separator+fileName, bitmap);
        return bitmap;
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, the second decodes with
     * subsampling.
     */
    private Bitmap createImageBitmap(File file)
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            final int sw = act.conf.getImageThumbnailSize();
            if (sw == 0) return null;   // no thumbnail without a thumbnail size

            // Uses the smaller ratio so the shorter side stays at least sw. For 4000x3000 and sw
            // 256 the ratios are 15.6 and 11.7, giving 11. BitmapFactory rounds that down to a
            // power of two, 8, giving 500x375. A ratio below 1 casts to 0, which the decoder
            // treats as 1.
            final float divisor = Math.min((float) options.outWidth / (float) sw, (float) options.outHeight / (float) sw);
            options.inSampleSize = (int) divisor;

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Takes a frame from the video with getFrameAtTime without a time argument, then scales it to
     * thumbnail size.
     */
    private Bitmap createVideoBitmap(File file)
    {
        Bitmap bitmap;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            final String path = file.getAbsolutePath();
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception ignored) {
            return null;
        } finally {
            // release() declares IOException since API 29
            if (mediaMetadataRetriever != null) try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
        }
        if (bitmap == null) return null;

        // Scale the first frame down to the thumbnail size
        final int sw = act.conf.getImageThumbnailSize();
        if (sw == 0) return null;   // no thumbnail without a thumbnail size
        // The shorter side becomes exactly sw: 1920x1080 with sw 256 gives ratios 7.5 and 4.22, so
        // the result is 455x256. A frame smaller than sw gives a divisor below 1 and is enlarged.
        final float divisor = Math.min((float) bitmap.getWidth() / (float) sw, (float) bitmap.getHeight() / (float) sw);
        // filter false scales without bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / divisor), (int) ((float) bitmap.getHeight() / divisor), false);

    }

    /**
     * Checks only the cache, not whether the file still exists.
     */
    boolean isBitmapCacheFound(String dirName, String fileName) {
        final String key = dirName+ File.separator +fileName;
        return bitmapCache.get(key) != null;
    }

    /**
     * Empty names return null. The existence check comes before the cache so a deleted file yields
     * null even while its thumbnail is still cached.
     */
    Bitmap getBitmap(String dirName, String fileName)
    {
        if (!dirName.equals("") && !fileName.equals("")) {
            File dir = new File(act.getExternalFilesDir(null), dirName);
            File file = new File(dir, fileName);

            if (!file.exists()) return null;

            Bitmap bitmap = getBitmapFromBitmapCache(dirName+ File.separator +fileName);
            if (bitmap == null) {
                bitmap = createBitmap(dirName, fileName);
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Null when getBitmap finds no file or no thumbnail, for example for audio.
     */
    BitmapDrawable getBitmapDrawable(String dirName, String fileName)
    {
        Bitmap bitmap = getBitmap(dirName, fileName);
        if (bitmap == null) return null;
        return new BitmapDrawable(act.getResources(), bitmap);
    }

    void removeBitmapFromBitmapCache(String dirName, String fileName)
    {
        final String key = dirName+File.separator+fileName;
        bitmapCache.remove(key);
    }

    /**
     * Pairs the content Uri with the File it was made from; returned by
     * getMediaUriAndFileFromFileName.
     */
    public static class UriAndFile {
        Uri uri;
        File file;

        UriAndFile(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    /**
     * Null for text that is not a media reference, or when no thumbnail can be made.
     */
    BitmapDrawable checkMediaAndGetDrawable(String displayText)
    {
        PathAndFileName paf = getMediaPathAndFileNameFromDisplayText(displayText);
        if (paf == null) return null;
        return getBitmapDrawable(paf.path, paf.fileName);
    }

    /**
     * path is relative to the external files dir ("media" or "media/sub"), subPath is the part
     * between the colon and the last separator, and fileName is the rest.
     */
    public static class PathAndFileName {
        String path;
        String subPath;
        String fileName;

        PathAndFileName(String path, String subPath, String fileName) {
            this.path = path;
            this.subPath = subPath;
            this.fileName = fileName;
        }

        PathAndFileName() {
            this.path = null;
            this.subPath = null;
            this.fileName = null;
        }
    }

    /**
     * Examples: "'MEDIA:trip/a.jpg" drops the leading quote, matches the label case-insensitively,
     * and gives subPath "trip", path "media/trip" and fileName "a.jpg". "media:a.jpg" gives path
     * "media" and subPath "". Text without a colon, or with another label, returns null.
     */
    PathAndFileName getMediaPathAndFileNameFromDisplayText(String displayText)
    {
        PathAndFileName pathAndFileName;
        final int cp = displayText.indexOf(':');
        if (cp < 0) return null;

        String mediaLabel = displayText.substring(0, cp);
        if (mediaLabel.startsWith("'")) mediaLabel = mediaLabel.substring(1);

        if (!mediaLabel.equalsIgnoreCase("MEDIA")) return null;

        // lastIndexOf keeps nested folders in subPath, so "MEDIA:a/b/c.png" gives subPath "a/b". A
        // separator found only before the colon falls into the else branch.
        int sp = displayText.lastIndexOf(File.separator);

        pathAndFileName = new PathAndFileName();

        if (cp < sp) {
            pathAndFileName.subPath = displayText.substring(cp+1, sp);
            pathAndFileName.path = "media"+File.separator+pathAndFileName.subPath;
            pathAndFileName.fileName = displayText.substring(sp+1);
        } else {
            pathAndFileName.subPath = "";
            pathAndFileName.path = "media";
            pathAndFileName.fileName = displayText.substring(cp+1);
        }

        return pathAndFileName;
    }

    /**
     * Identical Uris count as success without copying. The content is copied in 1 KB chunks until
     * read returns -1, and both streams are closed by try-with-resources. A null stream or an
     * IOException returns false.
     */
    boolean copyUri(Uri fromUri, Uri toUri)
    {
        if (fromUri.equals(toUri)) return true;

        try (InputStream is = act.getContentResolver().openInputStream(fromUri)) {
            if (is == null) return false;
            try (OutputStream os = act.getContentResolver().openOutputStream(toUri)) {
                if (os == null) return false;
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The source is deleted only after a successful copy, so a failed copy leaves it in place.
     */
    void moveUri(Uri fromUri, Uri toUri)
    {
        if (fromUri.equals(toUri)) return;

        if (copyUri(fromUri, toUri)) deleteUri(fromUri);
    }

    /**
     * Errors are swallowed; callers get no result.
     */
    void deleteUri(Uri uri)
    {
        try {
            act.getContentResolver().delete(uri, null,null);
        } catch (Exception ignored) {}
    }

    /**
     * Renames within one directory and never overwrites. Missing source, existing target and a
     * failed renameTo each show their own toast and return false.
     */
    boolean renameMediaFile(String dirName, String fromName, String toName)
    {
        File dir = new File(act.getExternalFilesDir(null), dirName);
        File fromFile = new File(dir, fromName);
        File toFile = new File(dir, toName);

        if (fromFile.exists()) {
            if (!toFile.exists()) {
                if (fromFile.renameTo(toFile)) {
                    return true;
                } else {
                    MyToast.show(act, act.getString(R.string.failed),
                            Toast.LENGTH_LONG);
                }
            } else {
                MyToast.show(act, act.getString(R.string.file_exists), Toast.LENGTH_LONG);
            }
        } else {
            MyToast.show(act, act.getString(R.string.cannot_find_file), Toast.LENGTH_LONG);
        }
        return false;
    }

    // get display name without the heading path
    String getDisplayNameFromUri(Uri uri)
    {
        // Stays "" for a null Uri. A failure while reading, such as an empty cursor or a missing
        // column, shows a toast and also returns "".
        String displayName = "";
        if (uri != null) {
            try (Cursor cursor = act.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                MyToast.show(act, "Cannot get display name",
                        Toast.LENGTH_LONG);
            }
        }
        return displayName;
    }

    /**
     * Returns the listed file named fileName. When nothing matches, the stale cache entry is
     * dropped.
     */
    UriAndFile getMediaUriAndFileFromFileName(String dirName, String fileName)
    {
        // Matches by scanning the listing for an exact name. listFiles returns null when the
        // directory is missing, and any exception falls through to the not-found path.
        File dir = new File(act.getExternalFilesDir(null), dirName);
        try {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equals(fileName)) {
                        Uri mediaUri = FileProvider.getUriForFile(act,
                                act.getApplicationContext().getPackageName() + ".fileProvider", file);
                        return new UriAndFile(mediaUri, file);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // No file found, remove from bitmap cache
        final String key = dirName+ File.separator +fileName;
        bitmapCache.remove(key);

        return null;
    }

    /**
     * Copies a picked image, video or audio Uri into dir under its display name, then sets the
     * current cell to that name and its thumbnail. Any other type only shows a toast.
     */
    void attachMediaFileToCell(String dirName, Uri uri, MainActivity act)
    {
        String mediaMimeType = act.getContentResolver().getType(uri);
        if (mediaMimeType == null) {
            mediaMimeType = "";
        }
        final String displayName = getDisplayNameFromUri(uri);
        final File dir = new File(act.getExternalFilesDir(null), dirName);

        if (mediaMimeType.startsWith("image/") || mediaMimeType.startsWith("video/") || mediaMimeType.startsWith("audio/")) {
            File file = new File(dir, displayName);
            // Rejects a display name whose canonical path lands outside dir, such as one
            // containing "..".
            if (!isFileInDir(dir, file)) {
                MyToast.show(act, act.getString(R.string.failed), Toast.LENGTH_LONG);
                return;
            }
            Uri toUri = FileProvider.getUriForFile(act,
                    act.getApplicationContext().getPackageName() + ".fileProvider", file);

            // Copies only when no file of that name exists; an existing file is reused as is.
            if (!file.exists() && !copyUri(uri, toUri)) {
                MyToast.show(act, act.getString(R.string.failed), Toast.LENGTH_LONG);
                return;
            }
            final BitmapDrawable bd = this.getBitmapDrawable(dirName, displayName);
            // bd is null for audio, so the cell gets the name without a thumbnail.
            act.view.cellTableView.currentCell.setMediaCellValue(displayName, bd);

        } else {
            MyToast.show(act, act.getString(R.string.this_type_is_not_supported),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as "media2" does not
     * pass as inside "media", and dir itself does not count as inside.
     */
    private static boolean isFileInDir(File dir, File file)
    {
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Non-media text goes to the text editor instead of an external viewer.
     */
    void showMediaFileForDisplayText(String displayText)
    {
        PathAndFileName paf = getMediaPathAndFileNameFromDisplayText(displayText);
        if (paf == null) {
            act.startTextEditorActivity();  // No need to show in external app
        } else {
            showMediaFileForFileName(paf.path, paf.fileName, true);
        }
    }
    /**
     * Opens the file in another app. startTextEditor selects the fallback to the text editor when
     * the file cannot be reached.
     */
    void showMediaFileForFileName(String dirName, String fileName, boolean startTextEditor)
    {
        UriAndFile uaf = getMediaUriAndFileFromFileName(dirName, fileName);
        if (uaf == null) {
            // Found the file on the cell but could not access it, somehow
            MyToast.show(act, act.getString(R.string.cannot_find_file), Toast.LENGTH_LONG);
            if (startTextEditor) act.startTextEditorActivity();
            return;
        }
        Uri mediaUri = uaf.uri;
        if (mediaUri == null) {
            if (startTextEditor) act.startTextEditorActivity();
            else MyToast.show(act, act.getString(R.string.cannot_find_file), Toast.LENGTH_LONG);
            return;
        }

        final ContentResolver cr = act.getContentResolver();
        String mimeType = cr.getType(mediaUri);
        // Only images and videos get thumbnails, so a file without one is taken to be audio.
        if (getBitmap(dirName, fileName) == null) {
            mimeType = "audio/*";  // Assume it's a kind of audio file
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mediaUri, mimeType);
            // Lets the receiving app read the FileProvider Uri. When no app handles the intent,
            // the thrown exception is caught and a toast is shown.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
        } catch (Exception ignored) {
            MyToast.show(act, "Cannot View.", Toast.LENGTH_LONG);
        }
    }
}
