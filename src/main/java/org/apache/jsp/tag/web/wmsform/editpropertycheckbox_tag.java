package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/editpropertycheckbox.tag: a checkbox for boolean property obj, written as
 * Spring's form:checkbox writes it (id obj + "1", and the "_obj" marker so an unchecked box binds
 * false).
 */
public final class editpropertycheckbox_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		JspWriter out = out();
		Object value = formValue(obj);
		// Only a value whose text is "true" (any case) checks the box; null or any other text
		// leaves it unchecked.
		boolean checked = value != null && Boolean.parseBoolean(value.toString());
		out.write("<div class=\"checkbox\"><label>");
		out.write("<input type=\"checkbox\" id=\"" + esc(obj) + "1\" name=\"" + esc(obj) + "\" value=\"true\"" + (checked ? " checked=\"checked\"" : "") + ">");
		// The marker is sent even when the box is unchecked, which is how the binder learns to set
		// false.
		out.write("<input type=\"hidden\" name=\"_" + esc(obj) + "\" value=\"on\"> ");
		out.write(esc(text(obj)));
		out.write("</label></div>");
	}
}
