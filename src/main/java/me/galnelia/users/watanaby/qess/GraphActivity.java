/*
 * Turns the rectangle of cells described by the static Range bounds into an MPAndroidChart chart
 * drawn inside this screen's graph_frame layout. onCreate borrows the sheet model from the running
 * MainActivity. getGraphDataFromSheet then decides whether the first row and first column hold
 * labels, collects those labels, converts the remaining cells into per-column float lists, and
 * builds row-index x values and a color palette. drawChart reads the saved chart type from the
 * default shared preferences and passes the shared lists to one of eight drawing methods. Each
 * drawing method replaces the frame's content and records its chart in baseChart. The options menu
 * opens a type dialog that stores a new type and redraws from the same data, a save dialog that
 * writes baseChart as a JPEG, or a help page.
 */
package me.galnelia.users.watanaby.qess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.CellType;

/**
 Draw charts in this activity
 */

public class GraphActivity extends AppCompatActivity {
    private static final String logTag = "QESS-GraphActivity";
    /**
     * The constant names are stored as strings in shared preferences and read back with valueOf,
     * so renaming a constant makes a previously saved name fail to resolve. The declaration order
     * also matches the item order in ChangeGraphTypeDialog.
     */
    enum GraphType {LINE_CHART, STACKED_BAR_CHART, GROUPED_BAR_CHART, PIE_CHART, SCATTER_CHART, RADAR_CHART, BUBBLE_CHART, CANDLESTICK_CHART}
    /**
     * Both references are taken from the MainActivity instance in onCreate; this activity reads
     * cells through sheetModel only.
     */
    CellTableView tableView;
    SheetModel sheetModel;

    /**
     * One entry per data column, index-aligned with numericData, so topLabels.get(i) names column
     * i. Entries are blank strings when the range has no top label row.
     */
    ArrayList<String> topLabels = new ArrayList<>();
    /**
     * One entry per data row, index-aligned with the inner lists of numericData. Entries are blank
     * strings when the range has no side label column.
     */
    ArrayList<String> sideLabels = new ArrayList<>();
    /**
     * Every inner list has the same length, the number of data rows. A cell that does not parse as
     * a float is stored as 0.
     */
    ArrayList<ArrayList<Float>> numericData = new ArrayList<>(); // [this is column index][this is row index]
    /**
     * Holds 0, 1, 2 … up to the row count minus one. The drawing methods use it as x values
     * whenever no numeric x column is taken from the sheet.
     */
    ArrayList<Float> serialNumberList = new ArrayList<>();
    /**
     * Concatenation of several library palettes. Series and columns pick entries by index modulo
     * colorListSize, so colors repeat once the list is exhausted.
     */
    ArrayList<Integer> colorList = new ArrayList<>();
    int colorListSize = 0;
    MainActivity mainAct;
    /**
     * Assigned only at the end of a drawing method that gets past its early returns. After an
     * early return, it still refers to the chart drawn before, even though that chart has already
     * been removed from the frame.
     */
    Chart baseChart = null;

    /**
     * Set by checkLabelsIncludedInRange. Every later reader shifts the data rectangle down by one
     * row when existTopLabel is set, or right by one column when existSideLabel is set.
     */
    boolean existTopLabel = false;  // [Range.topRow][Range.leftColumn]-[Range.topRow][Range.rightColumn]
    boolean existSideLabel = false; // [Range.topRow][Range.leftColumn]-[Range.bottomRow][Range.leftColumn]
    String graphDescription;    // [Range.topRow][Range.leftColumn]

    /**
     * Sets up the toolbar, borrows the sheet from MainActivity, then reads the data and draws in
     * that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        // Set tool bar
        Toolbar tBar = findViewById(R.id.toolbar);
        setSupportActionBar(tBar);

        // When no MainActivity instance is available, there is no sheet to read, so the activity
        // closes at once.
        mainAct = MainActivity.getInstanceActivity();
        if (mainAct==null){
            finish();
            return;
        }
        // Add 'back' button
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        tableView = mainAct.view.cellTableView;
        sheetModel = mainAct.model;

        // Any exception while reading cells or drawing is shown as a toast instead of ending the
        // activity. The frame then stays empty or partly filled.
        try{
            getGraphDataFromSheet();
            drawChart();
        }catch (Exception e){
            Toast.makeText(this, "Fail to draw graph: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     get data for chart from sheet and prepare series number and color template
     */
    void getGraphDataFromSheet(){
        // The label flags must be decided first, because every following step uses them to shift
        // the rectangle. The numeric values must precede the serial numbers, which are sized from
        // the first data column. The lists are appended to and never cleared, so each call adds to
        // what earlier calls left.
        checkLabelsIncludedInRange();
        getTopLabelsFromSheet();
        getSideLabelsFromSheet();
        getGraphDescriptionFromSheet();
        getNumericValuesFromSheet();
        prepareSerialNumberDataSet();
        prepareColorTemplate();
        toastDataInfo();
    }

    /**
     show how many columns and rows are selected
     */
    void toastDataInfo(){
        char sideLabelExistsChar = 'N';
        // Counts data columns and data rows without the label column and label row. For example, a
        // range spanning columns 2 to 5 with side labels gives 5-2+1-1 = 3 columns.
        int xCount = Range.rightColumn-Range.leftColumn+1;
        if(existSideLabel){
            sideLabelExistsChar = 'Y';
            xCount--;
        }

        char topLabelExistsChar = 'N';
        int yCount = Range.bottomRow-Range.topRow+1;
        if(existTopLabel){
            topLabelExistsChar = 'Y';
            yCount--;
        }

        // The format string from resources receives the column count, the row count, and Y or N
        // flags for side and top labels, in that order.
        String dataInfo = String.format(Locale.getDefault(), getString(R.string.data_col_row_label),
                xCount, yCount, sideLabelExistsChar, topLabelExistsChar);
        Toast.makeText(this,dataInfo, Toast.LENGTH_LONG).show();
    }

    /**
     check cells of labels are included in selected range.
     */
    void checkLabelsIncludedInRange(){
        // A top label row exists if any text cell lies in the top row, excluding the corner cell.
        existTopLabel = false;
        int y = Range.topRow;
        for (int x=Range.leftColumn+1; x<=Range.rightColumn; x++){
            if(isStringCell(x, y)){
                existTopLabel = true;
            }
        }

        // A side label column exists if any text cell lies in the left column, excluding the
        // corner cell.
        existSideLabel = false;
        int x = Range.leftColumn;
        for (y=Range.topRow+1; y<=Range.bottomRow; y++){
            if(isStringCell(x, y)){
                existSideLabel = true;
            }
        }

        // When only the corner cell holds text, its meaning depends on the range shape. In a
        // single row it labels that row. In a single column it labels that column. In any larger
        // block, both flags are set, so the corner becomes the graph description. A single cell
        // gets both flags from the first two tests.
        if(!existSideLabel && !existTopLabel && isStringCell(x, Range.topRow)) {
            if(Range.topRow == Range.bottomRow){
                existSideLabel = true;
            }

            if(Range.leftColumn == Range.rightColumn){
                existTopLabel = true;
            }

            if(!existSideLabel && !existTopLabel){
                existSideLabel = true;
                existTopLabel = true;
            }
        }
    }

    /**
     get labels from top row of cells specified by `existSideLabel` and save them to `topLabels`
     */
    void getTopLabelsFromSheet(){
        // Starts one column to the right when the left column holds side labels, so
        // topLabels.get(i) lines up with numericData.get(i). For example, columns 1 to 4 with side
        // labels yield labels from columns 2 to 4.
        int xLeft = Range.leftColumn;
        int xRight = Range.rightColumn;
        int y = Range.topRow;

        if(existSideLabel) {
            xLeft++;
        }

        // Without a label row, the same number of blank labels is added, so indexing by column
        // never runs past the end.
        if(existTopLabel) {
            for (int x = xLeft; x <= xRight; x++) {
                topLabels.add(sheetModel.getSsfCellValueEval(x, y));
            }
        }else{
            for (int x = xLeft; x <= xRight; x++) {
                topLabels.add(""); // blank label
            }
        }
    }

    /**
     get labels from left most column of cells specified by `existTopLabel` and save them to `sideLabels`
     */
    void getSideLabelsFromSheet(){
        int y = Range.topRow;
        int yBottom = Range.bottomRow;
        int x = Range.leftColumn;

        // Skips the label row when present, so sideLabels.get(r) matches row r of each numericData
        // column.
        if(existTopLabel) {
            y++;
        }

        // Blank entries keep the list as long as the data rows. XAxisValueFormatter then falls
        // back to the numeric value for them.
        if(existSideLabel) {
            for (; y <= yBottom; y++) {
                sideLabels.add(sheetModel.getSsfCellValueEval(x, y));
            }
        }else{
            for (; y <= yBottom; y++) {
                sideLabels.add(""); // blank label
            }
        }
    }

    /**
     get description from upper left of cell and set to `graphDescription`
     */
    void getGraphDescriptionFromSheet(){
        // The corner cell belongs to neither label list only when both labels exist. In every
        // other case it is part of a label list or data, so the description stays empty.
        if(existSideLabel && existTopLabel){
            graphDescription = sheetModel.getSsfCellValueEval(Range.leftColumn, Range.topRow);
        } else{
            graphDescription = "";
        }
    }

    /**
     get numeric values from cells excepting labels and add them to `numericData`.
     */
    void getNumericValuesFromSheet(){
        int yTop = Range.topRow;
        int xLeft = Range.leftColumn;
        int yBottom = Range.bottomRow;
        int xRight = Range.rightColumn;

        // Both shifts mirror the label readers, so numericData has exactly topLabels.size()
        // columns and sideLabels.size() rows.
        if(existTopLabel) {
            yTop++;
        }

        if(existSideLabel) {
            xLeft++;
        }

        // Builds the data column by column; x is the column and y the row, giving the
        // [column][row] layout.
        for (int x = xLeft; x <= xRight; x++) {
            ArrayList<Float> vert = new ArrayList<>();
            for (int y = yTop; y <= yBottom; y++){
                String s = sheetModel.getSsfCellValueEval(x, y);
                float f = 0.0f;
                try {
                    // Float.parseFloat throws for empty text, non-numeric text and null. Each of
                    // these is caught and leaves 0, so for example "12.5" becomes 12.5f and "abc"
                    // becomes 0.0f.
                    f = Float.parseFloat(s);
                } catch (Exception e) {
                    // empty or not float format
                }
                vert.add(f);
            }
            numericData.add(vert);
        }
    }

    /**
     prepare serial numbers based on `numericData`
     */
    void prepareSerialNumberDataSet(){
        int dataSize;

        // With no data columns the list stays empty. Each drawing method then stops at its
        // column-count or size check.
        if (numericData.size()==0){
            return;
        }

        // All columns have the same length, so the first column's length gives the row count. For
        // example, three rows produce 0, 1 and 2.
        dataSize = numericData.get(0).size();
        for (int i=0; i< dataSize; i++){
            serialNumberList.add((float)i);
        }
    }

    /**
     prepare color templates for charts
     */
    void prepareColorTemplate(){
        // Five library palettes are appended in a fixed order, so a given column index always
        // receives the same color.
        for(int i: ColorTemplate.COLORFUL_COLORS){
            colorList.add(i);
        }
        for(int i: ColorTemplate.JOYFUL_COLORS){
            colorList.add(i);
        }
        for(int i: ColorTemplate.VORDIPLOM_COLORS){
            colorList.add(i);
        }
        for(int i: ColorTemplate.PASTEL_COLORS){
            colorList.add(i);
        }
        for(int i: ColorTemplate.LIBERTY_COLORS){
            colorList.add(i);
        }
        // Cached for the modulo in the drawing methods. Column i uses colorList.get(i %
        // colorListSize).
        colorListSize = colorList.size();
    }

    /**
     check cell type of (x,y) is string or not
     @param x column index
     @param y row index
     @return true for string cell, otherwise return false.
     */
    boolean isStringCell(int x, int y){
        // Only cells whose reported type is STRING count as label text. Numeric and blank cells
        // never make a label.
        CellType cellType = sheetModel.getCellDataTypeAndFormat(x, y).type;
        return cellType == CellType.STRING;
    }

    /**
     inflate options menu
     @param menu options menu
     @return always return true for succeeded inflation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource provides the change-type, save-image and help items handled in
        // onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_graph, menu);
        return true;
    }

    /**
     execute an action specified by user
     @param item item which was pushed by a user
     @return result of the super class
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch starts its own action, and the item is then always passed on to the
        // superclass, whose return value is returned.
        int id = item.getItemId();

        if (id == R.id.menu_change_graph_type){
            showChangeGraphTypeDialog();
        }else if (id == R.id.menu_save_graph_image){
            showSaveGraphDialog();
        }else if (id == R.id.menu_graph_help) {
            // The help page address comes from a string resource and is handed to WebViewActivity
            // as the "web_page" extra.
            Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.putExtra("web_page", getString(R.string.graph_help_url));
            startActivity(webIntent);
        }else if (id == android.R.id.home) {
            // Execute the `back` of tool bar
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     save graph image into a file.
     It is called after user pushes ok button at the SaveGraphDialog.
     @see SaveGraphDialogFragment
     @param dirPath directory path to save image
     @param fileName file name of the image file name
     */
    void saveGraphImage(String dirPath, String fileName) {

        // Called from SaveGraphDialogFragment's OK button with the spinner's directory name and
        // the joined file name.
        Bitmap bitmap;

        try{
            // Renders the current chart view into a bitmap. If no chart has been drawn yet,
            // baseChart is null, and the resulting exception ends up in the toast below.
            bitmap = baseChart.getChartBitmap();

            // Make the output stream to file
            String mediaDirPath =  FileUtilMisc.getAbsoluteDirPath(this, dirPath);

            File file =  new File(mediaDirPath, fileName);
            FileOutputStream out = new FileOutputStream(file);

            // Compress the bitmap and output
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }catch (Exception e){
            Toast.makeText(this, "Fail to save image: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     switch graph type to call corresponding drawing function
     */
    void drawChart(){
        // The type is read from preferences on every call, so a choice made in the type dialog
        // also applies the next time this screen opens. The switch names every GraphType constant.
        GraphType gType = getGraphTypeFromPref();
        switch (gType){
            case LINE_CHART:
                drawLineChart();
                break;
            case STACKED_BAR_CHART:
                drawStackedBarChart();
                break;
            case GROUPED_BAR_CHART:
                drawGroupedBarChart();
                break;
            case PIE_CHART:
                drawPieChart();
                break;
            case SCATTER_CHART:
                drawScatterChart();
                break;
            case RADAR_CHART:
                drawRadarChart();
                break;
            case BUBBLE_CHART:
                drawBubbleChart();
                break;
            case CANDLESTICK_CHART:
                drawCandleStickChart();
                break;
        }
    }

    /**
     draw line chart
     */
    void drawLineChart() {
        // Every drawing method first replaces whatever the frame held with a new chart filling it.
        // A method that returns early therefore leaves the frame empty.
        LineChart ch = new LineChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));



        List<ILineDataSet> dataSetsList = new ArrayList<>();
        int colSize = numericData.size();
        if(colSize < 1) {
            return;
        }
        ArrayList<Float> xDataList;
        ArrayList<Float> yDataList;
        int index;
        int dataSize;
        int firstColumnIndex;
        // Chooses the x source. With side labels, or with only one column, x is the row index and
        // every column becomes a line. Otherwise the first column supplies x values and the
        // remaining columns become lines. For example, three columns without side labels give
        // column 0 as x and two lines from columns 1 and 2.
        if(existSideLabel || colSize == 1){
            xDataList = serialNumberList;
            dataSize = xDataList.size();
            firstColumnIndex = 0;
        }else{
            xDataList = numericData.get(0);
            dataSize = xDataList.size();
            firstColumnIndex = 1;
        }


        if (dataSize == 0){
            return;
        }
        // Starting at firstColumnIndex keeps i equal to the column index, so the label and color
        // below stay tied to the sheet column.
        for (int i = firstColumnIndex; i < colSize; i++) {
            List<Entry> entryList = new ArrayList<>();
            yDataList = numericData.get(i);
            for (index=0; index < dataSize; index++) {
                float x = xDataList.get(index);
                float y = yDataList.get(index);
                entryList.add(new Entry(x, y));
            }
            // The chart library expects entries in ascending x order, and a user-supplied x column
            // may be unsorted.
            Collections.sort(entryList, new EntryXComparator());

            LineDataSet ds = new LineDataSet(entryList, topLabels.get(i));
            ds.setColors(new int[]{colorList.get(i % colorListSize)});
            dataSetsList.add(ds);
        }

        LineData data = new LineData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Only when x is the row index do the tick values map to row labels. Granularity 1 keeps
        // ticks on whole numbers so each tick shows one row's label.
        if(firstColumnIndex == 0){
            // x-axis is not defined by a user
            xAxis.setGranularity(1.0f);
            xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        }

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw stacked bar chart
     */
    void drawStackedBarChart() {
        BarChart ch = new BarChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        List<IBarDataSet> dataSetsList = new ArrayList<>();
        int colSize = numericData.size();
        if(colSize < 1) {
            return;
        }

        ArrayList<Float> xDataList;
        int xSize;
        int firstColumnIndex;
        int index;
        // Uses the same x selection as drawLineChart. Here, however, each row becomes its own data
        // set holding a single stacked bar.
        if(existSideLabel || colSize == 1){
            xDataList = serialNumberList;
            firstColumnIndex = 0;
        }else{
            xDataList = numericData.get(0);
            firstColumnIndex = 1;
        }
        xSize = xDataList.size();
        if(xSize == 0) {
            return;
        }

        // For row index, one BarEntry is built whose stack holds that row's value from each data
        // column. Stack slot i corresponds to column i.
        for (index=0; index<xSize; index++){
            float x = xDataList.get(index);
            List<BarEntry> entryList = new ArrayList<>();
            float[] yList = new float[colSize];
            for(int i=firstColumnIndex;i<colSize;i++){
                yList[i]= this.numericData.get(i).get(index);
            }
            BarEntry e = new BarEntry(x, yList);
            entryList.add(e);

            // Colors and stack labels are indexed by column, so a column's segment has the same
            // color and legend text in every bar.
            int[] stackColors  = new int[colSize];
            String[] stackLabels  = new String[colSize];
            for(int i=firstColumnIndex;i<colSize;i++){
                stackColors[i] = colorList.get(i%colorListSize);
                stackLabels[i] = topLabels.get(i);
            }

            // The data set label is empty because the legend text comes from the stack labels.
            BarDataSet ds = new BarDataSet(entryList, "");
            ds.setColors(ColorTemplate.createColors(stackColors));
            ds.setStackLabels(stackLabels);

            dataSetsList.add(ds);
        }

        BarData data = new BarData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if(firstColumnIndex == 0){
            // x-axis is not defined by a user
            xAxis.setGranularity(1.0f);
            xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        }

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     * Maps an x-axis value to the label of the row with that index, used when x values are row
     * indices.
     */
    public static class XAxisValueFormatter extends ValueFormatter{

        private final ArrayList<String> sideLabels;

        public XAxisValueFormatter(ArrayList<String> sideLabels) {
            this.sideLabels = sideLabels;
        }

        @Override
        public String getFormattedValue(float value) {
            // The cast truncates toward zero: 2.0 and 2.7 both map to row 2, and -0.5 maps to row
            // 0. Values outside the label list return an empty string.
            int index = (int) value;
            if (index < 0 || index >= sideLabels.size()) {
                return "";
            }
            String s = sideLabels.get(index);
            // A blank label falls back to the numeric value, so row 2 without a label shows "2.0".
            if(s.length() > 0){
                return s;
            }else{
                return String.valueOf(value);
            }
        }
    }

    /**
     draw grouped bar chart
     */
    void drawGroupedBarChart() {

        BarChart ch = new BarChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        List<IBarDataSet> dataSetsList = new ArrayList<>();
        int colSize = numericData.size();
        // Grouped bars compare columns side by side, so at least two data columns are required.
        // Otherwise a message is shown and the frame stays empty.
        if(colSize < 2) {
            String msg = getString(R.string.graph_needs_2_data_columns);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Float> xDataList;
        ArrayList<Float> yDataList;
        int xSize;
        int index;

        // x is always the row index here. Every column, including the first, becomes one bar
        // series, whatever the label flags say.
        xDataList = this.serialNumberList;
        xSize = xDataList.size();
        if(xSize == 0) {
            return;
        }

        // Each column becomes one data set whose bar at row r sits at x = r before groupBars moves
        // it.
        for (int col=0; col<colSize; col++) {
            yDataList = numericData.get(col);
            List<BarEntry> entryList = new ArrayList<>();
            for (index=0; index < xSize; index++) {
                float x = xDataList.get(index);
                float y = yDataList.get(index);
                entryList.add(new BarEntry(x, y));
            }
            BarDataSet ds = new BarDataSet(entryList, topLabels.get(col));
            ds.setColors(new int[]{colorList.get(col % colorListSize)});
            dataSetsList.add(ds);
        }

        BarData data = new BarData(dataSetsList);
        // width share of one bar including its space
        float barSlot = 0.94f / colSize;
        float barWidth = barSlot * 0.95f;
        data.setBarWidth(barWidth);
        ch.setData(data);
        ch.getBarData().setBarWidth(barWidth);
        XAxis xAxis = ch.getXAxis();
        // Because each group is one unit wide and starts at 0, the range 0 to xSize holds exactly
        // xSize groups.
        xAxis.setAxisMinimum(0.0f);
        xAxis.setAxisMaximum(xSize);
        float groupSpace = 0.06f;
        float barSpace = barSlot * 0.05f;
        float startX = 0.0f;
        // need to call after setData()
        ch.groupBars(startX, groupSpace, barSpace);
        ch.getDescription().setText(graphDescription);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1.0f); // minimum axis-step (interval) is 1
        xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        // Returns the label for the truncated tick value, or an empty string past the last row.
        // Unlike XAxisValueFormatter, it returns blank labels unchanged instead of falling back to
        // a number.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (sideLabels.size() > index) {
                    return sideLabels.get(index);
                } else {
                    return "";
                }
            }
        });

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw pie chart
     */
    void drawPieChart() {
        PieChart ch = new PieChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        List<PieEntry> entryList = new ArrayList<>();

        // Only the first data column is used. Each row becomes one slice labeled by its side
        // label, and any further columns are ignored.
        if(numericData.size()<1) {
            return;
        }
        ArrayList<Float> list = numericData.get(0);
        int dataSize = list.size();
        if(dataSize == 0) {
            return;
        }

        for (int i = 0; i < dataSize; i++) {
            float data = list.get(i);
            String label = sideLabels.get(i);
            entryList.add(new PieEntry(data, label));
        }

        // The data set is named after the first column's top label.
        PieDataSet ds = new PieDataSet(entryList, topLabels.get(0));

        PieData data = new PieData(ds);

        // Slices take palette colors in row order.
        ds.setColors(colorList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);
        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw scatter chart
     */
    void drawScatterChart() {
        ScatterChart ch = new ScatterChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        List<IScatterDataSet> dataSetsList = new ArrayList<>();
        int colSize = numericData.size();
        if(colSize < 1) {
            return;
        }
        ArrayList<Float> xDataList;
        ArrayList<Float> yDataList;
        int index;
        int dataSize;
        int firstColumnIndex;
        // Uses the same x selection and series layout as drawLineChart, with points instead of
        // lines.
        if(existSideLabel || colSize == 1){
            xDataList = serialNumberList;
            dataSize = xDataList.size();
            firstColumnIndex = 0;
        }else{
            xDataList = numericData.get(0);
            dataSize = xDataList.size();
            firstColumnIndex = 1;
        }

        if (dataSize == 0){
            return;
        }
        for (int i = firstColumnIndex; i < colSize; i++) {
            List<Entry> entryList = new ArrayList<>();
            yDataList = numericData.get(i);
            for (index=0; index < dataSize; index++) {
                float x = xDataList.get(index);
                float y = yDataList.get(index);
                entryList.add(new Entry(x, y));
            }
            // Entries are ordered by x for the library, as in drawLineChart.
            Collections.sort(entryList, new EntryXComparator());

            ScatterDataSet ds = new ScatterDataSet(entryList, topLabels.get(i));
            ds.setColors(new int[]{colorList.get(i % colorListSize)});
            dataSetsList.add(ds);
        }

        ScatterData data = new ScatterData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if(firstColumnIndex == 0){
            // x-axis is not defined by a user
            xAxis.setGranularity(1.0f);
            xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        }

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw radar chart
     */
    void drawRadarChart() {
        RadarChart ch = new RadarChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        List<IRadarDataSet> dataSetsList = new ArrayList<>();
        // Every column becomes one polygon and every row one spoke. A radar entry carries no x, so
        // its position is its order in the list.
        int colSize = numericData.size();
        if(colSize < 1) {
            return;
        }

        ArrayList<Float> yDataList;
        int xSize;
        int index;
        xSize = serialNumberList.size();
        if(xSize == 0) {
            return;
        }

        for (int col=0; col<colSize; col++) {
            yDataList = numericData.get(col);
            List<RadarEntry> entryList = new ArrayList<>();
            for (index=0; index < xSize; index++) {
                float y = yDataList.get(index);
                entryList.add(new RadarEntry(y));
            }
            RadarDataSet ds = new RadarDataSet(entryList, topLabels.get(col));
            ds.setColors(new int[]{colorList.get(col % colorListSize)});
            dataSetsList.add(ds);
        }

        RadarData data = new RadarData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The spoke captions come from the side labels by row index.
        xAxis.setGranularity(1.0f); // minimum axis-step (interval) is 1
        xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));

        YAxis yAxis = ch.getYAxis();
        // The value axis starts at zero, so spokes measure from the center.
        yAxis.setAxisMinimum(0.0f);

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw bubble chart
     */
    void drawBubbleChart() {
        BubbleChart ch = new BubbleChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int colSize = numericData.size();
        List<IBubbleDataSet> dataSetsList = new ArrayList<>();
        int firstColIndex;
        // A bubble needs both a y value and a size, so at least two data columns are required.
        if(colSize < 2) {
            String msg = getString(R.string.graph_needs_2_data_columns);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Float> xDataList;
        ArrayList<Float> yDataList;
        ArrayList<Float> zDataList;
        int xSize;
        int index;


        // x is the row index when side labels exist or when there are exactly two columns.
        // Otherwise the first column is x and the pairs start at column 1.
        if(existSideLabel || colSize == 2){
            xDataList = serialNumberList;
            xSize = xDataList.size();
            firstColIndex = 0;
        }else{
            xDataList = numericData.get(0);
            xSize = xDataList.size();
            firstColIndex = 1;
        }
        if(xSize == 0) {
            return;
        }

        // The x extremes are seeded from the first x value and widened in the loop to set the axis
        // margins. maxZ starts at 0, so negative sizes never raise it.
        float minX = xDataList.get(0);
        float maxX = minX;
        float maxZ = 0.0f;

        // each data set uses a pair of columns: y values and bubble sizes
        for (int col=firstColIndex; col<colSize; col+=2) {
            List<BubbleEntry> entryList = new ArrayList<>();
            yDataList = numericData.get(col);
            int zCol = col + 1;
            if(zCol >= colSize){
                break;
            }
            zDataList = numericData.get(zCol);
            for (index = 0; index < xSize; index++) {
                float x = xDataList.get(index);
                float y = yDataList.get(index);
                float z = zDataList.get(index);

                if(x < minX){
                    minX = x;
                }
                if(maxX < x){
                    maxX = x;
                }

                if(maxZ < z){
                    maxZ = z;
                }

                entryList.add(new BubbleEntry(x, y, z));
            }
            Collections.sort(entryList, new EntryXComparator());

            BubbleDataSet ds = new BubbleDataSet(entryList, topLabels.get(col));
            ds.setColors(new int[]{colorList.get(col % colorListSize)});
            // With row-index x the library scales bubble sizes relative to the set's maximum. With
            // user x the sizes are kept as given, in axis units, which is why they are checked
            // against the x range below.
            if(firstColIndex == 0){
                ds.setNormalizeSizeEnabled(true);
            }else{
                ds.setNormalizeSizeEnabled(false);
            }
            dataSetsList.add(ds);
        }

        BubbleData data = new BubbleData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if(firstColIndex == 0){
            // x-axis is not defined by a user
            xAxis.setGranularity(1.0f);
            xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        }

        // Adds 10 percent of the x span on each side so edge bubbles are not cut. For example, x
        // from 0 to 10 gives an axis from -1 to 11.
        float xRange = maxX -minX;
        float xExtraRatio = 0.1f; // margin 10%
        xAxis.setAxisMinimum(minX- xRange *xExtraRatio);
        xAxis.setAxisMaximum(maxX+ xRange *xExtraRatio);

        // Only unnormalized sizes are compared. The largest size is checked against the x span, or
        // against 2 when all x values are equal, and a warning is shown if it is bigger.
        if(firstColIndex==1){
            if (maxZ > (xRange!=0.0f ? xRange : 2.0f)){
                // bubble size is too big
                String msg = getString(R.string.bubble_is_too_large);
                Toast.makeText(this, msg,Toast.LENGTH_LONG ).show();
            }
        }

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     draw candle stick chart
     */
    void drawCandleStickChart() {
        CandleStickChart ch = new CandleStickChart(this);
        LinearLayout fr = findViewById(R.id.graph_frame);
        fr.removeAllViews();
        fr.addView(ch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int colSize = numericData.size();
        List<ICandleDataSet> dataSetsList = new ArrayList<>();
        int firstColIndex;
        int lastColIndex;
        // A candle needs open, high, low and close columns, so at least four data columns are
        // required.
        if(colSize < 4) {
            String msg = getString(R.string.graph_needs_4_data_columns);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Float> xDataList;
        ArrayList<Float> openList;
        ArrayList<Float> highList;
        ArrayList<Float> lowList;
        ArrayList<Float> closeList;
        int xSize;
        int index;


        // With side labels, or exactly four columns, x is the row index and columns 0 to 3 are
        // read. Otherwise column 0 is x and columns 1 to 4 are read, so a user x column needs five
        // columns. Columns beyond these are ignored.
        if(existSideLabel || colSize == 4){
            xDataList = serialNumberList;
            xSize = xDataList.size();
            firstColIndex = 0;
            lastColIndex = 3;
        }else{
            xDataList = numericData.get(0);
            xSize = xDataList.size();
            firstColIndex = 1;
            lastColIndex = 4;
        }
        if(xSize == 0) {
            return;
        }

        // Columns are read in the order open, high, low, close.
        openList = numericData.get(firstColIndex);
        highList = numericData.get(firstColIndex+1);
        lowList = numericData.get(firstColIndex+2);
        closeList = numericData.get(lastColIndex);

        List<CandleEntry> entryList = new ArrayList<>();

        for (index = 0; index < xSize; index++) {
            float x = xDataList.get(index);
            float open = openList.get(index);
            float high = highList.get(index);
            float low = lowList.get(index);
            float close = closeList.get(index);
            // The CandleEntry constructor takes high and low before open and close, so the values
            // are passed in a different order than the columns.
            entryList.add(new CandleEntry(x, high, low, open, close));
        }
        Collections.sort(entryList, new EntryXComparator());

        CandleDataSet ds = new CandleDataSet(entryList, topLabels.get(0));
        // Candles that close lower are filled and those that close higher are outlined. All bodies
        // are black and the shadow lines are dark gray.
        ds.setShadowColor(Color.DKGRAY);
        ds.setShadowWidth(1f);
        ds.setDecreasingColor(Color.BLACK);
        ds.setDecreasingPaintStyle(Paint.Style.FILL_AND_STROKE);
        ds.setIncreasingColor(Color.BLACK);
        ds.setIncreasingPaintStyle(Paint.Style.STROKE);
        ds.setNeutralColor(Color.BLACK);
        dataSetsList.add(ds);

        CandleData data = new CandleData(dataSetsList);
        ch.setData(data);
        ch.getDescription().setText(graphDescription);

        XAxis xAxis = ch.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if(firstColIndex == 0){
            // x-axis is not defined by a user
            xAxis.setGranularity(1.0f);
            xAxis.setValueFormatter(new XAxisValueFormatter(sideLabels));
        }

        ch.invalidate();  // refresh

        baseChart = ch;
    }

    /**
     save graph type into shared preference
     */
    void setGraphTypeToPref(GraphType gType){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply updates the in-memory preferences at once and writes to disk later, so drawChart
        // called right after reads the new type.
        sp.edit()
                .putString("graph_type_str", gType.toString())
                .apply();
    }

    /**
     get graph type from shared preference
     */
    GraphType getGraphTypeFromPref(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved value the line chart is used. valueOf throws for a stored name that
        // matches no constant.
        return GraphType.valueOf(sp.getString("graph_type_str", "LINE_CHART"));
    }

    /**
     show change graph type dialog
     */
    void showChangeGraphTypeDialog(){
        // The dialog's selection handler stores the chosen type and calls drawChart on this
        // activity.
        DialogFragment newFragment = new ChangeGraphTypeDialog();
        Bundle args = new Bundle();
        args.putSerializable("range_type", Range.type);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "change_data_type_dialog");
    }

    /**
     show save graph dialog
     */
    void showSaveGraphDialog(){
        // On OK, the dialog calls saveGraphImage, unless the file already exists.
        DialogFragment newFragment = new SaveGraphDialogFragment();
        newFragment.show(getSupportFragmentManager(), "save_graph");

    }

    /**
     * Lists the chart types and, on selection, saves the type and redraws with the data already
     * loaded.
     */
    public static class ChangeGraphTypeDialog extends DialogFragment {

        /**
         Launch a dialog with list of graph types
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Without a host activity, no strings can be read, so the default dialog is returned.
            if(activity == null){
                return super.onCreateDialog(savedInstanceState);
            }
            // The item order must match the case numbers below: position k stores the k-th
            // GraphType constant.
            final CharSequence[] items = { activity.getString(R.string.line_chart),
                    activity.getString(R.string.stacked_bar_chart),
                    activity.getString(R.string.grouped_bar_chart),
                    activity.getString(R.string.pie_chart),
                    activity.getString(R.string.scatter_chart),
                    activity.getString(R.string.radar_chart),
                    activity.getString(R.string.bubble_chart),
                    activity.getString(R.string.candlestick_chart)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.graph_type);
            builder.setItems(items, (dialog, item) -> {

                // The host is cast to GraphActivity because only that activity opens this dialog.
                GraphActivity graphActivity = (GraphActivity) getActivity();
                if (graphActivity != null) {
                    switch (item){
                        case 0:
                            graphActivity.setGraphTypeToPref(GraphType.LINE_CHART);
                            break;
                        case 1:
                            graphActivity.setGraphTypeToPref(GraphType.STACKED_BAR_CHART);
                            break;
                        case 2:
                            graphActivity.setGraphTypeToPref(GraphType.GROUPED_BAR_CHART);
                            break;
                        case 3:
                            graphActivity.setGraphTypeToPref(GraphType.PIE_CHART);
                            break;
                        case 4:
                            graphActivity.setGraphTypeToPref(GraphType.SCATTER_CHART);
                            break;
                        case 5:
                            graphActivity.setGraphTypeToPref(GraphType.RADAR_CHART);
                            break;
                        case 6:
                            graphActivity.setGraphTypeToPref(GraphType.BUBBLE_CHART);
                            break;
                        case 7:
                            graphActivity.setGraphTypeToPref(GraphType.CANDLESTICK_CHART);
                            break;
                        default:
                            graphActivity.setGraphTypeToPref(GraphType.LINE_CHART);
                            break;
                    }
                    graphActivity.drawChart();
                }
            });

            return builder.create();
        }
    }

    /**
     * Asks for a file name and a target folder, then saves the chart or closes the activity.
     */
    public static class SaveGraphDialogFragment extends DialogFragment {

        /**
         Launch a dialog to get file name and folder for saving the graph image.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();
            if(activity == null){
                return super.onCreateDialog(savedInstanceState);
            }

            // Prepare default name with extension
            String defaultMediaFileName = Media.createMediaFileForExtension(activity, ".jpg").getName();
            int indexOfDot = defaultMediaFileName.lastIndexOf(".");
            String defaultFileName = defaultMediaFileName.substring(0, indexOfDot);    // Get file name without extension
            // The extension is shown in a separate view and appended to the typed name on OK.
            String defaultFileExtension = ".jpg";  // File extension (string begins with dot)

            ///// Prepare File ////////////////////////////////////////////////////////////////////////////////////////////////////////
            String defaultDirName = "media";
            // The "media" directory name is resolved to an absolute path whose subfolders fill the
            // spinner.
            String defaultDirPath = FileUtilMisc.getAbsoluteDirPath(activity, defaultDirName);

            ///// Layout of dialog window /////////////////////////////////////////////////////////////////////////////////////////////
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_save_graph, activity.findViewById(R.id.layout_root));

            // Display file name
            EditText fileNameView = dialogView.findViewById(R.id.new_file_name);
            fileNameView.setSingleLine();
            fileNameView.setText(defaultFileName);

            // Display file extension
            TextView fileExtensionView = dialogView.findViewById(R.id.new_file_extension);
            fileExtensionView.setText(defaultFileExtension);

            // List existing directories (folders) under base directory. The base directory will be selected as default.
            Spinner dirSpinner = dialogView.findViewById(R.id.new_file_dir);
            // The spinner starts at the first entry. The folder row is shown only when there is
            // more than one choice.
            List<String> dirList = FileUtilMisc.getSubDirList(new File(defaultDirPath));
            ArrayAdapter<String> dirAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, dirList);
            dirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dirSpinner.setAdapter(dirAdapter);
            dirSpinner.setSelection(0);

            LinearLayout dirSpinnerLayout = dialogView.findViewById(R.id.folder_selection_layout);
            if (dirList.size() > 1) {
                // let user choose a folder
                dirSpinnerLayout.setVisibility(View.VISIBLE);
            } else {
                dirSpinnerLayout.setVisibility(View.GONE);
            }

            ///// Create AlertDialog /////////////////////////////////////////////////////////////////////////////////////////////////
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.new_);
            builder.setView(dialogView);
            // The full name is the typed base name plus the displayed extension, and the folder is
            // the spinner's selected entry.
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                // ok button
                GraphActivity graphActivity = (GraphActivity) getActivity();
                String fName = fileNameView.getText().toString();
                String fExtension = fileExtensionView.getText().toString();
                String fDir = (String) dirSpinner.getSelectedItem();
                String fullFileName = fName + fExtension;

                // An existing file is never overwritten. The user sees a message and the whole
                // activity closes without saving.
                if (FileUtilMisc.isFileFound(graphActivity, fDir, fullFileName)) {
                    MyToast.show(graphActivity, R.string.file_exists, Toast.LENGTH_LONG);
                    graphActivity.finish();
                }else{
                    graphActivity.saveGraphImage(fDir, fullFileName);
                }
            });
            // Cancelling closes the graph activity as well as the dialog.
            builder.setNegativeButton(android.R.string.cancel, (dialog, id)->{
                getActivity().finish(); // in order to destruct this activity
            });
            return builder.create();
        }
    }
}
