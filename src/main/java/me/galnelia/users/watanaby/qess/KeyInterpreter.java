/*
 * Interprets a script made of plain text and <COMMAND args> tags against the spreadsheet held by
 * MainActivity. init loads the text into the static buffers commandAll and commandLeft.
 * executeCommands pulls tokens from getNextToken and runs each through executeToken, which either
 * appends text to the current cell or calls a command method. Commands that open a dialog, list,
 * voice or capture screen set the static actionWaiting flag and return false to pause the loop.
 * The dialog fragments clear the flag and call executeCommands to resume, or end the script on
 * cancel.
 */
package me.galnelia.users.watanaby.qess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellReference;

// Key/Command interpreter
@SuppressWarnings("JavaDoc")
class KeyInterpreter {

    static final private String logTag = "QESS-" + KeyInterpreter.class.getSimpleName();

    /**
     * Activity through whose view, model, tools, conf and JS engine every command works; set once
     * by the constructor.
     */
    final private MainActivity act;

    HashMap<String, String> variables;

    /**
     * Per-label jump limits set by <JLMT label n>. A label with no entry may be jumped to without
     * limit. The map is created by init, so it is null until init has run.
     */
    private HashMap<String, Integer> labelJumpCount;

    /**
     * Maps an upper-case label name to the offset in commandAll just after its <LBL name> tag. It
     * is filled lazily by setupLabelIndex and emptied by init, so init must run before any label,
     * jump or JLMT command.
     */
    private Map<String, Integer> labelMap;

    /**
     * Static, like the two buffers below, so the static dialog fragments and releaseActionWaiting
     * can reach it. While it is non-null, getNextToken yields nothing and the script stays parked
     * at the token after the action.
     */
    static private String actionWaiting; // Waiting status to preserve sequence in asynchronous task

    /**
     * Kept whole for the entire run so that a jump can restart commandLeft from any label offset
     * inside it.
     */
    static private String commandAll = ""; // Script buffer to execute

    /**
     * Consumed from the front by getNextToken. Jumps replace it with a tail of commandAll, and
     * clearLeftCommands empties it to end the script.
     */
    static private String commandLeft = ""; // Script remaining buffer to process

    /**
     * Only the variables map is created here; the script buffers and label tables come from init.
     */
    KeyInterpreter( MainActivity act ) {
        this.act = act;
        variables = new HashMap<>();
    }

    /**
     * Starts a new script: both buffers receive the full text and both label tables are replaced
     * with empty maps, so offsets from an earlier script are never reused. actionWaiting and
     * variables are left as they were.
     */
    void init( String commandLeft ) {
        KeyInterpreter.commandLeft = commandLeft;
        KeyInterpreter.commandAll  = commandLeft;
        labelJumpCount = new HashMap<>();
        labelMap = new HashMap<>();
    }

    // Divide into tokens based on the function signature such as <UP>
    String getNextToken() {
        // An empty remaining buffer marks the end of the script, and the null stops
        // executeCommands.
        if( commandLeft.length() == 0 ) {
            return null;
        }
        // Returning null here ends the current executeCommands run, while the rest of the script
        // stays in commandLeft for the resume.
        if( actionWaiting != null ) {
            return null; // Waiting for an asynchronous action such as voice/handwrite input
        }
        try {
            int commandStartMark = searchCommandStartMark( commandLeft ); // Start position of <command>
            if( commandStartMark == 0 ) { // This part is a command
                // The first '>' in the remaining text ends the tag, so a backslash does not
                // protect a '>' inside a tag's arguments. For "<UP>ab" the token is "<UP>" and
                // "ab" is left in the buffer.
                int commandEndMark = commandLeft.indexOf( ">" ); // with wrong signature missing end >
                // With no '>' anywhere, the whole rest of the script becomes one tag token and the
                // buffer ends.
                if( commandEndMark < 0 ) {
                    String partialCommand = commandLeft; // Short cut to do the job as one cycle
                    commandLeft = "";
                    return partialCommand;
                } else {
                    String partialCommand = commandLeft.substring( 0, commandEndMark + 1 );
                    commandLeft = commandLeft.substring( commandEndMark + 1 );
                    return partialCommand;
                }
            }
            String partialCommand;
            // No unescaped '<' remains, so everything left is literal text. For ab\<c the escaped
            // '<' is skipped and -1 comes back, so ab\<c is returned as a single text token;
            // executeToken later removes the backslash.
            if( commandStartMark < 0 ) {
                partialCommand = commandLeft; // Short cut to do the job as one cycle
                commandLeft  = "";
            } else {
                // Text runs up to the next tag, and the tag stays in the buffer for the next call.
                // For example, "ab<UP>" yields "ab" first and "<UP>" on the following call.
                partialCommand = commandLeft.substring( 0, commandStartMark );
                commandLeft = commandLeft.substring( commandStartMark );
            }
            return partialCommand;
        } catch( Exception ex ) {
            return null;
        }
    }

    // Search the token start character < incl. escape of \<
    private int searchCommandStartMark( String str ) {
        // Returns the index of the first '<' that no backslash precedes, or -1 if there is none. A
        // '<' at index 0 is returned at once because nothing precedes it. In a\<b<C> the '<' at 2
        // is escaped, so the search resumes at 3 and returns 4.
        int ix = 0;
        while( true ) {
            ix = str.indexOf( "<", ix );
            if( ix <= 0 ) { // Not found or position 0 is not \
                return ix;
            }
            if( str.charAt( ix - 1 ) == '\\' ) { // Ignore escaped \<
                ix ++;
            } else {
                return ix;
            }
        }
    }

    // Remove escape \
    private String removeBackSlashEscape( String str ) {
        // Copies the text while dropping only the backslash of each \< pair. At each match it
        // appends the text before the backslash and resumes copying at the '<'. For example, a\<b
        // becomes a<b. A backslash that no '<' follows is kept.
        StringBuilder result = new StringBuilder();
        int ix = 0;
        int ix0 = 0;
        while( true ) {
            ix = str.indexOf("\\<", ix0 );
            if( ix < 0 ) { // Not found: \< appears any more
                return result + str.substring( ix0 );
            }
            result.append( str.substring( ix0, ix ) );
            ix ++;
            ix0 = ix;
        }
    }

    /**
     * Runs one token and returns whether executeCommands may go straight on to the next one. Tags
     * are matched on an upper-cased copy, so command names are case-insensitive. args holds the
     * upper-cased argument text, while argStr keeps the original case for names, messages and
     * paths. A false return means an action is pending or the script was stopped.
     */
    Boolean executeToken( String token ) {
        CurrentCell currentCell = act.view.cellTableView.currentCell;
        Boolean result = true;

        // The whole <! ... > token is skipped. Because tokens end at the first '>', a '>' inside
        // the comment cuts the comment short.
        if( token.startsWith( "<!" )) {
            return( result ); // Treat a comment as an empty operation
        }
        if( token.startsWith( "<" )) {
            String argStr = getArgStr(token); // Arguments in the original case
            String command = token.toUpperCase();
            // For example, "<go b3>" gives the command "<GO B3>", argStr "b3" and args "B3".
            String args = getArgStr(command).trim();
            if (command.equals("<DOWN>")) {
                down();
            } else if (command.equals("<UP>")) {
                up();
            } else if (command.equals("<LEFT>")) {
                left();
            } else if (command.equals("<RIGHT>")) {
                right();
            } else if (command.startsWith("<GO")) {
                if (args.equals("")) return( result );
                if (args.equals("BACK")) {
                    goBack();
                } else {
                    go( args );
                }
            } else if( command.startsWith( "<CLR" )) {
                // The scope word after CLR chooses the Range type. An empty argument means the
                // single cell, and an unrecognised word does nothing. COPY, CUT, PASTE, SHARE and
                // SPEAK below follow the same pattern.
                switch( args ) {
                    case "COL":
                        clrCol();
                        break;
                    case "ROW":
                        clrRow();
                        break;
                    case "CELL": case "":
                        clr();
                        break;
                    case "SHEET":               // whole SHEET
                        clrSheet();
                        break;
                }
            } else if( command.startsWith( "<SHARE" )) {
                switch( args ) {
                    case "COL":
                        shareCol();
                        break;
                    case "ROW":
                        shareRow();
                        break;
                    case "CELL": case "":
                        share();
                        break;
                    case "SHEET":
                        shareSheet();
                        break;
                }
            } else if( command.startsWith( "<SPEAK" )) {
                switch( args ) {
                    case "COL":
                        speakCol();
                        break;
                    case "ROW":
                        speakRow();
                        break;
                    case "CELL": case "":
                        speak();
                        break;
                    case "SHEET":
                        speakSheet();
                        break;
                }
            } else if( command.equals( "<BS>" )) {
                bs();
            } else if( command.startsWith( "<NOW" )) {
                act.tools.setNowValueToCurrentCell( args );
            } else if( command.startsWith( "<COPY" )) {
                switch( args ) {
                    case "COL":
                        copyCol();
                        break;
                    case "ROW":
                        copyRow();
                        break;
                    case "CELL": case "":
                        copy();
                        break;
                    case "SHEET":               // whole SHEET
                        copySheet();
                        break;
                }
            } else if( command.startsWith( "<CUT" )) {
                switch( args ) {
                    case "COL":
                        cutCol();
                        break;
                    case "ROW":
                        cutRow();
                        break;
                    case "CELL": case "":
                        cut();
                        break;
                    case "SHEET":
                        cutSheet();             // whole SHEET
                        break;
                }
            } else if( command.startsWith( "<PASTE" )) {
                switch( args ) {
                    case "COL":
                        pasteCol();
                        break;
                    case "ROW":
                        pasteRow();
                        break;
                    case "CELL": case "":
                        paste();
                        break;
                    case "SHEET":
                        pasteSheet();
                        break;
                }
            } else if( command.startsWith( "<HIDE" )) {
                // HIDE, UNHIDE, INS and DEL accept only ROW or COL; any other argument, including
                // none, is ignored.
                switch( args ) {
                    case "COL":
                        hideCol();
                        break;
                    case "ROW":
                        hideRow();
                        break;
                }
            } else if( command.startsWith( "<UNHIDE" )) {
                switch( args ) {
                    case "COL":
                        unHideCol();
                        break;
                    case "ROW":
                        unHideRow();
                        break;
                }
            } else if( command.startsWith( "<INS" )) {
                switch( args ) {
                    case "COL":
                        insCol();
                        break;
                    case "ROW":
                        insRow();
                        break;
                }
            } else if( command.startsWith( "<DEL" )) {
                switch( args ) {
                    case "COL":
                        delCol();
                        break;
                    case "ROW":
                        delRow();
                        break;
                }
            } else if( command.equals( "<SAVE>" )) {
                save();
            } else if( command.startsWith( "<OPEN" )) {
                // Split from argStr so that the path keeps its case; a missing word becomes an
                // empty string.
                String[] argsList = splitToken( argStr );
                //   [0] "data" or "layout"
                //   [1] Path: folder and file name
                open( argsList.length > 0 ? argsList[ 0 ] : "",
                      argsList.length > 1 ? argsList[ 1 ] : "" );
            } else if( command.startsWith( "<MENU" )) {
                menu( args );
                // MENU has to be the last command. Any tokens still waiting are discarded with a
                // notice instead of being run.
                if( isCommandsLeft() ) {
                    MyToast.show( act, act.getString( R.string.describe_menu_at_end_of_script ), Toast.LENGTH_LONG );
                    clearLeftCommands(); // MENU does not come back anymore
                }
            } else if( command.startsWith( "<LIST " )) {
                list( args );
                result = false; // Breathe by LIST
            } else if( command.startsWith( "<LISTN" )) {
                listn( args );
                result = false; // Breathe by LIST
            } else if( command.startsWith( "<LISTV" )) {
                // LISTV takes a name list and a value list as two words; listv itself handles a
                // missing second word.
                String[] argsList = splitToken( args );
                listv( argsList.length > 0 ? argsList[0] : null,
                       argsList.length > 1 ? argsList[1] : null );
                result = false; // Breathe by LIST
            } else if( command.startsWith( "<EVAL" )) {
                eval( args );
            } else if( command.equals( "<PAREN>" )) {
                paren();
            } else if( command.startsWith( "<SETV" )) {
                setV( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<RANGE" )) {
                // Unlike the other scope switches, RANGE also accepts SAVE, RESET and RESTORE,
                // which act on stored range state instead of choosing a scope.
                switch( args ) {
                    case "COL":
                        rangeCol();
                        break;
                    case "ROW":
                        rangeRow();
                        break;
                    case "CELL": case "":
                        range();
                        break;
                    case "SHEET":               // whole SHEET
                        rangeSheet();
                        break;
                    case "SAVE":                // Save the current range
                        rangeSave();
                        break;
                    case "RESET":               // Reset the range and the Alt range
                        rangeReset();
                        break;
                    case "RESTORE":             // Restore the range saved by <RANGE SAVE>
                        rangeRestore();
                        break;
                }
            } else if( command.startsWith( "<SETR " )) {
                // The trailing space in the test above separates plain <SETR name> from SETRR,
                // SETRC and SETRS, which would otherwise all land here.
                setR( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<SETRR" )) {
                setRR( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<SETRC" )) {
                setRC( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<SETRS" )) {
                setRS( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<GET" )) {
                get( argStr ); // Keep the original case of the name
            } else if( command.startsWith( "<TYPE" )) {
                type( args );
            } else if( command.startsWith( "<JMP" )) {
                jumpToLabel( args );
            } else if( command.startsWith( "<JEQ" ) || command.startsWith( "<JNE" ) ||
                       command.startsWith( "<JGT" ) || command.startsWith( "<JLT" ) ||
                       command.startsWith( "<JGE" ) || command.startsWith( "<JLE" )) {
                // All six comparisons share one method, which reads the operator back from the
                // command prefix.
                subtractAndBranch( command, args );
            } else if( command.startsWith( "<JLMT" )) {
                putGetJumpLimit( args );
            } else if( command.startsWith( "<LBL" )) {
                // Running a <LBL> tag only makes sure the label index is built; execution simply
                // continues after the tag.
                setupLabelIndex();
            } else if( command.equals( "<VOICE>" )) {
                voice();
                result = false; // Breathe by VOICE
            } else if( command.startsWith( "<QRCODE" )) {
                // Any argument other than OUT, including none, starts a scan. QRCODE OUT sets no
                // actionWaiting, so only the false result stops this run.
                if( args.equals( "OUT" )) {
                    qrcodeOut();
                } else {
                    qrcodeIn();
                }
                result = false; // Breathe by QRCODE
            } else if( command.equals( "<LOCATION>" )) {
                location();
                result = false; // Breathe by LOCATION
            } else if( command.equals( "<WEB>" )) {
                web();
            } else if( command.startsWith( "<CAPT" )) {
                // Only the first letter of the argument is checked: P for photo, V for video, A
                // for audio and F for file selection. The wait flag is set before any of these
                // starts.
                actionWaiting = "CAPT";
                if( args.startsWith( "P" )) {
                    act.confirmOrStartImageCapture();
                }
                else if( args.startsWith( "V" )) {
                    act.confirmOrStartVideoCapture();
                }
                else if( args.startsWith( "A" )) {
                    act.confirmOrStartAudioCapture();
                }
                else if( args.startsWith( "F" )) {
                    act.startMediaFileSelector();
                }
                result = false; // Breathe by CAPT
            } else if( command.startsWith( "<DIALOG0" )) {
                dialog0( argStr ); // Message dialog: "OK" only
                result = false; // Breathe by dialog
            } else if( command.startsWith( "<DIALOG1" )) {
                dialog1( argStr ); // Input dialog: Text field for input
                result = false; // Breathe by dialog
            } else if( command.startsWith( "<DIALOG2" )) {
                dialog2( argStr ); // Yes/No dialog
                result = false; // Breathe by dialog
            } else if( command.startsWith( "<FILLCOLOR" )) {
                fillColor( argStr );
            } else if( command.startsWith( "<FONTCOLOR" )) {
                fontColor( argStr );
            } else if( command.startsWith( "<TEXTALIGN" )) {
                // Both alignment letters default to N when missing. splitToken drops empty words,
                // so textAlign never receives an empty string.
                String[] argsList = splitToken( args );
                textAlign(
                        argsList.length > 0 ? argsList[0] : "N", // N-Normal, L-Left, C-Center, R-Right, G-General
                        argsList.length > 1 ? argsList[1] : "N" ); // T-Top, C-Center, B-Bottom
            } else if( command.equals( "<HANDWRITE>" )) {
                handWrite();
                result = false; // Breathe by handWrite
            } else if( command.startsWith( "<JS" )) {
                // The loop continues only if nothing run by the script left a wait flag set.
                result = js( argStr );
            } else if( command.equals( "<INTRO>" )) {
                // Opens the introduction page in WebViewActivity, and the script continues without
                // waiting.
                Intent intent = new Intent( act, WebViewActivity.class );
                intent.putExtra( "web_page", act.getString( R.string.how_to_start_url ));
                act.startActivity( intent );
            } else {
                // An unknown tag stops the whole script: the remaining text is discarded and false
                // is returned.
                MyToast.show( act, act.getString( R.string.unknown_command ) + command, Toast.LENGTH_LONG );
                clearLeftCommands();
                result = false;
            }
        } else {
            // Literal text, with each \< reduced to '<', is appended to the current cell and
            // written to the sheet at once, so later commands see it.
            currentCell.appendCurrentCellValue( removeBackSlashEscape( token ));
            currentCell.saveCurrentCellViewValueToSsf();
        }
        return( result );
    }

    // Check if @ is in the head for variable names
    Boolean isVariableForm( String name ) {
        // True only for a non-null, non-empty name beginning with @; any other name shows a notice
        // and gives false.
        if( name != null && !name.equals( "" ) && name.startsWith( "@" )) {
            return( true );
        } else {
            MyToast.show( act, R.string.variable_should_start_with_atmark, Toast.LENGTH_LONG );
            return( false );
        }
    }

    // Return the argument part between the first space and ">" of the command tag
    private String getArgStr( String str ) {
        // Takes the text after the first space up to the next '>' (or to the end), trimmed; a tag
        // with no space gives "". For example, "<JEQ @X LOOP>" gives "@X LOOP".
        int ix1 = str.indexOf( " ");
        if( ix1 == -1 ) {
            return( "" );
        } else {
            int ix2 = str.indexOf( ">", ix1 );
            if (ix2 == -1) {
                ix2 = str.length();
            }
            return( str.substring( ix1 + 1, ix2 ).trim() );
        }
    }

    // Split the argument string into words separated by spaces
    private String[] splitToken( String argList ) {
        // Removes one leading '<' and one trailing '>' if present, then splits on single spaces
        // and drops the empty words that repeated spaces leave. "a  b" gives ["a", "b"], and an
        // empty input gives an empty array.
        if( argList.startsWith( "<" )) {
            argList = argList.substring( 1 );
        }
        if( argList.endsWith( ">" )) {
            argList = argList.substring( 0, argList.length() - 1 );
        }
        String[] tokens = argList.split( " " );
        ArrayList<String> list = new ArrayList<>();
        for( String token : tokens ) {
            token = token.trim();
            if( !token.equals( "" )) {
                list.add( token );
            }
        }
        return list.toArray( new String[0] );
    }

    // Processing Types part, indicating CellType/Format in a mixed manner
    void changeDataType(String type ) {
        // Maps a type word to a POI cell type plus a format index and applies it using the current
        // Range.type. STRING, NUMERIC and FORMULA use format 0. DATE, TIME, DATETIME and the two
        // user-defined types are NUMERIC with the format index held by the model. An unknown word
        // only shows a notice.
        Conf.CellTypeAndFormat typeAndFormat = new Conf.CellTypeAndFormat();
        switch( type ) {
            case "STR": case "STRING":
                typeAndFormat.type = CellType.STRING;
                typeAndFormat.format = 0;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "NUM": case "NUMERIC":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = 0;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "DATE":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = act.model.dateFormatIndex;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "TIME":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = act.model.timeFormatIndex;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "DATETIME":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = act.model.dateTimeFormatIndex;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "USERDEF1":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = act.model.userDef1FormatIndex;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "USERDEF2":
                typeAndFormat.type = CellType.NUMERIC;
                typeAndFormat.format = act.model.userDef2FormatIndex;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            case "FRML": case "FORMULA":
                typeAndFormat.type = CellType.FORMULA;
                typeAndFormat.format = 0;
                act.view.cellTableView.changeCellTypeAndFormat( typeAndFormat, Range.type );
                break;
            default:
                MyToast.show( act, act.getString( R.string.unknown_cell_data_type ) + type, Toast.LENGTH_LONG );
                break;
        }
    }

    // Search the index position for the <LBL x> to jump
    private void jumpToLabel( String label ) {
        // setupLabelIndex stores labels upper-cased and callers pass upper-cased args, so the
        // lookup matches however the script spelled the label.
        int ix = getLabelIndex( label );
        if( ix == -1 ) {
            MyToast.show( act, act.getString( R.string.unknown_label ) + label, Toast.LENGTH_LONG );
        } else {
            // Limit the number of jumps to the label
            if( labelJumpCount != null && labelJumpCount.containsKey( label )) {
                // With a limit set, each jump first decrements the count. Once the count would
                // reach zero the jump is refused and the count is not stored, so later jumps stay
                // refused. <JLMT LOOP 3> therefore allows two jumps: 3 to 2, 2 to 1, and then 1 to
                // 0 is refused.
                Integer labelCount = labelJumpCount.get( label );
                if (labelCount == null || --labelCount <= 0) {
                    return;
                }
                labelJumpCount.put( label, labelCount );
            }
            // The rest of the script becomes the tail of commandAll after the label tag, so the
            // label tag itself is not run again.
            commandLeft = commandAll.substring( ix );
        }
    }

    // Set or get the jump count limit of a label
    private void putGetJumpLimit( String argStr ) {
        // Receives upper-cased args. "LOOP 5" sets the limit of LOOP to 5, while "LOOP" alone
        // appends the label's current count to the cell. Either word may be an @-variable.
        if( argStr == null || argStr.length() == 0 ) {
            return;
        }
        int ix = argStr.indexOf( " " );
        if( ix == -1 ) { // If the count is absent, append the current count to the cell
            String labelName = getValueFromVariable( argStr.toUpperCase().trim() );
            if( labelName.equals( "" )) {
                return;
            }
            // A label with no limit set appends nothing.
            Integer labelCount = labelJumpCount.get( labelName );
            if( labelCount == null ) {
                return;
            }
            act.view.cellTableView.currentCell.appendCurrentCellValue( String.valueOf( labelCount ));
        } else {
            String labelName = getValueFromVariable(argStr.substring(0, ix).toUpperCase().trim());
            if( labelName.equals( "" )) {
                return;
            }
            String value = argStr.substring( ix ).trim();
            try {
                // A count that does not parse as an integer is ignored, and the old limit stays.
                Integer intValue = Integer.parseInt( getValueFromVariable( value ));
                labelJumpCount.put( labelName, intValue);
            } catch( NumberFormatException ex ) {
            }
        }
    }

    // Return the value of a variable i.e. value associated with a @ variable
    private String getValueFromVariable( String arg ) {
        // Only @-names are looked up, by exact key, so callers upper-case first. An unknown
        // variable shows a notice and yields "", which callers treat as doing nothing. Any other
        // text comes back unchanged.
        if( arg.startsWith( "@" )) {
            if( variables.containsKey( arg )) {
                arg = variables.get( arg );
            } else {
                MyToast.show( act, act.getString( R.string.value_is_not_assigned ) + arg, Toast.LENGTH_LONG );
                arg = "";
            }
        }
        return( arg );
    }

    // Compare the current cell value with the referenced cell and jump to the label on the condition: <JEQ CELL LABEL>
    private void subtractAndBranch( String command, String args ) {
        // Expects upper-cased args of the form "CELL LABEL", such as "B2 LOOP" or "@REF LOOP"; a
        // missing word means no jump.
        if( args.length() == 0 ) {
            return;
        }
        int ix = args.indexOf( " " );
        if( ix == -1 ) {
            return; // not to jump - not appropriate notation
        }
        String cell = getValueFromVariable( args.substring( 0, ix ).trim() );
        if( cell.length() == 0 ) {
            return;
        }
        String label = args.substring( ix ).trim();
        if( label.length() == 0 ) {
            return;
        }
        boolean jump = false;

        Point point = act.model.convertFromRefToPoint( cell );
        String cellValue;
        // A reference that does not convert to a position of at least column 1, row 1 compares as
        // an empty cell.
        if( point.x < 1 || point.y < 1 ) {
            cellValue = "";
        } else {
            cellValue = act.model.getSsfCellValueEval(point.x, point.y );
            if( cellValue == null ) {
                cellValue = "";
            }
        }
        String currentCellValue = act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        if( currentCellValue == null ) {
            currentCellValue = "";
        }

        // The values count as numbers only if both parse, and an empty value counts as 0. For
        // example, a referenced "5" and a current "12" give d2 - d1 = 7, so JGT, JGE and JNE jump.
        // If either value fails to parse, both are compared as strings.
        Double  d1 = 0d, d2 = 0d;
        boolean bothAreNum = false;
        try {
            d1 = cellValue.equals("") ? 0d : Double.parseDouble(cellValue);
            d2 = currentCellValue.equals("") ? 0d : Double.parseDouble(currentCellValue);
            bothAreNum = true;
        } catch( NumberFormatException ex ) {
            // If it is not numeric, it is processed by comparison of strings
        }
        // The current cell is always the left operand, so JGT means current greater than
        // referenced. Non-numeric pairs compare lexicographically: "abc" against "abd" is below
        // zero, so JLT and JLE jump.
        if( command.startsWith( "<JEQ" )) {
            if( bothAreNum && d2 - d1 == 0d ) {
                jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) == 0 ) {
                jump = true;
            }
        }
        if( command.startsWith( "<JNE" )) {
            if( bothAreNum && d2 - d1 != 0d ) {
                jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) != 0 ) {
                jump = true;
            }
        }
        if( command.startsWith( "<JGT" )) {
            if( bothAreNum && d2 - d1 > 0d ) {
                jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) > 0 ) {
                jump = true;
            }
        }
        if( command.startsWith( "<JLT" )) {
            if( bothAreNum && d2 - d1 < 0d ) {
                jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) < 0 ) {
                jump = true;
            }
        }
        if( command.startsWith( "<JGE" )) {
            if( bothAreNum && d2 - d1 >= 0d ) {
            jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) >= 0 ) {
                jump = true;
            }
        }
        if( command.startsWith( "<JLE" )) {
            if( bothAreNum && d2 - d1 <= 0d ) {
                jump = true;
            }
            if( !bothAreNum && currentCellValue.compareTo( cellValue ) <= 0 ) {
                jump = true;
            }
        }
        if( jump ) {
            jumpToLabel( label );
        }
    }

    // Set Label map for JMP : Search the whole by one
    private void setupLabelIndex()  {
        // The index is built once per script; while the map holds any entry, no rescan happens.
        // The search is case-sensitive on the raw text, so only tags written as <LBL are indexed.
        // In "<LBL A>xy<JMP A>" the tag spans 0 to 6, so A maps to 7 and a jump resumes at "xy".
        if( labelMap.isEmpty() ) {
            int ix = 0;
            while( true ) {
                if( commandAll.length() == 0 ) {
                    break;
                }
                ix = commandAll.indexOf( "<LBL", ix );
                if( ix == -1 ) {
                    break;
                }
                int ix2 = commandAll.indexOf( ">", ix + 1 );
                if( ix2 == -1 ) {
                    break;
                }
                String label = getArgStr( commandAll.substring( ix, ix2 + 1 )).toUpperCase();
                // A label repeated later in the script overwrites the earlier entry, so the last
                // occurrence wins.
                labelMap.put( label, ix2 + 1 );
                ix = ix2 + 1;
            }
        }
    }

    // Search the located address of the label character stream
    private int getLabelIndex( String label ) {
        // Because the index covers the whole script on first use, a forward jump to a label not
        // yet run still finds it. An unknown label gives -1.
        setupLabelIndex();
        Integer position = labelMap.get( label );
        if( position == null ) {
            return( -1 );
        }
        return( position );
    }

    // Repeat processing of tokens and check if there is an Action
    void executeCommands() {
        // Runs tokens until the script is exhausted, a wait flag blocks getNextToken, or a token
        // returns false. The remaining text stays in commandLeft for the next call.
        while( true ) {
            String token = getNextToken();
            if( token == null ) {
                break; // There is nothing to do next
            }
            if( !executeToken( token )) {
                break; // Action execution such as Dialog
            }
        }
        // The cell is redrawn once after the run, not after every token.
        act.view.cellTableView.currentCell.redrawCell();
    }

    // Reset script operation
    static void clearLeftCommands() {
        // Ends the script and drops any wait, so a later executeCommands finds nothing to run.
        // commandAll and the label tables stay until the next init.
        commandLeft = "";
        actionWaiting = null;
    }

    // Determine whether remaining scripts are left
    static boolean isCommandsLeft() {
        return( commandLeft.length() > 0 );
    }

    // Methods to process
    static void releaseActionWaiting() {
        // The dialog buttons call this before resuming the script; without it, getNextToken would
        // keep returning null.
        actionWaiting = null;
    }
    static String getActionWaiting() {
        return( actionWaiting);
    }

    //////////////////////////////////////////////
    // Methods to handle various commands below //
    //////////////////////////////////////////////

    public void up() {
        // Moves by a (column, row) offset; up is one row back.
        act.view.cellTableView.currentCell.jumpRelative( 0, -1 );
    }

    public void down() {
        act.view.cellTableView.currentCell.jumpRelative( 0, 1 );
    }

    public void left() {
        act.view.cellTableView.currentCell.jumpRelative( -1, 0 );
    }

    public void right() {
        act.view.cellTableView.currentCell.jumpRelative( 1, 0 );
    }

    // <CLR> Clear cell
    public void clr() {
        // The shared Range type is set before each tool call. The ROW, COLUMN and SHEET variants
        // below differ only in this value.
        Range.setType( Range.Type.CELL );
        act.tools.clear();
    }

    public void bs() {
        act.tools.backSpace();
    }

    // <GO> Jump to the cell, positions below 1 are moved to 1
    public void go( String cell ) {
        // An @-variable is resolved first, and an empty result, such as from an unknown variable,
        // leaves the cell where it is. Coordinates below 1 are raised to 1, so a converted
        // position of (0, -1) lands on (1, 1).
        cell = getValueFromVariable( cell );
        if( !cell.equals( "" )) {
            Point point = act.model.convertFromRefToPoint(cell);
            if (point.x < 1) {
                point.x = 1;
            }
            if( point.y < 1 ) {
                point.y = 1;
            }
            act.view.cellTableView.currentCell.jumpAbsolute( point.x, point.y );
        }
    }

    public void goBack() {
        act.view.cellTableView.currentCell.jumpBack();
    }

    public void eval( String condition ) {
        act.tools.evalCell( condition );
    }

    public void paren() {
        act.tools.addParen();
    }

    // copy
    public void copy() {
        Range.setType( Range.Type.CELL );
        act.tools.copy();
    }

    public void copyRow() {
        Range.setType( Range.Type.ROW );
        act.tools.copy();
    }

    public void copyCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.copy();
    }

    public void copySheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.copy();
    }

    // cut
    public void cut() {
        Range.setType( Range.Type.CELL );
        act.tools.cut();
    }

    public void cutRow() {
        Range.setType( Range.Type.ROW );
        act.tools.cut();
    }

    public void cutCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.cut();
    }

    public void cutSheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.cut();
    }

    //paste
    public void paste() {
        Range.setType( Range.Type.CELL );
        act.tools.paste();
    }

    public void pasteRow() {
        Range.setType( Range.Type.ROW );
        act.tools.paste();
    }

    public void pasteCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.paste();
    }

    public void pasteSheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.paste();
    }

    // Hide unhide
    public void hideRow() {
        Range.setType( Range.Type.ROW );
        act.tools.hide();
    }

    public void hideCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.hide();
    }

    public void unHideRow() {
        Range.setType( Range.Type.ROW );
        act.tools.unHide();
    }

    public void unHideCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.unHide();
    }

    // insert delete
    public void insRow() {
        Range.setType( Range.Type.ROW );
        act.tools.insert();
    }

    public void insCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.insert();
    }

    public void delRow() {
        Range.setType( Range.Type.ROW );
        act.tools.delete();
    }

    public void delCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.delete();
    }

    // Clear
    public void clrRow() {
        Range.setType( Range.Type.ROW );
        act.tools.clear();
    }

    public void clrCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.clear();
    }

    public void clrSheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.clear();
    }

    // <LIST> Select by list
    public void list( String list ) {
        // Args arrive upper-cased, and an @-name is replaced by its value before the list screen
        // opens. All three list forms set the same LIST wait.
        list = getValueFromVariable( list.toUpperCase() );
        act.selectInputFromItemList( "LIST", list, null );
        actionWaiting = "LIST";
    }

    public void listn( String list ) {
        list = getValueFromVariable( list.toUpperCase() );
        act.selectInputFromItemList( "LISTN", list, null );
        actionWaiting = "LIST";
    }

    public void listv( String list1, String list2 ) {
        if( list1 == null ) {
            // Without a name list, no screen opens and no wait is set, though executeToken still
            // returns false.
            MyToast.show( act, "Name list is not specified.", Toast.LENGTH_LONG );
        } else {
            list1 = getValueFromVariable( list1.toUpperCase() );
            if( list2 == null ) {
                MyToast.show( act, "Value list is not specified.", Toast.LENGTH_LONG );
                list2 = list1; // Use the name list as the value list
            } else {
                list2 = getValueFromVariable( list2.toUpperCase() );
            }
            act.selectInputFromItemList( "LISTV", list1, list2 );
            actionWaiting = "LIST";
        }
    }

    // <TYPE> Cell
    public void type( String type ) {
        changeDataType( type.toUpperCase() );
    }

    // Produce present date and time
    public void nowDate() {
        // Fixed-argument forms of the NOW action; executeToken passes its own argument straight to
        // the same tool method.
        act.tools.setNowValueToCurrentCell( "DATE" );
    }

    public void nowTime() {
        act.tools.setNowValueToCurrentCell( "TIME" );
    }

    public void nowDateTime() {
        act.tools.setNowValueToCurrentCell( "DATETIME" );
    }

    public void nowRaw() {
        act.tools.setNowValueToCurrentCell( "RAW" );
    }

    // <RANGE>
    public void range() {
        // An active range keeps its type, and only a new range takes the scope named by the
        // command. The same holds for the row, column and sheet forms below.
        if( !Range.active ) {
            Range.setType( Range.Type.CELL );
        }
        act.tools.specifyRange();
    }

    public void rangeRow() {
        if( !Range.active ) {
            Range.setType( Range.Type.ROW );
        }
        act.tools.specifyRange();
    }

    public void rangeCol() {
        if( !Range.active ) {
            Range.setType( Range.Type.COLUMN );
        }
        act.tools.specifyRange();
    }

    public void rangeSheet() {
        if( !Range.active ) {
            Range.setType( Range.Type.SHEET );
        }
        act.tools.specifyRange();
    }

    public void rangeReset() {
        Range.resetRangeAndAlt( act );
    }

    public void rangeSave() {
        Range.saveRange();
    }

    public void rangeRestore() {
        Range.restoreRange( act );
    }

    // Set A-1 notation to the variable
    public void setR( String variable ) {
        // An @-name is stored upper-cased in variables; any other name goes to the JS engine in
        // its original case. SETRR, SETRC, SETRS and SETV below follow the same rule.
        String value = getRefA1Str();
        if( variable.startsWith( "@" )) {
            variables.put( variable.toUpperCase(), value );
        } else {
            act.jsEngine.put( variable, value );
        }
    }

    // Set row number to variable
    public void setRR( String variable ) {
        String value = getRefRowStr();
        if( variable.startsWith( "@" )) {
            variables.put( variable.toUpperCase(), value );
        } else {
            act.jsEngine.put( variable, value );
        }
    }

    // Set column number to variable
    public void setRC( String variable ) {
        String value = getRefColStr();
        if( variable.startsWith( "@" )) {
            variables.put( variable.toUpperCase(), value );
        } else {
            act.jsEngine.put( variable, value );
        }
    }

    // Set position information to variable
    public void setRS( String variable ) {
        // SETRS always records the current cell and ignores any range.
        Point point = act.view.cellTableView.currentCell.getCurrentCellPoint();
        String value = act.model.getCellA1Reference(point.x, point.y );
        if( variable.startsWith( "@" )) {
            variables.put( variable.toUpperCase(), value );
        } else {
            act.jsEngine.put( variable, value );
        }
    }

    // Get effective range information with A-1 notation representation
    public String getRefA1Str() {
        String value;
        // The Alt range takes precedence over the main range, which takes precedence over the
        // current cell. The result is either an area reference or a single-cell reference.
        if( Range.activeAlt ) { // In the case that Alt range is specified
            value = act.model.getRangeA1Reference(Range.leftColumnAlt, Range.rightColumnAlt,
                                                  Range.topRowAlt, Range.bottomRowAlt );
        } else if( Range.active ) { // If Main range (not Alt) is specified, use it
            value = act.model.getRangeA1Reference(Range.leftColumn, Range.rightColumn, Range.topRow, Range.bottomRow );
        } else {
            Point point = act.view.cellTableView.currentCell.getCurrentCellPoint();
            value = act.model.getCellA1Reference( point.x, point.y );
        }
        return value;
    }

    // Get valid range information as row number
    public String getRefRowStr() {
        // A range over rows 3 to 7 gives "3:7". With no range, the right and bottom entries are 0,
        // so only the current row, such as "3", is returned.
        Integer[] param = getRefIndexArray();
        String value = "" + param[1];
        if( param[3] != 0 ) { // bottomRow != 0 means an area specification was made
            value += ":" + param[3];
        }
        return value;
    }

    // Get valid range information as column number
    public String getRefColStr() {
        Integer[] param = getRefIndexArray();
        // POI numbers columns from 0 while these positions start at 1, hence the -1. Columns 3 to
        // 5 give "C:E", and a lone column 1 gives "A".
        String value = CellReference.convertNumToColString(param[0] - 1 );
        if( param[2] != 0 ) { // rightColumn != 0 means an area specification
            value += ":" + CellReference.convertNumToColString( param[2] - 1 );
        }
        return value;
    }

    // Get execution ranges as integer
    public Integer[] getRefIndexArray() {
        // The order is left column, top row, right column, bottom row. The Alt range comes first,
        // then the main range, then the current cell, with right and bottom set to 0 to mark no
        // area.
        Integer[] param = new Integer[ 4 ];
        if( Range.activeAlt ) {
            // In the case Alt range specified
            param[ 0 ] = Range.leftColumnAlt;
            param[ 1 ] = Range.topRowAlt;
            param[ 2 ] = Range.rightColumnAlt;
            param[ 3 ] = Range.bottomRowAlt;
        } else if( Range.active ) {
            // In case Main range (not Alt) specified
            param[ 0 ] = Range.leftColumn;
            param[ 1 ] = Range.topRow;
            param[ 2 ] = Range.rightColumn;
            param[ 3 ] = Range.bottomRow;
        } else {
            Point point = act.view.cellTableView.currentCell.getCurrentCellPoint();
            param[ 0 ] = point.x;
            param[ 1 ] = point.y;
            param[ 2 ] = param[ 3 ] = 0;
        }
        return( param );
    }

    // set Value
    public void setV( String variable ) {
        String value = act.view.cellTableView.currentCell.getSsfSetViewCurrentCellValueEdit();
        if( variable.startsWith( "@" )) {
            variables.put( variable.toUpperCase(), value );
        } else {
            act.jsEngine.put( variable, value );
        }
    }

    // get Value
    public void get( String sheetCellRef ) {
        // @-names are looked up upper-cased, and a missing one shows a notice. Other names are
        // read from the JS engine and converted with toString. In either case nothing is appended
        // when no value is found.
        String value = null;
        if( sheetCellRef.startsWith( "@" )) {
            String variable = sheetCellRef.toUpperCase();
            if( variables.containsKey( variable ) == true ) {
                value = variables.get( variable );
            } else {
                MyToast.show( act, act.getString( R.string.unknown_variable ) + sheetCellRef, Toast.LENGTH_LONG );
            }
        } else {
            Object jsValue = act.jsEngine.get( sheetCellRef );
            if( jsValue != null ) {
                value = jsValue.toString();
            }
        }
        if( value != null ) {
            act.view.cellTableView.currentCell.appendCurrentCellValue( value );
        }
    }

    // <VOICE> Voice input
    public void voice() {
        act.startVoiceInput();
        // Because executeToken returns false, the loop stops, and this flag keeps it paused until
        // releaseActionWaiting or clearLeftCommands runs.
        actionWaiting = "VOICE";
    }

    // <QRCODE> QR-Code reading into Cell
    public void qrcodeIn() {
        act.startQrCodeScanActivityForResult();
        actionWaiting = "QRCODE";
    }

    // Display QR Code to read from elsewhere
    public void qrcodeOut() {
        // The CSV text built by the tools is shown as a QR code in a dialog.
        String str = act.tools.createCsv();
        act.showQRCodeDisplayDialog(str );
    }

    // Get the location information to cell
    public void location() {
        act.locationInputWarning();
    }

    // Dialog <DIALOG> OK / NO
    public void dialog0( String arg ) {
        // dialog0, dialog1 and dialog2 pass a null requestId, so any answer goes into the current
        // cell.
        dialog( 0, arg, null );
    }
    public void dialog1( String arg ) {
        dialog( 1, arg, null );
    }
    public void dialog2( String arg ) {
        dialog( 2, arg, null );
    }

    // JS extension
    public void dialog1x( String arg, String requestId ) {
        // The x forms carry a requestId, so the answer is stored under that id in
        // act.requestResponseMap instead of the cell.
        dialog( 1, arg, requestId );
    }
    public void dialog2x( String arg, String requestId ) {
        dialog( 2, arg, requestId );
    }

    private void dialog( int type, String arg, String requestId ) {
        String layoutKey = "";
        if( arg.startsWith( "@" )) { // If the first letter is @, take the key from the variable
            layoutKey = getValueFromVariable( arg.toUpperCase() );
        } else {
            layoutKey = arg; // Otherwise it is a stream divided by & with a Layout key value
        }
        String title = "";
        String mesg = "";
        // Get & interpret the first block as the layout
        String layout = Conf.layoutMap.get( layoutKey.toUpperCase() + "_0" );
        if( layout == null || layout.length() == 0 ) { // If there is no layout, the string after & is the message
            // If no layout named HELLO&WORLD exists, the argument "Hello&World" gives the title
            // "Hello" and the message "World". Without a '&', the whole text becomes the title.
            String[] param = layoutKey.split("&", 2 );
            title = param[0];
            if( param.length > 1 ) {
                mesg = param[1];
            }
        } else {
            title = layout.replace( "\\n", "\n" ); // Show the whole of layout (replace \n string with a new line)
        }
        // Second block of layout will be exposed as message text
        layout = Conf.layoutMap.get( layoutKey.toUpperCase() + "_1" );
        // A second layout block replaces any message taken from the '&' split.
        if( layout != null && layout.length() > 0 ) {
            mesg = layout.replace( "\\n", "\n" ); // Reserve \n string in Layout generate a new line
        }
        if( type == 0 ) {
            showGeneralDialog0( title, mesg );
        } else if( type == 1 ) {
            showGeneralDialog1( title, mesg, requestId );
        } else if( type == 2 ) {
            showGeneralDialog2( title, mesg, requestId );
        }
        // Set once the dialog is shown. Its buttons clear the flag and resume the script, while
        // cancelling the dialog ends the script.
        actionWaiting = "DIALOG";
    }

    // Web search
    public void web() {
        act.startWebSearch();
    }

    // Share cell value
    public void share() {
        Range.setType( Range.Type.CELL );
        act.tools.share();
    }
    public void shareRow() {
        Range.setType( Range.Type.ROW );
        act.tools.share();
    }
    public void shareCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.share();
    }
    public void shareSheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.share();
    }
    // Speak Cell value
    public void speak() {
        Range.setType( Range.Type.CELL );
        act.tools.speak();
    }
    public void speakRow() {
        Range.setType( Range.Type.ROW );
        act.tools.speak();
    }
    public void speakCol() {
        Range.setType( Range.Type.COLUMN );
        act.tools.speak();
    }
    public void speakSheet() {
        Range.setType( Range.Type.SHEET );
        act.tools.speak();
    }

    // Processing for COLOR
    private short getColorIndex( String arg ) {
        // An empty or null argument means AUTOMATIC.
        if( arg == null || arg.length() < 1 ) {
            return( IndexedColors.AUTOMATIC.getIndex() );
        }
        try {
            // The argument is first tried as a POI IndexedColors name such as red or BLUE. valueOf
            // throws for an unknown name, which falls through to the variable lookup.
            return( IndexedColors.valueOf( arg.toUpperCase() ).getIndex());
        } catch( Exception ex ) {
            // IndexedColors not found, it is thought to be treated as a variable
        }
        String colorName = ""; // This is thought to be AUTOMATIC
        // An @-name reads the variables map and any other name reads the JS engine. The value
        // found must itself be a colour name; anything unresolved ends as AUTOMATIC.
        if( arg.startsWith( "@" )) {
            String value = arg.toUpperCase();
            if (variables.containsKey( value )) {
                colorName = variables.get( value );
            }
        } else {
            Object value = act.jsEngine.get( arg );
            if ( value != null ) {
                colorName = value.toString();
            }
        }
        if( colorName == null || colorName.length() == 0 ) {
            return( IndexedColors.AUTOMATIC.getIndex() );
        }
        try {
            return( IndexedColors.valueOf( colorName.toUpperCase() ).getIndex() );
        } catch( Exception ex ) {
        }
        return( IndexedColors.AUTOMATIC.getIndex() );
        // Same behavior as AUTOMATIC if not found
    }
    public void fillColor( String arg ) {
        // FILLCOLOR and FONTCOLOR resolve names the same way, so an unknown colour sets AUTOMATIC.
        short index = getColorIndex( arg );
        act.tools.setFillColor( index );
    }
    public void fontColor( String arg ) {
        short index = getColorIndex( arg );
        act.tools.setFontColor( index );
    }

    // Text alignment settings. N-Normal, L-Left, C-center, R-Right, G-General Type, T-Top, B-Bottom
    public void textAlign( String arg1, String arg2 ) {
        int horizontal = 0;
        // Only the first letter counts. G gives 1, L gives 2, C gives 3 and R gives 4, while N and
        // any unknown letter give 0.
        switch( arg1.charAt( 0 ) ) {
            case 'N':
                horizontal = 0;
                break;
            case 'L':
                horizontal = 2;
                break;
            case 'C':
                horizontal = 3;
                break;
            case 'R':
                horizontal = 4;
                break;
            case 'G':
                horizontal = 1;
                break;
        }
        int vertical = 0;
        // T gives 1, C gives 2 and B gives 3; any other letter, including the default N, gives 0.
        switch( arg2.charAt( 0 ) ) {
            case 'T':
                vertical = 1;
                break;
            case 'C':
                vertical = 2;
                break;
            case 'B':
                vertical = 3;
                break;
        }
        act.tools.setCellTextAlign( horizontal, vertical );
    }

    // Hand writing processing
    public void handWrite() {
        act.startHandWriteActivity();
    }

    // Script Execution
    public boolean js( String script ) {
        // An @-name is first replaced by its value. The upper-cased result is then tried as a
        // layout key: if the key's first block exists, it runs as the script; otherwise the text
        // itself is evaluated. An unknown variable gives "" and nothing runs.
        String key = script.toUpperCase();
        if( key.startsWith( "@" )) {
            script = getValueFromVariable( key );
            key = script.toUpperCase();
        }
        if( key.length() > 0 ) {
            String logic = Conf.layoutMap.get( key + "_0" );
            if( logic == null || logic.equals( "" )) {
                act.jsEngine.eval( script );
            } else {
                act.jsEngine.eval(logic );
            }
        }
        // Returns false when anything run by the engine left a wait flag set, so executeCommands
        // pauses.
        return( actionWaiting == null );
    }

    // <SAVE> Save sheet
    public void save() {
        // The cell's pending view value is written into the sheet first so the saved file includes
        // it; backup below does the same.
        act.view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        act.saveSheetToFile();
    }

    // <OPEN>: data or layout Sheet
    public void open( String type, String path ) {
        // The type is compared in lower case and may start with a separator. "data" with
        // "sub/book.xlsx" gives the folder "data/sub" and the name "book.xlsx", while a path with
        // no separator uses the folder "data" itself.
        type = type.toLowerCase();
        if( type.charAt( 0 ) == File.separatorChar ) {
            type = type.substring( 1 ); // Remove the first / when it was specified
        }
        // With no separator in the path, the folder is the type folder itself.
        int ix = path.lastIndexOf( File.separator);
        String dir  = ix < 0 ? type : type + File.separator + path.substring( 0, ix );
        String name = path.substring( ix + 1 );
        // The folder has to start with data or layout and the file has to exist; otherwise a
        // notice names the path that was tried.
        if(( dir.startsWith( "data" ) || dir.startsWith( "layout" )) &&
                FileUtilMisc.isFileFound( act, dir, name )) {
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences( act ).edit();
            if( type.equalsIgnoreCase( "DATA" )) {
                prefEditor.putString( "data_file", name );
                prefEditor.putString( "data_file_dir", dir );
                prefEditor.apply();
            } else if( type.equalsIgnoreCase( "LAYOUT" )) {
                prefEditor.putString( "layout_file", name );
                prefEditor.putString( "layout_file_dir", dir );
                prefEditor.apply();
            } else {
                MyToast.show( act, act.getString( R.string.first_arg_is_data_or_layout ), Toast.LENGTH_LONG );
                return;
            }
            act.onResume(); // Reload with the new preferences
        } else {
            MyToast.show( act,
                    act.getString( R.string.file_is_not_found ) +
                            " [" + dir + File.separator + name + "]", Toast.LENGTH_LONG);
        }
    }

    // Save the current cell value and the sheet
    public void backup() {
        act.view.cellTableView.currentCell.saveCurrentCellViewValueToSsf();
        act.saveSheetToFile();
    }

    // Menu selection
    public void menu( String item ) {
        // An id of 0 means the key is unknown. Otherwise the option menu handler is tried first,
        // and the context menu handler runs only when that returns false.
        int menuId = act.conf.getMenuIdFromItemKeyStr( item );
        if( menuId == 0 ) {
            MyToast.show( act, R.string.menu_item_not_found, Toast.LENGTH_LONG );
        } else if( act.optionMenuExec( menuId )) {
            return;
        } else {
            act.contextMenuExec( menuId );
        }
    }

    // Message dialog with OK button
    void showGeneralDialog0( String title, String mesg ) {
        // The title and message travel in the fragment's arguments bundle, which the fragment
        // reads back in onCreateDialog.
        DialogFragment dialog = new GeneralDialog0Fragment();
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "message", mesg );
        dialog.setArguments( bundle );
        dialog.show( act.getSupportFragmentManager(), "general_dialog0" );
    }


    /**
     * Public and static, as the fragment framework needs in order to recreate it, so it reaches
     * the interpreter only through its host activity and the static wait helpers.
     */
    public static class GeneralDialog0Fragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            MainActivity act = ( MainActivity ) getActivity();
            // Without arguments or a MainActivity host, it falls back to the default dialog, and
            // no button is wired to the script.
            if( args != null && act != null ) {
                String message = args.getString( "message" );
                String title = args.getString( "title" );
                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                builder.setTitle( title );
                builder.setMessage( message );
                builder.setPositiveButton( android.R.string.ok, ( dialog, whichButton ) -> {
                    // OK clears the wait and resumes the script from where it paused.
                    releaseActionWaiting();
                    act.keyInterpreter.executeCommands();
                } );
                return (builder.create());
            } else {
                return (super.onCreateDialog(savedInstanceState));
            }
        }
        @Override
        public void onCancel( DialogInterface dialog ) {
            // Back or an outside touch ends the script instead of resuming it.
            clearLeftCommands();
            super.onCancel( dialog );
        }
    }


    // Input dialog with a text field
    void showGeneralDialog1( String title, String mesg, String requestId ) {
        DialogFragment dialog = new GeneralDialog1Fragment();
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "message", mesg );
        bundle.putString( "requestId", requestId );
        dialog.setArguments( bundle );
        dialog.show( act.getSupportFragmentManager(), "dialog_multi_purpose_input" );
    }


    public static class GeneralDialog1Fragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            MainActivity act = (MainActivity) getActivity();
            if (args != null && act != null) {
                String message = args.getString( "message" );
                String title = args.getString( "title" );
                String requestId = args.getString( "requestId" );

                LayoutInflater inflater = (LayoutInflater) act.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                ViewGroup root = act.findViewById( R.id.layout_root );
                View dialogView = inflater.inflate( R.layout.dialog_multi_purpose_input, root );
                ((TextView) dialogView.findViewById( R.id.message_view)).setText( message );
                final EditText inputField = dialogView.findViewById( R.id.input_field );

                AlertDialog.Builder builder = new AlertDialog.Builder( act );
                builder.setView( dialogView );
                builder.setTitle( title );
                builder.setPositiveButton(android.R.string.ok, ( dialog, whichButton ) -> {
                    // Called when the user taps the OK button
                    String inputStr = inputField.getText ().toString();
                    // With no requestId, the typed text goes into the current cell; otherwise it
                    // is kept under the id in requestResponseMap.
                    if( requestId == null ) {
                        act.view.cellTableView.currentCell.appendCurrentCellValue( inputStr );
                    } else {
                        act.requestResponseMap.put( requestId, inputStr );
                    }
                    releaseActionWaiting();
                    ((MainActivity) getActivity()).keyInterpreter.executeCommands();
                });
                // The Cancel button resumes the script without any input, whereas cancelling the
                // dialog itself ends the script.
                builder.setNegativeButton(android.R.string.cancel, ( dialog, whichButton ) -> {
                    // Called when the user taps the Cancel button
                    releaseActionWaiting();
                    ((MainActivity) getActivity()).keyInterpreter.executeCommands();
                });
                return( builder.create() );
            } else {
                return( super.onCreateDialog( savedInstanceState ) );
            }
        }

        @Override
        public void onCancel( DialogInterface dialog ) {
            clearLeftCommands();
            super.onCancel( dialog );
        }
    }

    // Yes / No / Cancel dialog
    void showGeneralDialog2( String title, String mesg, String requestId ) {
        DialogFragment dialog = new GeneralDialog2Fragment();
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "message", mesg );
        bundle.putString( "requestId", requestId );
        dialog.setArguments( bundle );
        // Shown under the same fragment tag as the input dialog.
        dialog.show( act.getSupportFragmentManager(), "dialog_multi_purpose_input" );
    }

    public static class GeneralDialog2Fragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            MainActivity act = ( MainActivity ) getActivity();
            if( args != null && act != null ) {
                String message = args.getString("message");
                String title = args.getString("title");
                String requestId = args.getString("requestId");
                AlertDialog.Builder builder = new AlertDialog.Builder( act );
                builder.setTitle( title );
                builder.setMessage( message );
                // Yes records "1" and No records "0", either in the cell or under requestId. The
                // neutral Cancel button resumes without recording anything.
                builder.setPositiveButton(R.string.yes, (dialog, posId) -> {
                    // Called when the user taps the Yes button
                    if( requestId == null ) {
                        act.view.cellTableView.currentCell.appendCurrentCellValue( "1" );
                    } else {
                        act.requestResponseMap.put( requestId, "1" );
                    }
                    releaseActionWaiting();
                    act.keyInterpreter.executeCommands();
                });
                builder.setNeutralButton(android.R.string.cancel, (dialog, neuId) -> {
                    // Called when the user taps the Cancel button
                    releaseActionWaiting();
                    act.keyInterpreter.executeCommands();
                });
                builder.setNegativeButton(R.string.no, (dialog, negId) -> {
                    // Called when the user taps the No button
                    if (requestId == null) {
                        act.view.cellTableView.currentCell.appendCurrentCellValue( "0" );
                    } else {
                        act.requestResponseMap.put( requestId, "0" );
                    }
                    releaseActionWaiting();
                    act.keyInterpreter.executeCommands();
                });
                return( builder.create() );
            } else {
                return (super.onCreateDialog(savedInstanceState));
            }
        }
        @Override
        public void onCancel( DialogInterface dialog ) {
            // As with the other two dialogs, cancelling without a button ends the remaining
            // script.
            clearLeftCommands();
            super.onCancel( dialog );
        }
    }
}
