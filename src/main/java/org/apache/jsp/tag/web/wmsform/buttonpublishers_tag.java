package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/buttonPublishers.tag: one encoder tile of the publishers page: its icon
 * (src), its localized name ("page.obj"), its body and a link to its help (href). buttonNumber
 * numbers the tile's element ids and is what a click passes to the page's publisherClick.
 */
public final class buttonpublishers_tag extends wmsformtag_support
{
	private String src;
	private String href;
	private String buttonNumber;

	public void setSrc(String src) { this.src = src; }
	public void setHref(String href) { this.href = href; }
	public void setButtonNumber(String buttonNumber) { this.buttonNumber = buttonNumber; }

	@Override
	public void doTag() throws JspException, IOException
	{
		JspWriter out = out();
		// buttonNumber is HTML-escaped but sits unquoted in the publisherClick call, so it must be
		// a number; 3 gives publisherBtn3 and publisherClick(3).
		String n = esc(buttonNumber);
		out.write("<div id=\"publisherBtn" + n + "\" class=\"col-md-3 publisher-button\" onclick=\"publisherClick(" + n + ")\">");
		out.write("<div id=\"encoderBtn" + n + "\" class=\"btn-publisher\">");
		// With no src there is no image, but the name text below is written either way.
		if (src != null)
			out.write("<img src=\"" + esc(src) + "\" alt=\"" + esc(text(obj)) + "\">");
		out.write("</div><div id=\"encoderBtnText" + n + "\">" + esc(text(obj)) + "</div>");
		// The body is written inside the tile, after the name and before the help link.
		if (getJspBody() != null)
			getJspBody().invoke(out);
		if (href != null)
			out.write("<a href=\"" + esc(href) + "\" target=\"_blank\">?</a>");
		out.write("</div>");
	}
}
