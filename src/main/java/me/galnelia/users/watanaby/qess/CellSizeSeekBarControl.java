/*
 * Lets the user resize spreadsheet cells with two sliders, one for the width of the selected
 * columns and one for the height of the selected rows. The constructor caps both sliders at the
 * window's pixel size. setProgressInitValue must follow it: it restores each bar's shown state
 * from act.conf, installs the listeners and puts the thumbs at the top-left selected cell's size.
 * During a drag only one row or column of the selection is resized as a preview. On release the
 * full columns or rows are resized, the unzoomed size goes to act.model, and headings are
 * realigned.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class CellSizeSeekBarControl {
    MainActivity act;
    private static final String logTag = "QESS-CellSizeSeekBar";

    int maxWidth = 1000;  // max of width SeekBar
    int maxHeight = 1000; // max of height SeekBar

    /**
     * Last width applied during a drag, read back on release; being static, it is shared by every
     * instance of this class.
     */
    private static int widthProgressSaved;
    private static int heightProgressSaved;

    private final LinearLayout cellWidthSeekBarLayout;
    private final SeekBar cellWidthSeekBarSlider;
    private final LinearLayout cellHeightSeekBarLayout;
    private final SeekBar cellHeightSeekBarSlider;

    CellSizeSeekBarControl(MainActivity act) {
        this.act = act;

        cellWidthSeekBarLayout = act.findViewById(R.id.cell_width_seekbar_layout);
        cellWidthSeekBarSlider = act.findViewById(R.id.cell_width_seekbar_slider);
        cellHeightSeekBarLayout = act.findViewById(R.id.cell_height_seekbar_layout);
        cellHeightSeekBarSlider = act.findViewById(R.id.cell_height_seekbar_slider);

        // On API 30 and later the limit is the window bounds minus the system-bar insets, counted
        // even while the bars are hidden; e.g. a 1080x2400 window with a 63 px top bar and a 126
        // px bottom bar gives maxWidth 1080 and maxHeight 2211.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API30 or later
            WindowMetrics metrics = act.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            maxWidth  = metrics.getBounds().width()  - insets.left - insets.right;
            maxHeight = metrics.getBounds().height() - insets.top  - insets.bottom;
        } else {
            deprecatedCodeForGetScreenSize();
        }
    }

    /**
     * Before API 30 the full default display size becomes the slider limits, with no bars
     * subtracted.
     */
    private void deprecatedCodeForGetScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        maxWidth  = dm.widthPixels;
        maxHeight = dm.heightPixels;
    }

    /**
     * Must run after the constructor, since the setup methods pass maxWidth and maxHeight to
     * setMax. If the top-left selected cell has no view, both bars are still set up but the thumbs
     * keep their current position.
     */
    void setProgressInitValue() {
        setupCellWidthSeekBar();
        setupCellHeightSeekBar();
        TextView tv = act.view.cellTableView.getCellView(Range.leftColumn, Range.topRow);
        if (tv == null) return;

        cellWidthSeekBarSlider.setProgress(tv.getWidth());
        cellHeightSeekBarSlider.setProgress(tv.getHeight());
    }

    /**
     * The state is saved in conf before it is applied, so the next setup restores it; only GONE is
     * saved as hidden, and INVISIBLE counts as shown.
     */
    void setCellWidthSeekBarVisibility(int visibility) {
        if (visibility == View.GONE) {
            act.conf.setWidthSeekBarShown(false);
        } else {
            act.conf.setWidthSeekBarShown(true);
        }
        cellWidthSeekBarLayout.setVisibility(visibility);
    }

    void setCellHeightSeekBarVisibility(int visibility) {
        if (visibility == View.GONE) {
            act.conf.setHeightSeekBarShown(false);
        } else {
            act.conf.setHeightSeekBarShown(true);
        }
        cellHeightSeekBarLayout.setVisibility(visibility);
    }

    private void setupCellWidthSeekBar() {
        if (act.conf.isWidthSeekBarShown())
            setCellWidthSeekBarVisibility(View.VISIBLE);
        else
            setCellWidthSeekBarVisibility(View.GONE);
        // Either bar's hide button hides both bars and resets the selection through
        // Range.resetRangeAndAlt.
        ImageButton hideButton = act.findViewById(R.id.cell_width_seekbar_hide);
        hideButton.setOnClickListener(view -> {
            setCellWidthSeekBarVisibility(View.GONE);
            setCellHeightSeekBarVisibility(View.GONE);
            Range.resetRangeAndAlt(act);
        });

        // The slider runs from 0 to maxWidth screen pixels.
        cellWidthSeekBarSlider.setMax(maxWidth);
        cellWidthSeekBarSlider
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Widths under 50 px are raised to 50: a drag to 20 applies and saves
                            // 50, while the thumb still shows 20.
                            if (progress < 50) {
                                progress = 50;
                            }
                            // Preview only: just the top selected row changes while dragging; the
                            // other rows of these columns are resized in onStopTrackingTouch.
                            for (int col = Range.leftColumn; col <= Range.rightColumn; col++) {
                                TextView tv = act.view.cellTableView.getCellView(col, Range.topRow);
                                if (tv == null) continue;
                                tv.setWidth(progress);
                            }
                            // The clamped value is kept in a static field, because
                            // onStopTrackingTouch must reuse the last value applied during the
                            // drag.
                            saveWidthProgressValue(progress);
                        }
                    }

                    // This start value is not clamped, so pressing and releasing a thumb that sits
                    // below 50 applies that smaller size.
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        saveWidthProgressValue(seekBar.getProgress());
                    }

                    // On release every row of each selected column gets the saved width and the
                    // model records it; if the user never moved the thumb, the thumb's value is
                    // applied.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progressValue = getSavedWidthProgressValue();
                        for (int col = Range.leftColumn; col <= Range.rightColumn; col++) {
                            // Every row of the table is covered here, not only the selected rows.
                            for (int row = 0; row < act.view.cellTableView.getTableRowCount(); row++) {
                                TextView tv = act.view.cellTableView.getCellView(col, row);
                                if (tv == null) continue;
                                tv.setWidth(progressValue);
                            }
                            // The bar is in zoomed screen pixels; the model keeps the size before zoom.
                            act.model.setSsfColumnWidth(col, (int) (progressValue / act.view.cellTableView.absoluteScale));
                        }
                        // Runs once, after all cells have their new width, so headings and
                        // centering follow the final sizes.
                        act.view.cellTableView.adjustHeadingsAndCentering();
                    }
                });
    }

    /**
     * Mirror of setupCellWidthSeekBar for row heights, with the same 50 px floor; its hide button
     * also closes both bars.
     */
    private void setupCellHeightSeekBar() {
        if (act.conf.isHeightSeekBarShown())
            setCellHeightSeekBarVisibility(View.VISIBLE);
        else
            setCellHeightSeekBarVisibility(View.GONE);
        ImageButton hideButton = act.findViewById(R.id.cell_height_seekbar_hide);
        hideButton.setOnClickListener(view -> {
            setCellWidthSeekBarVisibility(View.GONE);
            setCellHeightSeekBarVisibility(View.GONE);
            Range.resetRangeAndAlt(act);
        });

        cellHeightSeekBarSlider.setMax(maxHeight);
        cellHeightSeekBarSlider
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (progress < 50) {
                                progress = 50;
                            }
                            // Preview only: just the leftmost selected column changes while
                            // dragging; release resizes every column of the selected rows.
                            for (int row = Range.topRow; row <= Range.bottomRow; row++) {
                                TextView tv = act.view.cellTableView.getCellView(Range.leftColumn, row);
                                if (tv == null) continue;
                                tv.setHeight(progress);
                            }
                            saveHeightProgressValue(progress);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        saveHeightProgressValue(seekBar.getProgress());
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progressValue = getSavedHeightProgressValue();
                        for (int row = Range.topRow; row <= Range.bottomRow; row++) {
                            for (int col = 0; col < act.view.cellTableView.getTableColumnCount(); col++) {
                                TextView tv = act.view.cellTableView.getCellView(col, row);
                                if (tv == null) continue;
                                tv.setHeight(progressValue);
                            }
                            // Stores the unzoomed height; e.g. 150 px at absoluteScale 1.5 is
                            // saved as 100, and the int cast drops any fraction.
                            act.model.setSsfRowHeight(row, (int) (progressValue / act.view.cellTableView.absoluteScale));
                        }
                        act.view.cellTableView.adjustHeadingsAndCentering();
                    }
                });
    }

    private void saveWidthProgressValue(int progress) {
        widthProgressSaved = progress;
    }

    private int getSavedWidthProgressValue() {
        return widthProgressSaved;
    }

    private void saveHeightProgressValue(int progress) {
        heightProgressSaved = progress;
    }

    private int getSavedHeightProgressValue() {
        return heightProgressSaved;
    }
}
