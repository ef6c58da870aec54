/*
 * Row data for FileListAdapter: a fixed icon bitmap and a file name without path, which
 * setFileName can replace later.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Bitmap;

public class FileListItem {
    private final Bitmap bitmap;
    private String fileName; // No path info

    public FileListItem(Bitmap bitmap, String fileName) {
        this.bitmap = bitmap; // Icon
        this.fileName = fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFileName() {
        return fileName; // No path info
    }

}
