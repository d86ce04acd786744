package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.jsp.JspTestPage;
import org.junit.Test;

/**
 * The publishers page of an application: its encoder choices and the server they publish to.
 */
public class ViewBasicJspTest
{
	/**
	 * The getters the page reads as bean properties of the form, each with a fixed value.
	 */
	public static class Form
	{
		public String getVhost() { return "_defaultVHost_"; }
		public String getUiAppName() { return "live"; }
		public String getUiAppType() { return "live"; }
		public String getSection() { return "publishers"; }
		public boolean isStreamCreateConnect() { return false; }
		public String getHostServer() { return "127.0.0.1"; }
		public String getHostPort() { return "1935"; }
		public String getCurrentLocale() { return "en"; }
	}

	@Test
	public void showsTheEncodersAndThePublishTarget() throws Exception
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("formData", new Form());
		model.put("vhost", "_defaultVHost_");
		// The space in the name must come out encoded as "+" in the edit link's query.
		model.put("appName", "live app");
		model.put("appType", "live");
		String html = JspTestPage.render(ViewBasic_jsp.class, model);
		assertTrue(html, html.contains("127.0.0.1"));
		assertTrue(html, html.contains("1935"));
		// The edit link is built from the section, the vhost and the application name.
		assertTrue(html, html.contains("/publishers_wowzagocoder/edit.htm','vhost=_defaultVHost_"));
		assertTrue(html, html.contains("appName=live+app"));
		assertTrue(html, html.contains("<div id=\"publisherBtn0\" class=\"col-md-3 publisher-button\" onclick=\"publisherClick(0)\">"));
		assertTrue(html, html.contains("<div id=\"encoderBtnText0\">GoCoder</div>"));
	}
}
