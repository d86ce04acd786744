package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * Shared part of the stream file dialogs (/WEB-INF/tags/wmsdialog/*streamfile.tag): a modal that
 * asks for confirmation and posts the stream file action for the page's vhost and application.
 */
abstract class streamfiledialog_support extends SimpleTagSupport
{
	private String page;

	public String getPage()
	{
		return page;
	}

	public void setPage(String page)
	{
		this.page = page;
	}

	/**
	 * A missing attribute becomes an empty string, so the post still carries the key with no
	 * value.
	 */
	private String attr(String name)
	{
		Object value = getJspContext().findAttribute(name);
		return value == null ? "" : JavaScriptUtils.javaScriptEscape(value.toString());
	}

	/**
	 * Writes the modal "id" with its title and the script: "show" opens it (the stream file name
	 * from nameVar, the global the table sets), the OK button posts "action".
	 */
	protected void writeDialog(String id, String title, String show, String nameArgs, String nameVar, String action) throws IOException
	{
		JspContext ctx = getJspContext();
		JspWriter out = ctx.getOut();
		out.write("<div id=\"" + id + "Modal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-hidden=\"true\">\n"
				+ "<div class=\"modal-dialog\"><div class=\"modal-content\">\n"
				+ "<div class=\"modal-header\"><button type=\"button\" class=\"close\" onClick=\"$('#" + id + "Modal').modal('hide')\">x</button>"
				+ "<h4 class=\"modal-title\">" + HtmlUtils.htmlEscape(title) + "</h4></div>\n"
				+ "<div class=\"modal-body\"><p id=\"" + id + "Name\"></p></div>\n"
				+ "<div class=\"modal-footer\"><input type=\"button\" class=\"btn btn-default\" value=\"Cancel\" onClick=\"$('#" + id + "Modal').modal('hide')\">"
				+ "<input type=\"button\" class=\"btn btn-primary\" value=\"OK\" onClick=\"do" + id + "()\"></div>\n"
				+ "</div></div></div>\n");
		// id goes unescaped into element ids and function names, and show, nameArgs and nameVar go
		// in as script source, so all of them must be plain identifiers. The file name is
		// URI-encoded in the browser. A null page gives a path such as
		// streamfiles//connectStreamFile.htm.
		out.write("<script>\nvar " + id + "File=\"\";\nfunction " + show + "(" + nameArgs + ")\n{\n\t" + id + "File=" + nameVar + ";\n"
				+ "\t$('#" + id + "Name').text(" + id + "File);\n\t$('#" + id + "Modal').modal('show');\n}\n"
				+ "function do" + id + "()\n{\n\t$('#" + id + "Modal').modal('hide');\n"
				+ "\tpostAJAXForm('streamfiles/" + JavaScriptUtils.javaScriptEscape(page == null ? "" : page) + "/" + action + ".htm',"
				+ " 'vhost=" + attr("vhost") + "&appName=" + attr("appName") + "&appType=" + attr("appType") + "&streamFile='+encodeURIComponent(" + id + "File));\n}\n</script>\n");
	}

	@Override
	public abstract void doTag() throws JspException, IOException;
}
