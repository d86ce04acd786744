package org.apache.jsp.tag.web.wmsdialog;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.jsp.JspTestPage;
import org.junit.Test;

/**
 * The "add advanced property" dialog with the fields and the texts its script shows.
 */
public class AddAdvancedTagTest
{
	public static class Form
	{
		public List<String> getAdvPathOptions()
		{
			return Arrays.asList("Application", "Application/Streams");
		}
	}

	@Test
	public void rendersDialogWithPathChoicesAndErrorTexts() throws Exception
	{
		JspTestPage page = new JspTestPage();
		page.request.setAttribute("formData", new Form());
		// The tag handler runs directly on the test page's context. It finds formData as a request
		// attribute.
		addadvanced_tag tag = new addadvanced_tag();
		tag.setJspContext(page.pageContext);
		// The name of the page the dialog is added to.
		tag.setPage("newPropertyAdv");
		tag.doTag();
		// The page is flushed first, as the tag's output sits in the page's buffer.
		String html = page.output();
		assertTrue(html, html.contains("id=\"addAdvancedModalLabel\" class=\"modal-title\">Add Custom Property</h4>"));
		assertTrue(html, html.contains("<option value=\"Application/Streams\">Application/Streams</option>"));
		assertTrue(html, html.contains("<select id=\"advType\" name=\"advType\""));
		assertTrue(html, html.contains("<input type=\"text\" id=\"advName\" name=\"advName\" class=\"form-control\" value=\"\">"));
		// The error text comes from the message bundles and is written into the dialog's script.
		assertTrue(html, html.contains("$(\"#advNameErrorMsg\").html(\"Enter a name.\")"));
		assertTrue(html, html.contains("onClick=\"javascript:doAddAdvanced()\""));
	}
}
