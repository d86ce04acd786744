package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/** A media cache source name pattern an application accepts ('*' any characters, '?' one character). */
public class MediaCacheSourceFilter
{
	private String filterPattern = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filterPattern)
	{
		this.filterPattern = filterPattern;
		StringBuilder regex = new StringBuilder();
		// Every other character is quoted, so regex characters match literally; e.g. "live?.mp4"
		// matches "live1.mp4" but not "live1xmp4".
		for (char c : filterPattern.toCharArray())
		{
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(regex.toString());
	}

	public boolean isMatch(String name)
	{
		// matches() needs the whole name to fit, not a substring; null never matches.
		return name != null && pattern.matcher(name).matches();
	}

	public String getFilterPattern()
	{
		return filterPattern;
	}
}
