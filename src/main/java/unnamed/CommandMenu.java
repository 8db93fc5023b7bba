/*
 * Drives a stack of nested selection menus built over a set of Vector lists, and draws them. Each
 * stack level keeps four ints: list index, selection and the visible row window. The current level
 * is also held in plain fields, which handleStack saves and restores as levels are pushed or
 * popped. Callers run update once per frame. It applies queued pushes and pops, reads keys and
 * returns 0 for nothing, 1 for a move or a description page, 2 for a confirm and 3 for back. paint
 * then draws each level the screen allows, sizing and placing it from that list's layout row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CommandMenu {
    public int itemWidth;
    public int boxHeight;
    public int boxX;
    public int boxY;
    public int indent;
    public int scrollInset;
    /**
     * Padding in pixels around the box contents. It is passed to drawBox and drawFrame, and added
     * twice to boxHeight when a description area exists.
     */
    public int margin = 5;
    /**
     * Height returned by Text.drawText for the last description painted. update compares
     * scrollOffset against it to decide whether to page on or wrap to the top.
     */
    private int descHeight = 0;
    public int scrollOffset = 0;
    private Vector[] lists;
    /**
     * One row per list, indexed like lists. Entry 0 is item width and 1 is visible rows. Entry 2
     * is description lines, also the page step. Entry 3 nonzero restores savedIndex, entry 4
     * nonzero centers labels, and 5 and 6 are box x and y, with -1 meaning centered.
     */
    private short[][] layout;
    /**
     * Last selection per list. It is written on confirm, on back and by setSelectionFor, and read
     * by startSelection.
     */
    private int[] savedIndex;
    // four ints per level: list index, selection, scroll top, scroll end
    private int[] stack = new int[20];
    /**
     * Per-level flag. A marked level draws every visible row highlighted.
     */
    private boolean[] marked = new boolean[20];
    public int depth;
    private int currentList;
    private int selection;
    /**
     * Public so callers can queue several pops at once. update drains them one level per loop
     * pass.
     */
    public int pendingPops;
    /**
     * +1 pushes pendingTarget and -1 pops one level. handleStack consumes it and sets it back to
     * 0.
     */
    private int pendingMove;
    private int pendingTarget;
    private int scrollTop;
    private int scrollEnd;
    /**
     * upStep and downStep cycle 0, 1, 2 while their direction is held, and a move happens only on
     * 1. upRepeat and downRepeat count frames spent waiting on 2.
     */
    private int upStep;
    private int upRepeat;
    private int downStep;
    private int downRepeat;
    public boolean altKeys;
    public boolean compact;
    public boolean tall;
    /**
     * Picks the corner frames in drawFrame: 0 uses frames 4-7, 1 uses 0-3, and any other value
     * uses 0 and 1 on top with 6 and 7 below.
     */
    public static int borderStyle;

    /**
     * lists and layout are kept by reference and indexed together, so layout needs a row for every
     * list.
     */
    public CommandMenu(Vector[] lists, short[][] layout) {
        this.lists = lists;
        this.layout = layout;
        this.savedIndex = new int[lists.length];
        this.reset();
    }

    /**
     * Lists whose layout entry 3 is 0 always open on their first row; others reopen on their saved
     * selection.
     */
    private int startSelection(int listIndex) {
        return this.layout[listIndex][3] == 0 ? 0 : this.savedIndex[listIndex];
    }

    /**
     * Returns to list 0 at depth 0 and drops queued moves. scrollTop keeps its old value until
     * clampSelection pulls the window back over the selection.
     */
    public final void reset() {
        this.currentList = 0;
        this.depth = 0;
        this.stack[1] = this.stack[0] = 0;
        this.pendingMove = 0;
        this.pendingPops = 0;
        this.selection = this.startSelection(this.currentList);
        this.clampSelection();
    }

    public final int listIndexAt(int cursor) {
        return this.stack[cursor * 4];
    }

    public final Vector listAt(int cursor) {
        return this.lists[this.stack[cursor * 4]];
    }

    public final int selectionAt(int cursor) {
        return this.stack[cursor * 4 + 1];
    }

    /**
     * IntKey entries are resolved through DataManager.getItem. An empty list yields null instead
     * of reading index 0.
     */
    public final Object itemAt(int cursor) {
        Vector list = this.lists[this.stack[cursor * 4]];
        if (list.size() > 0) {
            Object entry = list.elementAt(this.stack[cursor * 4 + 1]);
            return entry instanceof IntKey ? DataManager.getItem(((IntKey)entry).value) : entry;
        } else {
            return null;
        }
    }

    /**
     * Updates every stacked level that shows this list, plus its saved index. If the list is
     * current, it also moves the live selection and restarts the window from the top before
     * clamping.
     */
    public final void setSelectionFor(int listIndex, int value) {
        for(int cursor = 0; cursor <= this.depth; ++cursor) {
            if(listIndex == this.stack[cursor * 4]) {
                this.stack[cursor * 4 + 1] = value;
            }
        }

        this.savedIndex[listIndex] = value;
        if(this.currentList == listIndex) {
            this.selection = value;
            this.scrollTop = 0;
            this.clampSelection();
        }
    }

    public final void setMarked(int cursor, boolean value) {
        this.marked[cursor] = value;
    }

    public final boolean isMarked(int cursor) {
        return this.marked[cursor];
    }

    /**
     * Applies one queued move. A push first saves the current window into the current level's
     * slots, then fills the next level. A negative target leaves the stack as it is. A pop
     * restores all four values of the level below.
     */
    private void handleStack() {
        if(this.pendingMove > 0 && this.pendingTarget >= 0) {
            this.stack[this.depth * 4 + 2] = this.scrollTop;
            this.stack[this.depth * 4 + 3] = this.scrollEnd;
            ++this.depth;
            this.currentList = this.pendingTarget;
            this.selection = this.startSelection(this.currentList);
            this.stack[this.depth * 4] = this.currentList;
            this.stack[this.depth * 4 + 1] = this.selection;
            this.scrollTop = 0;
            this.clampSelection();
        }

        if(this.pendingMove < 0) {
            // Unmarked on leaving, because the next push to this depth reuses the same flag.
            this.setMarked(this.depth, false);
            --this.depth;
            this.currentList = this.stack[this.depth * 4];
            this.selection = this.stack[this.depth * 4 + 1];
            this.scrollTop = this.stack[this.depth * 4 + 2];
            this.scrollEnd = this.stack[this.depth * 4 + 3];
        }

        // Cleared after either branch, so a push with a negative target is dropped rather than
        // retried.
        this.pendingMove = 0;
        // Any level change starts the description from its top.
        this.scrollOffset = 0;
    }

    private void moveSelection(int delta) {
        // Wraps around both ends. Example with 5 rows: selection 0 and delta -1 give (0 - 1 + 5) %
        // 5 = 4.
        this.selection = (this.selection + delta + this.lists[this.currentList].size()) % this.lists[this.currentList].size();
        this.clampSelection();
        this.scrollOffset = 0;
    }

    /**
     * Keeps selection in range and the window [scrollTop, scrollEnd) of visible-row size around
     * it. An out-of-range selection falls back to 0, not to the last row. Example with 4 visible
     * rows: selection 6 gives scrollEnd 7 and scrollTop 3.
     */
    private void clampSelection() {
        int totalItems = this.lists[this.currentList].size();
        if(this.selection < 0) {
            this.selection = 0;
        }

        if(this.selection >= totalItems) {
            this.selection = 0;
        }

        if(this.scrollTop <= 0) {
            this.scrollTop = 0;
            this.scrollEnd = this.layout[this.currentList][1];
        }

        // Slides the window up while it runs past the list end, for example after the list has
        // shrunk.
        while(this.scrollTop > 0 && totalItems < this.scrollEnd) {
            --this.scrollTop;
            this.scrollEnd = this.scrollTop + this.layout[this.currentList][1];
        }

        if(this.selection < this.scrollTop) {
            this.scrollTop = this.selection;
            this.scrollEnd = this.scrollTop + this.layout[this.currentList][1];
        }

        // Example: with 4 visible rows and selection 1 while scrollTop is 3, the branch above
        // gives scrollTop 1 and scrollEnd 5 instead.
        if(this.selection >= this.scrollEnd) {
            this.scrollEnd = this.selection + 1;
            this.scrollTop = this.scrollEnd - this.layout[this.currentList][1];
        }

    }

    public final int update() {
        // Trace with pendingPops 2 and nothing queued. The first pass only queues -1. The second
        // pops and queues again, and the third pops, leaving depth two lower.
        while(this.pendingMove != 0 || this.pendingPops > 0) {
            this.handleStack();
            if(this.pendingPops > 0) {
                this.pendingMove = -1;
                --this.pendingPops;
            }
        }

        this.clampSelection();
        // Keeps the stack slot in step with the live selection, so paint and selectionAt see it.
        this.stack[this.depth * 4 + 1] = this.selection;
        // Moving and confirming need at least one entry. Back and description paging still work on
        // an empty list.
        if(this.lists[this.currentList].size() > 0) {
            if(Input.isPressed(0) || this.altKeys && Input.isPressed(3)) {
                // key repeat: step once, wait, then repeat
                if(this.upStep < 2 || ++this.upRepeat > 3) {
                    // Trace while held: frame 1 steps to 1 and moves, and frame 2 goes to 2.
                    // Frames 3-6 wait until upRepeat passes 3 and wrap to 0, and frame 7 moves
                    // again. upRepeat is only cleared on release, so later moves come every third
                    // frame.
                    this.upStep = ++this.upStep % 3;
                }

                if(this.upStep == 1) {
                    this.moveSelection(-1);
                    return 1;
                }
            } else {
                this.upStep = 0;
                this.upRepeat = 0;
            }

            // Mirrors the up handling with its own counters. An up move returns first, so down is
            // not read in that frame.
            if(Input.isPressed(2) || this.altKeys && Input.isPressed(1)) {
                if(this.downStep < 2 || ++this.downRepeat > 3) {
                    this.downStep = ++this.downStep % 3;
                }

                if(this.downStep == 1) {
                    this.moveSelection(1);
                    return 1;
                }
            } else {
                this.downStep = 0;
                this.downRepeat = 0;
            }

            if(Input.isPressed(4)) {
                Input.clear();
                // The push waits for the next update call, so the caller sees 2 while the
                // selection still belongs to the current list.
                this.pendingMove = 1;
                Object entry;
                // The confirmed entry must be a Choice, an Item, a Fighter or an IntKey. Anything
                // else fails the cast.
                if((entry = this.lists[this.currentList].elementAt(this.selection)) instanceof Choice) {
                    this.pendingTarget = ((Choice)entry).target;
                } else if(entry instanceof Item) {
                    this.pendingTarget = ((Item)entry).menuList;
                } else if(entry instanceof Fighter) {
                    this.pendingTarget = ((Fighter)entry).menuList;
                } else {
                    IntKey key = (IntKey)entry;
                    this.pendingTarget = DataManager.getItem(key.value).menuList;
                }

                // Remembered so lists with layout entry 3 set reopen on this entry.
                this.savedIndex[this.currentList] = this.selection;
                return 2;
            }
        }

        if(Input.isPressed(5)) {
            Input.clear();
            if(this.depth > 0) {
                // At depth 0 nothing is queued, but 3 is still returned.
                this.pendingMove = -1;
            }

            this.savedIndex[this.currentList] = this.selection;
            return 3;
        } else {
            if(Input.isPressed(8)) {
                Input.clear();
                // Pages by the description line count and wraps. Example: step 3 with descHeight 7
                // goes 0, 3, 6, then back to 0, since 6 + 3 is not below 7.
                if(this.scrollOffset + this.layout[this.currentList][2] < this.descHeight) {
                    this.scrollOffset += this.layout[this.currentList][2];
                } else {
                    this.scrollOffset = 0;
                }

                return 1;
            }

            return 0;
        }
    }

    /**
     * Draws levels from the bottom of the stack up, so deeper menus overlay shallower ones. It
     * writes the public layout fields (itemWidth, boxHeight, boxX, boxY, indent, scrollInset) for
     * each level it draws, so after painting they describe the last level drawn.
     */
    public final void paint(BaseScreen screen, Graphics g) {
        // Vertical centering and the icon clip use 220 when tall, while the other clip resets use
        // 208.
        int screenHeight = this.tall ? 220 : 208;

        try {
            for(int level = 0; level <= this.depth; ++level) {
                if(screen.isSelectable(level)) {
                    int listIndex = this.stack[level * 4];
                    // The current level reads the live fields. Lower levels read the values saved
                    // when they were left.
                    int selectedRow = level == this.depth ? this.selection : this.stack[level * 4 + 1];
                    int top = level == this.depth ? this.scrollTop : this.stack[level * 4 + 2];
                    int end = level == this.depth ? this.scrollEnd : this.stack[level * 4 + 3];
                    Vector list = this.lists[listIndex];
                    this.itemWidth = this.layout[listIndex][0];
                    this.boxHeight = this.layout[listIndex][1] * 19;
                    this.indent = this.layout[listIndex][2];
                    if(this.indent != 0) {
                        // Example: 4 rows, 2 description lines and margin 5 give 4*19 + 2*19 + 10
                        // = 124 pixels.
                        this.boxHeight += this.indent * 19 + this.margin * 2;
                    }

                    this.boxX = this.layout[listIndex][5];
                    this.boxY = this.layout[listIndex][6];
                    if(this.boxX == -1) {
                        // Centered on a 176-pixel width. Example: itemWidth 120 gives boxX 28.
                        this.boxX = (176 - this.itemWidth) / 2;
                    }

                    if(this.boxY == -1) {
                        this.boxY = (screenHeight - this.boxHeight) / 2;
                    }

                    Object selectedEntry = null;
                    // A true return means the screen drew this level itself, and all default
                    // drawing below is skipped.
                    if(!screen.paintRow(g, level)) {
                        if(!this.compact) {
                            drawBox(g, this.boxX, this.boxY, this.itemWidth, this.boxHeight, this.margin);
                        }

                        // The 5-pixel inset and scrollbar appear only when the list has more
                        // entries than visible rows.
                        this.scrollInset = list.size() > this.layout[listIndex][1] ? 5 : 0;
                        if(this.scrollInset > 0) {
                            int barX = this.boxX + this.itemWidth;
                            if(this.compact) {
                                barX -= 3;
                            }

                            int barHeight = this.layout[listIndex][1] * 19;
                            g.setColor(6710886);
                            g.fillRect(barX, this.boxY, 3, barHeight);
                            g.setColor(11184810);
                            int thumbY = top * barHeight / list.size();
                            int thumbHeight = this.layout[listIndex][1] * barHeight / list.size();
                            // Closes rounding gaps at the bottom. Example: barHeight 76, 10
                            // entries and top 6 give thumbY 45 and height 30; 45 + 30 is 1 short
                            // of 76, so the height becomes 31.
                            if(Math.abs(thumbY + thumbHeight - barHeight) < 2) {
                                thumbHeight = barHeight - thumbY;
                            }

                            g.fillRect(barX, this.boxY + thumbY, 3, thumbHeight);
                        }

                        int row = top;
                        int line = 0;

                        while(row < list.size() && row < end) {
                            int rowY = line * 19 + 1;
                            int textX = this.boxX + 3;
                            int textY = this.boxY + rowY;
                            Object entry;
                            if((entry = list.elementAt(row)) instanceof IntKey) {
                                IntKey key = (IntKey)entry;
                                entry = DataManager.getItem(key.value);
                            }

                            // On a marked level every row is highlighted, and selectedEntry ends
                            // as the last row drawn.
                            if(selectedRow == row || this.marked[level]) {
                                Sprite back = DataManager.getSprite("menub1");
                                Sprite caps = DataManager.getSprite("menub2");
                                // Clips the two background strips and the right cap to the row,
                                // stopping short of the scrollbar.
                                g.setClip(this.boxX + 1, this.boxY + rowY - 1, this.layout[listIndex][0] - this.scrollInset - 2, 20);
                                g.drawImage(back.image, this.boxX, this.boxY + rowY - 1, 0);
                                g.drawImage(back.image, this.boxX + back.getWidth(), this.boxY + rowY - 1, 0);
                                caps.drawFrame(g, 0, this.boxX, this.boxY + rowY - 1);
                                caps.drawFrame(g, 1, this.boxX + this.layout[listIndex][0] - this.scrollInset - 3, this.boxY + rowY - 1);
                                g.setClip(0, 0, 176, 208);
                                selectedEntry = entry;
                            }

                            g.setColor(16777215);
                            if(!screen.paintCell(g, level, entry, row, textX, textY)) {
                                // When paintCell declines, entries that are not Items are read as
                                // Choice labels.
                                String label = entry instanceof Item ? ((Item)entry).name : ((Choice)entry).label;
                                short[] icons = entry instanceof Item ? ((Item)entry).params : null;
                                int iconOffset = 0;
                                if(icons != null) {
                                    // params[0] picks the icon frame, and the label shifts 16
                                    // pixels right to clear it.
                                    DataManager.getSprite("itemicon").drawFrame(g, icons[0], textX - 1, textY + 1);
                                    g.setClip(0, 0, 176, screenHeight);
                                    iconOffset = 16;
                                }

                                if(this.layout[listIndex][4] == 0) {
                                    Text.drawText(label, 999, 0, 99, g, textX + iconOffset, textY);
                                } else {
                                    // Example: itemWidth 120, inset 5 and text width 45 give
                                    // offset 35, so the label starts at boxX + 36.
                                    int offset = (this.itemWidth - this.scrollInset - Text.textWidth(label)) / 2;
                                    Text.drawText(label, 999, 0, 99, g, this.boxX + offset + 1, textY);
                                }
                            }

                            screen.paintCellExtra(g, level, entry, textX, textY);
                            ++row;
                            ++line;
                        }

                        if(selectedEntry != null && this.indent > 0) {
                            // The description area starts 3 pixels below the last visible row.
                            int descY = this.boxY + this.layout[listIndex][1] * 19 + 3;
                            if(!this.compact) {
                                g.setColor(16242072);
                                g.drawLine(this.boxX - 3 - 1, descY + 1, this.boxX + this.itemWidth + 3, descY + 1);
                            }

                            String desc;
                            if((desc = selectedEntry instanceof Item ? ((Item)selectedEntry).description : null) != null) {
                                g.setColor(16777215);
                                // The returned height drives paging by the next description key
                                // press in update.
                                this.descHeight = Text.drawText(desc, this.itemWidth - 4, this.scrollOffset, this.indent, g, this.boxX + 3, descY + 6 - 1);
                            }
                        }

                        if(!this.compact) {
                            drawFrame(g, this.boxX, this.boxY, this.itemWidth, this.boxHeight, this.margin);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends this frame's painting after being printed, leaving later levels
            // undrawn.
            ex.printStackTrace();
        }

    }

    /**
     * Draws only the four corner frames of the "border" sprite. They sit on drawBox's outermost
     * rectangle at x - padding - 4 and y - padding - 2, with the right and bottom corners pulled
     * in by the sprite's width and height.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int padding) {
        Sprite s = DataManager.getSprite("border");
        int corner = s.getWidth();
        int height = s.getHeight();
        int topLeft;
        int topRight;
        int bottomLeft;
        int bottomRight;
        switch (borderStyle) {
            case 0:
                topLeft = 4;
                topRight = 5;
                bottomLeft = 6;
                bottomRight = 7;
                break;
            case 1:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                break;
            default:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 6;
                bottomRight = 7;
        }


        s.drawFrame(g, topLeft, x - padding - 4, y - padding - 2);
        s.drawFrame(g, topRight, x + w + padding + 4 - corner, y - padding - 2);
        s.drawFrame(g, bottomLeft, x - padding - 4, y + h + 3 + padding - height);
        s.drawFrame(g, bottomRight, x + w + padding + 4 - corner, y + h + 3 + padding - height);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Places corners the same way as drawFrame, but takes the corner set from the argument, which
     * shadows the static field.
     */
    public static void drawFrameStyled(Graphics g, int x, int y, int w, int h, int padding, int borderStyle) {
        Sprite s = DataManager.getSprite("border");
        int corner = s.getWidth();
        int height = s.getHeight();
        int topLeft;
        int topRight;
        int bottomLeft;
        int bottomRight;
        switch(borderStyle) {
            case 0:
                topLeft = 4;
                topRight = 5;
                bottomLeft = 6;
                bottomRight = 7;
                break;
            case 1:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                break;
            default:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 6;
                bottomRight = 7;
        }

        s.drawFrame(g, topLeft, x - padding - 4, y - padding - 2);
        s.drawFrame(g, topRight, x + w + padding + 4 - corner, y - padding - 2);
        s.drawFrame(g, bottomLeft, x - padding - 4, y + h + 3 + padding - height);
        s.drawFrame(g, bottomRight, x + w + padding + 4 - corner, y + h + 3 + padding - height);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Fills the padded area, then draws three outlines, each one pixel further out. The inner and
     * outer outlines share a color, and the middle one uses the same color as the description
     * divider.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int padding) {
        int fillColor = 11631129;
        int highlightColor = 16242072;
        int innerColor = 4792832;
        int outerColor = 4792832;
        int doublePadding = padding * 2;
        g.setColor(fillColor);
        g.fillRect(x - padding - 1, y - padding + 1, w + doublePadding + 2, h + doublePadding);
        g.setColor(innerColor);
        g.drawRect(x - padding - 2, y - padding, w + doublePadding + 3, h + doublePadding + 0);
        g.setColor(highlightColor);
        g.drawRect(x - padding - 3, y - padding - 1, w + doublePadding + 5, h + doublePadding + 2);
        g.setColor(outerColor);
        g.drawRect(x - padding - 4, y - padding - 2, w + doublePadding + 7, h + doublePadding + 4);
    }
}
