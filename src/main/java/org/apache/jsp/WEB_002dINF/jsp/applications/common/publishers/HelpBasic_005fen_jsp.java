package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * /WEB-INF/jsp/applications/common/publishers/HelpBasic_en.jsp: the English help the publishers
 * page includes (HelpBasic_LANGUAGE.jsp).
 */
public final class HelpBasic_005fen_jsp extends HttpJspBase implements JspSourceDependent
{
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	public Object getDependants()
	{
		// Null: the page reports no files it depends on.
		return null;
	}

	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
	{
		PageContext _jspx_page_context = null;
		JspWriter out = null;
		try
		{
			response.setContentType("text/html");
			// No error page, a session, and an 8192-byte buffer with autoflush; the buffer is what
			// lets a failure discard partial output below.
			_jspx_page_context = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
			out = _jspx_page_context.getOut();
			out.write("<div class=\"help-basic\">\n<p>An encoder publishes a live stream to this application over RTMP: enter the host server, host port and\n"
					+ "application shown above in the encoder, with the stream name you want to use. When publishing requires a\n"
					+ "password, the encoder logs in with a publisher user name and password.</p>\n</div>\n");
		}
		catch (Throwable t)
		{
			if (!(t instanceof SkipPageException))
			{
				// Partial output can only be cleared while it is still buffered. A failure while
				// clearing is ignored so that the original error is the one handled.
				if (out != null && out.getBufferSize() != 0)
					try { out.clearBuffer(); } catch (java.io.IOException e) {}
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
			}
		}
		finally
		{
			// Runs on every path; the context is still null here when getPageContext itself
			// failed.
			_jspxFactory.releasePageContext(_jspx_page_context);
		}
	}
}
