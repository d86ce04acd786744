package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/getlocalestring.tag: writes the localized text of "page.obj".
 */
public final class getlocalestring_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// Written as is, without HTML escaping.
		out().write(text(obj));
	}
}
