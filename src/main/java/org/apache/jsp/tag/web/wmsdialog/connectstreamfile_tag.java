package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsdialog/connectstreamfile.tag: confirms and connects a stream file of an
 * application (connectStreamFileShow(appName, streamFile)).
 */
public final class connectstreamfile_tag extends streamfiledialog_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// connectStreamFileShow receives the name as its streamFile argument, and that is the name
		// posted.
		writeDialog("ConnectStreamFile", "Connect stream file", "connectStreamFileShow", "appName, streamFile", "streamFile", "connectStreamFile");
	}
}
