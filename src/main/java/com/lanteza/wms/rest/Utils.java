/*
 * Converts size strings into whole gigabytes, megabytes, kilobytes or bytes, and turns a byte
 * count into a display string. It also supplies substring, the character XOR routine from which
 * the class builds its string constants. The four get*FromString methods share one path: null
 * gives 0, the lower-cased suffix picks a divisor, replaceAll strips the matched text, and the
 * rest is parsed as a long and divided. No method keeps state between calls, and the two public
 * strings are fixed when the class loads.
 */
package com.lanteza.wms.rest;

public class Utils
{
	public static String regexValidIpAddress = substring("", -9 - 45);
	public static String regexValidHostname = Severity.valueOf(13 * 55, "");
	
	
	/**
	 * The division runs in double and the cast truncates toward zero. For example, a parsed
	 * 1610612736 with factor 1024*1024*1024 gives 1.5 and returns 1, and anything under one unit
	 * returns 0. Long.parseLong throws NumberFormatException unless only an optional sign and
	 * digits remain after replaceAll.
	 */
	public static long getGigaBytesFromString(String value)
	{
		long rValue = 0;
		double factor = 1;
				
		if(value == null)
			return rValue;
					
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(21 * 53, "")))
			factor = 1;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(21 * 11, "")))
			factor = 1024;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(substring("", 66 - 6)))
			factor = 1024 * 1024;
		else
			factor = 1024 * 1024 * 1024;
	
		rValue = (long)(Long.parseLong(value.replaceAll(Severity.valueOf(44 + 116, ""), ""))/factor);
		
		return(rValue);		
	}
	
	/**
	 * A factor below 1 scales up instead: with 1.0/1024, a parsed 3 becomes 3072. The truncation
	 * and parse rules are the same as in getGigaBytesFromString.
	 */
	public static long getMegaBytesFromString(String value)
	{
		long rValue = 0;
		double factor = 1;
				
		if(value == null)
			return rValue;
					
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(substring("", 19 * 15)))
			factor = 1.0 / 1024;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(substring("", 119 + 88)))
			factor = 1;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(-47 - 16, "")))
			factor = 1024;
		else
			factor = 1024 * 1024;
	
		rValue = (long)(Long.parseLong(value.replaceAll(substring("", 27 + 54), ""))/factor);
		
		return(rValue);		
	}
	
	public static long getKiloBytesFromString(String value)
	{
		long rValue = 0;
		double factor = 1;
				
		if(value == null)
			return rValue;
		
		
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(substring("", 20 + 27)))
			factor = 1.0 / (1024 * 1024);		
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(7 + 65, "")))
			factor = 1.0 / 1024;
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(substring("", 55 * 11)))
			factor = 1;
		else
			factor = 1024;
	
		rValue = (long)(Long.parseLong(value.replaceAll(substring("", 59 - 26), ""))/factor);
		
		return(rValue);		
	}
	
	/**
	 * The fractional factors multiply: a parsed 2 with 1.0/(1024*1024*1024) gives 2147483648.
	 * Results beyond Long.MAX_VALUE saturate to it when the double is cast.
	 */
	public static long getBytesFromString(String value)
	{
		long rValue = 0;
		double factor = 1;
				
		if(value == null)
			return rValue;
		
		if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(-9 - 15, "")))
			factor = 1.0 / (1024 * 1024 * 1024);
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(346 / 70, "")))
			factor = 1.0 / (1024 * 1024);		
		else if (value.toLowerCase().endsWith("") || value.toLowerCase().endsWith(Severity.valueOf(556 / 121, "")))
			factor = 1.0 / 1024;
		else
			factor = 1;
		
		rValue = (long)(Long.parseLong(value.replaceAll(Severity.valueOf(59 - -39, ""), ""))/factor);
		
		return(rValue);		
	}
	
	
	/**
	 * Picks the largest unit whose value is strictly above 1. Exactly 1024 bytes gives dkb == 1.0
	 * and falls through to the plain byte branch, while 1536 bytes gives dkb 1.5 and the kilobyte
	 * branch. Zero and negative counts always take the byte branch.
	 */
	public static String getDisplayStringFromBtyes(long vmBytes)
	{
		String displayString = "";
		
		double dgb = vmBytes/1024.0/1024.0/1024.0;
		double dmb = vmBytes/1024.0/1024.0;
		double dkb = vmBytes/1024.0;
		
		if(dgb > 1)
			displayString = String.format(substring("", 31 * 9), dgb) + Severity.valueOf(3 * 5, "");
		else if (dmb > 1)
			displayString = String.format(substring("", 1595 / 233), dmb) + substring("", 24 + 85);
		else if (dkb > 1)
			displayString = String.format(substring("", 31 * 45), dkb) + substring("", 16 + 125);	
		else
			displayString = vmBytes + substring("", 50 - -61);	
		
		return(displayString);
	}
	/**
	 * The int key is narrowed to a char, so a negative key wraps: -54 becomes 65482. The 0x5F mask
	 * leaves bit 5 and bits 7 and above of each character unchanged. Running the routine again
	 * with the same key restores the input, and the result is interned so equal outputs share one
	 * String.
	 */
	public static String substring(String s, int ikey)
	{
		char[] cString = s.toCharArray();
		char cKey = (char)ikey;
		int steps = cString.length;
		// each character is XORed with the low bits of a key that advances per character
		for(int i = 0; i != steps; i++, cKey++)
		{
			cString[i] ^= (cKey & 0x5F);
		}
		return String.valueOf(cString, 0, steps).intern();
	}
	
}
