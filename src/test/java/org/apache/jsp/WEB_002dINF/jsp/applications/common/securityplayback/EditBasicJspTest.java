package org.apache.jsp.WEB_002dINF.jsp.applications.common.securityplayback;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jsp.JspTestPage;
import org.junit.Test;

/**
 * The playback security edit page over an application's form.
 */
public class EditBasicJspTest
{
	public static class Form
	{
		public String getVhost() { return "_defaultVHost_"; }
		public String getUiAppName() { return "live"; }
		public String getUiAppType() { return "live"; }
		public String getSection() { return "securityplayback"; }
		/**
		 * The version must come back unchanged in its hidden field.
		 */
		public long getVersion() { return 42; }
		public String getSharedSecret() { return "s3cret"; }
		public String getHashAlgorithm() { return "SHA256"; }
		public List<String> getHashAlgorithmOptions() { return Arrays.asList("SHA256", "SHA512"); }
		public String getSecureTokenState() { return "2"; }
		public List<String> getSecureTokenStateOptions() { return Arrays.asList("2", "1", "0"); }
		public boolean isUseTEAForRTMP() { return false; }
		/**
		 * True selects the radio with id suffix 1 and value true.
		 */
		public boolean isUseClientIPInHash() { return true; }
		public boolean isRequireSecureRTMPConnection() { return false; }
		public String getQueryParameterPrefix() { return "token"; }
	}

	@Test
	public void showsTheFormWithItsHiddenKeysAndSaveCall() throws Exception
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("formData", new Form());
		model.put("nestedPath", "formData.");
		model.put("vhost", "_defaultVHost_");
		model.put("appName", "live");
		model.put("appType", "live");
		String html = JspTestPage.render(EditBasic_jsp.class, model);
		assertTrue(html, html.contains("name=\"vhost\" type=\"hidden\" value=\"_defaultVHost_\""));
		assertTrue(html, html.contains("name=\"version\" type=\"hidden\" value=\"42\""));
		assertTrue(html, html.contains("id=\"sharedSecret\" name=\"sharedSecret\" class=\"form-control\" value=\"s3cret\""));
		// The single quotes come out escaped as &#39;. The save URL is built from the application
		// name and the section.
		assertTrue(html, html.contains("javascript:postAJAXForm(&#39;applications/live/securityplayback/edit.htm&#39;,&#39;&#39;)"));
		assertTrue(html, html.contains("id=\"useClientIPInHash1\" name=\"useClientIPInHash\" value=\"true\" checked=\"checked\""));
		assertTrue(html, html.contains("Generate Shared Secret"));
	}
}
