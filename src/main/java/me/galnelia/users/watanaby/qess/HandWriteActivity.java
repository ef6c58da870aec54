/*
 * Hosts a portrait hand-drawing screen that edits one JPEG file and returns its content URI to the
 * caller. onCreate resolves the file path from the intent extras and attaches a
 * HandWriteCanvasView; onResume applies the pen settings from shared preferences and loads the
 * file into the canvas, while onPause and onBackPressed write the canvas back. The nested dialog
 * fragment edits pen colour, width and opacity, applying them at once and storing them in
 * preferences. The path, the colour adapter and the layout inflater are static fields so the
 * static fragment and the adapter can reach them; the adapter's rows depend on the inflater the
 * fragment sets.
 */
package me.galnelia.users.watanaby.qess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HandWriteActivity extends AppCompatActivity {
    private static final String logTag = "QESS-HandWriteAct";
    private HandWriteCanvasView canvasView;
    /**
     * Static so the static HandWritePropertiesFragment can attach it; it is replaced on each
     * onCreate and holds a reference to the activity that built it.
     */
    static ColorListAdapter colorListAdapter;
    /**
     * Assigned only when the properties dialog is created; ColorListAdapter.getView uses it, so
     * rows can only be drawn after that dialog exists.
     */
    static LayoutInflater inflater;
    /**
     * Shared by save, load and the result URI; getJpegFilePathInCell sets it in onCreate before
     * onResume loads the bitmap.
     */
    static String jpegFileAbsPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_hand_write);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must run before the canvas is used, since onResume and onPause read the path it sets.
        getJpegFilePathInCell();

        canvasView = new HandWriteCanvasView(this);
        RelativeLayout layout = findViewById(R.id.hand_write_layout);
        layout.addView(canvasView);

        // Built here because the inner adapter needs this activity's resources for the colour
        // array.
        colorListAdapter = new ColorListAdapter();

        MyToast.show(this, getString(R.string.touch_and_draw),Toast.LENGTH_LONG);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying preferences on every resume restores the pen after the activity comes back,
        // then the file saved in onPause is reloaded so the drawing survives.
        setHandWriteProperties(getPenColorFromPref(),
                getPenWidthFromPref(),
                getPenOpacityFromPref());
        loadBitmapToCanvas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the file current; when the activity finishes after
        // onBackPressed the file is written again.
        saveCanvasToBitmap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_hand_write, menu);
        return true;
    }

    /*
            メニューのクリックを処理します
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.menu_hand_write_undo){
            canvasView.undo();

        } else  if( id == R.id.menu_hand_write_properties){
            showHandWritePropertiesDialog();

        } else  if( id == R.id.menu_hand_write_clear){
            canvasView.clear();

        } else if (item.getItemId() == android.R.id.home) {
            /*
                    Toolbar上のHomeボタンを押下された場合は手書き画面終了します
             */
            onBackPressed();
        }

        // super is reached for every item, including Home after onBackPressed has finished the
        // activity.
        return super.onOptionsItemSelected(item);
    }

    /*
        手書き画面終了時の処理をします
     */
    @Override
    public void onBackPressed() {
        // The canvas is written first so the caller receives a URI to the finished image.
        saveCanvasToBitmap();
        Intent returnIntent = new Intent();
        Uri uri = null;
        try {
            // The authority is the package name plus ".fileProvider" and must match a provider
            // declared for the app; if getUriForFile throws, the result still carries RESULT_OK
            // with null data.
            uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileProvider",
                    new File(jpegFileAbsPath));
        } catch(Exception e){
        }
        returnIntent.setData(uri);
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /*
        開始時にセルに埋められたパスを取得します。パス名が未指定の場合は、
        Android mediaディレクトリ内に自動的に名前を生成します
     */
    void getJpegFilePathInCell(){
        String folderPath = "";
        if(getIntent().hasExtra("path")) {
            folderPath = getIntent().getStringExtra("path");
        }
        String fileName = "";
        if(getIntent().hasExtra("file_name")) {
            fileName = getIntent().getStringExtra("file_name");
        }
        // A missing or empty file name discards any given folder; a generated name is used instead.
        if(fileName == null || fileName.equals("")){
            // A folder without a file name is ignored, and since an empty folder triggers name
            // generation below, a file name without a folder is ignored too; both extras are
            // needed for the given location to be used.
            folderPath = "";
        }
        if(folderPath == null || folderPath.equals("")) {
            // The second precision means two drawings started in the same second share a file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
            String dateDisp = dateFormat.format(new Date());
            folderPath = "media";
            // Example: with no extras the file becomes a yyyyMMdd_HHmmss.jpg name inside the
            // directory FileUtilMisc resolves for "media".
            jpegFileAbsPath = FileUtilMisc.getAbsoluteDirPath(this, folderPath) + File.separator + dateDisp + ".jpg";
        } else {
            jpegFileAbsPath = FileUtilMisc.getAbsoluteDirPath(this, folderPath) + File.separator + fileName;
        }
    }

    /*
        キャンバスを画像ファイルに出力します
     */
    void saveCanvasToBitmap(){
        try {
            canvasView.saveBitmap(jpegFileAbsPath);
        }catch (Exception e){
            MyToast.show(this, "Fail to save image: " + e, Toast.LENGTH_LONG);
        }
    }

    /*
        画像をキャンバスに読み出します
     */
    void loadBitmapToCanvas(){
        if(jpegFileAbsPath != null) {
            canvasView.measureViewAndLoadBitmap(jpegFileAbsPath);
        }
    }

    /*
        手書きのペンのプロパティを設定します
     */
    void setHandWriteProperties(String colorString, String widthString, int opacity){
        // Fallbacks used when parsing fails: width 8 and opaque black.
        int width = 8;
        int color = Color.BLACK;
        try {
            // Width is parsed first, so a bad width leaves the colour black even if the colour
            // string is valid, while a bad colour keeps the parsed width.
            width = Integer.parseInt(widthString);
            color = Color.parseColor(colorString);
            // Opacity replaces the alpha channel, e.g. "red" with opacity 128 gives 0x80FF0000.
            color = Color.argb(opacity,Color.red(color), Color.green(color), Color.blue(color));
        }catch (Exception e){
            MyToast.show(this, "Fail to set pen properties: " + e, Toast.LENGTH_LONG);
        }

        canvasView.setPenWidth(width);
        canvasView.setPenColor(color);
    }

    /**
     * Spinner positions are stored apart from the values they select; positions only restore the
     * dialog's selections, while the pen itself is built from the pen_color and pen_width strings.
     */
    int getPenColorPositionFromPref(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getInt("pen_color_position", 0);
    }

    void setPenColorPositionToPref(int position){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("pen_color_position", position).apply();
    }

    int getPenWidthPositionFromPref(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The width position default of 3 is kept separately from the "8" width default below.
        return prefs.getInt("pen_width_position", 3);
    }

    void setPenWidthPositionToPref(int position){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("pen_width_position", position).apply();
    }

    String getPenColorFromPref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "BLACK" is the colour string handed to Color.parseColor when nothing has been saved.
        return prefs.getString("pen_color", "BLACK");
    }

    void setPenColorToPref(String color) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("pen_color", color).apply();
    }

    String getPenWidthFromPref(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getString("pen_width", "8");
    }

    void setPenWidthToPref(String width) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("pen_width", width).apply();
    }

    int getPenOpacityFromPref(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 255 is fully opaque when used as the alpha channel.
        return prefs.getInt("pen_opacity", 255);
    }

    void setPenOpacityToPref(int opacity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putInt("pen_opacity", opacity).apply();
    }

    void showHandWritePropertiesDialog(){
        HandWritePropertiesFragment frag = new HandWritePropertiesFragment();
        frag.show(getSupportFragmentManager(),"pen_properties");
    }


    /**
     * Static so the fragment manager can recreate it without an outer instance; it reaches the
     * activity through getActivity and the static fields.
     */
    public static class HandWritePropertiesFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            HandWriteActivity act = (HandWriteActivity)getActivity();
            if(act == null){
                return super.onCreateDialog(savedInstanceState);
            }
            // Sets the shared static inflater that ColorListAdapter.getView depends on, so this
            // must happen before the colour spinner draws.
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.dialog_hand_write_properties,act.findViewById(R.id.layout_root));

            Spinner colorSpinner = layout.findViewById(R.id.pen_color_spinner);
            colorSpinner.setAdapter(colorListAdapter);
            colorSpinner.setSelection(act.getPenColorPositionFromPref());

            Spinner widthSpinner = layout.findViewById(R.id.pen_width_spinner);
            widthSpinner.setSelection(act.getPenWidthPositionFromPref());

            SeekBar opacitySeekBar = layout.findViewById(R.id.pen_opacity_seek_bar);
            // Max 255 so progress maps one-to-one onto the alpha value used by
            // setHandWriteProperties.
            opacitySeekBar.setMax(255);
            opacitySeekBar.setProgress(act.getPenOpacityFromPref());


            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.hand_write_properties);
            builder.setView(layout);
            // Add the buttons
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                // User clicked OK button
                String color = (String)colorSpinner.getSelectedItem();
                int pos = colorSpinner.getSelectedItemPosition();
                String width = (String)widthSpinner.getSelectedItem();
                int widthPos = widthSpinner.getSelectedItemPosition();
                int opacity  = opacitySeekBar.getProgress();
                // Applied immediately to the canvas, then persisted so onResume reproduces the
                // same pen later.
                act.setHandWriteProperties(color, width, opacity);
                act.setPenColorPositionToPref(pos);
                act.setPenWidthPositionToPref(widthPos);
                act.setPenColorToPref(color);
                act.setPenWidthToPref(width);
                act.setPenOpacityToPref(opacity);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                // User cancelled the dialog
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Lists the colour names from R.array.pen_color_list; each spinner item is the name string
     * itself, which the OK handler passes to setHandWriteProperties.
     */
    class ColorListAdapter extends BaseAdapter {
        String[] colorArray;

        ColorListAdapter(){
            colorArray = getResources().getStringArray(R.array.pen_color_list);
        }

        @Override
        public int getCount() {
            return colorArray.length;
        }

        @Override
        public Object getItem(int position) {
            return colorArray[position];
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

            String colorName = colorArray[position];
            int colorInt = Color.BLACK;
            try {
                // Names Color.parseColor rejects keep a black swatch but still show their text.
                colorInt = Color.parseColor(colorName);
            } catch(Exception e){
            }
                TextView textView = convertView.findViewById(R.id.text_view);
            textView.setText(colorName);

            ImageView imageView = convertView.findViewById(R.id.image_view);
            imageView.setImageResource(R.drawable.ic_baseline_stop_24);
            // Tinting on every call stops recycled rows from keeping another row's colour.
            imageView.setColorFilter(colorInt);

            return convertView;
        }
    }
}
