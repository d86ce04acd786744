package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.tags.form.FormTag;
import org.springframework.web.util.HtmlUtils;

/**
 * Shared part of the wmsform tag files (/WEB-INF/tags/wmsform/*.tag): the attributes they take, the
 * localized text lookup ("page.obj" in the page's JSTL localization context, which Spring's JstlView
 * points at the dispatcher's message source) and the bound form object ("formData" unless an
 * enclosing form:form names another).
 */
public abstract class wmsformtag_support extends SimpleTagSupport
{
	/**
	 * The tag files pass every attribute as a string; the on/off ones are read with isOn and
	 * isOff.
	 */
	protected String page;
	protected String obj;
	protected String cssSize;
	protected String cssClass;
	protected String cssClassTitle;
	protected String required;
	protected String bind;
	protected String showTitle;
	protected String options;
	protected String onClick;

	public void setPage(String page) { this.page = page; }
	public void setObj(String obj) { this.obj = obj; }
	public void setCssSize(String cssSize) { this.cssSize = cssSize; }
	public void setCssClass(String cssClass) { this.cssClass = cssClass; }
	public void setCssClassTitle(String cssClassTitle) { this.cssClassTitle = cssClassTitle; }
	public void setRequired(String required) { this.required = required; }
	public void setBind(String bind) { this.bind = bind; }
	public void setShowTitle(String showTitle) { this.showTitle = showTitle; }
	public void setOptions(String options) { this.options = options; }
	public void setOnClick(String onClick) { this.onClick = onClick; }

	protected PageContext pageContext()
	{
		// This cast holds only when the tag runs inside a JSP page.
		return (PageContext)getJspContext();
	}

	protected JspWriter out()
	{
		return getJspContext().getOut();
	}

	/** "true" or "yes" (any case). */
	protected static boolean isOn(String value)
	{
		return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
	}

	/** "false" or "no" (any case). */
	protected static boolean isOff(String value)
	{
		// Not the negation of isOn: null or any other text counts as neither, so a missing
		// attribute keeps the tag's default.
		return value != null && (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
	}

	protected static String esc(Object value)
	{
		// null becomes an empty string, so an unset attribute writes an empty value.
		return value == null ? "" : HtmlUtils.htmlEscape(value.toString());
	}

	/** The localized text of a key; the last part of the key when the bundle has none. */
	protected String localize(String key)
	{
		String text = null;
		try
		{
			// Any failure of the lookup is treated like a missing key.
			text = LocaleSupport.getLocalizedMessage(pageContext(), key);
		}
		catch (Exception ex)
		{
		}
		// JSTL marks a missing key as ???key???; "streams.vhostName" then falls back to
		// "vhostName".
		if (text == null || text.startsWith("???"))
			text = key.substring(key.lastIndexOf('.') + 1);
		return text;
	}

	protected String text(String name)
	{
		// Page "appEdit" with name "title" looks up "appEdit.title".
		return localize((page == null ? "" : page + ".") + name);
	}

	/** A message as validation stores it: "{key}" is looked up, any other text stays. */
	protected String message(String msg)
	{
		// "{err.required}" is looked up as err.required, and its fallback is "required".
		if (msg != null && msg.startsWith("{") && msg.endsWith("}"))
			return localize(msg.substring(1, msg.length() - 1));
		return msg;
	}

	protected String formName()
	{
		// Spring's form:form puts its model attribute name in request scope while it renders.
		Object name = pageContext().getAttribute(FormTag.MODEL_ATTRIBUTE_VARIABLE_NAME, PageContext.REQUEST_SCOPE);
		return name != null ? name.toString() : "formData";
	}

	protected Object formObject()
	{
		return pageContext().findAttribute(formName());
	}

	protected BindingResult bindingResult()
	{
		Object result = pageContext().findAttribute(BindingResult.MODEL_KEY_PREFIX + formName());
		// When no BindingResult is present, this returns null and callers report no errors.
		return result instanceof BindingResult ? (BindingResult)result : null;
	}

	/** A property of the form object, or null when the form has none. */
	protected Object formValue(String property)
	{
		Object form = formObject();
		if (form == null || property == null)
			return null;
		BeanWrapperImpl bean = new BeanWrapperImpl(form);
		// An unreadable property gives null instead of an exception, so tags for absent fields
		// render empty.
		if (!bean.isReadableProperty(property))
			return null;
		return bean.getPropertyValue(property);
	}

	/** The choices of a list property: the options attribute, else the form's "objOptions" property. */
	protected List<String[]> choices()
	{
		List<String[]> retVal = new ArrayList<String[]>();
		// The options attribute wins over the form: "a, b" gives the choices a and b, each
		// labelled with itself.
		if (options != null)
		{
			for (String o : options.split(","))
				retVal.add(new String[] { o.trim(), o.trim() });
			return retVal;
		}
		Object opts = formValue(obj + "Options");
		// A Map gives its key as the value and its value as the label, in the map's iteration
		// order.
		if (opts instanceof Map)
		{
			for (Map.Entry<?, ?> e : ((Map<?, ?>)opts).entrySet())
				retVal.add(new String[] { String.valueOf(e.getKey()), String.valueOf(e.getValue()) });
		}
		else if (opts instanceof Collection)
		{
			for (Object o : (Collection<?>)opts)
				retVal.add(new String[] { String.valueOf(o), String.valueOf(o) });
		}
		// With no attribute and no Map or Collection, the list is empty and no choices are
		// written.
		return retVal;
	}

	protected List<String> fieldErrors(String field)
	{
		List<String> retVal = new ArrayList<String>();
		BindingResult result = bindingResult();
		if (result != null && field != null)
		{
			for (FieldError err : result.getFieldErrors(field))
				retVal.add(message(err.getDefaultMessage() != null ? err.getDefaultMessage() : "{" + err.getCode() + "}"));
		}
		return retVal;
	}

	protected List<String> globalErrors()
	{
		List<String> retVal = new ArrayList<String>();
		BindingResult result = bindingResult();
		if (result != null)
		{
			for (ObjectError err : result.getGlobalErrors())
				retVal.add(message(err.getDefaultMessage() != null ? err.getDefaultMessage() : "{" + err.getCode() + "}"));
			// Errors on a field named errorMessage count as page-wide errors too.
			retVal.addAll(fieldErrors("errorMessage"));
		}
		return retVal;
	}

	/** Opens the form-group div with its label; the control follows. */
	protected void writeGroupStart(JspWriter out) throws IOException
	{
		// Any error on the field marks the whole group has-error.
		List<String> errors = fieldErrors(obj);
		out.write("<div id=\"" + esc(obj) + "CtrlGroup\" class=\"form-group" + (errors.isEmpty() ? "" : " has-error") + "\">");
		if (!isOff(showTitle))
		{
			out.write("<label class=\"" + esc(cssClassTitle != null ? cssClassTitle : "control-label") + "\" for=\"" + esc(obj) + "\">");
			out.write(esc(text(obj)));
			if (isOn(required))
				out.write(" <strong>*</strong>");
			out.write("</label>");
		}
		// The control goes inside this div; writeGroupEnd closes it and the group.
		out.write("<div" + (cssSize != null ? " class=\"" + esc(cssSize) + "\"" : "") + ">");
	}

	protected void writeGroupEnd(JspWriter out) throws IOException
	{
		List<String> errors = fieldErrors(obj);
		// The span is written even when there are no errors, only hidden, so the objErrorMsg id is
		// always present.
		out.write("<span id=\"" + esc(obj) + "ErrorMsg\" class=\"help-block\"" + (errors.isEmpty() ? " style=\"display:none\">" : ">"));
		for (String err : errors)
			out.write(esc(err) + " ");
		out.write("</span></div></div>");
	}

	protected void writeButton(String name, String css) throws IOException
	{
		// onClick is HTML-escaped for the attribute; the browser decodes it before running it.
		out().write("<input type=\"button\" class=\"btn " + css + "\" value=\"" + esc(localize("common." + name)) + "\""
				+ (onClick != null ? " onClick=\"" + esc(onClick) + "\"" : "") + ">");
	}

	protected List<String> pageErrors()
	{
		List<String> retVal = globalErrors();
		Object msg = formValue("errorMessage");
		// The form's errorMessage is skipped when a binding error already gave the same text.
		if (msg != null && !msg.toString().isEmpty() && !retVal.contains(message(msg.toString())))
			retVal.add(message(msg.toString()));
		return retVal;
	}

	protected List<String> pageWarnings()
	{
		return messages(formValue("warningMessages"));
	}

	protected List<String> pageInfos()
	{
		return messages(formValue("genericMessages"));
	}

	private List<String> messages(Object list)
	{
		List<String> retVal = new ArrayList<String>();
		if (list instanceof Collection)
		{
			for (Object o : (Collection<?>)list)
				retVal.add(message(String.valueOf(o)));
		}
		return retVal;
	}

	protected void writeAlert(String kind, List<String> msgs) throws IOException
	{
		// With no messages, no empty alert box is written.
		if (msgs.isEmpty())
			return;
		JspWriter out = out();
		out.write("<div class=\"alert alert-" + kind + "\">");
		for (String msg : msgs)
			out.write(esc(msg) + "<br>");
		out.write("</div>");
	}

	@Override
	public abstract void doTag() throws JspException, IOException;
}
