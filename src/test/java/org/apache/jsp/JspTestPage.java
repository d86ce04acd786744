package org.apache.jsp;

import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.springframework.context.support.MessageSourceResourceBundle;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * A Jasper page context over mock request and response, with the texts of the dispatcher's message
 * source, for running tag handlers as a page would.
 */
public class JspTestPage
{
	public final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/test.htm");
	public final MockHttpServletResponse response = new MockHttpServletResponse();
	public final PageContext pageContext;

	public JspTestPage() throws Exception
	{
		if (JspFactory.getDefaultFactory() == null)
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		HttpServlet servlet = new HttpServlet()
		{
			private static final long serialVersionUID = 1L;
		};
		servlet.init(new MockServletConfig());
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasenames(new String[] { "messages", "ValidationMessages" });
		request.setAttribute(Config.FMT_LOCALIZATION_CONTEXT + ".request", new LocalizationContext(new MessageSourceResourceBundle(messages, Locale.getDefault())));
		pageContext = JspFactory.getDefaultFactory().getPageContext(servlet, request, response, null, true, 8192, true);
	}

	/** What the tags wrote so far. */
	public String output() throws Exception
	{
		pageContext.getOut().flush();
		return response.getContentAsString();
	}
}
