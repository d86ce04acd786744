package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lenient parser whose top level must be an object; its members become this map's entries in text
 * order.
 */
public class JSON extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	private String text;
	private int pos = 0;

	public JSON(String text)
	{
		this.text = text;
		skipWhite();
		Object value = readValue();
		// Arrays or plain values at the top level are rejected; text after the closing brace is
		// not read.
		if (value instanceof LinkedHashMap)
			putAll((LinkedHashMap<String, Object>)value);
		else
			throw new IllegalArgumentException("JSON object expected at " + pos);
	}

	// hidden-string helper: the string stays as given
	public static String replace(String value, int index)
	{
		return value;
	}

	public String getString(String key)
	{
		Object o = get(key);
		return o == null ? null : o.toString();
	}

	public int getInt(String key)
	{
		Object o = get(key);
		if (o instanceof Number)
			return ((Number)o).intValue();
		// Strings holding numbers are parsed, Doubles truncated; a missing key or null value
		// throws NullPointerException.
		return Integer.parseInt(o.toString().trim());
	}

	public long getLong(String key)
	{
		Object o = get(key);
		if (o instanceof Number)
			return ((Number)o).longValue();
		return Long.parseLong(o.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object o = get(key);
		if (o instanceof Boolean)
			return ((Boolean)o).booleanValue();
		// Any text but "true" in any case gives false.
		return Boolean.parseBoolean(o.toString().trim());
	}

	private void skipWhite()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private char next()
	{
		if (pos >= text.length())
			throw new IllegalArgumentException("JSON ends early");
		return text.charAt(pos++);
	}

	private void expect(char c)
	{
		skipWhite();
		if (next() != c)
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (pos - 1));
	}

	private Object readValue()
	{
		skipWhite();
		// Empty or all-white text throws StringIndexOutOfBoundsException here, not
		// IllegalArgumentException.
		char c = text.charAt(pos);
		if (c == '{')
		{
			pos++;
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			skipWhite();
			if (text.charAt(pos) == '}')
			{
				pos++;
				return map;
			}
			while (true)
			{
				skipWhite();
				String key = readString();
				expect(':');
				// A duplicate key keeps the later value.
				map.put(key, readValue());
				skipWhite();
				char d = next();
				if (d == '}')
					return map;
				if (d != ',')
					throw new IllegalArgumentException("JSON: ',' expected at " + (pos - 1));
			}
		}
		if (c == '[')
		{
			pos++;
			List<Object> list = new ArrayList<Object>();
			skipWhite();
			if (text.charAt(pos) == ']')
			{
				pos++;
				return list;
			}
			while (true)
			{
				list.add(readValue());
				skipWhite();
				char d = next();
				if (d == ']')
					return list;
				if (d != ',')
					throw new IllegalArgumentException("JSON: ',' expected at " + (pos - 1));
			}
		}
		// Single quotes delimit strings as well as double.
		if (c == '"' || c == '\'')
			return readString();
		int start = pos;
		// A bare word runs to the next comma, bracket or whitespace.
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
			pos++;
		String word = text.substring(start, pos);
		if (word.equals("true"))
			return Boolean.TRUE;
		if (word.equals("false"))
			return Boolean.FALSE;
		// A null value is stored, so get returns null as for a missing key.
		if (word.equals("null"))
			return null;
		try
		{
			// A '.', 'e' or 'E' makes a Double, else a Long: "1e3" is 1000.0, "42" is 42L.
			if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0)
				return Double.valueOf(word);
			return Long.valueOf(word);
		}
		catch (NumberFormatException e)
		{
			// Any other bare word comes back as a String.
			return word;
		}
	}

	private String readString()
	{
		char quote = next();
		if (quote != '"' && quote != '\'')
			throw new IllegalArgumentException("JSON: string expected at " + (pos - 1));
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			char c = next();
			if (c == quote)
				return sb.toString();
			if (c == '\\')
			{
				char e = next();
				switch (e)
				{
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					default: sb.append(e);
				}
			}
			else
				sb.append(c);
		}
	}
}
