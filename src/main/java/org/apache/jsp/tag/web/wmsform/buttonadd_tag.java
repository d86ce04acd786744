package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/buttonadd.tag: the "add" button; a click runs onClick.
 */
public final class buttonadd_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// The label is the localized "common.add", whatever page is set.
		writeButton("add", "btn-primary");
	}
}
