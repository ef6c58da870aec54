/*
 * Builds the font dialog whose choices become a Conf.FontProperties handed to the activity's
 * tools. onCreateDialog inflates the layout, wires the colour spinner to FontColorListAdapter,
 * presets the other spinners and styles their sample labels, and reads the spinners only when OK
 * is pressed. Position 0 of each spinner means "leave unchanged": the matching property field is
 * not assigned. The adapter needs the inflater field, which onCreateDialog sets before the adapter
 * is attached, and it reads the activity's current workbook to colour each swatch.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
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

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FontSettingDialogFragment extends DialogFragment {
    private static final String logTag = "QESS-FontSetting";
    /**
     * Set in onCreateDialog and reused by the adapter's getView, so the adapter only works once
     * the dialog has been created.
     */
    LayoutInflater inflater;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without a MainActivity there is no workbook or tools object to act on, so a plain dialog
        // is returned.
        MainActivity act = (MainActivity)getActivity();
        if(act == null){
            return super.onCreateDialog(savedInstanceState);
        }
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_font_setting,act.findViewById(R.id.layout_root));
        Spinner colorSpinner = layout.findViewById(R.id.font_color_spinner);
        colorSpinner.setAdapter(new FontColorListAdapter());
        // Position 1 of the colour list is AUTOMATIC, so the dialog opens with that colour
        // preselected rather than "no change".
        colorSpinner.setSelection(1);
        Spinner sizeSpinner = layout.findViewById(R.id.font_size_spinner);
        // Preset positions: size index 4, and index 2 for the four on/off spinners, which the OK
        // handler maps to OFF.
        sizeSpinner.setSelection(4);
        Spinner boldSpinner = layout.findViewById(R.id.font_bold_spinner);
        boldSpinner.setSelection(2);
        Spinner italicSpinner = layout.findViewById(R.id.font_italic_spinner);
        italicSpinner.setSelection(2);
        Spinner underlineSpinner = layout.findViewById(R.id.font_underline_spinner);
        underlineSpinner.setSelection(2);
        Spinner strikeOutSpinner = layout.findViewById(R.id.font_strike_out_spinner);
        strikeOutSpinner.setSelection(2);

        TextView boldText = layout.findViewById(R.id.font_bold_text);
        boldText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        TextView italicText = layout.findViewById(R.id.font_italic_text);
        italicText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        TextView underlineText = layout.findViewById(R.id.font_underline_text);
        underlineText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        TextView strikeOutText = layout.findViewById(R.id.font_strike_out_text);
        strikeOutText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);


        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Font");
        builder.setView(layout);
        // Add the buttons
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            // User clicked OK button

            Conf.FontProperties prop = new Conf.FontProperties();

            // Position 0 is the null placeholder entry; skipping it keeps colorIndex untouched and
            // avoids casting null. Otherwise the enum's index is stored, e.g. AUTOMATIC's index
            // when position 1 is chosen.
            if(colorSpinner.getSelectedItemPosition() != 0) {
                IndexedColors c = (IndexedColors) colorSpinner.getSelectedItem();
                prop.colorIndex = c.index;
            }
            if(sizeSpinner.getSelectedItemPosition() != 0) {
                // Every size entry after position 0 must be a decimal string fitting a short, or
                // parseShort throws inside the click handler.
                prop.size = Short.parseShort((String)sizeSpinner.getSelectedItem());
            }
            // Each on/off spinner follows the same mapping: 1 sets ON, 2 sets OFF, and 0 leaves
            // the field at its default so the font attribute is kept.
            int boldSel = boldSpinner.getSelectedItemPosition();
            if(boldSel == 1){
                prop.bold = Conf.OnOff.ON;
            }
            if(boldSel == 2){
                prop.bold = Conf.OnOff.OFF;
            }
            int italicSel = italicSpinner.getSelectedItemPosition();
            if(italicSel == 1){
                prop.italic = Conf.OnOff.ON;
            }
            if(italicSel == 2){
                prop.italic = Conf.OnOff.OFF;
            }
            int underlineSel = underlineSpinner.getSelectedItemPosition();
            if(underlineSel == 1){
                prop.underline = Conf.OnOff.ON;
            }
            if(underlineSel == 2){
                prop.underline = Conf.OnOff.OFF;
            }
            int strikeOutSel = strikeOutSpinner.getSelectedItemPosition();
            if(strikeOutSel == 1){
                prop.strikeOut = Conf.OnOff.ON;
            }
            if(strikeOutSel == 2){
                prop.strikeOut = Conf.OnOff.OFF;
            }
            // The whole property set is handed over in one call; this dialog applies nothing to
            // the sheet itself.
            act.tools.callFontSettingConcurrent(prop);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            // User cancelled the dialog
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Supplies the colour spinner's entries: a null "no change" slot at 0, AUTOMATIC at 1, then
     * the remaining IndexedColors in enum order. Positions therefore differ from enum ordinals, so
     * readers must use getItem rather than an ordinal.
     */
    class FontColorListAdapter extends BaseAdapter {
        IndexedColors[] indexedColors;
        IndexedColorMap indexedColorMap;
        MainActivity act;

        FontColorListAdapter(){
            IndexedColors[] allColors = IndexedColors.values();
            List<IndexedColors> list = new ArrayList<>();
            list.add(null);
            list.add(IndexedColors.AUTOMATIC);
            for(IndexedColors c: allColors){
                // Constants whose name ends in "1" are dropped, and AUTOMATIC is skipped here
                // because it was already placed at position 1.
                if(c.name().endsWith("1") || c == IndexedColors.AUTOMATIC){
                    continue;
                }
                list.add(c);
            }
            indexedColors = list.toArray(new IndexedColors[0]);
            indexedColorMap = new DefaultIndexedColorMap();
            // Works because the adapter is built inside onCreateDialog after the activity check;
            // built elsewhere, act could be null and getView would fall into its catch.
            act = (MainActivity) getActivity();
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

            if(convertView == null){
                convertView = inflater.inflate(R.layout.simple_list_item_1_with_image, parent,false);
            }
            TextView textView = convertView.findViewById(R.id.text_view);
            // Black is the fallback swatch whenever no colour is resolved, including AUTOMATIC and
            // any exception below.
            int colorInt = android.graphics.Color.BLACK;
            if(position == 0){
                textView.setText(R.string.no_change);
                colorInt = android.graphics.Color.WHITE;
            } else {
                IndexedColors c = indexedColors[position];
                String name = c.name();
                try {
                    if (c == IndexedColors.AUTOMATIC) {
                        name = getString(R.string.auto);
                    } else {
                        Color color;
                        // The swatch colour comes from the open workbook's format: a default
                        // indexed map for XSSF workbooks, the workbook's custom palette otherwise,
                        // so a modified palette shows in the list.
                        if (act.model.currentWorkBook instanceof XSSFWorkbook) {
                            color = new XSSFColor(c, this.indexedColorMap);
                        } else { // HSSFWorkbook
                            // Any workbook that is not XSSF is cast to HSSF; another type would
                            // throw and leave a black swatch with the enum name.
                            HSSFPalette palette = ((HSSFWorkbook) act.model.currentWorkBook).getCustomPalette();
                            color = palette.getColor(c.index);
                        }
                        if (color != null) {
                            // Converted with SheetModel.getArgb, passing 255; a null palette entry
                            // leaves the swatch black.
                            colorInt = SheetModel.getArgb(255, color);
                        }
                    }
                } catch(Exception e) {
                }

                // Runs after the try, so even on failure the row shows a label: the enum name, or
                // the localised "auto" text if that line was reached.
                textView.setText(name);
            }

            ImageView imageView = convertView.findViewById(R.id.image_view);
            imageView.setImageResource(R.drawable.ic_baseline_stop_24);
            // The same square icon is tinted on every call, so recycled views never keep a
            // previous row's colour.
            imageView.setColorFilter(colorInt);

            return convertView;
        }
    }
}
