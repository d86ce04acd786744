package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * A virtual host's character replacements for text converted to CEA-608 captions.
 */
public class CEACaptionConversionContext
{
	/**
	 * Keyed by the source character. charUTF8ToCAE608 uses an entry only if its replacement is not
	 * null.
	 */
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
