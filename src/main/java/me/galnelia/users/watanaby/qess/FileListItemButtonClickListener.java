/*
 * Callback for a tap on a file list row's image, giving the row position.
 */
package me.galnelia.users.watanaby.qess;

import android.view.View;

public interface FileListItemButtonClickListener {
    void onFileListItemButtonClick(int position, View v);
}
