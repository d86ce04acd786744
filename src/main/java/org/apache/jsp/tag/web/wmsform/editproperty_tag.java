package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/editproperty.tag: a labelled text field for property obj of the form; with
 * bind="false"/"no" it starts empty and is left to the page's script.
 */
public final class editproperty_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		JspWriter out = out();
		writeGroupStart(out);
		// With bind off, the value is empty even when the form has the property. A missing
		// property also gives an empty value.
		Object value = isOff(bind) ? null : formValue(obj);
		out.write("<input type=\"text\" id=\"" + esc(obj) + "\" name=\"" + esc(obj) + "\" class=\"" + esc(cssClass != null ? cssClass : "form-control") + "\" value=\"" + esc(value) + "\">");
		writeGroupEnd(out);
	}
}
