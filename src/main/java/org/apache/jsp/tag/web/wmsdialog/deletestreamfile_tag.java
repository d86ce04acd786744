package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsdialog/deletestreamfile.tag: confirms and deletes the stream file named in
 * deleteStreamFileName (deleteStreamFileShow()).
 */
public final class deletestreamfile_tag extends streamfiledialog_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// No arguments: the name comes from the deleteStreamFileName global, which must be set
		// before deleteStreamFileShow runs.
		writeDialog("DeleteStreamFile", "Delete stream file", "deleteStreamFileShow", "", "deleteStreamFileName", "deleteStreamFile");
	}
}
