/*
 * Connects a single-line command bar to the command interpreter. The run button passes the typed
 * text to keyInterpreter, runs it, then refreshes the entry bar. Showing or hiding the bar also
 * records the choice in preferences. Focus changes on the text field switch input between the
 * system keyboard and the app's keypad.
 */
package me.galnelia.users.watanaby.qess;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class RunCommands {
    private final MainActivity act;
    private final EditText commands_str;
    private static final String logTag = "QESS-CommandsTest";

    RunCommands(MainActivity mainActivity) {
        act = mainActivity;
        commands_str = act.findViewById(R.id.commands_str);
        commands_str.setSingleLine();
        Button run_commands_button = act.findViewById(R.id.run_commands_button);
        ImageButton hide_run_commands_button = act.findViewById(R.id.hide_run_commands);
        // Gaining focus shows the system keyboard. Losing it shows the keypad, unless the settings
        // ask for the system keyboard at all times. The listener returns early if the entry bar is
        // not built yet.
        commands_str.setOnFocusChangeListener((v, hasFocus) -> {
            if (act.view == null || act.view.entryBar == null) return;
            if (hasFocus) {
                act.view.entryBar.showKeyboard();
            } else if (act.conf.isSystemKeyboardUsedAlways()) {
                act.view.entryBar.showKeyboard();
            } else {
                act.view.entryBar.showKeypad();
            }
        });

        run_commands_button.setOnClickListener(v -> executeCommands());
        // After hiding the bar, focus goes back to the current cell's view if one exists.
        hide_run_commands_button.setOnClickListener(v -> {
            setVisible(false);
            TextView cellView = act.view.cellTableView.currentCell.getCurrentView();
            if (cellView != null) { cellView.requestFocus(); }
        });
    }

    void setVisible(boolean visible) {
        LinearLayout runCommandsLayout = act.findViewById(R.id.included_run_commands_layout);
        if (visible) {
            runCommandsLayout.setVisibility(View.VISIBLE);
            // Requesting focus triggers the focus listener above, which brings up the system
            // keyboard.
            commands_str.requestFocus();
            act.conf.setPreferenceOfRunCommandsBar(true);
        } else {
            runCommandsLayout.setVisibility(View.GONE);
            act.conf.setPreferenceOfRunCommandsBar(false);
        }
    }

    private void executeCommands() {
        String commands = commands_str.getText().toString();
        // init must come before executeCommands so the interpreter works on the text just typed;
        // the entry bar is refreshed afterwards to reflect the commands' effects.
        act.keyInterpreter.init(commands);
        act.keyInterpreter.executeCommands();
        act.view.entryBar.updateEditViewTextTemporary();
    }
}
