package org.apache.jsp.WEB_002dINF.jsp.server.vhostsetup;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The vhost status page, rendered by its compiled servlet with the page texts.
 */
public class ViewStatusJspTest
{
	/**
	 * Renders the status page. vhost may be any object whose values the page reads by name, or
	 * null.
	 */
	static String render(Object vhost, boolean statsEnabled) throws Exception
	{
		if (JspFactory.getDefaultFactory() == null)
			JspFactory.setDefaultFactory(new JspFactoryImpl());
		ViewStatus_jsp page = new ViewStatus_jsp();
		page.init(new MockServletConfig());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/vhosts/status.htm");
		// The page texts come from the messages bundle in the machine's default locale.
		request.setAttribute(Config.FMT_LOCALIZATION_CONTEXT + ".request", new LocalizationContext(ResourceBundle.getBundle("messages")));
		// The markup in the name checks that the page escapes it: it must appear as &lt;b&gt;.
		request.setAttribute("vhostName", "_defaultVHost_<b>");
		request.setAttribute("statsEnabled", statsEnabled);
		request.setAttribute("vhost", vhost);
		MockHttpServletResponse response = new MockHttpServletResponse();
		page.service(request, response);
		return response.getContentAsString();
	}

	@Test
	public void showsConnectionCountsOfTheVHost() throws Exception
	{
		Map<String, Object> counts = new HashMap<String, Object>();
		// The protocol key of the count map selects the element id vhost-rtmp-connections.
		counts.put("RTMP", 7);
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("connectionCount", counts);
		vhost.put("totalConnections", 7);
		vhost.put("uptime", 3600);
		String html = render(vhost, true);
		assertTrue(html, html.contains("document.title=\"Virtual Host Monitoring\""));
		assertTrue(html, html.contains("_defaultVHost_&lt;b&gt;"));
		assertTrue(html, html.contains("id=\"vhost-rtmp-connections\">7<"));
	}

	@Test
	public void saysMonitoringIsOffWithoutStatistics() throws Exception
	{
		// No vhost values and statistics switched off.
		String html = render(null, false);
		assertTrue(html, html.contains("Monitoring is not available."));
	}
}
