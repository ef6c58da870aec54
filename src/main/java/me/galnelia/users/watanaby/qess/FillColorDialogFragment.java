/*
 * Dialog listing spreadsheet fill colors from the IndexedColors constants, each row with a colored
 * swatch. Tapping a row passes that color's index to act.tools.setFillColor and closes the dialog.
 * The adapter builds its list once, with AUTOMATIC first as the no-fill entry, then every other
 * constant whose name doesn't end in "1". Swatch colors come from the default indexed map for an
 * XSSF workbook and from the workbook's custom palette otherwise, so the shade shown follows the
 * open file's format.
 */
package me.galnelia.users.watanaby.qess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 「セルの色付け」で表示されるダイアログ
 */
public class FillColorDialogFragment extends DialogFragment {
    private static final String logTag = "QESS-FillColor";

    /**
     * Set in onCreateDialog and reused by the adapter's getView, so rows can only be drawn after
     * the dialog has been created.
     */
    LayoutInflater inflater;
    /**
     * 塗りつぶし色の一覧を表示するダイアログを生成する
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final MainActivity act = (MainActivity)getActivity();
        // With no MainActivity there is no tools or model to use, so a plain dialog is returned.
        if (act == null) return super.onCreateDialog(savedInstanceState);

        // ダイアログを開くアクティビティのレイアウトを使う
        inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(
                R.layout.dialog_fill_color,act.findViewById(R.id.layout_root));

        // ListViewの取得
        ListView listView = view.findViewById(R.id.color_list_view);
        FillColorListAdapter fillColorListAdapter = new FillColorListAdapter();
        listView.setAdapter(fillColorListAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Items are the IndexedColors constants themselves, so the index passed on is the
            // palette index of that constant.
            IndexedColors color = (IndexedColors) parent.getItemAtPosition(position);
            short index = color.getIndex();
            act.tools.setFillColor(index);
            dismiss();
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle("Fill Color") ;
        dialog.setView(view);

        // The handler is empty because AlertDialog closes itself on any button.
        dialog.setNegativeButton(android.R.string.cancel, (dialogBox, which) -> {});
        return dialog.create();
    }

    class FillColorListAdapter extends BaseAdapter {
        IndexedColors[] indexedColors;
        IndexedColorMap indexedColorMap;
        MainActivity act;

        FillColorListAdapter() {
            IndexedColors[] allColors = IndexedColors.values();
            List<IndexedColors> colorList = new ArrayList<>();
            // 「塗りつぶしなし」を先頭にする
            colorList.add(IndexedColors.AUTOMATIC);
            for (IndexedColors indexedColor : allColors) {
                // Names ending in "1" are left out, and AUTOMATIC is skipped because it was
                // already added first.
                if (!indexedColor.name().endsWith("1") && indexedColor != IndexedColors.AUTOMATIC) colorList.add(indexedColor);
            }
            indexedColors = colorList.toArray(new IndexedColors[0]);
            indexedColorMap = new DefaultIndexedColorMap();
            // Read while the adapter is built inside onCreateDialog, after the activity was
            // checked for null.
            act = (MainActivity)getActivity();
        }

        @Override
        public int getCount() {
            return indexedColors.length;
        }

        @Override
        public Object getItem(int position) {
            return indexedColors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Black stays as the swatch if a lookup below throws, for example when the workbook is
            // neither XSSF nor HSSF and the cast fails.
            int color = android.graphics.Color.BLACK;
            if (view == null) {
                view = inflater.inflate(
                        R.layout.simple_list_item_1_with_image, parent, false);
            }
            String colorName = indexedColors[position].name();
            try {
                if (indexedColors[position] == IndexedColors.AUTOMATIC) {
                    color = android.graphics.Color.WHITE;
                    colorName = getString(R.string.no_fill);
                } else {
                    Color indexColor;
                    if (act.model.currentWorkBook instanceof XSSFWorkbook) {
                        indexColor = new XSSFColor(indexedColors[position], indexedColorMap);
                    } else {
                        // HSSF colors come from the workbook's own palette; a null entry falls
                        // back to white below.
                        HSSFPalette hssfPalette = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                        indexColor = hssfPalette.getColor(indexedColors[position].getIndex());
                    }
                    if (indexColor != null) {
                        // Alpha 255 makes the swatch opaque.
                        color = SheetModel.getArgb(255, indexColor);
                    } else {
                        color = android.graphics.Color.WHITE;
                    }
                }
            } catch (Exception e) {
                color = android.graphics.Color.BLACK;
            }

            TextView textView =  view.findViewById(R.id.text_view);
            textView.setText(colorName);

            ImageView imageView = view.findViewById(R.id.image_view);
            // Every row uses the same square icon, tinted with its color.
            imageView.setImageResource(R.drawable.ic_baseline_stop_24);
            imageView.setColorFilter(color);
            return view;
        }
    }
}
