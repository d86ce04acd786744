package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/buttonsave.tag: the "save" button; a click runs onClick.
 */
public final class buttonsave_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// The label is the localized "common.save", whatever page is set.
		writeButton("save", "btn-primary");
	}
}
