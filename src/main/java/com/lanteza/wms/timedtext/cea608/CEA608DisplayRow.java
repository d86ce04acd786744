/*
 * Holds the cells of one caption row together with its own column cursor and a flag that says
 * whether any cell is filled. Drawing writes a cell and advances the cursor, backspace clears the
 * cell to its left, and moving forward over existing text pads the gap with spaces. Empty cells
 * stay null and are skipped when text is built.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow {
    public boolean hasCharacters = false;
    public int currentColumn = 0;
    /**
     * Null entries are empty cells; clear replaces the whole array but leaves currentColumn where
     * it was.
     */
    public CEA608Character[] characters = null;

    private int columnCount = 32;

    public CEA608DisplayRow(int columnCount) {
        this.columnCount = columnCount;
        currentColumn = 0;
        clear();
    }

    public void clear() {
        hasCharacters = false;
        characters = new CEA608Character[columnCount];
    }

    /**
     * Returns the new cursor position, or -1 when drawing is impossible. That -1 is stored, so
     * later draws also fail until the column is set again.
     */
    public int drawCharacter(Character character) {
        if (!canDraw()) {
            currentColumn = -1;
            return currentColumn;
        }
        // A cursor one past the end steps back, so further characters keep overwriting the last
        // cell.
        if (currentColumn == columnCount) {
            currentColumn--;
        }
        if (characters[currentColumn] == null) {
            characters[currentColumn] = new CEA608Character();
        }
        characters[currentColumn].drawCharacter(character);
        hasCharacters = true;
        currentColumn++;
        return currentColumn;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public void setCurrentColumn(int currentColumn) {
        this.currentColumn = currentColumn;
    }

    /**
     * Moving right on a row with text draws spaces: with "AB" and the cursor at 2, a move to 5
     * fills columns 2 to 4. Moving left, or on an empty row, only sets the column. The result is
     * then capped at columnCount - 1.
     */
    public void moveCursor(int newColumn) {
        if (hasCharacters && newColumn > currentColumn) {
            for (int i = currentColumn; i < newColumn; i++) {
                if (i < columnCount) {
                    drawCharacter(' ');
                }
            }
        } else {
            currentColumn = newColumn;
        }
        if (currentColumn >= columnCount) {
            currentColumn = columnCount - 1;
        }
    }

    private final boolean canDraw() {
        if (characters == null) {
            return false;
        }
        if (currentColumn < 0) {
            System.out.println(Base64.subSequence(9 * 47, "") + currentColumn);
            return false;
        }
        return true;
    }

    /**
     * Builds the same text as getCaption, because null cells add nothing.
     */
    @Override
    public String toString() {
        String text = "";
        for (CEA608Character character : characters) {
            if (character == null) {
                text += "";
            } else {
                text = text + character.getCharacter();
            }
        }
        return text;
    }

    /**
     * Skips null cells, so an indent on an empty row adds no leading spaces: "HI" drawn at columns
     * 4 and 5 gives "HI".
     */
    public String getCaption() {
        String text = "";
        for (CEA608Character character : characters) {
            if (character != null) {
                text = text + character.getCharacter();
            }
        }
        return text;
    }

    /**
     * Any out-of-range index yields null instead of an exception.
     */
    public CEA608Character getCharacter(int columnNumber) {
        CEA608Character character = null;
        try {
            character = characters[columnNumber];
        } catch (Exception e) {
            character = null;
        }
        return character;
    }

    /**
     * At column 0 nothing changes. Otherwise the cell to the left is cleared and the flag is
     * recomputed by scanning the whole row.
     */
    public int drawBackspace() {
        if (currentColumn <= 0) {
            return currentColumn;
        }
        currentColumn--;
        characters[currentColumn] = null;
        hasCharacters = hasAnyCharacter();
        return currentColumn;
    }

    private final boolean hasAnyCharacter() {
        for (CEA608Character c : characters) {
            if (c != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCharacters() {
        return hasCharacters;
    }
}
