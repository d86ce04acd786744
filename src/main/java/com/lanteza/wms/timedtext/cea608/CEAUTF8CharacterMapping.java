/*
 * Pairs a source character with the character that replaces it, and prints both with their numeric
 * codes for logs.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEAUTF8CharacterMapping {
    private Character source;
    private Character replacement;

    public CEAUTF8CharacterMapping(Character source, Character replacement)
    {
        this.source = source;
        this.replacement = replacement;
    }

    public Character getReplacement()
    {
        return replacement;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.subSequence(332 / 80, ""), (int)source.charValue(), source, (int)replacement.charValue(), replacement );
    }
}
