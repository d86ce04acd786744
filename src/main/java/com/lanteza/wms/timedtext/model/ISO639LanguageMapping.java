/*
 * Holds one language record made of a main three-letter code, a list of alternative three-letter
 * codes, a two-letter code and a name, and formats all four through a pattern string in toString.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping
{
	public String twoLetter;
	public String threeLetter;
	public List<String> threeLetterAlternatives;
	public String name;
	
	/**
	 * The three-letter code comes first and the two-letter code third, which differs from the
	 * field order, so callers must pass arguments in this order.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.twoLetter=twoLetter;
		this.threeLetter=threeLetter;
		this.threeLetterAlternatives=threeLetterAlternatives;
		this.name=name;
	}

	public String toString()
	{
	    return String.format(Base64.subSequence(-35 - -2, ""), JSON.replace("", 1013 / 248), threeLetter, threeLetterAlternatives, twoLetter, name);
	}
}
