/*
 * Supplies a character-by-character XOR string transform and two Bean Validation payload marker
 * types.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{
	// XORs each character with a running key masked by a fixed value
	public static String valueOf(int key, String in)
	{
		int keySpinner = key;
		int keyMod = 2;
		int keyPrimeOffset = keyMod * keyMod;
		char[] inChars = in.toCharArray();
		int inLength = inChars.length;
		int charAt = 0;
		int spinned = 0;
		char[] out = inChars;
		// Shift binds looser than +, so this is 4 << 5 minus 1, giving 127; the XOR below clears
		// bit 0x20, leaving mask 95 for every character.
		keyMod = (keyPrimeOffset<<keyPrimeOffset + 1) - 1;
		keyMod ^= 0x00000020;

		while (true)
		{
			if (charAt == inLength) break;
			inChars = out;
			charAt = (charAt);
			// & binds tighter than ^, so only the key bits inside the mask change the character;
			// the key then grows by one per character.
			spinned = inChars[charAt] ^ keySpinner & keyMod;
			keySpinner++;
			charAt = (charAt) + 1;
			out[(charAt) - 1] = ((char) (spinned));
		}
		charAt = (charAt);
		// Interning returns the canonical String, so equal outputs share one instance.
		return String.valueOf(out, 0, inLength).intern();
	}
	
	
	 /**
	  * Payload markers that Bean Validation constraints can attach to a violation.
	  */
	 public interface Error extends Payload {}
	 

	 public interface Warning extends Payload {}
}
