/*
 * Runs keypad scripts through SheetJobsTest.run on the sample sheet and checks cell values, the
 * current cell and toasts afterwards. Commands sit in angle brackets and any other text is typed
 * into the current cell. getSsfCellValueEdit takes the column, then the row, both counted from 1,
 * so (5, 1) is E1.
 */
package me.galnelia.users.watanaby.qess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static me.galnelia.users.watanaby.qess.SheetJobsTest.at;
import static me.galnelia.users.watanaby.qess.SheetJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class KeypadScriptTest {

    @Test
    public void goVariablesCopyAndPaste() {
        MainActivity act = AppRule.launch().get();
        // SETV keeps C3's value (1.8) in @p and SETR keeps the reference C3 in @from; GET writes
        // the value of @p into E1.
        run(act, "<GO C3><SETV @p><SETR @from><GO E1><GET @p>");
        assertEquals("1.8", act.model.getSsfCellValueEdit(5, 1));
        run(act, "<go @from>");
        assertEquals("C3", at(act));

        // COPY and PASTE put A2's text into A10, and GO BACK returns from B4 to A10, the cell
        // visited before it.
        run(act, "<GO A2><COPY><GO A10><PASTE><GO B4><GO BACK>");
        assertEquals("'Milk", act.model.getSsfCellValueEdit(1, 10));
        assertEquals("'Milk", act.model.getSsfCellValueEdit(1, 2));
        assertEquals("A10", at(act));

        run(act, "<GO @nowhere>");
        // The variable name shows in upper case in the message, and the current cell does not
        // move.
        assertEquals("No value is assigned to: @NOWHERE", ShadowToast.getTextOfLatestToast());
        assertEquals("A10", at(act));
    }

    @Test
    public void labelsJumpWithinLimitsAndConditions() {
        MainActivity act = AppRule.launch().get();
        // Each pass types a "1" and jumps back to LOOP; the limit of 3 ends the loop, leaving
        // "111" in F1.
        run(act, "<GO F1><JLMT LOOP 3><LBL LOOP>1<JMP LOOP>");
        assertEquals("111", act.model.getSsfCellValueEdit(6, 1));
        // The current cell is compared against the named cell: 2 > 1 jumps over the 9, 1 > 2 does not.
        run(act, "<GO B2><JGT B3 DONE>9<LBL DONE>");
        assertEquals("2", act.model.getSsfCellValueEdit(2, 2));
        run(act, "<GO B3><JGT B2 DONE>9<LBL DONE>");
        assertEquals("19", act.model.getSsfCellValueEdit(2, 3));
    }

    @Test
    public void jsRunsTextLayoutKeysAndSharesVariables() throws Exception {
        ActivityController<MainActivity> controller = AppRule.launch();
        MainActivity act = controller.get();
        run(act, "<GO E1><JS Qess.putToCell(6 * 7)>");
        assertEquals("42", act.model.getSsfCellValueEdit(5, 1));

        File layout = new File(FileUtilMisc.getAbsoluteDirPath(act, "layout"), "initKeypad.xlsx");
        // Adds a row named Double with this script to the layout, and the pause and resume reload
        // it so that "<JS Double>" can find it by name: C2 holds 2.4, so it becomes 4.8.
        AppRule.addLayoutRow(layout, layout, "Double", "Qess.putToCell(Qess.takeCellVal() * 2)");
        controller.pause().resume();
        AppRule.idle();
        run(act, "<GO C2><JS Double>");
        assertEquals("4.8", act.model.getSsfCellValueEdit(3, 2));

        run(act, "<JS drink = 'tea'; Qess.j2q('drink', '@drink')><GO E2><GET @drink>");
        assertEquals("'tea", act.model.getSsfCellValueEdit(5, 2));
        // q2j copies B2's value, 2, into the JavaScript variable q, so E3 gets 20; j2q above does
        // the reverse for @drink.
        run(act, "<GO B2><SETV @qty><GO E3><JS Qess.q2j('@qty', 'q'); Qess.putToCell(q * 10)>");
        assertEquals("20", act.model.getSsfCellValueEdit(5, 3));
    }

    @Test
    public void openLayoutByBareFileNameSwitchesTheKeypad() {
        MainActivity act = AppRule.launch().get();
        run(act, "<OPEN layout numberKeypad.xlsx>");
        // The keypad switches asynchronously, so the test waits until the number keypad's "/" key
        // shows.
        AppRule.waitFor(() -> act.view != null && LayoutEditTest.keys(act).contains("/"));
        assertEquals("numberKeypad.xlsx", act.conf.getLayoutFile());
    }

    @Test
    public void unknownCommandStopsTheScriptButCommentsDoNot() {
        MainActivity act = AppRule.launch().get();
        // The "<! ...>" comment is skipped; the unknown command stops the run before <GO B2>, so
        // D1 stays current and no commands remain queued.
        run(act, "<! start at D1><GO D1><NOPE><GO B2>");
        assertEquals("Unknown command: <NOPE>", ShadowToast.getTextOfLatestToast());
        assertEquals("D1", at(act));
        assertFalse(KeyInterpreter.isCommandsLeft());
    }
}
