/*
 * Builds a dialog with three spinners for border position, line type and color, each backed by an
 * inner adapter whose rows show a label with an icon. On OK, the two selected positions and the
 * selected IndexedColors value go to activity.tools.callBorderSettingConcurrent; Cancel does
 * nothing. All adapters inflate rows with the inflater set in onCreateDialog. The color adapter
 * previews each color from the current workbook, through an XSSFColor for XSSF workbooks and
 * otherwise through the HSSF palette.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Border setting view
 */
public class BorderSettingDialogFragment extends DialogFragment {

    private static final String logTag = "QESS-BorderSetting";

    /**
     * Set in onCreateDialog before any adapter exists; every adapter's getView inflates its rows
     * with it.
     */
    LayoutInflater inflater;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        // Without a hosting MainActivity, the superclass's plain dialog is returned with no
        // spinners.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_border_setting,
                activity.findViewById(R.id.layout_root));

        Spinner spinnerBorderWhere = layout.findViewById(R.id.border_position_spinner);
        BorderPositionListAdapter arrayAdapterBorderWhere = new BorderPositionListAdapter();
        spinnerBorderWhere.setAdapter(arrayAdapterBorderWhere);
        // Position 0 of each spinner is preselected: All, Thin and the automatic color.
        spinnerBorderWhere.setSelection(0);

        Spinner spinnerBorderLineType = layout.findViewById(R.id.border_line_type_spinner);
        BorderLineTypeListAdapter borderLineTypeListAdapter = new BorderLineTypeListAdapter();
        spinnerBorderLineType.setAdapter(borderLineTypeListAdapter);
        spinnerBorderLineType.setSelection(0);

        Spinner spinnerBorderColor = layout.findViewById(R.id.border_color_spinner);
        BorderColorListAdapter borderColorListAdapter = new BorderColorListAdapter();
        spinnerBorderColor.setAdapter(borderColorListAdapter);
        spinnerBorderColor.setSelection(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.border);
        builder.setView(layout);

        // YES/OK button
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Only spinner positions are passed on, not the strings, so the order of the string
            // arrays decides which position and line-type codes the receiver sees.
            int selectedPosition = spinnerBorderWhere.getSelectedItemPosition();
            int selectedLineTypePosition = spinnerBorderLineType.getSelectedItemPosition();
            // getSelectedItem returns the adapter's getItem value, an IndexedColors constant,
            // hence the cast.
            IndexedColors selectedColor = (IndexedColors) spinnerBorderColor.getSelectedItem();

            // The dialog closes on its own after the button; the border change itself happens in
            // callBorderSettingConcurrent.
            activity.tools.callBorderSettingConcurrent(selectedPosition, selectedLineTypePosition, selectedColor);

        });

        // NO/Cancel button
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

        });

        return builder.create();
    }


    /**
     * Lists the entries of R.array.border_position_list; getItem returns the label string.
     */
    class BorderPositionListAdapter extends BaseAdapter {

        String[] positionArray;

        BorderPositionListAdapter(){
            // getResources needs the fragment to be attached, which holds because the adapter is
            // created inside onCreateDialog.
            positionArray = getResources().getStringArray(R.array.border_position_list);
        }

        @Override
        public int getCount() {
            return positionArray.length;
        }

        @Override
        public Object getItem(int position) {

            return positionArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so both the text and the icon are set again
            // for each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_list_item_1_with_image, parent, false);
            }

            String item = positionArray[position];
            TextView txt;
            txt = convertView.findViewById(R.id.text_view);
            txt.setText(item);

            ImageView image;
            image = convertView.findViewById(R.id.image_view);
            // Icons assume the array order matches these eleven positions; a position past 10 sets
            // no image, and a recycled row keeps its old icon.
            switch (position) {
                case 0: // All
                    image.setImageResource(R.drawable.ic_baseline_border_all_24);
                    break;
                case 1: // Outer
                    image.setImageResource(R.drawable.ic_baseline_border_outer_24);
                    break;
                case 2: // Inner horizontal
                    image.setImageResource(R.drawable.ic_baseline_border_horizontal_24);
                    break;
                case 3: // Inner vertical
                    image.setImageResource(R.drawable.ic_baseline_border_vertical_24);
                    break;
                case 4: // Top
                    image.setImageResource(R.drawable.ic_baseline_border_top_24);
                    break;
                case 5: // Bottom
                    image.setImageResource(R.drawable.ic_baseline_border_bottom_24);
                    break;
                case 6: // Left
                    image.setImageResource(R.drawable.ic_baseline_border_left_24);
                    break;
                case 7: // Right
                    image.setImageResource(R.drawable.ic_baseline_border_right_24);
                    break;
                case 8: // Top and Bottom
                    image.setImageResource(R.drawable.ic_baseline_border_top_and_bottom_24);
                    break;
                case 9: // Left and Right
                    image.setImageResource(R.drawable.ic_baseline_border_left_and_right_24);
                    break;
                case 10: // Clear
                    image.setImageResource(R.drawable.ic_baseline_border_clear_24);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Lists R.array.border_line_type_list with one icon per position, None last at 7.
     */
    class BorderLineTypeListAdapter extends BaseAdapter {

        String[] lineTypeArray;

        BorderLineTypeListAdapter(){
            lineTypeArray = getResources().getStringArray(R.array.border_line_type_list);
        }

        @Override
        public int getCount() {

            return lineTypeArray.length;
        }

        @Override
        public Object getItem(int position) {

            return lineTypeArray[position];
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_list_item_1_with_image, parent, false);
            }

            String item = lineTypeArray[position];
            TextView txt;
            txt = convertView.findViewById(R.id.text_view);
            txt.setText(item);

            ImageView image;
            image = convertView.findViewById(R.id.image_view);
            // Positions 0 to 7 get icons; any other position keeps the recycled row's icon.
            switch (position) {
                case 0: // Thin
                    image.setImageResource(R.drawable.ic_baseline_border_thin);
                    break;
                case 1: // Medium
                    image.setImageResource(R.drawable.ic_baseline_border_medium);
                    break;
                case 2: // Thick
                    image.setImageResource(R.drawable.ic_baseline_border_thick);
                    break;
                case 3: // Dotted
                    image.setImageResource(R.drawable.ic_baseline_border_dotted);
                    break;
                case 4: // Dashed
                    image.setImageResource(R.drawable.ic_baseline_border_dashed);
                    break;
                case 5: // Dot and dash
                    image.setImageResource(R.drawable.ic_baseline_border_dash_dot);
                    break;
                case 6: // Dot dot and dash
                    image.setImageResource(R.drawable.ic_baseline_border_dash_dot_dot);
                    break;
                case 7: // None
                    image.setImageResource(R.drawable.ic_baseline_border_none);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Holds IndexedColors constants rather than strings, so getItem returns the enum value that
     * the OK handler casts.
     */
    class BorderColorListAdapter extends BaseAdapter {

        IndexedColors[] indexedColors;
        IndexedColorMap indexedColorMap;
        MainActivity act;

        BorderColorListAdapter(){

            IndexedColors[] indexedColorsAll = IndexedColors.values();
            List<IndexedColors> iColors = new ArrayList<>();
            // AUTOMATIC goes first so that the preselected position 0 is the automatic color. The
            // loop skips it so it is not listed twice, and it also leaves out every constant whose
            // name ends in "1".
            iColors.add(IndexedColors.AUTOMATIC); // Add as first element
            for (IndexedColors indexedColor : indexedColorsAll) {
                if (!indexedColor.name().endsWith("1")) {
                    if (indexedColor != IndexedColors.AUTOMATIC) {
                        iColors.add(indexedColor);
                    }
                }
            }
            indexedColors = iColors.toArray(new IndexedColors[0]);

            // The default index-to-RGB map lets XSSFColor turn an IndexedColors value into a color
            // below.
            indexedColorMap = new DefaultIndexedColorMap();

            // Captured when the adapter is built; getView reads the current workbook through it
            // for each row.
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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_list_item_1_with_image, parent, false);
            }

            IndexedColors item = indexedColors[position];
            String itemName = item.name();
            // The swatch starts black and the label starts as the enum name, and both stay that
            // way whenever the lookup gives null or throws.
            int itemArgb = android.graphics.Color.BLACK;
            // Exceptions are swallowed so that a color that cannot be resolved still renders as a
            // row with a black swatch. This includes a null act and a workbook that fails the
            // HSSFWorkbook cast.
            try {
                Color itemColor = null;
                // The automatic entry shows the localized auto label and keeps the black swatch.
                if (item == IndexedColors.AUTOMATIC) {
                    itemName = getString(R.string.auto);
                } else {

                    // The workbook type picks the color source; anything that is not an
                    // XSSFWorkbook is cast to HSSFWorkbook.
                    if (act.model.currentWorkBook instanceof XSSFWorkbook) {
                        itemColor = new XSSFColor(item, indexedColorMap);
                    } else { // Excel
                        itemColor = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette().getColor(item.getIndex());
                    }

                    if (itemColor != null) {
                        itemArgb = SheetModel.getArgb(255, itemColor);
                    }
                }
            } catch (Exception ignore) {
            }

            TextView txt;
            txt = convertView.findViewById(R.id.text_view);
            txt.setText(itemName);

            ImageView image;
            image = convertView.findViewById(R.id.image_view);
            image.setImageResource(R.drawable.ic_baseline_stop_24);
            // Every row reuses the same square icon, tinted with the color through a color filter.
            image.setColorFilter(itemArgb);

            return convertView;
        }
    }

}
