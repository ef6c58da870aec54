/*
 * Holds, in static fields that outlive any one activity instance, which file and directory were
 * open, the sheet number and the cursor cell. save takes this snapshot and falls back to sheet 1
 * and cell (1,1) where the model or view is missing. recover applies the snapshot only when the
 * configured file and directory still match it.
 */
package me.galnelia.users.watanaby.qess;

public class CurrentState {
    private static final String logTag = "QESS-CurrentState";

    static String file = "";
    static String dir = "";
    static int sheet = 1;
    static int cellX = 1;
    static int cellY = 1;

    static void save(MainActivity act) {
        if (act.conf == null) {
            file = "";
        } else if (act.conf.isLayoutEditMode()) {
            file = act.conf.getLayoutFile();
            dir = act.conf.getLayoutFileDir();
        } else {
            file = act.conf.getDataFile();
            dir = act.conf.getDataFileDir();
        }

        if (act.model == null) {
            sheet = 1;
        } else {
            sheet = act.model.currentSheetNumber;
        }
        
        if (act.view == null || act.view.cellTableView == null) {
            cellX = 1;
            cellY = 1;
        } else {
            cellX = act.view.cellTableView.currentCell.posX;
            cellY = act.view.cellTableView.currentCell.posY;
        }
    }
    
    /**
     * Requires act.conf, act.model and act.view to be non-null.
     */
    static void recover(MainActivity act) {
        String confFile, confDir;
        if (act.conf.isLayoutEditMode()) {
            confFile = act.conf.getLayoutFile();
            confDir = act.conf.getLayoutFileDir();
        } else {
            confFile = act.conf.getDataFile();
            confDir = act.conf.getDataFileDir();
        }
        
        // On a mismatch, the sheet, cursor and input method are all left untouched.
        if (file.equals(confFile) && dir.equals(confDir)) {
            act.model.moveToSheet(sheet);
            if (act.view.cellTableView.currentCell != null) {
                act.view.cellTableView.currentCell.jumpAbsolute(cellX, cellY);
            }
            if (act.conf.isSystemKeyboardUsedAlways()) {
                act.view.entryBar.showKeyboard();
            } else {
                act.view.entryBar.showKeypad();
            }
        }
    }
}
