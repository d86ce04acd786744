/*
 * Renders the basic publishers page of an application's configuration: a header, seven encoder
 * buttons in four columns, a form of hidden fields bound to formData, a help rail with host
 * details and a locale-specific help include, and a script that sends a chosen encoder number to
 * its edit view. _jspService writes the HTML in order and calls one private method per tag. Each
 * of those methods returns true only when its tag asked to skip the rest of the page, and
 * _jspService then returns at once. Classic tags (c:set and Spring's form tags) come from
 * per-attribute pools created in _jspInit and freed in _jspDestroy. Tag-file handlers are built
 * fresh for each use and get their bodies through Helper fragments. Any failure other than
 * SkipPageException clears buffered output and goes to the page context's error handling, and the
 * finally block hands the page context back.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers;

import com.lanteza.util.TaglibUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;

/**
 * Extends the container's page base class, whose service entry point calls _jspService for each
 * request, and reports the resources this page depends on through getDependants.
 */
public final class ViewBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  // EL function mappers for the wmsutil taglib functions
  private static ProtectedFunctionMapper functionMapUrlEncode = ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", TaglibUtils.class, "urlEncode", new Class[] {String.class});
  /**
   * A second single-function mapper, this one for escapeHtml. An EL expression can only resolve
   * functions held by the mapper passed with it, so expressions using escapeHtml are evaluated
   * with this mapper and urlEncode ones with functionMapUrlEncode.
   */
  private static ProtectedFunctionMapper functionMapEscapeHtml = ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", TaglibUtils.class, "escapeHtml", new Class[] {String.class});

  /**
   * Shared factory, fetched once per class, that hands out and takes back a PageContext for each
   * request and gives _jspInit access to the application's EL expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the included page and tag files this page uses. The static block fills it once, and
   * getDependants returns this same list instance to every caller.
   */
  private static java.util.List _jspx_dependants;

static {
 // An initial capacity of 6 matches the six entries added below, so the list never has to grow.
 _jspx_dependants = new java.util.ArrayList(6);
 _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
 _jspx_dependants.add("/WEB-INF/tags/wmsform/setpagetitle.tag");
 _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
 _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
 _jspx_dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
 _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonpublishers.tag");
}

  /**
   * Pools of reusable classic tag handlers, one per tag and attribute set. A handler taken with
   * get must be given back with reuse after its end tag, and each pool is emptied with release
   * when the page is destroyed.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_set_var;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_form_form_onsubmit_id_commandName;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_form_hidden_path;

  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Annotation processor read from a servlet-context attribute in _jspInit. Each tag-file handler
   * is passed to it after construction and again before it is dropped. If the attribute is absent,
   * the field stays null.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Tells the container which six resources, listed in the static block, this page depends on, so
   * a change in any of them can bring the page up to date. Returns the shared list itself, not a
   * copy.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before the first request. It creates the three tag pools from the servlet
   * configuration, then caches the EL factory and the annotation processor. The tag methods below
   * read these fields, so this must finish before any request is served.
   */
  public void _jspInit() {
    _jspx_tagPool_c_set_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_form_form_onsubmit_id_commandName = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_form_hidden_path = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Called when the page is taken out of service; releases the handlers held by all three pools.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_set_var.release();
    _jspx_tagPool_form_form_onsubmit_id_commandName.release();
    _jspx_tagPool_form_hidden_path.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    // _jspx_out and _jspx_page_context start as null so the catch block can tell whether setup got
    // far enough to produce a writer or a context. If getPageContext itself fails, both stay null
    // and the handler skips the buffer clearing and the error dispatch.
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context exists, so it is in place before the
      // writer is obtained and any output is buffered.
      response.setContentType("text/html");
      // The arguments mean: no error page URL, a session is required (so one is created if
      // missing), an 8192-character buffer, and auto-flush on. With auto-flush, output beyond 8192
      // characters is sent to the client instead of raising an overflow error. Once part of the
      // page has been flushed, the catch block can no longer take that part back.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      // out is the page's buffered writer, and every literal and EL result below goes through it
      // in document order.
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n\n\n\n");
      out.write('\n');
// c:set runs first and stores the URL-encoded appName and vhost pair in page scope as queryParam.
// A true return means its end tag asked to skip the page, so nothing else is written.
if (_jspx_meth_c_set_0(_jspx_page_context))
        return;
      out.write('\n');
// Sets the page title from the appconfig.publishers key and the appName attribute. This tag-file
// call and those below always return false, so their checks never end the page early. A
// SkipPageException thrown inside the tag still ends it, through the catch block.
if (_jspx_meth_wmsform_setpageTitle_0(_jspx_page_context))
        return;
      // The main content column opens here and stays open until after the form. The help rail is a
      // sibling column written later.
      out.write("\n\n<div class=\"col-md-8 main-content\">\n\t<div class=\"row\">\n\t\t");
      out.write('\n');
      out.write('	');
      out.write('	');
      // The page-error tag writes into the first row, before the heading. It is given only the
      // page context and no attributes.
      if (_jspx_meth_wmsform_pageError_0(_jspx_page_context))
        return;
      out.write("\n\t</div>\n\t<div class=\"row\">\n\t\t<div class=\"col-md-12\">\n\t\t\t<h4>\n\t\t\t\t");
      // The heading and description text come from the header3 and description3 keys under
      // appconfig.publishers, looked up by the locale-string tag at request time.
      if (_jspx_meth_wmsform_getLocaleString_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t</h4>\n\t\t\t<p>\n\t\t\t\t");
      if (_jspx_meth_wmsform_getLocaleString_1(_jspx_page_context))
        return;
      out.write("\n\t\t\t</p>\n\t\t</div>\n\t</div>\n\t<div class=\"row container\">\n\t\t<div id=\"encoderPageLeft\" class=\"col-md-1\">\n\t\t\t<a href=\"javascript:pageScrollLeft()\" class=\"vertical-align\"><i\n\t\t\t\tclass=\"fa fa-chevron-left fa-4x \" class=\"btn-group-vertical\"></i> </a>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
      // Buttons are written in column order, not number order: the four columns get button numbers
      // 0 and 5, 2 and 6, 3 and 7, and then 4. These button numbers match the case values in the
      // script's publisherClick switch. Each Helper discriminator is simply the call order, 0 to
      // 6.
      if (_jspx_meth_wmsform_buttonPublishers_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t");
      out.write("\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_1(_jspx_page_context))
        return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_2(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_3(_jspx_page_context))
        return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_4(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_5(_jspx_page_context))
        return;
      out.write(" \n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"col-md-3 pub-div\">\n\t\t\t<div class=\"row\">\n\t\t\t\t");
      if (_jspx_meth_wmsform_buttonPublishers_6(_jspx_page_context))
        return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<div id=\"encoderPageRight\" class=\"col-md-1\" class=\"text-center\">\n\t\t\t<a href=\"javascript:pageScrollRight()\"><i\n\t\t\t\tclass=\"fa fa-chevron-right fa-4x\"></i> </a>\n\t\t</div>\n\t</div>\n\t<div class=\"row container\">\n\t\t<div id=\"encoderPageIndecator\" class=\"col-md-12 \">\n\t\t\t<p class=\"text-center\">\n\t\t\t\t<!-- replace class attribute with jquery noop because duplicate functionality of fa-chevron-right & left-->\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageOne\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageTwo\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageThree\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t\t<a href=\"javascript:noop()\" ><i id=\"encoderPageFour\" class=\"fa fa-circle fa-3x\"></i></a>\n\t\t\t</p>\n\t\t</div>\n\t</div>\n\t");
      // The form comes after the indicator dots and before the help rail, and carries hidden
      // copies of five formData fields. Its method returns true when a hidden field or the form's
      // own end tag asked to skip the page.
      if (_jspx_meth_form_form_0(_jspx_page_context))
        return;
      out.write("\n</div>\n<div id=\"HelpBasic\" class=\"col-md-4 right-rail well-help pull-right\">\n\t<div class=\"row\">\n\t\t<div class=\"col-md-12\">\n\t\t\t<h4>\n\t\t\t\t");
      // The help rail heading and subheading use the tableHeader and tableSubHeader keys of the
      // same appconfig.publishers bundle.
      if (_jspx_meth_wmsform_getLocaleString_2(_jspx_page_context))
        return;
      out.write("\n\t\t\t</h4>\n\t\t\t<p>\n\t\t\t\t");
      if (_jspx_meth_wmsform_getLocaleString_3(_jspx_page_context))
        return;
      out.write("\n\t\t\t</p>\n\t\t\t<table class=\"table table-striped table-condensed\">\n\t\t\t\t<tr>\n\t\t\t\t\t<td><b>Host - Server</b></td>\n\t\t\t\t\t<td>");
      // The host server and port cells are read straight from formData through EL. If formData or
      // the property is missing, EL turns the null into an empty string, so the cell is blank
      // rather than showing null.
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${formData.hostServer}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("</td>\n\t\t\t\t</tr>\n\t\t\t\t<tr>\n\t\t\t\t\t<td><b>Host - Port</b></td>\n\t\t\t\t\t<td>");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${formData.hostPort}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("</td>\n\t\t\t\t</tr>\n\t\t\t\t<tr>\n\t\t\t\t\t<td><b>Application</b></td>\n\t\t\t\t\t<td>");
      // The application name in the help table goes through escapeHtml, so this expression needs
      // functionMapEscapeHtml. With the null mapper used on the lines above, the wmsutil prefix
      // could not be resolved.
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapEscapeHtml,false)) );
      out.write("</td>\n\t\t\t\t</tr>\n\t\t\t\t<tr>\n\t\t\t\t\t<td><b>Application - Stream Name</b></td>\n\t\t\t\t\t<td><i>The stream name you want to use</i></td>\n\t\t\t\t</tr>\n\t\t\t\t<tr>\n\t\t\t\t\t<td><b>Login</b></td>\n\t\t\t\t\t<td><i>A valid Publisher user name and password</i></td>\n\t\t\t\t</tr>\n\t\t\t</table>\n\t\t</div>\n\t</div>\n\t");
      // The locale-specific help page is chosen at request time. A currentLocale of en gives
      // HelpBasic_en.jsp, resolved relative to this page's directory, while an empty or missing
      // locale gives HelpBasic_.jsp. The final true flushes current output before the include, so
      // the included content follows the text already written.
      JspRuntimeLibrary.include(request, response, (String)PageContextImpl.proprietaryEvaluate("HelpBasic_${formData.currentLocale}.jsp", String.class, (PageContext)_jspx_page_context, null,false), out, true);
      // Client script, first part. Inside defaultForm, a key press with keyCode 13 returns false,
      // which cancels Enter's default action. Every div whose id begins with encoderPage is
      // hidden, which covers both scroll-arrow columns and the indicator row. On document ready,
      // hovering publisherBtnN adds the active class to encoderBtnN and turns encoderBtnTextN
      // white, and leaving undoes both.
      out.write("\n</div>\n\n<script>\n\t// problem with defaultForm where return key on all objects calls sendGoCoderEmail().\n\t$(\"#defaultForm\").bind(\"keypress\", function(e) {\n\t\tif (e.keyCode == 13) {\n\t\t\treturn false;\n\t\t}\n\t});\n\n\t//todo: don't hide all id's begining with encoderPage when we have two pages of publishers\n\t$(\"div[id^=encoderPage]\").hide();\n\n\t$(document).ready(function() {\n\t\t$('#publisherBtn0').hover(function() {\n\t\t\t$('#encoderBtn0').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText0').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn0').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText0').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn1').hover(function() {\n\t\t\t$('#encoderBtn1').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText1').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn1').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText1').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn2').hover(function() {\n\t\t\t$('#encoderBtn2').addClass(\"btn-publisher-active\");\n");
      // The hover pairs continue for the remaining indices. Each pair only toggles a class and an
      // inline color on its own elements, so no state is shared between buttons.
      out.write("\t\t\t$('#encoderBtnText2').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn2').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText2').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn3').hover(function() {\n\t\t\t$('#encoderBtn3').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText3').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn3').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText3').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn4').hover(function() {\n\t\t\t$('#encoderBtn4').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText4').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn4').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText4').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn5').hover(function() {\n\t\t\t$('#encoderBtn5').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText5').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn5').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText5').attr('style', 'color:black');\n");
      out.write("\t\t});\n\t\t$('#publisherBtn6').hover(function() {\n\t\t\t$('#encoderBtn6').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText6').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn6').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText6').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn7').hover(function() {\n\t\t\t$('#encoderBtn7').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText7').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn7').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText7').attr('style', 'color:black');\n\t\t});\n\t\t$('#publisherBtn8').hover(function() {\n\t\t\t$('#encoderBtn8').addClass(\"btn-publisher-active\");\n\t\t\t$('#encoderBtnText8').attr('style', 'color:white');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderBtn8').removeClass('btn-publisher-active');\n\t\t\t\t$('#encoderBtnText8').attr('style', 'color:black');\n\t\t});\n\t\t\n\t\t// Use an image swap on hover for encoder buttons, \n/*\t\t<input id=\"encoderPageSwap\" type=\"image\" src=\"img/icon-other.png\" >\n\t\t$('#encoderPageSwap').hover(function() {\n");
      // publisherClick first removes the highlight from every element whose id contains encoderBtn
      // and resets the text color. It then parses its argument in base 10 and switches on the
      // result. Each numbered case sets lastApplicationSection before calling setDocumentLocation,
      // then loads the edit view through loadAjaxMainContent.
      out.write("\t\t\t$('#encoderPageSwap').attr('src', 'img/icon-teradek.png');\n\t\t\t}, function() {\n\t\t\t\t$('#encoderPageSwap').attr('src', 'img/icon-other.png');\n\t\t});*/\n\t});\n\n\tfunction pageScrollLeft()\n\t{\n\t\t//todo for second page of encoders: hide old page, show new\n\t}\n\tfunction pageScrollRight()\n\t{\n\t\t//todo for second page of encoders: hide old page, show new\n\t}\n\t\n\tfunction publisherClick (encoderVal)\n\t{\n\t\t// these are alphabetized with \"other\" at bottom and GoCoder at top\n\t\t$(\"div[id*='encoderBtn']\").removeClass(\"btn-publisher-active\");\n\t\t$(\"div[id*='encoderBtnText']\").attr('style', 'color:black');\n\t\tswitch(parseInt(encoderVal,10)) {\n\t\t\tcase 0:\n\t\t\t\t//set section so hash tag updates in browser url.\n\t\t\t\tlastApplicationSection=\"publishers_wowzagocoder\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      // appType fills the path segment after applications/. With appType live, vhost vh and
      // appName app, case 7 below becomes
      // loadAjaxMainContent('applications/live/publishers_other/edit.htm','vhost=vh&appName=app').
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_wowzagocoder/edit.htm','vhost=");
      // vhost and appName go through urlEncode, so these expressions are evaluated with
      // functionMapUrlEncode. The same two-parameter string is repeated in every numbered case.
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      // The loadApplication call written here follows a // in the script, so the browser ignores
      // it. The escaped name and appType filled into it have no effect on this case.
      out.write("');\n\t\t\t\t//loadApplication('");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapEscapeHtml,false)) );
      out.write("' , '");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      // Cases 1 to 6 repeat the case-0 pattern. They differ only in the section name, which is
      // both assigned to lastApplicationSection and used as the path segment before /edit.htm.
      out.write("' , 'publishers_wowzagocoder'); //, 'instance=_definst_&uiAppType=' + uiAppType.value + '&uiAppName=' + uiAppName.value \n\t\t\t\tbreak;\n\t\t\tcase 1:\n\t\t\t\tlastApplicationSection=\"publishers_epiphan\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_epiphan/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 2:\n\t\t\t\tlastApplicationSection=\"publishers_hauppauge\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_hauppauge/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 3:\n\t\t\t\tlastApplicationSection=\"publishers_jvc\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_jvc/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 4:\n\t\t\t\tlastApplicationSection=\"publishers_matrox\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_matrox/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 5:\n\t\t\t\tlastApplicationSection=\"publishers_newtek\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_newtek/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 6:\n\t\t\t\tlastApplicationSection=\"publishers_teradek\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_teradek/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      // Case 7 is the last numbered case. Its section name, publishers_other, also forms the path,
      // as in the example above.
      out.write("');\n\t\t\t\tbreak;\n\t\t\tcase 7:\n\t\t\t\tlastApplicationSection=\"publishers_other\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadAjaxMainContent('applications/");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("/publishers_other/edit.htm','vhost=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      out.write("&appName=");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
      // Any value outside 0 to 7 falls to default, including a non-numeric string that parseInt
      // turns into NaN. Default uses the same section as case 0, but it calls loadApplication with
      // the HTML-escaped name and appType instead of loading the edit view directly.
      out.write("');\n\t\t\t\tbreak;\n\t\t\tdefault:\n\t\t\t\tlastApplicationSection=\"publishers_wowzagocoder\";\n\t\t\t\tsetDocumentLocation();\n\t\t\t\tloadApplication('");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapEscapeHtml,false)) );
      out.write("' , '");
      out.write( ((String)PageContextImpl.proprietaryEvaluate("${appType}", String.class, (PageContext)_jspx_page_context, null,false)) );
      out.write("' , 'publishers_wowzagocoder');\n\t\t\t\tbreak;\n\t\t}\n\t}\n</script>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException means a tag ended the page on purpose, so it is swallowed without
      // clearing output or error handling. Anything else is treated as a failure.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        // Points out back at the top-level writer saved at setup, so the buffer check and clear
        // below act on the writer whose content would reach the client.
        out = _jspx_out;
        // An unbuffered writer, with size 0, has nothing to clear. Clearing drops unsent page text
        // so the error output is not mixed into a half-written page. An IOException from clearing
        // is ignored, so the original failure is the one passed on.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // The null check covers the case where getPageContext itself failed; otherwise the page
        // context takes the failure to its configured error handling.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early returns after a tag asks to skip the page, and
      // hands the context back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the JSTL c:set tag with a body and no value attribute, so the body text becomes the
   * stored value of queryParam. Returns true only if doEndTag returns SKIP_PAGE. On both outcomes
   * the handler goes back to its pool before the method returns.
   */
  private boolean _jspx_meth_c_set_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_set_0.setPageContext(_jspx_page_context);
    _jspx_th_c_set_0.setParent(null);
    _jspx_th_c_set_0.setVar("queryParam");
    int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
    // SKIP_BODY bypasses the body entirely. Any other result except EVAL_BODY_INCLUDE means the
    // tag wants its body buffered, so a BodyContent is pushed and handed to the tag before the
    // body is written into it.
    if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_set_0.doInitBody();
      }
      // The body is written again only while doAfterBody returns EVAL_BODY_AGAIN. BodyTagSupport's
      // default returns SKIP_BODY, so unless the handler overrides it, the body is written once.
      do {
        out.write("\n\tappName=");
        // The body text is appName= followed by the encoded application name, then &vhost= and the
        // encoded host. Both values use urlEncode, so functionMapUrlEncode must be passed.
        out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
        out.write("&vhost=");
        out.write( ((String)PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", String.class, (PageContext)_jspx_page_context, org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers.ViewBasic_jsp.functionMapUrlEncode,false)) );
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // The pushed body is popped on the same condition under which it was pushed. This restores
      // the page writer before doEndTag stores the collected text.
      if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      // reuse appears on both return paths, so the pooled handler goes back whether or not the
      // page is skipped.
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
      return true;
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
    return false;
  }

  /**
   * Tag-file handlers like this one are simple tags. A new instance is built for each use, wired
   * to the page context, given its attributes, run once through doTag, and then passed to
   * preDestroy. There is no end-tag result to check, so the method always returns false.
   */
  private boolean _jspx_meth_wmsform_setpageTitle_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:setpagetitle
    org.apache.jsp.tag.web.wmsform.setpagetitle_tag _jspx_th_wmsform_setpageTitle_0 = new org.apache.jsp.tag.web.wmsform.setpagetitle_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_setpageTitle_0);
    _jspx_th_wmsform_setpageTitle_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_setpageTitle_0.setPage("appconfig.publishers");
    // appName is looked up across scopes through EL and converted to String, so a missing
    // attribute arrives as an empty string rather than null.
    _jspx_th_wmsform_setpageTitle_0.setAppName((java.lang.String) PageContextImpl.proprietaryEvaluate("${appName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false));
    _jspx_th_wmsform_setpageTitle_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_setpageTitle_0);
    return false;
  }

  /**
   * Same simple-tag pattern with no attributes. Only the JSP context is set before doTag.
   */
  private boolean _jspx_meth_wmsform_pageError_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pageerror
    org.apache.jsp.tag.web.wmsform.pageerror_tag _jspx_th_wmsform_pageError_0 = new org.apache.jsp.tag.web.wmsform.pageerror_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_pageError_0);
    _jspx_th_wmsform_pageError_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_pageError_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_pageError_0);
    return false;
  }

  /**
   * Writes the localized header3 text under appconfig.publishers. It is built and discarded within
   * this one call, like the other tag-file handlers.
   */
  private boolean _jspx_meth_wmsform_getLocaleString_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_0);
    _jspx_th_wmsform_getLocaleString_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_0.setPage("appconfig.publishers");
    _jspx_th_wmsform_getLocaleString_0.setObj("header3");
    _jspx_th_wmsform_getLocaleString_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_0);
    return false;
  }

  /**
   * Same as the method above, but with the description3 key.
   */
  private boolean _jspx_meth_wmsform_getLocaleString_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_1);
    _jspx_th_wmsform_getLocaleString_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_1.setPage("appconfig.publishers");
    _jspx_th_wmsform_getLocaleString_1.setObj("description3");
    _jspx_th_wmsform_getLocaleString_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_1);
    return false;
  }

  /**
   * First publisher button: button number 0, with a locale key under its own encoder page key and
   * obj set to buttonName, where every other button uses name. Its body is Helper fragment 0,
   * which the tag may invoke to write a single space.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_0 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_0);
    _jspx_th_wmsform_buttonPublishers_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_0.setButtonNumber("0");
    _jspx_th_wmsform_buttonPublishers_0.setSrc("img/icon-gocoder.png");
    _jspx_th_wmsform_buttonPublishers_0.setPage("appconfig.publishers.encoders.gocoder");
    _jspx_th_wmsform_buttonPublishers_0.setObj("buttonName");
    _jspx_th_wmsform_buttonPublishers_0.setHref("http://docs.example/docredirect.php?doc=goCoderHome");
    // The fragment gets the page context, with this handler as its parent. The body-count argument
    // is null here and for every other button.
    _jspx_th_wmsform_buttonPublishers_0.setJspBody(new Helper( 0, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_0, null ));
    _jspx_th_wmsform_buttonPublishers_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_0);
    return false;
  }

  /**
   * Second button in the first column: button number 5, fragment 1.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_1 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_1);
    _jspx_th_wmsform_buttonPublishers_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_1.setButtonNumber("5");
    _jspx_th_wmsform_buttonPublishers_1.setSrc("img/icon-newtek.png");
    _jspx_th_wmsform_buttonPublishers_1.setPage("appconfig.publishers.encoders.newtek");
    _jspx_th_wmsform_buttonPublishers_1.setObj("name");
    _jspx_th_wmsform_buttonPublishers_1.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaNewTek");
    _jspx_th_wmsform_buttonPublishers_1.setJspBody(new Helper( 1, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_1, null ));
    _jspx_th_wmsform_buttonPublishers_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_1);
    return false;
  }

  /**
   * First button in the second column: button number 2, fragment 2.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_2 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_2);
    _jspx_th_wmsform_buttonPublishers_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_2.setButtonNumber("2");
    _jspx_th_wmsform_buttonPublishers_2.setSrc("img/icon-hauppauge.png");
    _jspx_th_wmsform_buttonPublishers_2.setPage("appconfig.publishers.encoders.hauppauge");
    _jspx_th_wmsform_buttonPublishers_2.setObj("name");
    _jspx_th_wmsform_buttonPublishers_2.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaHauppage");
    _jspx_th_wmsform_buttonPublishers_2.setJspBody(new Helper( 2, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_2, null ));
    _jspx_th_wmsform_buttonPublishers_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_2);
    return false;
  }

  /**
   * Second button in the second column: button number 6, fragment 3.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_3 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_3);
    _jspx_th_wmsform_buttonPublishers_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_3.setButtonNumber("6");
    _jspx_th_wmsform_buttonPublishers_3.setSrc("img/icon-teradek.png");
    _jspx_th_wmsform_buttonPublishers_3.setPage("appconfig.publishers.encoders.teradek");
    _jspx_th_wmsform_buttonPublishers_3.setObj("name");
    _jspx_th_wmsform_buttonPublishers_3.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaTeradek");
    _jspx_th_wmsform_buttonPublishers_3.setJspBody(new Helper( 3, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_3, null ));
    _jspx_th_wmsform_buttonPublishers_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_3);
    return false;
  }

  /**
   * First button in the third column: button number 3, fragment 4.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_4(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_4 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_4);
    _jspx_th_wmsform_buttonPublishers_4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_4.setButtonNumber("3");
    _jspx_th_wmsform_buttonPublishers_4.setSrc("img/icon-jvc.png");
    _jspx_th_wmsform_buttonPublishers_4.setPage("appconfig.publishers.encoders.jvc");
    _jspx_th_wmsform_buttonPublishers_4.setObj("name");
    _jspx_th_wmsform_buttonPublishers_4.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaJVC");
    _jspx_th_wmsform_buttonPublishers_4.setJspBody(new Helper( 4, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_4, null ));
    _jspx_th_wmsform_buttonPublishers_4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_4);
    return false;
  }

  /**
   * Second button in the third column: button number 7, fragment 5, which corresponds to the
   * publishers_other case of the script.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_5(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_5 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_5);
    _jspx_th_wmsform_buttonPublishers_5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_5.setButtonNumber("7");
    _jspx_th_wmsform_buttonPublishers_5.setSrc("img/icon-other.png");
    _jspx_th_wmsform_buttonPublishers_5.setPage("appconfig.publishers.encoders.other");
    _jspx_th_wmsform_buttonPublishers_5.setObj("name");
    _jspx_th_wmsform_buttonPublishers_5.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaOtherEncoders");
    _jspx_th_wmsform_buttonPublishers_5.setJspBody(new Helper( 5, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_5, null ));
    _jspx_th_wmsform_buttonPublishers_5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_5);
    return false;
  }

  /**
   * The only button in the fourth column: button number 4, fragment 6.
   */
  private boolean _jspx_meth_wmsform_buttonPublishers_6(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonpublishers
    org.apache.jsp.tag.web.wmsform.buttonpublishers_tag _jspx_th_wmsform_buttonPublishers_6 = new org.apache.jsp.tag.web.wmsform.buttonpublishers_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_6);
    _jspx_th_wmsform_buttonPublishers_6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonPublishers_6.setButtonNumber("4");
    _jspx_th_wmsform_buttonPublishers_6.setSrc("img/icon-matrox.png");
    _jspx_th_wmsform_buttonPublishers_6.setPage("appconfig.publishers.encoders.matrox");
    _jspx_th_wmsform_buttonPublishers_6.setObj("name");
    _jspx_th_wmsform_buttonPublishers_6.setHref("http://docs.example/docredirect.php?doc=worksWithWowzaMatrox");
    _jspx_th_wmsform_buttonPublishers_6.setJspBody(new Helper( 6, _jspx_page_context, _jspx_th_wmsform_buttonPublishers_6, null ));
    _jspx_th_wmsform_buttonPublishers_6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonPublishers_6);
    return false;
  }

  /**
   * Runs Spring's form tag bound to the formData command object, with id defaultForm and an
   * onsubmit that returns false, so submitting the form never navigates the page. A hidden field
   * returning true, or doEndTag returning SKIP_PAGE, makes this method return true. The finally
   * block still calls doFinally and returns the handler to its pool on those early returns.
   */
  private boolean _jspx_meth_form_form_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:form
    org.springframework.web.servlet.tags.form.FormTag _jspx_th_form_form_0 = (org.springframework.web.servlet.tags.form.FormTag) _jspx_tagPool_form_form_onsubmit_id_commandName.get(org.springframework.web.servlet.tags.form.FormTag.class);
    _jspx_th_form_form_0.setPageContext(_jspx_page_context);
    _jspx_th_form_form_0.setParent(null);
    _jspx_th_form_form_0.setCommandName("formData");
    _jspx_th_form_form_0.setId("defaultForm");
    _jspx_th_form_form_0.setOnsubmit("return false;");
    // Counts bodies pushed while this tag runs. It is an array so that called methods could change
    // it, and the catch pops that many bodies before passing the exception on. Nothing shown here
    // pushes a body, so the count stays 0.
    int[] _jspx_push_body_count_form_form_0 = new int[] { 0 };
    try {
      int _jspx_eval_form_form_0 = _jspx_th_form_form_0.doStartTag();
      if (_jspx_eval_form_form_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n\t\t<fieldset>\n\t\t\t");
          if (_jspx_meth_form_hidden_0(_jspx_th_form_form_0, _jspx_page_context, _jspx_push_body_count_form_form_0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_hidden_1(_jspx_th_form_form_0, _jspx_page_context, _jspx_push_body_count_form_form_0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_hidden_2(_jspx_th_form_form_0, _jspx_page_context, _jspx_push_body_count_form_form_0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_hidden_3(_jspx_th_form_form_0, _jspx_page_context, _jspx_push_body_count_form_form_0))
            return true;
          out.write("\n\t\t\t");
          if (_jspx_meth_form_hidden_4(_jspx_th_form_form_0, _jspx_page_context, _jspx_push_body_count_form_form_0))
            return true;
          out.write("\n\t\t</fieldset>\n\t");
          int evalDoAfterBody = _jspx_th_form_form_0.doAfterBody();
          // The body, a fieldset with five hidden inputs, repeats only while doAfterBody returns
          // EVAL_BODY_AGAIN.
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_form_form_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_form_0[0]-- > 0) out = _jspx_page_context.popBody();
      // doCatch lets the form tag decide what to do with a failure from its body or end tag. If it
      // does not rethrow, the method falls through and returns false, so the page keeps rendering.
      _jspx_th_form_form_0.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_form_0.doFinally();
      _jspx_tagPool_form_form_onsubmit_id_commandName.reuse(_jspx_th_form_form_0);
    }
    return false;
  }

  /**
   * Writes one hidden input bound to formData's vhost property, with the enclosing form tag as its
   * parent. It must run inside the form body, after the form's start tag has exposed formData, so
   * that the path resolves against it. Returns true only on SKIP_PAGE. The form's body-count array
   * is received, but a separate one of its own is used below.
   */
  private boolean _jspx_meth_form_hidden_0(javax.servlet.jsp.tagext.JspTag _jspx_th_form_form_0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_0.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_form_0);
    _jspx_th_form_hidden_0.setPath("vhost");
    int[] _jspx_push_body_count_form_hidden_0 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_0 = _jspx_th_form_hidden_0.doStartTag();
      // A hidden input has no body, so only the end-tag result decides whether the page stops.
      if (_jspx_th_form_hidden_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_0[0]-- > 0) out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_0.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_0.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_0);
    }
    return false;
  }

  /**
   * Same pattern as the vhost field, bound to uiAppName.
   */
  private boolean _jspx_meth_form_hidden_1(javax.servlet.jsp.tagext.JspTag _jspx_th_form_form_0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_1 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_1.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_1.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_form_0);
    _jspx_th_form_hidden_1.setPath("uiAppName");
    int[] _jspx_push_body_count_form_hidden_1 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_1 = _jspx_th_form_hidden_1.doStartTag();
      if (_jspx_th_form_hidden_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_1[0]-- > 0) out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_1.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_1.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_1);
    }
    return false;
  }

  /**
   * Same pattern, bound to uiAppType.
   */
  private boolean _jspx_meth_form_hidden_2(javax.servlet.jsp.tagext.JspTag _jspx_th_form_form_0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_2 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_2.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_2.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_form_0);
    _jspx_th_form_hidden_2.setPath("uiAppType");
    int[] _jspx_push_body_count_form_hidden_2 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_2 = _jspx_th_form_hidden_2.doStartTag();
      if (_jspx_th_form_hidden_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_2[0]-- > 0) out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_2.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_2.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_2);
    }
    return false;
  }

  /**
   * Same pattern, bound to section.
   */
  private boolean _jspx_meth_form_hidden_3(javax.servlet.jsp.tagext.JspTag _jspx_th_form_form_0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_3 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_3.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_3.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_form_0);
    _jspx_th_form_hidden_3.setPath("section");
    int[] _jspx_push_body_count_form_hidden_3 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_3 = _jspx_th_form_hidden_3.doStartTag();
      if (_jspx_th_form_hidden_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_3[0]-- > 0) out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_3.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_3.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_3);
    }
    return false;
  }

  /**
   * Same pattern, bound to streamCreateConnect. This is the last of the five fields, all drawn
   * from the same tag pool.
   */
  private boolean _jspx_meth_form_hidden_4(javax.servlet.jsp.tagext.JspTag _jspx_th_form_form_0, javax.servlet.jsp.PageContext _jspx_page_context, int[] _jspx_push_body_count_form_form_0)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_4 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_4.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_4.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_form_form_0);
    _jspx_th_form_hidden_4.setPath("streamCreateConnect");
    int[] _jspx_push_body_count_form_hidden_4 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_4 = _jspx_th_form_hidden_4.doStartTag();
      if (_jspx_th_form_hidden_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_4[0]-- > 0) out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_4.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_4.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_4);
    }
    return false;
  }

  /**
   * Writes the localized tableHeader text for the help rail heading.
   */
  private boolean _jspx_meth_wmsform_getLocaleString_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_2);
    _jspx_th_wmsform_getLocaleString_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_2.setPage("appconfig.publishers");
    _jspx_th_wmsform_getLocaleString_2.setObj("tableHeader");
    _jspx_th_wmsform_getLocaleString_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_2);
    return false;
  }

  /**
   * Writes the localized tableSubHeader text for the help rail paragraph.
   */
  private boolean _jspx_meth_wmsform_getLocaleString_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getLocaleString_3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_3);
    _jspx_th_wmsform_getLocaleString_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getLocaleString_3.setPage("appconfig.publishers");
    _jspx_th_wmsform_getLocaleString_3.setObj("tableSubHeader");
    _jspx_th_wmsform_getLocaleString_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getLocaleString_3);
    return false;
  }

  // Renders the single-space body of each buttonpublishers tag
  private class Helper extends org.apache.jasper.runtime.JspFragmentHelper
  {
    /**
     * The tag handler that owns this fragment, as passed by the button method that created it.
     */
    private javax.servlet.jsp.tagext.JspTag _jspx_parent;
    /**
     * Classic-tag body count. Every fragment this page creates receives null.
     */
    private int[] _jspx_push_body_count;

    /**
     * The discriminator chooses which invokeN method writes the body. The context and parent also
     * go to the base class, which holds them for the tag that runs the fragment.
     */
    public Helper( int discriminator, JspContext jspContext, javax.servlet.jsp.tagext.JspTag _jspx_parent, int[] _jspx_push_body_count ) {
      super( discriminator, jspContext, _jspx_parent );
      this._jspx_parent = _jspx_parent;
      this._jspx_push_body_count = _jspx_push_body_count;
    }
    /**
     * Body for fragment 0: a single space. It returns false because nothing here can ask to skip
     * the page.
     */
    public boolean invoke0( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Fragments 1 to 6 have the same single-space body, so every button receives identical body
     * text.
     */
    public boolean invoke1( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    public boolean invoke2( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    public boolean invoke3( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    public boolean invoke4( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    public boolean invoke5( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    public boolean invoke6( JspWriter out )
      throws Throwable
    {
      out.write(' ');
      return false;
    }
    /**
     * Called by the tag to render its body. Given a writer, output is redirected to it by pushing
     * a body, and that body is popped again in finally. Given null, the body goes to the page's
     * current writer. For example, discriminator 3 writes one space through invoke3, while a
     * discriminator outside 0 to 6 writes nothing.
     */
    public void invoke( java.io.Writer writer )
      throws JspException
    {
      JspWriter out = null;
      if( writer != null ) {
        out = this.jspContext.pushBody(writer);
      } else {
        out = this.jspContext.getOut();
      }
      try {
        // The JspContext is registered in the EL context first, so any EL evaluated while the body
        // runs resolves against this page's context.
        this.jspContext.getELContext().putContext(JspContext.class,this.jspContext);
      switch( this.discriminator ) {
        case 0:
          invoke0( out );
          break;
        case 1:
          invoke1( out );
          break;
        case 2:
          invoke2( out );
          break;
        case 3:
          invoke3( out );
          break;
        case 4:
          invoke4( out );
          break;
        case 5:
          invoke5( out );
          break;
        case 6:
          invoke6( out );
          break;
      }
      }
      catch( Throwable e ) {
        // A SkipPageException is rethrown unchanged so the page still stops quietly. Any other
        // failure is wrapped in a JspException, the only checked type that invoke declares.
        if (e instanceof SkipPageException)
            throw (SkipPageException) e;
        throw new JspException( e );
      }
      finally {
        // Pop only when a body was pushed above. With a null writer nothing was pushed, and
        // popping would remove a writer this call does not own.
        if( writer != null ) {
          this.jspContext.popBody();
        }
      }
    }
  }
}
