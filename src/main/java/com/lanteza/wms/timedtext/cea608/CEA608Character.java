package com.lanteza.wms.timedtext.cea608;

/**
 * One cell of the CEA-608 display memory.
 */
public class CEA608Character
{
	private Character character = null;

	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}

	public String toString()
	{
		// An empty cell prints as an empty string, not as a space.
		return character == null ? "" : character.toString();
	}
}
