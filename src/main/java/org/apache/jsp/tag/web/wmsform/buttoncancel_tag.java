package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/buttoncancel.tag: the "cancel" button; a click runs onClick.
 */
public final class buttoncancel_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// The label is the localized "common.cancel", whatever page is set.
		writeButton("cancel", "btn-default");
	}
}
