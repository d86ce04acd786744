package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/setpagetitle.tag: sets the browser title to the page's localized title,
 * followed by the application name when one is given.
 */
public final class setpagetitle_tag extends wmsformtag_support
{
	private String appName;

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	public void doTag() throws JspException, IOException
	{
		// The key is "page.title", or just "title" when no page is set.
		String title = text("title");
		if (appName != null && !appName.isEmpty())
			title += " - " + appName;
		// Backslashes are doubled so they stay literal in the script string; esc has already
		// turned quotes into entities.
		out().write("<script>document.title=\"" + esc(title).replace("\\", "\\\\") + "\";</script>");
	}
}
