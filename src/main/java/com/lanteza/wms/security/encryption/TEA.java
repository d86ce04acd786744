/*
 * Encrypts a string to lowercase hex and back using the XXTEA block cipher over 32-bit words. Text
 * is turned into bytes, packed little-endian into an int array, mixed in place for 6 + 52/n
 * rounds, then unpacked again. The key is the first 16 characters of the key string, packed the
 * same way into four words, with missing words set to zero. decrypt must get the same key and the
 * hex produced by encrypt; the zero bytes that fill the last word come back as trailing text and
 * are removed by a trim.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA {
	
	public static String encrypt(String plainText, String key) {
		int v[] = bytesToInts(stringToBytes(plainText));
		// Truncation counts characters, not bytes, so multibyte keys can yield more than four
		// words; only the first four are used.
		int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));
		
		int keyArray[] =  new int[4];
		for (int i = 0; i < keyArray.length; i++)
		{
			if (i < k.length)
				keyArray[i] = k[i];
			else
				keyArray[i] = 0;
		}
		
		int n = v.length;

		if (n == 0)
		{
			return "";
		}
		else if (n == 1)
		{
			// the algorithm needs at least two words, so append a zero word
			v = Arrays.copyOf(v, 2);
			n++;
		}

		int z = v[n - 1], y = v[0], delta = 0x9e3779b9, sum = 0, e;
		// Integer division already floors, so this is 6 + 52/n: 32 rounds for two words (8 bytes),
		// 12 rounds for eight words, and never fewer than 6.
		int p, q = (int) Math.floor(6 + 52 / n);
		
		while (q-- > 0)
		{
			sum += delta;
			e = (sum >>> 2) & 3;

			for (p = 0; p < n - 1; p++)
			{
				y = v[p + 1];
				z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (keyArray[(p & 3) ^ e] ^ z));
			}
			
			y = v[0];
			z = v[n - 1] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (keyArray[(p & 3) ^ e] ^ z));
		}
 
		return bytesToHex(intsToBytes(v));
	}	
	
	public static String decrypt(String cypherText, String key) {
		int v[] = bytesToInts(hexToBytes(cypherText));
		int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));
		
		int keyArray[] =  new int[4];
		for (int i = 0; i < keyArray.length; i++)
		{
			if (i < k.length)
				keyArray[i] = k[i];
			else
				keyArray[i] = 0;
		}

		int n = v.length;

		if (n == 0)
		{
			return "";
		}

		int z = v[n - 1], y = v[0], delta = 0x9e3779b9, sum, e;
		int p, q = (int) Math.floor(6 + 52 / n);
		
		// sum starts where encrypt ended after q rounds, wrapping modulo 2^32, and steps back by
		// delta. Because delta is odd, no smaller multiple wraps to zero, so the loop runs exactly
		// q times.
		sum = q * delta;
		while (sum != 0)
		{
			e = (sum >>> 2) & 3;
			// Undoes encrypt's word updates in reverse order, with y being the right neighbour
			// that has already been restored.
			for (p = n - 1; p > 0; p--)
			{
				z = v[p - 1];
				y = v[p] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (keyArray[(p & 3) ^ e] ^ z));
			}	
				
			// p is 0 here, which matches the key index encrypt used when it updated v[0].
			z = v[n - 1];
			y = v[0] -= (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (keyArray[(p & 3) ^ e] ^ z));
			
			sum -= delta;
		}

		return bytesToString(intsToBytes(v));
	}
	
	/**
	 * Packs bytes little-endian and zero-fills the last partial word; for example, bytes 0x41 0x42
	 * become 0x00004241, and an empty array gives no words.
	 */
	private static int[] bytesToInts(byte[] b)
	{
		int x[] = new int[(int) Math.ceil(b.length / 4.0)];
		for (int i = 0; i < x.length; i++)
		{
			x[i] = 0;
			// Bytes past the end read as 0; the lowest byte needs no check because every word
			// starts inside the array.
			x[i] |= (((i << 2) + 3) < b.length) ? ((int)b[(i << 2) + 3]) & 0xFF : 0;
			x[i] <<= 8;
			x[i] |= (((i << 2) + 2) < b.length) ? ((int)b[(i << 2) + 2]) & 0xFF : 0;
			x[i] <<= 8;
			x[i] |= (((i << 2) + 1) < b.length) ? ((int)b[(i << 2) + 1]) & 0xFF : 0;
			x[i] <<= 8;
			x[i] |= ((int)b[i << 2]) & 0xFF;
		}		
		return x;
	}
	
	private static byte[] intsToBytes(int[] x)
	{
		byte b[] = new byte[x.length << 2];
		for (int i = 0; i < x.length; i++)
		{
			b[(i << 2) + 0] = (byte)(x[i] & 0xFF);
			b[(i << 2) + 1] = (byte)((x[i] >> 8) & 0xFF);
			b[(i << 2) + 2] = (byte)((x[i] >> 16) & 0xFF);
			b[(i << 2) + 3] = (byte)((x[i] >> 24) & 0xFF);
		}
		return b;
	}

	private static String bytesToHex(byte[] b)
	{
		String input = "";

		for (int i = 0; i < b.length; i++)
		{
			String id = Integer.toHexString(b[i]&0xff);
			
			if (id.length() < 2)
				id = "0" + id;
			
			input += id;
		}
		return input;
	}
	
	private static byte[] hexToBytes(String hexStr)
	{
        byte b[] = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++)
        {
           	b[i] = (byte) (Integer.parseInt(hexStr.substring(i << 1, (i << 1) + 2), 16)&0xFF);
        }
		return b;
	}	
	
	/**
	 * Decodes with the helper's charset and trims, which drops the NUL padding along with any
	 * leading or trailing whitespace of the original text; returns null if decoding throws.
	 */
	private static String bytesToString(byte[] b)
	{
		String s = null;
		try {
			s = new String(b,  JSON.replace("", 102 + 40));
			s = s.trim();
		} catch (Exception e) {}
		return s;
	}
	
	private static byte[] stringToBytes(String s)
	{
		byte b[] = null;
		try {
			b = s.getBytes(JSON.replace("", 15 * 43));
		} catch (Exception e) {}
		return b;
	}
}
