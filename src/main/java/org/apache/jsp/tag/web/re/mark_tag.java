package org.apache.jsp.tag.web.re;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * /WEB-INF/tags/re/mark.tag: a remark left in a page's source. Its body is a note for developers,
 * so nothing of it is written.
 */
public final class mark_tag extends SimpleTagSupport
{
	/**
	 * The body fragment is never invoked, so its EL is not evaluated and nothing of it reaches the
	 * page.
	 */
	@Override
	public void doTag() throws JspException, IOException
	{
	}
}
