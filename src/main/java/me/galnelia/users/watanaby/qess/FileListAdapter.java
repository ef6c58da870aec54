/*
 * Binds FileListItem entries to the rows of a ListView. Each row shows the item's bitmap and file
 * name. A tap on the image is reported, with the row position, to the
 * FileListItemButtonClickListener given at construction. When the row's text view is a
 * CheckedTextView, its check mark is copied from the ListView's checked state.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileListItem> {
    // Tag for Log
    private static final String logTag = "QESS-FileListAdapter";

    private final int resource;
    private final List<FileListItem> items;
    private final LayoutInflater inflater;
    private final FileListItemButtonClickListener itemButtonClickListener;

    public FileListAdapter(Context context, int resource, List<FileListItem> items, FileListItemButtonClickListener itemButtonClickListener) {
        super(context, resource, items);
        this.itemButtonClickListener = itemButtonClickListener;
        this.resource = resource;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused; only a missing row is inflated from the layout resource
            // given to the constructor.
            convertView = inflater.inflate(resource, null);
        }

        FileListItem listItem = items.get(position);
        ImageView imageView = convertView.findViewById(R.id.image_view);
        imageView.setImageBitmap(listItem.getBitmap());
        // The listener is reset on every bind, so a recycled row reports its current position, not
        // the one it was first built for.
        imageView.setOnClickListener((View view) -> itemButtonClickListener.onFileListItemButtonClick(position, view));

        TextView textView = convertView.findViewById(R.id.text_view);
        textView.setText(listItem.getFileName());

        // Recycled rows keep their old check mark, so it is set from the ListView on every bind;
        // this requires parent to be a ListView.
        if (textView instanceof CheckedTextView) {
            ((CheckedTextView) textView).setChecked(((ListView) parent).isItemChecked(position));
        }

        return convertView;
    }
}
