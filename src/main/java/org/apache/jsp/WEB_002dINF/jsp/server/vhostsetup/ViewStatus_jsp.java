/*
 * Renders the virtual-host monitoring page as HTML, and when a host object is present, a jQuery
 * script that draws its connection charts and keeps them updated. _jspService writes a fixed
 * header with the title and the HTML-escaped host name. It then hands control to one choose block
 * that picks a single body: a warning when stats are off or no host is set, an error notice when
 * an error attribute is set, or otherwise the full status view. Each helper method returns true
 * only when a tag asks to skip the rest of the page, and every caller then returns at once.
 * Classic tag handlers come from per-tag pools created in _jspInit and released in _jspDestroy.
 * Simple tags are built fresh on each call.
 */
package org.apache.jsp.WEB_002dINF.jsp.server.vhostsetup;

import com.lanteza.util.TaglibUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.jsp.tag.web.wmsform.setpagetitle_tag;
import org.apache.taglibs.standard.tag.common.core.ChooseTag;
import org.apache.taglibs.standard.tag.common.core.OtherwiseTag;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.WhenTag;

/**
 * A JSP page servlet: the container calls _jspInit once, then _jspService for each request, and
 * finally _jspDestroy. Instance fields are written only in _jspInit, so requests running at the
 * same time only read them.
 */
public final class ViewStatus_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared factory that hands out and takes back the PageContext used for each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Paths of the included JSP and tag files this page depends on, reported through getDependants
   * so that a change in any of them marks this page stale.
   */
  private static List dependants;

  static {
    // The capacity of 4 matches the four paths added below.
    dependants = new ArrayList(4);
    dependants.add("/WEB-INF/jsp/taglibs.jsp");
    dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
    dependants.add("/WEB-INF/tags/re/mark.tag");
    dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
  }

  /**
   * Four separate handler pools, one for each classic JSTL tag type the page uses. A handler taken
   * from a pool must be handed back with reuse on every normal exit path.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fchoose;
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fwhen;
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fotherwise;
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fif;

  /**
   * Kept from _jspInit as the EL expression factory for this application. None of the methods
   * shown read it again.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Looked up as a servlet-context attribute keyed by the processor's class name. It is passed to
   * every postConstruct and preDestroy call around the simple tags.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the static list itself rather than a copy, so callers share the same list instance.
   */
  public Object getDependants() {
    return dependants;
  }

  /**
   * Must run before the first _jspService call, because the c:choose, c:when, c:otherwise and c:if
   * helpers call get on these pools without checking for null.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005fc_005fchoose = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fc_005fwhen = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fc_005fotherwise = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fc_005fif = TagHandlerPool.getTagHandlerPool(getServletConfig());
    // Looks up the JSP application context for this servlet's ServletContext and takes its
    // expression factory.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // The cast succeeds even when the attribute is missing, and the field is then null.
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases each pool's cached handlers. After this, the pool fields must not be used for new
   * requests.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fc_005fchoose.release();
    _005fjspx_005ftagPool_005fc_005fwhen.release();
    _005fjspx_005ftagPool_005fc_005fotherwise.release();
    _005fjspx_005ftagPool_005fc_005fif.release();
  }

  /**
   * Builds the page context, writes the header, and runs the choose block. Any failure other than
   * SkipPageException is handed to the page context's error handling, and the page context is
   * released on every path, including the early returns.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // The content type is set before getPageContext so that it is in place before any output is
      // buffered.
      response.setContentType("text/html");
      // The arguments ask for a session and an 8192-character output buffer that flushes
      // automatically when full. No error page URL is passed here.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // These single newlines are the leftover line breaks between the page's directive and
      // include lines. They are sent to the client as whitespace.
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\n\n\n\n\n");
      // A true result means a tag skipped the page. Returning here still runs the finally block,
      // so the page context is released.
      if (_jspx_meth_wms_005fsetpagetitle_005f0(_jspx_page_context))
        return;
      out.write("\n<link href=\"css/wowza-charts.css\" rel=\"stylesheet\">\n\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<happ>Virtual Host Monitoring</happ>\n\t\t<br> <small class=\"text-muted\">");
      // The host name goes through the escapeHtml function mapped in _jspx_fnmap_0 before it is
      // placed in the HTML. Under EL coercion, a missing vhostName attribute becomes an empty
      // string.
      out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(vhostName)}", java.lang.String.class, (PageContext)_jspx_page_context, _jspx_fnmap_0, false));
      out.write("<br />");
      // Writes the localized common LocalBrowserTime text under the host name.
      if (_jspx_meth_getlocalestring_005f0(_jspx_page_context))
        return;
      out.write("</small>\n\t</div>\n</div>\n<div style=\"margin-top:-10px\">\n\t<hr>\n</div>\n");
      // Everything after the header comes from this one choose block, and it decides which single
      // body is rendered.
      if (_jspx_meth_c_005fchoose_005f0(_jspx_page_context))
        return;
    } catch (Throwable t) {
      // A SkipPageException means a tag ended the page on purpose, so the exception is swallowed
      // without error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Anything still buffered is cleared so that a half-written page is not sent ahead of the
        // error output. With a zero-size buffer there is nothing to clear.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // handlePageException either forwards to the configured error page or rethrows the
        // exception. The null check covers a failure in getPageContext itself.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Releases the page context on every path. When getPageContext failed, this is passed null.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the simple setpagetitle tag with page key vhostStats. It always returns false; a skip
   * request from the tag arrives as an exception that propagates to _jspService instead.
   */
  private boolean _jspx_meth_wms_005fsetpagetitle_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:setpagetitle
    setpagetitle_tag _jspx_th_wms_005fsetpagetitle_005f0 = new setpagetitle_tag();
    // Simple tag handlers are not pooled. Each call builds a new handler and brackets its use with
    // postConstruct and preDestroy.
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wms_005fsetpagetitle_005f0);
    _jspx_th_wms_005fsetpagetitle_005f0.setJspContext(_jspx_page_context);
    _jspx_th_wms_005fsetpagetitle_005f0.setPage("vhostStats");
    // If doTag throws, preDestroy below is skipped for this handler.
    _jspx_th_wms_005fsetpagetitle_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wms_005fsetpagetitle_005f0);
    // Simple tags have no end-tag result, so there is never a reason to stop the page from here.
    return false;
  }

  /**
   * Writes the localized string LocalBrowserTime from the common page bundle. It has no parent tag
   * because it sits at top level.
   */
  private boolean _jspx_meth_getlocalestring_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    getlocalestring_tag _jspx_th_getlocalestring_005f0 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f0);
    _jspx_th_getlocalestring_005f0.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_005f0.setPage("common");
    _jspx_th_getlocalestring_005f0.setObj("LocalBrowserTime");
    _jspx_th_getlocalestring_005f0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f0);
    return false;
  }

  /**
   * Top-level c:choose. JSTL renders only the first c:when whose test is true, or c:otherwise if
   * none matches. The child helpers are therefore always called in the order written, and the
   * choose handler decides which of them emits a body.
   */
  private boolean _jspx_meth_c_005fchoose_005f0(PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    ChooseTag _jspx_th_c_005fchoose_005f0 = (ChooseTag) _005fjspx_005ftagPool_005fc_005fchoose.get(ChooseTag.class);
    _jspx_th_c_005fchoose_005f0.setPageContext(_jspx_page_context);
    // A null parent marks this as the outermost classic tag on the page.
    _jspx_th_c_005fchoose_005f0.setParent(null);
    int _jspx_eval_c_005fchoose_005f0 = _jspx_th_c_005fchoose_005f0.doStartTag();
    // The loop body runs once per EVAL_BODY_AGAIN from doAfterBody. For ChooseTag, the body is
    // normally written once.
    if (_jspx_eval_c_005fchoose_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write('\n');
        // Each child returns true only when it or a nested tag returned SKIP_PAGE, and the choose
        // helper then passes true straight up to _jspService.
        if (_jspx_meth_c_005fwhen_005f0(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        if (_jspx_meth_c_005fwhen_005f1(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        if (_jspx_meth_c_005fotherwise_005f0(_jspx_th_c_005fchoose_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        // The children are re-run only if the choose handler asks to evaluate its body again.
        int evalDoAfterBody = _jspx_th_c_005fchoose_005f0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The handler is returned to the pool before the SKIP_PAGE signal is passed up, so the pool
    // stays balanced on both exits.
    if (_jspx_th_c_005fchoose_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fchoose.reuse(_jspx_th_c_005fchoose_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fchoose.reuse(_jspx_th_c_005fchoose_005f0);
    return false;
  }

  /**
   * First branch: a warning box built from the localized MonitoringDisabled title and
   * MonitoringDisabledExtended text. It renders when statsEnabled is false or no vhost attribute
   * exists.
   */
  private boolean _jspx_meth_c_005fwhen_005f0(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    WhenTag _jspx_th_c_005fwhen_005f0 = (WhenTag) _005fjspx_005ftagPool_005fc_005fwhen.get(WhenTag.class);
    _jspx_th_c_005fwhen_005f0.setPageContext(_jspx_page_context);
    // WhenTag finds its enclosing choose through this parent link, so the parent must be set
    // before doStartTag. Without it, the tag cannot tell whether an earlier branch already
    // matched.
    _jspx_th_c_005fwhen_005f0.setParent((Tag) _jspx_th_c_005fchoose_005f0);
    // The test is evaluated before doStartTag. Because this branch catches any null vhost, the
    // later branches only run when vhost is present.
    _jspx_th_c_005fwhen_005f0.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${statsEnabled==false || vhost==null}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fwhen_005f0 = _jspx_th_c_005fwhen_005f0.doStartTag();
    if (_jspx_eval_c_005fwhen_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t<div class=\"row\">\n\t\t<div class=\"alert alert-warning\">\n\t\t\t<h4>");
        // Renders the localized heading inside the h4 element. The helper's true result would pass
        // a page skip upward.
        if (_jspx_meth_getlocalestring_005f1(_jspx_th_c_005fwhen_005f0, _jspx_page_context))
          return true;
        out.write("</h4>\n\t\t\t");
        if (_jspx_meth_getlocalestring_005f2(_jspx_th_c_005fwhen_005f0, _jspx_page_context))
          return true;
        out.write("\n\t\t</div>\t\n\t</div>\n");
        int evalDoAfterBody = _jspx_th_c_005fwhen_005f0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // Same end-tag handling as the choose helper: the handler goes back to the when pool on both
    // exits.
    if (_jspx_th_c_005fwhen_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fwhen.reuse(_jspx_th_c_005fwhen_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fwhen.reuse(_jspx_th_c_005fwhen_005f0);
    return false;
  }

  /**
   * Writes the MonitoringDisabled string as the warning heading. The enclosing c:when is set as
   * its parent.
   */
  private boolean _jspx_meth_getlocalestring_005f1(JspTag _jspx_th_c_005fwhen_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    getlocalestring_tag _jspx_th_getlocalestring_005f1 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f1);
    _jspx_th_getlocalestring_005f1.setJspContext(_jspx_page_context);
    // The parent link lets the simple tag find its enclosing tag with findAncestorWithClass if it
    // needs to.
    _jspx_th_getlocalestring_005f1.setParent(_jspx_th_c_005fwhen_005f0);
    _jspx_th_getlocalestring_005f1.setPage("common");
    _jspx_th_getlocalestring_005f1.setObj("MonitoringDisabled");
    _jspx_th_getlocalestring_005f1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f1);
    return false;
  }

  /**
   * Writes the longer MonitoringDisabledExtended explanation under the heading.
   */
  private boolean _jspx_meth_getlocalestring_005f2(JspTag _jspx_th_c_005fwhen_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    getlocalestring_tag _jspx_th_getlocalestring_005f2 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f2);
    _jspx_th_getlocalestring_005f2.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_005f2.setParent(_jspx_th_c_005fwhen_005f0);
    _jspx_th_getlocalestring_005f2.setPage("common");
    _jspx_th_getlocalestring_005f2.setObj("MonitoringDisabledExtended");
    _jspx_th_getlocalestring_005f2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f2);
    return false;
  }

  /**
   * Second branch: it is reached only if the first test was false, and it renders when an error
   * attribute is set. It shows the MonitoringDisabled heading followed by the error text.
   */
  private boolean _jspx_meth_c_005fwhen_005f1(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:when
    WhenTag _jspx_th_c_005fwhen_005f1 = (WhenTag) _005fjspx_005ftagPool_005fc_005fwhen.get(WhenTag.class);
    _jspx_th_c_005fwhen_005f1.setPageContext(_jspx_page_context);
    _jspx_th_c_005fwhen_005f1.setParent((Tag) _jspx_th_c_005fchoose_005f0);
    // Under EL, an absent error attribute is null, so this test is false and the choose moves on
    // to c:otherwise.
    _jspx_th_c_005fwhen_005f1.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${ error != null }", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fwhen_005f1 = _jspx_th_c_005fwhen_005f1.doStartTag();
    if (_jspx_eval_c_005fwhen_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t<div class=\"row\">\n\t\t<div class=\"alert alert-warning\">\n\t\t\t<h4>");
        if (_jspx_meth_getlocalestring_005f3(_jspx_th_c_005fwhen_005f1, _jspx_page_context))
          return true;
        out.write("</h4>\n\t\t\t");
        // The error value is written into the page with EL String coercion and no escaping
        // function applied.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${error}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("\n\t\t</div>\t\n\t</div>\n");
        int evalDoAfterBody = _jspx_th_c_005fwhen_005f1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_005fwhen_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fwhen.reuse(_jspx_th_c_005fwhen_005f1);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fwhen.reuse(_jspx_th_c_005fwhen_005f1);
    return false;
  }

  /**
   * Writes the MonitoringDisabled heading for the error branch, with the second c:when as its
   * parent.
   */
  private boolean _jspx_meth_getlocalestring_005f3(JspTag _jspx_th_c_005fwhen_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    getlocalestring_tag _jspx_th_getlocalestring_005f3 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f3);
    _jspx_th_getlocalestring_005f3.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_005f3.setParent(_jspx_th_c_005fwhen_005f1);
    _jspx_th_getlocalestring_005f3.setPage("common");
    _jspx_th_getlocalestring_005f3.setObj("MonitoringDisabled");
    _jspx_th_getlocalestring_005f3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f3);
    return false;
  }

  /**
   * Fallback branch, rendered only when neither c:when matched, so vhost is non-null here. It
   * writes the tab container, two conditional sections, a hidden no-data box, the chart host
   * element, and the conditional script.
   */
  private boolean _jspx_meth_c_005fotherwise_005f0(JspTag _jspx_th_c_005fchoose_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:otherwise
    OtherwiseTag _jspx_th_c_005fotherwise_005f0 = (OtherwiseTag) _005fjspx_005ftagPool_005fc_005fotherwise.get(OtherwiseTag.class);
    _jspx_th_c_005fotherwise_005f0.setPageContext(_jspx_page_context);
    _jspx_th_c_005fotherwise_005f0.setParent((Tag) _jspx_th_c_005fchoose_005f0);
    // OtherwiseTag also checks its parent choose before rendering its body, so the parent must be
    // set first.
    int _jspx_eval_c_005fotherwise_005f0 = _jspx_th_c_005fotherwise_005f0.doStartTag();
    if (_jspx_eval_c_005fotherwise_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n<div id=\"tabContent\">\n\t<div>\n\t\t");
        // Writes the connection table and uptime panel, but only when vhost is non-null.
        if (_jspx_meth_c_005fif_005f0(_jspx_th_c_005fotherwise_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('\t');
        out.write('\t');
        // Writes a plain no-data heading only when vhost is null.
        if (_jspx_meth_c_005fif_005f1(_jspx_th_c_005fotherwise_005f0, _jspx_page_context))
          return true;
        // The noData box starts hidden. The client script fades it in when the series data lacks a
        // connections entry.
        out.write("\n\t\t<div id=\"noData\" class=\"alert alert-warning\" style=\"display: none;\">\n\t\t\t<h3>");
        // Fills the hidden box with the localized vhostStats noData text.
        if (_jspx_meth_getlocalestring_005f4(_jspx_th_c_005fotherwise_005f0, _jspx_page_context))
          return true;
        out.write("</h3>\n\t\t</div>\n\t\t<hr />\n\t\t<div id=\"vhost-series-charts\" class=\"wowza-series-chart row\" style=\"margin-left:-15px\"></div>\n\t</div>\n</div>\n");
        // The script must come after the piecharts and vhost-series-charts elements it targets,
        // which is why it follows the markup above.
        if (_jspx_meth_c_005fif_005f3(_jspx_th_c_005fotherwise_005f0, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_005fotherwise_005f0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_005fotherwise_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fotherwise.reuse(_jspx_th_c_005fotherwise_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fotherwise.reuse(_jspx_th_c_005fotherwise_005f0);
    return false;
  }

  /**
   * Renders the per-protocol connection table and the uptime text for the current vhost. The span
   * ids written here are the ones the client script later rewrites.
   */
  private boolean _jspx_meth_c_005fif_005f0(JspTag _jspx_th_c_005fotherwise_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f0 = (IfTag) _005fjspx_005ftagPool_005fc_005fif.get(IfTag.class);
    _jspx_th_c_005fif_005f0.setPageContext(_jspx_page_context);
    _jspx_th_c_005fif_005f0.setParent((Tag) _jspx_th_c_005fotherwise_005f0);
    // A true result writes the body once and a false result skips it, because IfTag never asks for
    // the body again.
    _jspx_th_c_005fif_005f0.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${vhost!=null}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fif_005f0 = _jspx_th_c_005fif_005f0.doStartTag();
    if (_jspx_eval_c_005fif_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t\t<div class=\"row\">\n\t\t\t\t<div class=\"col-md-6\">\n\t\t\t\t\t<h4>Connections Per Protocol <small>Incoming and outgoing</small></h4>\n\t\t\t\t\t<div class=\"row\">\n\t\t\t\t\t\t<div class=\"col-md-6\">\n\t\t\t\t\t\t\t<table class=\"table table-condensed table-hover\">\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td><strong>Total:</strong></td>\n\t\t\t\t\t\t\t\t\t<td><strong><span class=\"vhost-connection-count pull-right\" id=\"vhost-total-connections\">");
        // Each count is read from the vhost bean through EL and coerced to a String. A missing
        // property or map key renders as an empty string.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.totalConnections}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></strong></td>\n\t\t\t\t\t\t\t\t</tr>\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td>Adobe HDS:</td>\n\t\t\t\t\t\t\t\t\t<td><span class=\"vhost-connection-count pull-right\" id=\"vhost-sanjose-connections\">");
        // Each id here, from vhost-total-connections through vhost-rtp-connections, must match the
        // selector that updateCharts uses in the script, or the periodic refresh will not update
        // that cell.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.SANJOSE}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t</tr>\n\t\t\t\t\t\t\t\t<tr>\n\t\t\t\t\t\t\t\t\t<td>Adobe RTMP:</td>\n\t\t\t\t\t\t\t\t\t<td><span class=\"vhost-connection-count pull-right\" id=\"vhost-rtmp-connections\">");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.RTMP}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t </tr>\n\t\t\t\t\t\t\t\t <tr>\n\t\t\t\t\t\t\t\t\t<td>Apple HLS:</td>\n\t\t\t\t\t\t\t\t\t<td><span class=\"vhost-connection-count pull-right\" id=\"vhost-cupertino-connections\">");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.CUPERTINO}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t </tr>\n\t\t\t\t\t\t\t\t <tr>\n\t\t\t\t\t\t\t\t\t<td>Microsoft Smooth:</td>\n\t\t\t\t\t\t\t\t\t<td><span class=\"vhost-connection-count\" id=\"vhost-smooth-connections\">");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.SMOOTH}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t </tr>\n\t\t\t\t\t\t\t\t\t<td>MPEG DASH:</td>\n\t\t\t\t\t\t\t\t\t<td><span class=\"vhost-connection-count\" id=\"vhost-dash-connections\">");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.MPEGDASH}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t </tr>\n\t\t\t\t\t\t\t\t <tr>\n\t\t\t\t\t\t\t\t\t <td>RTSP/RTP:</td>\n\t\t\t\t\t\t\t\t\t <td><span class=\"vhost-connection-count\" id=\"vhost-rtp-connections\">");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.RTP}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("</span></td>\n\t\t\t\t\t\t\t\t </tr>\n\t\t\t\t\t\t\t </table>\n\t\t\t\t\t\t</div>\n\t\t\t\t\t\t<div class=\"col-md-6\">\n\t\t\t\t\t\t\t<div id=\"piecharts\" style=\"height: 180px;margin-top:40px;\" class=\"wowza-pie-charts row\"></div>\t\n\t\t\t\t\t\t</div>\n\t\t\t\t\t</div>\n\t\t\t\t</div>\n\t\t\t\t<div class=\"col-md-6\">\n\t\t\t\t\t<h4>");
        // Puts the serverName attribute in front of the Uptime heading.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${serverName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write("&nbsp;Uptime</h4>\n\t\t\t\t\t<p><strong>");
        // The host name is HTML-escaped in both uptime lines. The uptime-time and uptime-pretty
        // spans start empty and are filled in by the script.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(vhostName)}", java.lang.String.class, (PageContext)_jspx_page_context, _jspx_fnmap_0, false));
        out.write("</strong> up since <span id=\"uptime-time\"></span></p>\n\t\t\t\t\t<p><strong>");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(vhostName)}", java.lang.String.class, (PageContext)_jspx_page_context, _jspx_fnmap_0, false));
        out.write("</strong> up for about <span id=\"uptime-pretty\"></span></p>\n\t\t\t\t</div>\n\t\t\t</div>\n\t\t");
        int evalDoAfterBody = _jspx_th_c_005fif_005f0.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f0);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f0);
    return false;
  }

  /**
   * Writes a fixed No data available heading when vhost is null. When error is also set, it adds
   * the error inside an HTML comment through the nested c:if.
   */
  private boolean _jspx_meth_c_005fif_005f1(JspTag _jspx_th_c_005fotherwise_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f1 = (IfTag) _005fjspx_005ftagPool_005fc_005fif.get(IfTag.class);
    _jspx_th_c_005fif_005f1.setPageContext(_jspx_page_context);
    _jspx_th_c_005fif_005f1.setParent((Tag) _jspx_th_c_005fotherwise_005f0);
    // This test is the exact inverse of the one in _jspx_meth_c_005fif_005f0, so at most one of
    // the two sections renders.
    _jspx_th_c_005fif_005f1.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${vhost==null}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fif_005f1 = _jspx_th_c_005fif_005f1.doStartTag();
    if (_jspx_eval_c_005fif_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t\t<h3>No data available.</h3>\n\t\t\t");
        // The nested c:if gets this c:if as its parent, not the otherwise tag.
        if (_jspx_meth_c_005fif_005f2(_jspx_th_c_005fif_005f1, _jspx_page_context))
          return true;
        out.write('\n');
        out.write('\t');
        out.write('\t');
        int evalDoAfterBody = _jspx_th_c_005fif_005f1.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f1);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f1);
    return false;
  }

  /**
   * Emits the error value wrapped in an HTML comment, so it is in the page source but not shown to
   * the user.
   */
  private boolean _jspx_meth_c_005fif_005f2(JspTag _jspx_th_c_005fif_005f1, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f2 = (IfTag) _005fjspx_005ftagPool_005fc_005fif.get(IfTag.class);
    _jspx_th_c_005fif_005f2.setPageContext(_jspx_page_context);
    _jspx_th_c_005fif_005f2.setParent((Tag) _jspx_th_c_005fif_005f1);
    _jspx_th_c_005fif_005f2.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${error!=null}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fif_005f2 = _jspx_th_c_005fif_005f2.doStartTag();
    if (_jspx_eval_c_005fif_005f2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // The error text is written between the comment markers as an unescaped coerced String.
        out.write("\n\t\t\t<!--  ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${error}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(" -->\n\t\t\t");
        int evalDoAfterBody = _jspx_th_c_005fif_005f2.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_005fif_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f2);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f2);
    return false;
  }

  /**
   * Writes the vhostStats noData string into the hidden alert box.
   */
  private boolean _jspx_meth_getlocalestring_005f4(JspTag _jspx_th_c_005fotherwise_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    getlocalestring_tag _jspx_th_getlocalestring_005f4 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f4);
    _jspx_th_getlocalestring_005f4.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_005f4.setParent(_jspx_th_c_005fotherwise_005f0);
    // This string comes from the vhostStats page bundle, unlike the others, which use common.
    _jspx_th_getlocalestring_005f4.setPage("vhostStats");
    _jspx_th_getlocalestring_005f4.setObj("noData");
    _jspx_th_getlocalestring_005f4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_005f4);
    return false;
  }

  /**
   * Writes the client script when vhost is non-null. The script draws the protocol pie chart from
   * server-side counts, polls for fresh counts every 15000 ms, and builds the historical series
   * charts once.
   */
  private boolean _jspx_meth_c_005fif_005f3(JspTag _jspx_th_c_005fotherwise_005f0, PageContext _jspx_page_context)
          throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f3 = (IfTag) _005fjspx_005ftagPool_005fc_005fif.get(IfTag.class);
    _jspx_th_c_005fif_005f3.setPageContext(_jspx_page_context);
    _jspx_th_c_005fif_005f3.setParent((Tag) _jspx_th_c_005fotherwise_005f0);
    // This is the same vhost test as the first c:if, so the script appears exactly when the table
    // whose ids it updates also appears.
    _jspx_th_c_005fif_005f3.setTest(((java.lang.Boolean) PageContextImpl.proprietaryEvaluate("${vhost!=null}", java.lang.Boolean.class, (PageContext)_jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_005fif_005f3 = _jspx_th_c_005fif_005f3.doStartTag();
    if (_jspx_eval_c_005fif_005f3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        // Opens a jQuery document-ready handler, so the chart setup runs only after the target
        // elements exist.
        out.write("\n\n<script language=\"javascript\">\n$(document).ready(function() {\n\n\tif(isNaN(");
        // Uptime is written as a bare JavaScript number. The script multiplies it by 1000 for
        // millisecond values, so uptime 90 becomes 90000.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.uptime}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(")) {\n\t\t$(\"uptime\").html(\"Unknown\");\n\t} else {\n\t\tWOWZA.Util.setUptime(");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.uptime}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        // Server-side counts are written as bare numeric literals in the pie data, one entry per
        // protocol, with the colour taken from the client protocol colour map.
        out.write("*1000, \"#uptime-pretty\", \"#uptime-time\");\n\t}\n \tvar pies = {\n\t\tconnections:{label: \"\", \n\t\t\tdata: [\n\t\t\t\t{label:\"HDS\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.SANJOSE}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(", color: WOWZA.Util.ProtocolColorMap['HDS']},\n\t\t\t\t{label:\"RTMP\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.RTMP}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(", color: WOWZA.Util.ProtocolColorMap['RTMP']},\n\t\t\t\t{label:\"HLS\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.CUPERTINO}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(", color: WOWZA.Util.ProtocolColorMap['HLS']},\n\t\t\t\t{label:\"DASH\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.MPEGDASH}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(", color: WOWZA.Util.ProtocolColorMap['DASH']},\n\t\t\t\t{label:\"Smooth\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.SMOOTH}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(", color: WOWZA.Util.ProtocolColorMap['Smooth']},\n\t\t\t\t{label:\"RTSP/RTP\", data: ");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhost.connectionCount.RTP}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        // The interval id is saved on the pies object and captured by a preContentNavigation
        // handler that clears it. Without that handler, polling would keep going after the user
        // navigates to another view. The vhostAlreadyCreatedForm flag makes showPastStatistics
        // build the series charts only once.
        out.write(", color: WOWZA.Util.ProtocolColorMap['RTSP/RTP']}\n\t\t\t ]\n\t\t}\n\t};\n\tvar pies = WOWZA.Charts.Pie(\"piecharts\", pies,{legend: {\n\t\tshow: false\n\t},\n\tcolors: WOWZA.Util.FlotColors, classes:\"col-md-12\"});\n\tvar updateFn = function() {\n\t\tthis.charts = pies;\n\t\tthis.id = updateIntervalId;\n\t\tupdateCharts(charts);\n\t}\n\tvar updateIntervalId = setInterval(updateFn, 15000);\n\tpies.id = updateIntervalId;\n\t$(document).on(\"preContentNavigation\", function(e) {\n\t\tclearInterval(updateIntervalId);\n\t}); \n\tshowPastStatistics();\t\n});\n\nvar vhostAlreadyCreatedForm = false;\nfunction showPastStatistics() {\n\tif(vhostAlreadyCreatedForm) {\n\t\treturn;\n\t}\n\tvhostAlreadyCreatedForm = true;\n\twindow.setTimeout(function() {\n\t\tvar seriesData = ");
        // series is written as a raw JavaScript expression, which the script uses as an object
        // with a data map.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${series}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
        out.write(";\n\t\tvar charts = WOWZA.Charts.Series(\"vhost-series-charts\", seriesData, {\n\t\t\tbaseUrl: \"server/vhost/historical.jsdata\",\n\t\t\tvhost: \"");
        // The host name is written inside a quoted JavaScript string, so it goes through
        // _jspx_escapeJsString rather than HTML escaping. For example, a name containing a double
        // quote would otherwise end the literal.
        out.write(_jspx_escapeJsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhostName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
        out.write("\",\n\t\t\tresize: true,\n\t\t\tlegend:{\n\t\t\t\tshow: true\n\t\t\t},\n\t\t\tgrid: {\n\t\t\t\thoverable: true,\n\t\t\t\tclickable: true,\n\t\t\t\tborderWidth: 1,\n\t\t\t\tbackgroundColor: '#f5f5f5'\n\t\t\t},\n\t\t\txaxis: {\n\t\t\t\tmode: \"time\",\n\t\t\t\ttimezone: \"browser\",\n\t\t\t\ttwelveHourClock:true\n\t\t\t},\n\t\t\tseries: {\n\t\t\t\tpoints: {\n\t\t\t\t\tradius: 3,\n\t\t\t\t\tshow: false\n\t\t\t\t}\n\t\t\t},\n\t\t\tcolors: WOWZA.Util.FlotColors\n\t\t});\n\t\tif(seriesData.data[\"connections\"]) {\n\t\t\tcharts.series.controls[\"connections\"].defaultTimePicker.selector.trigger('change');\n\t\t\tcharts.series.controls[\"network\"].defaultTimePicker.selector.trigger('change');\n\t\t} else {\n\t\t\t$(\"#noData\").fadeIn(1000);\n\t\t}\n\t},100);\n\t\n};\n\nfunction updateCharts(context) {\n\t \t$.ajax({\n\t\t\turl: 'server/vhost/vhost.jsdata?vhost=");
        // Here the host name is a query parameter, so it is URL-encoded as UTF-8. For example, "a
        // b" becomes "a+b". EL turns a missing name into an empty string, so encode is never
        // passed null.
        out.write(java.net.URLEncoder.encode((java.lang.String) PageContextImpl.proprietaryEvaluate("${vhostName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false), "UTF-8"));
        // A String response starting with "Error:" replaces mainContent, and one starting with
        // redirectLoginString sends the browser to login.htm with the current hash. Only an object
        // response goes on to the updates. An uptime that is zero or not a number shows "not
        // running" and flips the up and down labels.
        out.write("',\n\t\t\tcache: false\n\t\t}).fail(function(jqXHR, textStatus) {\n\t\t\talert(\"Request failed: \"+textStatus);\n\t\t\tclearInterval(context.id);\n\t\t}).done( function(newData) {\n\t\t\tif (!(newData instanceof Object) && newData.substring(0, 6) == \"Error:\") {\n\t\t\t\t$('#mainContent').html(newData);\n\t\t\t\treturn;\n\t\t\t} else if (!(newData instanceof Object) && newData.substring(0, redirectLoginString.length) == redirectLoginString) {\n\t\t\t\tdocument.location = \"login.htm\" + location.hash;\n\t\t\t\treturn;\n\t\t\t}\n\t\t\tvar vhost = newData.vhost;\n\t\t\tif(isNaN(vhost.uptime)||vhost.uptime==0) {\n\t\t\t\t$(\"#uptime-pretty\").html(\"not running\");\n\t\t\t\t$(\"#uptime-time\").html(\"not running\");\n\t\t\t\t$(\"#uptime-time-up-label\").hide();\n\t\t\t\t$(\"#uptime-pretty-up-label\").hide();\n\t\t\t\t$(\"#uptime-time-down-label\").show();\n\t\t\t\t$(\"#uptime-pretty-down-label\").show();\n\t\t\t} else {\n\t\t\t\t$(\"#uptime-time-down-label\").hide();\n\t\t\t\t$(\"#uptime-pretty-down-label\").hide();\n\t\t\t\t$(\"#uptime-time-up-label\").show();\n\t\t\t\t$(\"#uptime-pretty-up-label\").show();\n\t\t\t\tWOWZA.Util.setUptimeSeconds(vhost.uptime*1000, \"#uptime-pretty\", \"#uptime-time\",false);\n");
        // Copies the fresh totals and per-protocol counts into the spans written by the table
        // section. It uses the same ids, so renaming one side requires renaming the other.
        out.write("\t\t\t}\n\t\t\t$(\"#bytes-in\").html(vhost.bytesIn);\n\t\t\t$(\"#bytes-in-rate\").html(vhost.bytesInRate);\n\t\t\t$(\"#bytes-out\").html(vhost.bytesOut);\n\t\t\t$(\"#bytes-out-rate\").html(vhost.bytesOutRate);\n\t\t\t\n\t\t\t$(\"#vhost-total-connections\").html(vhost.totalConnections);\n\t\t\t$(\"#vhost-sanjose-connections\").html(vhost.connectionCount.SANJOSE);\n\t\t\t$(\"#vhost-rtmp-connections\").html(vhost.connectionCount.RTMP);\n\t\t\t$(\"#vhost-cupertino-connections\").html(vhost.connectionCount.CUPERTINO);\n\t\t\t$(\"#vhost-dash-connections\").html(vhost.connectionCount.MPEGDASH);\n\t\t\t$(\"#vhost-smooth-connections\").html(vhost.connectionCount.SMOOTH);\n\t\t\t$(\"#vhost-rtp-connections\").html(vhost.connectionCount.RTP);\n\t\t\t\n\t\t\tcontext.plots.connections.setData([\n\t\t\t\t {label:\"HDS\", data: vhost.connectionCount.SANJOSE, color: WOWZA.Util.ProtocolColorMap['HDS']},\n\t\t\t\t {label:\"RTMP\", data: vhost.connectionCount.RTMP, color: WOWZA.Util.ProtocolColorMap['RTMP']},\n\t\t\t\t {label:\"HLS\", data: vhost.connectionCount.CUPERTINO, color: WOWZA.Util.ProtocolColorMap['HLS']},\n\t\t\t\t {label:\"DASH\", data: vhost.connectionCount.MPEGDASH, color: WOWZA.Util.ProtocolColorMap['DASH']},\n");
        // The pie is redrawn from the new counts through context.plots.connections, in the same
        // protocol order used when it was first built.
        out.write("\t\t\t\t {label:\"Smooth\", data: vhost.connectionCount.SMOOTH, color: WOWZA.Util.ProtocolColorMap['Smooth']},\n\t\t\t\t {label:\"RTSP/RTP\", data: vhost.connectionCount.RTP, color: WOWZA.Util.ProtocolColorMap['RTSP/RTP']}\n\t\t\t ]);\n\t\t\tcontext.plots.connections.draw();\n\t\t});\n};\n</script>\n");
        int evalDoAfterBody = _jspx_th_c_005fif_005f3.doAfterBody();
        if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    // The if handler goes back to the pool before the skip signal is passed up, matching the other
    // classic-tag helpers.
    if (_jspx_th_c_005fif_005f3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f3);
      return true;
    }
    _005fjspx_005ftagPool_005fc_005fif.reuse(_jspx_th_c_005fif_005f3);
    return false;
  }

  private static String _jspx_escapeJsString(String s) {
    // Null turns into an empty literal instead of failing.
    if (s == null)
      return "";
    // The initial capacity assumes most characters pass through as they are. Each escaped
    // character adds five more, which the builder absorbs by growing.
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      // isLetterOrDigit is Unicode-aware, so letters such as é are kept as they are. A character
      // outside the BMP arrives as two surrogate chars, each escaped separately, and JavaScript
      // joins them back into the same character.
      if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.')
        sb.append(c);
      else
        sb.append(String.format("\\u%04x", (int) c));
    }
    // The result never contains quotes, backslashes or angle brackets, because none of these pass
    // the test above.
    return sb.toString();
  }

  /**
   * Maps the EL prefix function used for the host name to a static Java method. Both header and
   * uptime-panel expressions pass this map to proprietaryEvaluate.
   */
  private static ProtectedFunctionMapper _jspx_fnmap_0;
  static {
    // Binds wmsutil:escapeHtml to the static escapeHtml method that takes one String parameter.
    // This runs at class initialization, before any request is served.
    _jspx_fnmap_0= ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml", new Class[] {java.lang.String.class});
  }
}
