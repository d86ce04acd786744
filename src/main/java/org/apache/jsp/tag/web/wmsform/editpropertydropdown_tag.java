package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/editpropertydropdown.tag: a labelled select for property obj; its choices
 * are the comma-separated options attribute or the form's "objOptions" list.
 */
public final class editpropertydropdown_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		JspWriter out = out();
		writeGroupStart(out);
		Object value = isOff(bind) ? null : formValue(obj);
		out.write("<select id=\"" + esc(obj) + "\" name=\"" + esc(obj) + "\" class=\"" + esc(cssClass != null ? cssClass : "form-control") + "\">");
		for (String[] choice : choices())
		{
			// Matching compares the value's string form with the option value, so 5 selects option
			// "5". With no match, no option is marked selected.
			boolean selected = value != null && choice[0].equals(value.toString());
			out.write("<option value=\"" + esc(choice[0]) + "\"" + (selected ? " selected=\"selected\"" : "") + ">" + esc(choice[1]) + "</option>");
		}
		out.write("</select>");
		writeGroupEnd(out);
	}
}
