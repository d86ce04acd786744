package org.apache.jsp.tag.web.wmsform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.jsp.JspTestPage;
import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

/**
 * The wmsform tags against a bound form: values, validation errors, choices and page messages.
 */
public class WmsFormTagsTest
{
	/**
	 * Bean read by the tags under the name "formData". Its values let the tests check escaping
	 * ("a\"b"), the selected choice (SHA384, key "1"), choice order and message keys.
	 */
	public static class Form
	{
		/**
		 * The quote checks that the text field escapes the value, as "a&quot;b".
		 */
		public String getSharedSecret() { return "a\"b"; }
		public String getHashAlgorithm() { return "SHA384"; }
		public List<String> getHashAlgorithmOptions() { return Arrays.asList("SHA256", "SHA384"); }
		public String getSecureTokenState() { return "1"; }
		public Map<String, String> getSecureTokenStateOptions()
		{
			// LinkedHashMap keeps insertion order, so "2" renders first with id secureTokenState
			// and "1" second with id secureTokenState2.
			Map<String, String> retVal = new LinkedHashMap<String, String>();
			retVal.put("2", "hashed");
			retVal.put("1", "tea");
			return retVal;
		}
		public boolean isUseTEAForRTMP() { return true; }
		/**
		 * The braced key is resolved to text: "{common.port.error}" shows as "Enter a port number
		 * from 1 to 65535."
		 */
		public List<String> getWarningMessages() { return Arrays.asList("{common.port.error}"); }
		public String getErrorMessage() { return null; }
	}

	private static JspTestPage page(BindingResult result) throws Exception
	{
		JspTestPage page = new JspTestPage();
		page.request.setAttribute("formData", result.getTarget());
		// Spring's key for the binding result of "formData". The errors rejected in the tests
		// reach the tags through it, so the name must match the one given to
		// BeanPropertyBindingResult.
		page.request.setAttribute(BindingResult.MODEL_KEY_PREFIX + "formData", result);
		return page;
	}

	@Test
	public void textFieldShowsTheBoundValueAndItsError() throws Exception
	{
		BindingResult result = new BeanPropertyBindingResult(new Form(), "formData");
		// Empty code with default message "{common.empty}". It renders as "This field is
		// required." and gives the group has-error.
		result.rejectValue("sharedSecret", "", "{common.empty}");
		JspTestPage page = page(result);
		editproperty_tag tag = new editproperty_tag();
		tag.setJspContext(page.pageContext);
		tag.setPage("appconfig.securityplayback");
		tag.setObj("sharedSecret");
		// Adds the "<strong>*</strong>" marker after the label text.
		tag.setRequired("true");
		tag.doTag();
		String html = page.output();
		assertTrue(html, html.contains("id=\"sharedSecretCtrlGroup\" class=\"form-group has-error\""));
		assertTrue(html, html.contains(">Shared Secret <strong>*</strong></label>"));
		assertTrue(html, html.contains("value=\"a&quot;b\""));
		assertTrue(html, html.contains("This field is required."));
	}

	@Test
	public void unboundFieldStartsEmptyAndWithoutError() throws Exception
	{
		JspTestPage page = page(new BeanPropertyBindingResult(new Form(), "formData"));
		editproperty_tag tag = new editproperty_tag();
		tag.setJspContext(page.pageContext);
		tag.setPage("appconfig.securityplayback");
		tag.setObj("sharedSecret");
		// Without binding, the field shows an empty value, not the form's "a\"b". With no title it
		// has no label.
		tag.setBind("no");
		tag.setShowTitle("no");
		tag.doTag();
		String html = page.output();
		assertTrue(html, html.contains("value=\"\""));
		assertFalse(html, html.contains("<label"));
		assertTrue(html, html.contains("class=\"form-group\""));
	}

	@Test
	public void choicesComeFromTheFormAndMarkItsValue() throws Exception
	{
		JspTestPage page = page(new BeanPropertyBindingResult(new Form(), "formData"));
		editpropertydropdown_tag dropdown = new editpropertydropdown_tag();
		dropdown.setJspContext(page.pageContext);
		dropdown.setPage("appconfig.securityplayback");
		dropdown.setObj("hashAlgorithm");
		dropdown.doTag();
		editpropertyradiolist_tag radios = new editpropertyradiolist_tag();
		radios.setJspContext(page.pageContext);
		radios.setPage("appconfig.securityplayback");
		radios.setObj("secureTokenState");
		radios.setShowTitle("false");
		radios.doTag();
		editpropertycheckbox_tag checkbox = new editpropertycheckbox_tag();
		checkbox.setJspContext(page.pageContext);
		checkbox.setPage("appconfig.securityplayback");
		checkbox.setObj("useTEAForRTMP");
		checkbox.doTag();
		String html = page.output();
		assertTrue(html, html.contains("<option value=\"SHA384\" selected=\"selected\">SHA384</option>"));
		assertTrue(html, html.contains("<input type=\"radio\" id=\"secureTokenState\" name=\"secureTokenState\" value=\"2\">"));
		assertTrue(html, html.contains("id=\"secureTokenState2\" name=\"secureTokenState\" value=\"1\" checked=\"checked\"> Protect RTMP using TEA"));
		assertTrue(html, html.contains("id=\"useTEAForRTMP1\" name=\"useTEAForRTMP\" value=\"true\" checked=\"checked\""));
		// Spring's "_" field marker, so an unchecked box still binds as false.
		assertTrue(html, html.contains("name=\"_useTEAForRTMP\""));
	}

	@Test
	public void pageMessagesShowFormErrorsAndWarnings() throws Exception
	{
		BindingResult result = new BeanPropertyBindingResult(new Form(), "formData");
		// Global error with an empty code; pageerror_tag shows its default text in alert-danger.
		result.reject("", "Saving failed");
		JspTestPage page = page(result);
		pageerror_tag error = new pageerror_tag();
		error.setJspContext(page.pageContext);
		error.doTag();
		pagewarning_tag warning = new pagewarning_tag();
		warning.setJspContext(page.pageContext);
		warning.doTag();
		pageinformation_tag info = new pageinformation_tag();
		info.setJspContext(page.pageContext);
		info.doTag();
		String html = page.output();
		assertTrue(html, html.contains("<div class=\"alert alert-danger\">Saving failed<br></div>"));
		assertTrue(html, html.contains("<div class=\"alert alert-warning\">Enter a port number from 1 to 65535.<br></div>"));
		assertFalse(html, html.contains("alert-info"));
	}
}
