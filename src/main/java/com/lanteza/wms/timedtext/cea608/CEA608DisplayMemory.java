/*
 * Keeps the caption screen for one field as a grid of up to 16 rows by 32 columns, with a row
 * cursor here and a column cursor that each CEA608DisplayRow also tracks. Preamble address codes,
 * tabs, carriage returns, characters and backspaces all move or write through the row under the
 * cursor, and a row object is created only the first time it is drawn into or moved to. Each draw
 * and backspace widens a bounding box of touched rows and columns. Bad input is reported to the
 * owning single-field converter through logParseWarning and logParseError, not thrown.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * <p/>
 * <P>The display memory is a 2-dimensional characters array.</p>
 * <p/>
 * <p>It handles the PAC and PAC(TAB) commands by moving to any row and indenting in that row.</p>
 */
public class CEA608DisplayMemory {
    /**
     * Public and so settable from outside; drawCharacter and doCR pull it back to maxRows - 1 when
     * it has run past the last row.
     */
    public int currentRow = 0;
    /**
     * After each draw or backspace this is copied from the row's own column, so both cursors
     * agree.
     */
    private int cursorColumn = 0;

    /**
     * A slot stays null until the first draw or move into that row; clearing empties the existing
     * rows but keeps the objects.
     */
    public CEA608DisplayRow[] rows = null;
    private short field = 0;

    private int maxRows = 16;
    private int maxColumns;

    /**
     * The value -1 means nothing has been drawn since the bounds were last reset; clearDisplay
     * resets the row bounds, while the column bounds keep their values.
     */
    private int minDrawnRow = -1;
    private int maxDrawnRow = -1;
    private int minDrawnColumn = -1;
    private int maxDrawnColumn = -1;

    private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter parser = null;

    public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter parser) {
        this.field = field;
        this.parser = parser;
        maxRows = 16;
        maxColumns = 32;
        //create the array of rows
        rows = new CEA608DisplayRow[maxRows];
        clearDisplay();
    }

    /**
     * Runs from the constructor once the row array exists, so every display starts empty.
     */
    public void clearDisplay() {
        clearAllRows();
        minDrawnRow = -1;
        maxDrawnRow = -1;
    }

    private final void clearAllRows() {
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                clearRow(i);
            }
        }
    }

    public void clearRow(int nRow) {
        if (rows[nRow] != null) {
            rows[nRow].clear();
        }
    }

    /**
     * The checks run in order, and each failed precondition logs an error and draws nothing; a
     * column or row that is too large only logs a warning and the character is still drawn.
     */
    public void drawCharacter(Character character) {
        if (rows == null) {
            logParseError(String.format(JSON.replace("", 48 + 76), (short) character.charValue(), character, Base64.subSequence(101 + 113, "")));
            return;
        }
        if (currentRow < 0) {
            logParseError(String.format(Base64.subSequence(51 * 7, ""), (short) character.charValue(), character, Base64.subSequence(871 / 246, ""), currentRow));
            return;
        }
        if (cursorColumn < 0) {
            logParseError(String.format(Base64.subSequence(204 / 33, ""), (short) character.charValue(), character, JSON.replace("", 83 - 32), cursorColumn));
            return;
        }
        if (cursorColumn >= maxColumns) {
            // The row itself keeps the write inside its array: at column 32 it steps back and
            // overwrites column 31.
            logParseWarning(String.format(Base64.subSequence(59 - 36, ""), (short) character.charValue(), "" + character, Base64.subSequence(940 / 139, ""), cursorColumn));
        }
        if (currentRow >= maxRows) {
            logParseWarning(String.format(JSON.replace("", 11 * 49), (short) character.charValue(), character, Base64.subSequence(10 - 20, "")));
            // Characters beyond the bottom row land on row 15 instead of being lost.
            currentRow = maxRows - 1;
        }
        if (rows[currentRow] == null) {
            rows[currentRow] = new CEA608DisplayRow(maxColumns);
        }
        rows[currentRow].drawCharacter(character);
        // The row has already advanced, so the cursor ends up one past the drawn cell; drawing 'A'
        // at column 5 leaves the cursor at 6.
        cursorColumn = rows[currentRow].getCurrentColumn();
        updateDrawnBounds();
    }

    /**
     * Records the cursor position after the change, not the drawn cell; after drawing at columns 2
     * and 3 the column bounds are 3 and 4.
     */
    private final void updateDrawnBounds() {
        if (minDrawnRow == -1) {
            minDrawnRow = currentRow;
        } else {
            minDrawnRow = Math.min(minDrawnRow, currentRow);
        }

        if (maxDrawnRow == -1) {
            maxDrawnRow = currentRow;
        } else {
            maxDrawnRow = Math.max(maxDrawnRow, currentRow);
        }

        if (minDrawnColumn == -1) {
            minDrawnColumn = cursorColumn;
        } else {
            minDrawnColumn = Math.min(minDrawnColumn, cursorColumn);
        }
        if (maxDrawnColumn == -1) {
            maxDrawnColumn = cursorColumn;
        } else {
            maxDrawnColumn = Math.max(maxDrawnColumn, cursorColumn);
        }
    }

    /**
     * The row and column come straight from the decoded preamble address code, so a PAC both
     * selects the row and indents within it.
     */
    public void handlePreambleControl(PreambleAddressCode command) {
        moveCursor(command.row, command.column);
    }

    public void handleForegroundControl(long dts, boolean underline, boolean italic) {

    }

    public void handleBackgroundControl(int backgroundVal) {

    }

    /**
     * Negative targets are rejected before any state changes. A forward move on a row that already
     * holds text fills the gap with spaces, while a move on an empty row only sets the column.
     */
    public void moveCursor(int nRow, int nColumn) {
        if (rows == null) {
            logParseError(JSON.replace("", 30 - 16));
            return;
        }
        if (nRow < 0) {
            logParseError(Base64.subSequence(67 - 26, "") + nRow);
            return;
        }
        if (nColumn < 0) {
            logParseError(JSON.replace("", 538 / 178) + nColumn);
            return;
        }
        this.currentRow = nRow;
        this.cursorColumn = nColumn;
        if (rows[currentRow] == null) {
            rows[currentRow] = new CEA608DisplayRow(maxColumns);
        }
        rows[currentRow].moveCursor(nColumn);
    }

    /**
     * Returns to column 0 of the same row without advancing to the next row.
     */
    public void doCR() {
        if (rows == null) {
            logParseError(JSON.replace("", 23 * 5));
            return;
        }
        if (currentRow >= maxRows) {
            logParseWarning(JSON.replace("", 389 / 107));
            currentRow = maxRows - 1;
        }

        this.moveCursor(currentRow, 0);
    }

    /**
     * Relative move; because it goes through moveCursor, tabbing right over existing text writes
     * spaces, so a tab of 2 from column 4 fills columns 4 and 5.
     */
    public void handleTab(int tabOffset) {
        moveCursor(currentRow, cursorColumn + tabOffset);
    }

    /**
     * Joins the rows that hold characters from top to bottom with newlines and returns null when
     * no row has any; blank rows in between add no empty lines.
     */
    public String getCaption() {
        String text = null;
        for (int row = 0; row < rows.length; row++) {
            if (rows[row] != null && rows[row].hasCharacters) {
                String rowCaption = "";
                if (text == null) {
                    text = rowCaption;
                } else {
                    text += "\n" + rowCaption;
                }
                rowCaption = rows[row].getCaption();
                text = text + rowCaption;
            }
        }
        return text;
    }

    public void drawBackspace() {
        if (rows == null) {
            logParseError(JSON.replace("", 111 - 32));
            return;
        }
        if (currentRow < 0) {
            logParseError(JSON.replace("", 71 + 6) + currentRow);
            return;
        }
        if (cursorColumn < 0) {
            logParseError(JSON.replace("", 3 * 29) + cursorColumn);
            return;
        }
        // Backspace on a row that was never created has nothing to erase.
        if (rows[currentRow] == null) {
            return;
        }
        cursorColumn = rows[currentRow].drawBackspace();
        updateDrawnBounds();
    }

    /**
     * Returns null both for an empty cell and for a cursor outside the grid, because any exception
     * from the lookup is swallowed.
     */
    public CEA608Character getCurrentCharacter() {
        CEA608Character character = null;
        try {
            character = rows[currentRow].getCharacter(cursorColumn);
        } catch (Exception e) {
            character = null;
        }
        return character;
    }

    public int getMinRow() {
        return minDrawnRow;
    }

    public int getMaxRow() {
        return maxDrawnRow;
    }

    public int getMinColumn() {
        return minDrawnColumn;
    }

    public int getMaxColumn() {
        return maxDrawnColumn;
    }

    /**
     * Both log helpers forward to the converter given to the constructor, which must not be null.
     */
    public void logParseWarning(String message) {
        parser.notifyParserWarning(message);
    }

    public void logParseError(String message) {
        parser.notifyParserError(message);
    }

    @Override
    public String toString() {
        String text = String.format(JSON.replace("", 1099 / 253), currentRow, cursorColumn);
        for (int row = 0; row < rows.length; row++) {
            if (rows[row] != null && rows[row].hasCharacters) {
                text += String.format(JSON.replace("", 656 / 200), row, rows[row]);
            }
        }
        return text;
    }

    /**
     * Scans every row slot and returns true as soon as one holds a character.
     */
    public boolean hasCharacters() {
        if (cursorColumn == -1 || currentRow == -1) {
            return false;
        }
        if (rows == null) {
            return false;
        }
        for (int row = 0; row < maxRows; row++) {
            if (rows[row] != null && rows[row].hasCharacters()) {
                return true;
            }
        }
        return false;
    }
}
