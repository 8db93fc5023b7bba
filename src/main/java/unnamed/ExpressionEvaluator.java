/*
 * Evaluates a condition string against game state by operator-precedence parsing. Operands are
 * integer literals or named queries read from the BattleContext, DataManager and Globals.
 * Operators are comparisons, and, or, not and parentheses. evaluate drives the loop, readOperand
 * scans one operand token and resolveOperand turns that token into an int, with any value above
 * zero counting as true. Both stacks and the cursor fields are instance state that each call
 * resets, so one instance cannot evaluate two strings at the same time.
 */
package unnamed;

public final class ExpressionEvaluator { 
    public BattleContext game;
    /**
     * Holds operator characters as ints and is seeded with the '#' sentinel on each evaluate call.
     */
    private ValueStack operatorStack;
    /**
     * Holds operand values and intermediate results; comparisons and logic operators push 1 or 0.
     */
    private ValueStack valueStack;
    private final String operatorChars;
    /**
     * Rows are indexed by the operator on top of operatorStack and columns by the incoming
     * character, both by their position in operatorChars; each byte is the character code of one
     * of the action letters named in the comment below.
     */
    private final byte[][] precedenceTable;
    private String expression;
    /**
     * Read cursor and index of the last character; once the cursor passes end, the loop feeds a
     * virtual '#' to flush pending operators.
     */
    private int position;
    private int end;

    public ExpressionEvaluator(BattleContext game) {
        this.operatorStack = new ValueStack(20);
        this.valueStack = new ValueStack(20);
        this.operatorChars = new String("><=&|!()#");
        // '<' shift operator, '=' drop matching bracket, '>' reduce, 'E' syntax error
        this.precedenceTable = new byte[][] {
            {62, 62, 62, 62, 62, 60, 60, 62, 62},
            {62, 62, 62, 62, 62, 60, 60, 62, 62},
            {60, 60, 62, 60, 60, 60, 60, 62, 62},
            {60, 60, 62, 62, 62, 60, 60, 62, 62},
            {60, 60, 62, 62, 62, 60, 60, 62, 62},
            {62, 62, 62, 62, 62, 60, 60, 62, 62},
            {60, 60, 60, 60, 60, 60, 60, 61, 69},
            {62, 62, 62, 62, 62, 62, 69, 62, 62},
            {60, 60, 60, 60, 60, 60, 60, 69, 61}
        };
        this.game = game;
    }

    public final boolean evaluate(String input) {
        this.expression = input;
        this.position = 0;
        this.end = input.length() - 1;
        this.valueStack.clear();
        this.operatorStack.clear();
        // '#' (code 35) marks the bottom of the stack; the loop ends when the input is consumed
        // and '#' is on top again.
        this.operatorStack.push(35);
        while (true) {
            // The loop finishes only after every operator above the sentinel has been reduced; the
            // one remaining value decides the result.
            if (this.position > this.end && this.operatorStack.peek() == 35) {
                if (this.valueStack.pop() > 0) {
                	return true;
                }
                return false;
            } else {
                char currentChar;
                if (this.position <= this.end) {
                    currentChar = this.expression.charAt(this.position);
                } else {
                    // Under the table this virtual '#' reduces every operator down to the
                    // sentinel, while an unclosed '(' meets it as 'E' and yields false.
                    currentChar = '#';
                }
                int opIndex;
                // A character not in operatorChars starts an operand; readOperand consumes it and
                // advances position itself.
                if ((opIndex = this.operatorChars.indexOf(currentChar)) < 0) {
                    this.valueStack.push(readOperand());
                } else {
                    // Example "money>5": '>' meets '#' and is shifted, 5 is pushed, then the
                    // virtual '#' meets '>' and reduces it to gold > 5 as 1 or 0, leaving '#' on
                    // top so the loop returns.
                    switch (this.precedenceTable[this.operatorChars.indexOf(this.operatorStack.peek())][opIndex]) {
                        case 60:
                            this.operatorStack.push(currentChar);
                            this.position++;
                            continue;
                        // A ')' meeting its '(' pops the '(' and skips the ')' without producing a
                        // value.
                        case 61:
                            this.operatorStack.pop();
                            this.position++;
                            continue;
                        // A reduction does not advance position, so the same incoming character is
                        // compared again with the new top.
                        case 62:
                            int op = this.operatorStack.pop();
                            int right = 0;
                            // '!' (33) is unary and pops one value; every other operator pops
                            // right then left, so left is the operand that was pushed first.
                            if (op != 33) {
                               right = this.valueStack.pop();
                            }
                            int left = this.valueStack.pop();
                            // Operators are switched on their char codes: '!' 33, '&' 38, '<' 60,
                            // '=' 61, '>' 62, '|' 124; the logical ones treat values above zero as
                            // true.
                            switch (op) {
                            case 33: left = left > 0 ? 0 : 1; break;
                            case 38: left = left > 0 && right > 0 ? 1 : 0; break;
                            case 60: left = left < right ? 1 : 0; break;
                            case 61: left = left == right ? 1 : 0; break;
                            case 62: left = left > right ? 1 : 0; break;
                            case 124: left = left <= 0 && right <= 0 ? 0 : 1; break;
                            }
                            this.valueStack.push(left);
                            continue;
                        // An 'E' entry (mismatched parenthesis or stray sentinel) is reported as
                        // false rather than thrown.
                        case 69:
                        	return false;
                    }
                }
            }
        }
    }

    /**
     * Advances past a run of letters, digits, '[', ']' and ',' and hands the span to
     * resolveOperand; operator characters end the run, so "x[2]<5" yields the token "x[2]". If the
     * first character belongs to neither set, nothing is consumed and resolveOperand throws,
     * because no prefix matches there.
     */
    private int readOperand() {
        int start = this.position;
        char ch = this.expression.charAt(this.position);
        while (this.position <= this.end && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '[' || ch == ']' || ch == ',')) {
            this.position++;
            if (this.position > this.end) {
                break;
            }
            ch = this.expression.charAt(this.position);
        }
        return resolveOperand(this.expression, start, this.position);
    }

    /**
     * Matches the token at start by prefix in the order listed, so only its leading characters
     * count, and end is used only for numbers. Names return game values directly, while flags and
     * checks become 1 or 0. Example "item[12,3]": 12 is parsed up to the comma and 3 up to ']'
     * (code 93), giving 1 when DataManager.hasItem(12, 3) holds. A token matching no prefix throws
     * RuntimeException.
     */
    private int resolveOperand(String expr, int start, int end) {
        if (expr.charAt(start) <= '9' && expr.charAt(start) >= '0') {
            return Text.parseInt(expr, start, end);
        }
        // event[n] reads n from just after the bracket up to the next ']' and tests that flag.
        if (expr.indexOf("event[", start) == start) {
            return DataManager.isFlagSet(Text.parseInt(expr, start + 6, expr.indexOf(93, start + 6))) ? 1 : 0;
        }
        if (expr.indexOf("item[", start) == start) {
            start += 5;
            int index = expr.indexOf(93, start);
            int indexOfComma = expr.indexOf(",", start);
            int itemIndex = Text.parseInt(expr, start, indexOfComma);
            int count = Text.parseInt(expr, indexOfComma + 1, index);
            return DataManager.hasItem(itemIndex, count) ? 1 : 0;
        }
        if (expr.indexOf("choice", start) == start) {
            return this.game.choice;
        }
        if (expr.indexOf("result", start) == start) {
            return this.game.battleResult;
        }
        if (expr.indexOf("money", start) == start) {
            return this.game.gold;
        }
        if (expr.indexOf("random", start) == start) {
            return this.game.random;
        }
        // x[n] and y[n] index game.slots by the bracketed number and return that slot's
        // coordinate.
        if (expr.indexOf("x[", start) == start) {
            start += 2;
            return this.game.slots.get(Text.parseInt(expr, start, expr.indexOf(93, start))).x;
        }
        if (expr.indexOf("y[", start) == start) {
            start += 2;
            return this.game.slots.get(Text.parseInt(expr, start, expr.indexOf(93, start))).y;
        }
        if (expr.indexOf("verify", start) == start) {
            return this.game.verify;
        }
        if (expr.indexOf("pay", start) == start) {
        	return this.game.paid ? 1 : 0;
        }
        if (expr.indexOf("last", start) == start) {
            return this.game.last;
        }
        if (expr.indexOf("part", start) == start) {
            // Parses Globals.partNumber on every use, so a non-numeric value throws
            // NumberFormatException.
            return Integer.parseInt(Globals.partNumber);
        }
        if (expr.indexOf("trade", start) == start) {
            return Globals.tradeDone ? 1 : 0;
        }
        if (expr.indexOf("sms1", start) == start) {
            return Globals.sms1Number.equals("") ? 0 : 1;
        }
        if (expr.indexOf("sms2", start) == start) {
            return Globals.sms2Number.equals("") ? 0 : 1;
        }
        throw new RuntimeException();
    }
}
