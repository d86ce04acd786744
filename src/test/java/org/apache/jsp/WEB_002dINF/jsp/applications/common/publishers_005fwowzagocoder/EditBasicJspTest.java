package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fwowzagocoder;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jsp.JspTestPage;
import org.junit.Test;

/**
 * The GoCoder publisher edit page: the publish target fields and the publish user choice.
 */
public class EditBasicJspTest
{
	public static class Form
	{
		public String getVhost() { return "_defaultVHost_"; }
		public String getUiAppName() { return "live"; }
		public String getUiAppType() { return "live"; }
		public String getSection() { return "publishers_wowzagocoder"; }
		/**
		 * The action is a string, not a boolean.
		 */
		public String getAction() { return "false"; }
		public long getVersion() { return 3; }
		public String getHostServer() { return "127.0.0.1"; }
		public String getHostPort() { return "1935"; }
		public String getStreamName() { return "myStream"; }
		public String getPublishUser() { return "alice"; }
		/**
		 * The current user is in the middle of the list, next to an empty choice. Only that entry
		 * may be marked selected.
		 */
		public List<String> getPublishUserOptions() { return Arrays.asList("bob", "alice", ""); }
		public List<String> getWarningMessages() { return Arrays.asList(); }
		/**
		 * A message key in braces. The page resolves it through the bundles to "The settings were
		 * saved.".
		 */
		public List<String> getGenericMessages() { return Arrays.asList("{appconfig.formSaved}"); }
		public String getErrorMessage() { return null; }
	}

	@Test
	public void showsThePublishTargetAndUsers() throws Exception
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("formData", new Form());
		// The nested path makes the form tags bind each field to a property of formData.
		model.put("nestedPath", "formData.");
		model.put("vhost", "_defaultVHost_");
		model.put("appName", "live");
		model.put("appType", "live");
		String html = JspTestPage.render(EditBasic_jsp.class, model);
		assertTrue(html, html.contains("id=\"hostServer\" name=\"hostServer\" class=\"form-control\" value=\"127.0.0.1\""));
		assertTrue(html, html.contains("id=\"streamName\" name=\"streamName\" class=\"form-control\" value=\"myStream\""));
		assertTrue(html, html.contains("<option value=\"alice\" selected=\"selected\">alice</option>"));
		assertTrue(html, html.contains("name=\"section\" type=\"hidden\" value=\"publishers_wowzagocoder\""));
		// The resolved text is shown in the info alert, followed by a line break.
		assertTrue(html, html.contains("<div class=\"alert alert-info\">The settings were saved.<br></div>"));
	}
}
