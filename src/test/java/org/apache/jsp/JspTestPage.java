package org.apache.jsp;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.HttpJspPage;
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
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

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
		// The default JspFactory is shared by the whole JVM, so it is set only when no test has
		// set it yet.
		if (JspFactory.getDefaultFactory() == null)
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		HttpServlet servlet = new HttpServlet()
		{
			private static final long serialVersionUID = 1L;
		};
		// The page context reads the servlet's config and context, so the servlet is initialized
		// first.
		servlet.init(new MockServletConfig());
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasenames(new String[] { "messages", "ValidationMessages" });
		// JSTL looks up a request-scoped localization context under this attribute name. The texts
		// come from the messages and ValidationMessages bundles in the machine's default locale.
		request.setAttribute(Config.FMT_LOCALIZATION_CONTEXT + ".request", new LocalizationContext(new MessageSourceResourceBundle(messages, Locale.getDefault())));
		// There is no error page. A session is created, and output goes through an 8192 byte
		// buffer that flushes itself when full.
		pageContext = JspFactory.getDefaultFactory().getPageContext(servlet, request, response, null, true, 8192, true);
	}

	/**
	 * Renders a compiled page as the dispatcher's view would: the model as request attributes, the
	 * form "formData" with its binding result, inside the dispatcher's application context.
	 */
	public static String render(Class<? extends HttpJspPage> pageClass, Map<String, Object> model) throws Exception
	{
		if (JspFactory.getDefaultFactory() == null)
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		MockServletContext servletContext = new MockServletContext();
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(servletContext);
		context.refresh();
		// The page class needs a public no-argument constructor.
		HttpJspPage page = pageClass.newInstance();
		page.init(new MockServletConfig(servletContext));
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/test.htm");
		// Spring's form tags look up the application context through this attribute and fail
		// without it.
		request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasenames(new String[] { "messages", "ValidationMessages" });
		request.setAttribute(Config.FMT_LOCALIZATION_CONTEXT + ".request", new LocalizationContext(new MessageSourceResourceBundle(messages, Locale.getDefault())));
		for (Map.Entry<String, Object> e : model.entrySet())
			request.setAttribute(e.getKey(), e.getValue());
		// The form tags bind through a binding result under this key. Without a formData entry in
		// the model there is none.
		if (model.get("formData") != null)
			request.setAttribute(BindingResult.MODEL_KEY_PREFIX + "formData", new BeanPropertyBindingResult(model.get("formData"), "formData"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		page._jspService(request, response);
		return response.getContentAsString();
	}

	/** What the tags wrote so far. */
	public String output() throws Exception
	{
		// The tags write into the page's buffered writer, so it is flushed before the response is
		// read.
		pageContext.getOut().flush();
		return response.getContentAsString();
	}
}
