/*
 * Builds and holds the main activity's sheet controllers, and sets the initial visibility of the
 * search, commands and zoom bars from conf. It also wires the button that saves the sheet and
 * leaves layout edit mode.
 */
package me.galnelia.users.watanaby.qess;

import android.view.View;
import android.widget.ImageButton;

/**
 * セルを表示するビューの１画面分
 */
public class SheetView
{
    private static final String logTag = "QESS-SheetView";

    final private MainActivity mainAct;

    CellTableView cellTableView;
    EntryBar entryBar;
    Keypad keypad;
    TextSearchReplace textSearchReplace;
    RunCommands runCommands;
    TableZoomButtonControl zoomControl;
    CellSizeSeekBarControl cellSizeSeekBarControl;
    ImageButton closeLayoutModeButton;



    /**
     * Every controller is built from the same main activity. Each optional bar's visibility is
     * applied from conf right after it is constructed.
     */
    SheetView(MainActivity mainActivity)
    {
        mainAct = mainActivity;

        cellTableView = new CellTableView(mainAct);
        entryBar = new EntryBar(mainAct);
        keypad = new Keypad(mainAct);
        textSearchReplace = new TextSearchReplace(mainAct);
        textSearchReplace.setVisible(mainAct.conf.isTextSearchReplaceBarVisible());
        runCommands = new RunCommands(mainAct);
        runCommands.setVisible(mainAct.conf.isRunCommandsBarVisible());
        zoomControl = new TableZoomButtonControl(mainAct);
        zoomControl.setVisible(mainAct.conf.isZoomButtonVisible());
        cellSizeSeekBarControl = new CellSizeSeekBarControl(mainAct);

        closeLayoutModeButton = mainAct.findViewById(R.id.close_layout_mode);
        closeLayoutModeButton.setOnClickListener(view -> {
            // The sheet is saved before layout mode is turned off. onResume is then called
            // directly so the activity runs its resume steps again with the new mode.
            mainAct.saveSheetToFile();
            mainAct.conf.setLayoutEditMode(false);
            mainAct.onResume();
        });
    }

    void showSearchReplaceBar()
    {
        textSearchReplace.setVisible(true);
    }

    void showRunCommandsBar()
    {
        runCommands.setVisible(true);
    }

    void makeLayoutModeMessage()
    {
        View layoutModeMessageLayout = mainAct.findViewById(R.id.layout_mode_message_layout);
        if (mainAct.conf.isLayoutEditMode()) {
            // GONE, unlike INVISIBLE, frees the message's space in the layout.
            layoutModeMessageLayout.setVisibility(View.VISIBLE);
        } else {
            layoutModeMessageLayout.setVisibility(View.GONE);
        }
    }
}
