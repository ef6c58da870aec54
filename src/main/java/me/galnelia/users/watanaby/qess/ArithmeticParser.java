/*
 * Evaluates a cell's formula text to a number by recursive descent: expr handles + and -, term
 * handles * and /, and factor handles parentheses, unary signs, numbers and cell references, all
 * in BigDecimal. Every grammar method shares one character cursor advanced by getNextCh and leaves
 * nextCh on the first character it did not consume. A cell reference is matched as R1C1 or A1
 * text, resolved relative to the cell being evaluated, and that cell's text is evaluated by a new
 * parser. A static depth counter and a static value stack link these nested runs.
 */
package me.galnelia.users.watanaby.qess;

import android.graphics.Point;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.util.Stack;

/*
    Recursive-descent parser for arithmetic expressions with cell references
    (A1 or R[n]C[n] form), evaluated with BigDecimal.
*/
class ArithmeticParser {

    private static final String logTag = "QESS-ArithmeticParser";

    /**
     * Holds a partial result when eval meets a stray ')'; term pops it as its left operand instead
     * of reading a factor.
     */
    private static Stack<BigDecimal> saveStack;
    /**
     * Shared depth counter across nested cell evaluations; each eval counts itself in and out, so
     * a chain of references deeper than 100 is refused.
     */
    private static int recursiveCount;

    MainActivity act; // context

    ArithmeticParser(MainActivity act){
        this.act=act; //pass my caller

        // Each construction, including the one evaluateCell makes for each referenced cell, puts a
        // new empty stack into the shared static field.
        saveStack = new Stack<>();
    }

    /*
      nextCh is the current character
      nextChPos is the index of nextCh in str; -1 before the first read
    */
    private String str; // expression string in evaluate
    private int nextChPos;
    /**
     * When getNextCh returns false at the end of input, nextCh keeps the last character read, so
     * loops stop only because that character no longer matches.
     */
    private char nextCh;
    /**
     * Coordinates of the cell whose text is being evaluated; relative references such as R[-1]C
     * are resolved against them.
     */
    private int evalX, evalY; //cell-number

    /**
     * Top-level entry: clears the depth counter and the stack, evaluates against the current cell,
     * and converts the result to double.
     */
    double startEval(String exp) throws ParseException {
        recursiveCount=0;
        saveStack.clear();
        BigDecimal ans = eval(exp);
        recursiveCount=0;
        return ans.doubleValue();
    }

    BigDecimal eval(String exp) throws ParseException{
        return eval(exp,act.view.cellTableView.currentCell.posX,act.view.cellTableView.currentCell.posY);
    }

    BigDecimal eval(String exp, int evalX, int evalY) throws ParseException{
        nextCh=' ';//示し無し
        nextChPos=-1;//index-1
        str=exp;//expression
        this.evalX=evalX;//評価する時のセル座標
        this.evalY=evalY;//

        // Counts this call in; nested cell evaluations share the counter, so a cell that refers to
        // itself keeps recursing until more than 100 evaluations are nested and this throws.
        recursiveCount++;
        if(recursiveCount>100){
            throw new ParseException("Too Many Recursive", nextChPos);
        }

        getNextCh();//Firstを読む
        BigDecimal ans = expr();

        //再帰的に計算する時は、保存しておいたanswerを順次読み込む
        while(nextChPos<exp.length()){
            // A leftover ')' closes an implicit group: the result so far is pushed and the next
            // expr's first term pops it, so "1+2)*3" pushes 3 and then computes 3*3 = 9.
            if(nextCh==')'){
                if(!getNextCh()){break;}
                saveStack.push(ans);
                ans=expr();
            }else{
                // Any other leftover character is an error, e.g. "2(3)" stops after 2 on '('.
                throw new ParseException("Illegal character", nextChPos);
            }
        }

        recursiveCount--;
        return ans;
    }

    /**
     * Collects digits, an optional '.' fraction and an optional E exponent with sign as text for
     * BigDecimal, e.g. "1.5e-3"; it does not validate, so "2E" is returned as is and rejected by
     * the caller.
     */
    private String number(){
        // number: digit | number digit ;
        StringBuilder v = new StringBuilder();

        // Because getNextCh skips spaces, digits separated by spaces join up: "2 3" reads as 23.
        while(Character.isDigit(nextCh)){
            v.append(nextCh);
            if(!getNextCh()){break;}
        }

        // 小数点以下の数値を得る（小数点が無くても良い）
        if(nextCh=='.'){
            v.append(nextCh);
            if(getNextCh()){
                while(Character.isDigit(nextCh)){
                    v.append(nextCh);
                    if(!getNextCh()){break;}
                }
            }
        }

        // 指数部の数値を得る（'E'が無くても良い）
        if(nextCh=='E' || nextCh=='e'){
            v.append(nextCh);
            if(getNextCh()){
                if(nextCh=='-' || nextCh=='+'){
                    v.append(nextCh);
                    if(!getNextCh()){return v.toString();}
                }

                while(Character.isDigit(nextCh)){
                    v.append(nextCh);
                    if(!getNextCh()){break;}
                }
            }
        }

        return v.toString();
    }

    /*
      expr: term { ( + term | - term ) } ;
    */
    private BigDecimal expr()throws ParseException{
        // Operators apply left to right, so "8-3-2" is (8-3)-2 = 3; calling term for each operand
        // gives * and / higher precedence, so "1+2*3" = 7.
        BigDecimal lValue = term();

        while(true){
            if(nextCh=='+'){
                if(getNextCh()){
                    lValue = lValue.add(term(),MathContext.DECIMAL64);
                }else{
                    throw new ParseException("No element after '+'", nextChPos);
                }
            }else if(nextCh=='-'){
                if(getNextCh()){
                    lValue = lValue.subtract(term(),MathContext.DECIMAL64);
                }else{
                    throw new ParseException("No element after '-'", nextChPos);
                }
            }else{
                return lValue;
            }
        }
    }

    /*
      term: factor { ( * factor | / factor ) } ;
      a value saved on the stack is used in place of the first factor
    */
    private BigDecimal term()throws ParseException{
        BigDecimal lValue;
        if(saveStack.empty()){
            lValue = factor();
        }else{
            lValue = saveStack.pop();
        }

        while(true){
            if(nextCh=='*'){
                if(getNextCh()){
                    lValue = lValue.multiply(factor(),MathContext.DECIMAL64);
                }else{
                    throw new ParseException("No element after '*'", nextChPos);
                }
            }else if(nextCh=='/'){
                if(getNextCh()){
                    // DECIMAL64 rounds to 16 significant digits, so 1/3 yields 0.3333333333333333;
                    // a zero divisor makes BigDecimal throw ArithmeticException rather than
                    // ParseException.
                    lValue = lValue.divide(factor(),MathContext.DECIMAL64);
                }else{
                    throw new ParseException("No element after '/'", nextChPos);
                }
            }else{
                return lValue;
            }
        }
    }

    /*
      factor: ( expr ) | -factor | +factor | cell reference | number ;
    */
    private BigDecimal factor()throws ParseException{
        BigDecimal d = BigDecimal.ZERO;

        // nextCh still holds the blank set by eval only when the input is empty or all spaces, so
        // such a formula evaluates to 0.
        if(nextCh==' '){
            return d;
        }else if(nextCh=='('){
            if(getNextCh()){
                d = expr();

                // The closing ')' is checked only while input remains, so a group left open at the
                // end is accepted: "(1+2" gives 3.
                if(nextChPos<str.length()){
                    if(nextCh != ')'){
                        throw new ParseException("Illegal character", nextChPos);
                    }
                    getNextCh();//次のtermを読み込
                }
            }else{
                throw new ParseException("No element in '( )'", nextChPos);
            }
        }else if(nextCh == '-'){
            if(getNextCh()){
                d = factor().negate();
            }else{
                throw new ParseException("No element after '-'", nextChPos);
            }
        }else if(nextCh == '+'){
            if(getNextCh()){
                d=factor();
            }else{
                throw new ParseException("No element after '+'", nextChPos);
            }
        }else if(Character.isLetter(nextCh)||(nextCh=='$')){
            d=cellRef();
        }else{
            try{
                // A character that starts no number, such as a leading '*', leaves number() with
                // no digits; BigDecimal rejects that text and it is reported as "Illegal number".
                d=new BigDecimal(number(),MathContext.DECIMAL64);
            }catch(NumberFormatException e){
                //数値としてパースできない文字列を表す時
                throw new ParseException("Illegal number", nextChPos);
            }
        }

        return d;
    }

    /*
      Advances to the next non-space character.
      Returns false when the end of the string is reached.
    */
    private boolean getNextCh(){
        // Always advances at least one position, then skips spaces; on reaching the end it returns
        // false without changing nextCh.
        nextChPos++;

        if(nextChPos>=str.length()){
            return false;
        }else{
            nextCh=str.charAt(nextChPos);

            //Skip spaces...
            while(nextCh==' '){
                nextChPos++;
                if(nextChPos>=str.length()){
                    return false;
                }else{
                    nextCh=str.charAt(nextChPos);
                    continue;
                }
            }
            return true;
        }
    }

    /**
     * Reads the character at the saved position directly, without skipping spaces; it is called
     * only to rewind after a failed R1C1 match.
     */
    private void backNextChPos(int backChPos){
        nextChPos = backChPos;
        nextCh = str.charAt(nextChPos);
    }

    private BigDecimal cellRef()throws ParseException{
        //最初の時点で nextCh は、セルリファレンスの先頭文字

        int firstPos=nextChPos;//backCursor

        // R1C1 is tried first and the cursor is rewound for A1 on failure, so "R1" fails as R1C1
        // (no C) and is then read as column R, row 1.
        if(rcForm()){ //evaluateCell()の引数にしてるので現在位置を進める
            return evaluateCell(firstPos,nextChPos);
        }else{ //backNextChPos
            //restore nextCh.
            backNextChPos(firstPos);

            if(a1Form()){ //evaluateCell()の引数にしてるので現在位置を進める
                return evaluateCell(firstPos,nextChPos);
            }
        }

        throw new ParseException("Illegal cell reference", nextChPos);
    }

    /**
     * Accepts R, then either brackets holding an optional '-' and digits or plain digits, then C
     * with the same choices; either number may be empty, so "RC", "R[-1]C" and "R2C3" all match.
     */
    private Boolean rcForm(){
        //R[-数字] または R数字 の後に C[-数字] または C数字

        if((nextCh=='R')||(nextCh=='r')){
            if(!getNextCh()){ return false; }
        }else{
            return false;
        }

        if(nextCh=='['){
            if(!getNextCh()){ return false; }

            if(nextCh=='-'){ //行 数字 許す
                if(!getNextCh()){ return false; }
            }

            while(Character.isDigit(nextCh)){ //Digit1
                if(!getNextCh()){ return false; }
            }

            if(nextCh==']'){
                if(!getNextCh()){ return false; }
            }else{
                return false;
            }
        }else{
            //rrr cc
            while(Character.isDigit(nextCh)){ //Digit2
                if(!getNextCh()){ return false; }
            }
        }

        if((nextCh=='C')||(nextCh=='c')){
            // A C at the very end completes the match, so "R1C" is accepted with no column part.
            if(!getNextCh()){ return true; }
        }else{
            return false;
        }

        if(nextCh == '['){
            if(!getNextCh()){ return false; }

            if(nextCh=='-'){
                if(!getNextCh()){ return false; }
            }

            while(Character.isDigit(nextCh)){
                if(!getNextCh()){ return false; }
            }

            if(nextCh==']'){
                if(!getNextCh()){ return true; } //正常終了
            }else{
                return false;
            }
        }else{
            while(Character.isDigit(nextCh)){ //Digit3
                if(!getNextCh()){ return true; } //正常終了
            }
        }

        return true;
    }

    /**
     * Accepts an optional '$', one or more letters, an optional '$' and one or more digits, e.g.
     * "A1" or "$B$12"; letters running to the end of input, as in "AB", fail.
     */
    private Boolean a1Form(){
        //アルファベット + 数字, each optionally after '$'

        if(nextCh=='$'){
            if(!getNextCh()){ return false; }
        }
        if(Character.isLetter(nextCh)){
            //アルファベット連結
            while(Character.isLetter(nextCh)){
                if(!getNextCh()){ return false; } //nextCh=最後の数字
            }
        }else{ //アルファベット１個もない
            return false;
        }

        //数字連結 //
        if(nextCh=='$'){
            if(!getNextCh()){ return false; }
        }
        if(Character.isDigit(nextCh)){
            while(Character.isDigit(nextCh)){
                if(!getNextCh()){ return true; } //最後の数字, 次は無
            }
        }else{ //数字一個もない
            return false;
        }

        return true;
    }

    private BigDecimal evaluateCell(int start,int end)throws ParseException{
        String cellRef=str.substring(start,end);
        // The model converts the reference text to a position, using evalX and evalY so relative
        // references count from the cell being evaluated.
        Point posCell = act.model.convertFromRefToPoint(cellRef,evalX,evalY);

        // A failed conversion, a row or column below 1, or a position with no cell view each
        // evaluate as 0 rather than raising an error.
        if(posCell!=null
                && 1<=posCell.x && 1<=posCell.y) {

            TextView cell = act.view.cellTableView.getCellView(posCell.x, posCell.y);
            if(cell==null){
                return BigDecimal.ZERO;
            }else{
                String cellStr=cell.getText().toString();
                // The referenced cell's own text is evaluated by a new parser at that cell's
                // position; it shares the static depth counter, so reference chains nested deeper
                // than 100 throw.
                ArithmeticParser parseCell=new ArithmeticParser(act);
                return parseCell.eval(cellStr, posCell.x,posCell.y);
            }
        }
        return BigDecimal.ZERO;
    }
}
