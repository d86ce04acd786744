package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * /WEB-INF/tags/wmsform/editpropertyradiolist.tag: one radio button per choice of property obj (the
 * form's "objOptions"); each label is the localized "page.obj.choice". The first button has id obj.
 */
public final class editpropertyradiolist_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		JspWriter out = out();
		Object value = formValue(obj);
		List<String[]> choices = choices();
		if (!isOff(showTitle))
			out.write("<label class=\"control-label\">" + esc(text(obj)) + "</label>");
		// Ids run obj, obj2, obj3: the second choice gets obj2, and no id ends in 1.
		for (int i = 0; i < choices.size(); i++)
		{
			String[] choice = choices.get(i);
			boolean checked = value != null && choice[0].equals(value.toString());
			out.write("<div class=\"radio\"><label>");
			out.write("<input type=\"radio\" id=\"" + esc(i == 0 ? obj : obj + (i + 1)) + "\" name=\"" + esc(obj) + "\" value=\"" + esc(choice[0]) + "\"" + (checked ? " checked=\"checked\"" : "") + "> ");
			// The label key uses the choice's label part; for choices from a Map that is the map
			// value, not its key.
			out.write(esc(text(obj + "." + choice[1])));
			out.write("</label></div>");
		}
	}
}
