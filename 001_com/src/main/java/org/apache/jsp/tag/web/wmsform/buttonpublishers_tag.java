package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/buttonPublishers.tag: one encoder tile of the publishers page: its icon
 * (src), its localized name ("page.obj") and its body, linking to href; buttonNumber numbers the
 * tile's element ids.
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
		out.write("<div id=\"publisherButton" + esc(buttonNumber) + "\" class=\"col-md-3 publisher-button\">");
		out.write("<a href=\"" + esc(href) + "\" target=\"_blank\">");
		if (src != null)
			out.write("<img src=\"" + esc(src) + "\" alt=\"" + esc(text(obj)) + "\">");
		out.write("<div class=\"publisher-name\">" + esc(text(obj)) + "</div></a>");
		if (getJspBody() != null)
			getJspBody().invoke(out);
		out.write("</div>");
	}
}
