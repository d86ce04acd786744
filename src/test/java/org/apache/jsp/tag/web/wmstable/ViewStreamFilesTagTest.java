package org.apache.jsp.tag.web.wmstable;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.jsp.JspTestPage;
import org.junit.Test;

/**
 * The stream files table of a read-only page, with its dialogs.
 */
public class ViewStreamFilesTagTest
{
	public static class Form
	{
		public List<String> getStreamFiles()
		{
			return Arrays.asList("camera1.stream", "feed.sdp", "lobby \"east\".stream");
		}
	}

	@Test
	public void listsTheFormsStreamFiles() throws Exception
	{
		JspTestPage page = new JspTestPage();
		page.request.setAttribute("formData", new Form());
		page.request.setAttribute("appName", "live");
		page.request.setAttribute("vhost", "_defaultVHost_");
		viewstreamfiles_tag tag = new viewstreamfiles_tag();
		tag.setJspContext(page.pageContext);
		tag.setPage("streamFiles");
		tag.setReadonly("true");
		tag.doTag();
		String html = page.output();
		assertTrue(html, html.contains("newItem.name = \"camera1.stream\""));
		assertTrue(html, html.contains("newItem.name = \"feed.sdp\""));
		assertTrue(html, html.contains("newItem.name = \"lobby \\u0022east\\u0022.stream\""));
		assertTrue(html, html.contains("function deleteStreamFileShow("));
		assertTrue(html, html.contains("function connectStreamFileShow(appName, streamFile)"));
	}
}
