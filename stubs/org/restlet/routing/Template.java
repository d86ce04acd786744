// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A URI template such as "/v2/servers/{serverName}": each {var} matches one path segment. */
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private int matchingMode;
	private Pattern regex;
	private final List<String> variableNames = new ArrayList<String>();
	private int literalLength = 0;

	public Template(String pattern)
	{
		this(pattern, MODE_EQUALS);
	}

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern == null ? "" : pattern;
		this.matchingMode = matchingMode;
		compile();
	}

	private void compile()
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length())
		{
			int open = pattern.indexOf('{', i);
			int close = open < 0 ? -1 : pattern.indexOf('}', open);
			if (open < 0 || close < 0)
			{
				sb.append(Pattern.quote(pattern.substring(i)));
				literalLength += pattern.length() - i;
				break;
			}
			if (open > i)
			{
				sb.append(Pattern.quote(pattern.substring(i, open)));
				literalLength += open - i;
			}
			variableNames.add(pattern.substring(open + 1, close));
			sb.append("([^/?#]+)");
			i = close + 1;
		}
		regex = Pattern.compile(sb.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	public List<String> getVariableNames()
	{
		return variableNames;
	}

	/** the number of literal characters: more literal text is a more specific template */
	public int getLiteralLength()
	{
		return literalLength;
	}

	/** the length of the matched start of path, or -1 */
	public int match(String path)
	{
		Matcher m = regex.matcher(path == null ? "" : path);
		if (matchingMode == MODE_STARTS_WITH)
			return m.lookingAt() ? m.end() : -1;
		return m.matches() ? m.end() : -1;
	}

	/** puts the values of the variables into the map; returns the matched length or -1 */
	public int parse(String path, Map<String, Object> variables)
	{
		Matcher m = regex.matcher(path == null ? "" : path);
		boolean ok = matchingMode == MODE_STARTS_WITH ? m.lookingAt() : m.matches();
		if (!ok)
			return -1;
		for (int g = 0; g < variableNames.size(); g++)
			variables.put(variableNames.get(g), m.group(g + 1));
		return m.end();
	}
}
