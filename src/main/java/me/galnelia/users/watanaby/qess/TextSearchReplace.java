/*
 * Runs the search and replace panel: two single-line fields, up and down search buttons, and
 * replace buttons whose visibility depends on the configured regex mode. A search walks the table
 * one cell at a time, down each column from the current cell. compareStrWithCell tests each cell's
 * edit text and moves the current cell to the first match. A replace rewrites only the current
 * cell, updating the cell view, the model and the entry bar, and then searches downward starting
 * at that same cell. Focus changes on the fields switch the entry bar between the system keyboard
 * and the keypad, as configured.
 */
package me.galnelia.users.watanaby.qess;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 検索・置換 EditText/Button  */
class TextSearchReplace {
    @SuppressWarnings("unused")
    private static final String logTag = "QESS-TextSearchReplace";

    private final MainActivity act;
    private final EditText search_text;
    private final EditText replacement_text;
    private final Button replace_simple;
    private final Button replace_first;
    private final Button replace_all;

    /* 検索・置換コントローラーのコンストラクタ */
    TextSearchReplace(MainActivity a) {
        this.act = a;

        search_text = a.findViewById(R.id.search_text);
        search_text.setSingleLine();
        replacement_text = a.findViewById(R.id.replacement_text);
        replacement_text.setSingleLine();
        Button search_above = a.findViewById(R.id.search_above);
        Button search_below = a.findViewById(R.id.search_below);
        ImageButton search_hide = a.findViewById(R.id.search_hide);
        replace_simple = a.findViewById(R.id.replace_simple);
        replace_first = a.findViewById(R.id.replace_first);
        replace_all = a.findViewById(R.id.replace_all);
        ImageButton search_replace_menu = a.findViewById(R.id.search_replace_menu);

        /* フォーカスが当たった場合は、システムキーボードを出す。
         * フォーカスが外れたときは、設定に従って、
         * システムキーボードの抑制の有無を決めている。
         */
        search_text.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus events can come before the main view or the entry bar exists; nothing is
            // switched then.
            if (act.view == null || act.view.entryBar == null) {
                return;
            }
            if (hasFocus) {
                act.view.entryBar.showKeyboard();
            } else {
                // Leaving the field restores the configured input: the system keyboard if it is
                // set to be used always, otherwise the keypad.
                if (act.conf.isSystemKeyboardUsedAlways()) {
                    act.view.entryBar.showKeyboard();
                } else {
                    act.view.entryBar.showKeypad();
                }
            }
        });

        /* フォーカスが当たった場合は、システムキーボードを出す。
         * フォーカスが外れたときは、設定に従って、
         * システムキーボードの抑制の有無を決めている。
         */
        replacement_text.setOnFocusChangeListener((v, hasFocus) -> {
            if (act.view == null || act.view.entryBar == null) {
                return;
            }
            if (hasFocus) {
                act.view.entryBar.showKeyboard();
            } else {
                if (act.conf.isSystemKeyboardUsedAlways()) {
                    act.view.entryBar.showKeyboard();
                } else {
                    act.view.entryBar.showKeypad();
                }
            }
        });

        search_above.setOnClickListener(v -> searchAbove(false));  // 検索：上へ
        search_below.setOnClickListener(v -> searchBelow(false));  // 検索：下へ

        /* 非表示*/
        search_hide.setOnClickListener(v -> {
            // Hide
            setVisible(false);

            // フォーカスを現在のセルに戻す。
            TextView currentView = act.view.cellTableView.currentCell.getCurrentView();
            if (currentView != null) {
                currentView.requestFocus();
            }
        });

        /* 置き換え：単純*/
        replace_simple.setOnClickListener(v -> {
            replaceSimple();
            // true makes the search start at the current cell itself, so the edited cell stays
            // selected if it still matches; otherwise the search moves to the next match below.
            searchBelow(true);
        });

        /* 置き換え：初出*/
        replace_first.setOnClickListener(v -> {
            replaceRegEx(Replace.First);
            searchBelow(true);
        });

        /* 置き換え：全て*/
        replace_all.setOnClickListener(v -> {
            replaceRegEx(Replace.All);
            searchBelow(true);
        });

        /* 詳細メニュー表示 */
        search_replace_menu.setOnClickListener(v -> {
            act.showSearchReplaceDialog();
        });

    }

    /* 検索・置換パネルの表示/非表示切り替え*/
    void setVisible(boolean visible) {
        LinearLayout included_search_layout = act.findViewById(R.id.included_search_layout);

        if (visible) {
            // Regex mode offers replace-first and replace-all. Plain mode offers only the simple
            // replace, which replaces every occurrence in the cell.
            if (act.conf.isRegExSearch()) {
                search_text.setHint(R.string.regex_pattern_to_search);
                replace_simple.setVisibility(View.GONE);
                replace_first.setVisibility(View.VISIBLE);
                replace_all.setVisibility(View.VISIBLE);
            } else {
                search_text.setHint(R.string.search_text);
                replace_simple.setVisibility(View.VISIBLE);
                replace_first.setVisibility(View.GONE);
                replace_all.setVisibility(View.GONE);
            }
            act.conf.setPreferenceOfTextSearchReplace(true);
            included_search_layout.setVisibility(View.VISIBLE);
            // Focusing the search field runs its focus listener, which shows the system keyboard.
            search_text.requestFocus();
        } else {
            included_search_layout.setVisibility(View.GONE);
            act.conf.setPreferenceOfTextSearchReplace(false);
        }
    }

    /**
     * 下方向の文字列検索
     */
    private void searchBelow(boolean next_or_this) {
        // Cell coordinates are 1-based, from 1 to the column count and from 1 to the row count;
        // the range check below relies on this.
        int cur_x = act.view.cellTableView.currentCell.posX;
        int cur_y = act.view.cellTableView.currentCell.posY;
        int tableRowCount = act.view.cellTableView.getTableRowCount();
        int tableColumnCount = act.view.cellTableView.getTableColumnCount();

        if (search_text.getText() == null) { // null チェック
            return;
        }
        String search_str = search_text.getText().toString();
        if (search_str.equals("")) {
            return;
        }

        boolean search_flag = false;
        // Example: from cell (2,3) with next_or_this false the scan starts at (2,4); with true it
        // starts at (2,3). It moves down the column, then goes to row 1 of the next column, and
        // wraps back to column 1.
        int startX = cur_x,     /* 検索を開始するセルの x座標 */
                startY = (next_or_this) ? cur_y : cur_y + 1,
                x = startX,            // x座標
                y = startY;           // y座標
        // The scan is capped at one step per cell, so it ends even when the start position is
        // outside the table and is never reached again.
        for (int i = 0; i < tableColumnCount * tableRowCount; i++) {
            // このセルが表の範囲内
            if (x > 0 && x <= tableColumnCount && y > 0 && y <= tableRowCount) {
                search_flag = compareStrWithCell(search_str, x, y);
                if (search_flag) {
                    break;
                }
            }
            // 次の検索対象、列or行の調整
            y = y + 1;
            if (y >= tableRowCount) {
                x = x + 1;
                if (x >= tableColumnCount) {
                    x = 1;
                }
                y = 1;
            }

            // 最後まで探しても見つからなかった場合、抜けるためのチェック
            if ((x == startX) & (y == startY)) {
                break;
            }
        }

        if (!search_flag) {
            // No match anywhere shows one toast; a match has already moved the selection inside
            // compareStrWithCell.
            Toast.makeText(act, R.string.text_is_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 上方向の文字列検索
     */
    private void searchAbove(boolean next_or_this) {
        int cur_x = act.view.cellTableView.currentCell.posX;
        int cur_y = act.view.cellTableView.currentCell.posY;
        int tableRowCount = act.view.cellTableView.getTableRowCount();
        int tableColumnCount = act.view.cellTableView.getTableColumnCount();

        if (search_text.getText() == null) { // null チェック
            return;
        }
        String search_str = search_text.getText().toString();
        if (search_str.equals("")) {
            return;
        }

        boolean search_flag = false;
        int startX = cur_x,     /* 検索を開始するセルの x座標 */
                startY = (next_or_this) ? cur_y : cur_y - 1,
                x = startX,            // x座標
                y = startY;           // y座標
        for (int i = 0; i < tableColumnCount * tableRowCount; i++) {
            // このセルが表の範囲内
            if (x > 0 && x <= tableColumnCount && y > 0 && y <= tableRowCount) {
                search_flag = compareStrWithCell(search_str, x, y);
                if (search_flag) {
                    break;
                }
            }
            // 次の検索対象、列or行の調整
            y = y - 1;
            if (y < 1) {
                x = x - 1;
                y = tableRowCount;
                if (x < 1) {
                    x = tableColumnCount;
                }
            }

            // 最後まで探しても見つからなかった場合、抜けるためのチェック
            if ((x == startX) & (y == startY)) {
                break;
            }
        }

        if (!search_flag) {
            Toast.makeText(act, R.string.text_is_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tests one cell's edit text against the query and, on a match, jumps the current cell there,
     * so the caller only has to stop. In regex mode the pattern is compiled from the field for
     * each cell, and a bad pattern shows an error toast and counts as no match. In plain mode,
     * ignore-case lowercases both sides before the contains test.
     */
    private boolean compareStrWithCell(String search_str, int x,  int y) {

        boolean search_flag;
        String text = act.model.getSsfCellValueEdit(x, y);

        if (act.conf.isRegExSearch()) {
            try {
                Pattern p;
                if (act.conf.isIgnoreCase()) {
                    p = Pattern.compile(search_text.getText().toString(), Pattern.CASE_INSENSITIVE);
                } else {
                    p = Pattern.compile(search_text.getText().toString());
                }
                // find accepts a match anywhere in the text, so "b+" matches "abbc" without
                // anchors.
                search_flag = p.matcher(text).find();
            } catch (Exception e) {
                MyToast.show(act, "RegEx Error: " + e, Toast.LENGTH_LONG);
                search_flag = false;
            }
        } else {
            if (act.conf.isIgnoreCase()) {
                search_flag = text.toLowerCase().contains(search_str.toLowerCase());
            } else {
                search_flag = text.contains(search_str);
            }
        }

        if (search_flag) {
            act.view.cellTableView.currentCell.jumpAbsolute(x, y);
        }

        return search_flag;
    }

    /**
     * Replaces every literal occurrence of the search text in the current cell and writes the
     * result to the cell view, the model and the entry bar, so the three agree. Example with
     * ignore-case, search "ab", replacement "z": "xAbyab" becomes "xzyz".
     */
    private void replaceSimple() {
        String text = act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        String search_str = search_text.getText().toString();
        String repl_str = replacement_text.getText().toString();
        String result;

        if (act.conf.isIgnoreCase()) {
            // Pattern.quote and Matcher.quoteReplacement make regex metacharacters in the search
            // text and "$" or "\\" in the replacement literal, and the (?i) prefix makes the match
            // case-insensitive.
            result = text.replaceAll("(?i)" + Pattern.quote(search_str), Matcher.quoteReplacement(repl_str));
        } else {
            result = text.replace(search_str, repl_str);
        }

        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(result);
        act.model.setSsfCellValue(
                act.view.cellTableView.currentCell.posX,
                act.view.cellTableView.currentCell.posY,
                result);
        act.view.entryBar.cellEditView.setText(result);
    }

    private enum Replace {
        First, All
    }

    /**
     * Applies the search field as a regex to the current cell, replacing the first match or every
     * match; the replacement may use group references such as $1. Example: pattern (\d+) with
     * replacement <$1> turns "a1b22" into "a<1>b22" for First and "a<1>b<22>" for All.
     */
    private void replaceRegEx(Replace first_or_all) {
        String text = act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        String fromPatt = search_text.getText().toString();
        String toPatt = replacement_text.getText().toString();
        String result;

        if (act.conf.isIgnoreCase()) {
            // The inline (?i) flag makes the whole pattern case-insensitive without a Pattern
            // flag.
            fromPatt = "(?i)" + fromPatt;
        }
        try {
            if (first_or_all == Replace.First) {
                result = text.replaceFirst(fromPatt, toPatt);
            } else {
                result = text.replaceAll(fromPatt, toPatt);
            }
        } catch (Exception e) {
            MyToast.show(act, "RegEx Error: " + e, Toast.LENGTH_LONG);
            return;
        }

        act.view.cellTableView.currentCell.setSsfSetViewCurrentCellValue(result);
        act.model.setSsfCellValue(
                act.view.cellTableView.currentCell.posX,
                act.view.cellTableView.currentCell.posY,
                result);
        act.view.entryBar.cellEditView.setText(result);
    }
}
