/*
 * Renders the basic edit form for a mobile encoder publisher. The form has a back link, page
 * messages, seven bound hidden fields, localized help text, host, port, stream and user inputs,
 * two auto-configure buttons, an email box, and a closing script that validates the fields and
 * builds configuration links. _jspService writes the markup in page order and hands each custom
 * tag to a private _jspx_meth_ helper; a helper returning true means a tag asked to skip the rest
 * of the page, so the service method returns at once. Eight c:set blocks capture localized strings
 * into page variables before the closing script reads them through EL. Classic tag handlers come
 * from three pools created in _jspInit and released in _jspDestroy, while tag-file handlers are
 * built fresh for each use.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.publishers_005fwowzagocoder;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public final class EditBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared factory that hands out and takes back the per-request PageContext in _jspService, and
   * supplies the application context from which _jspInit takes the EL expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Paths of the included page and the tag files this page relies on, exposed through
   * getDependants so the JSP container can track which files the page depends on. The static block
   * below fills it once at class load.
   */
  private static java.util.List _jspx_dependants;

  /**
   * Pool of Spring form:hidden handlers that carry only a path attribute. Each of the seven
   * form_hidden helpers borrows one and hands it back with reuse in its finally block.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath;
  /**
   * Pool of JSTL c:set handlers that carry a var attribute. _jspService takes one for each of the
   * eight c:set blocks and returns it before moving on, on the SKIP_PAGE exit as well as the
   * normal path.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar;
  /**
   * Pool for the fmt:message handler that renders the email button label.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey;

  /**
   * Expression factory taken from the application's JSP context during _jspInit.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Annotation processor read from a servlet context attribute in _jspInit. Every tag-file helper
   * passes it to AnnotationHelper.postConstruct before doTag and to preDestroy after it.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  static {
    // The initial capacity of 14 matches the fourteen paths added below, so the list is filled
    // without growing.
    _jspx_dependants = new java.util.ArrayList(14);
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageerror.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pagewarning.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/pageinformation.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertydropdown.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvaluearray.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
  }

  /**
   * Resolver for the wmsutil:escapeHtml EL function, used where appName and appType are placed
   * inside the onclick attribute of the back link.
   */
  private static final org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0;
  /**
   * Resolver for wmsutil:urlEncode, used where appName, appType and vhost are written into URL
   * paths or query strings inside the page script.
   */
  private static final org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_1;
  static {
    // Each map binds one prefix:name pair to a static TaglibUtils method taking a String. Every
    // proprietaryEvaluate call therefore passes the map for the function its expression names, or
    // null when the expression calls no function.
    _jspx_fnmap_0= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:escapeHtml", com.lanteza.util.TaglibUtils.class, "escapeHtml", new Class[] { java.lang.String.class} );
    _jspx_fnmap_1= org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] { java.lang.String.class} );
  }

  /**
   * Returns the shared static list itself, so callers see the fourteen paths in the order the
   * static block added them.
   */
  public java.lang.Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs when the servlet is initialized, before it serves a request. The helpers depend on the
   * pools and the annotation processor set here, and _jspDestroy releases the same three pools.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    // The factory is looked up through the servlet context, so every request served by this
    // instance shares it.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // ServletContext.getAttribute returns null when no attribute has this class name; the value is
    // stored as it is and later handed to the AnnotationHelper calls.
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the three pools built in _jspInit so the handlers they still hold are released; the
   * container calls this once when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.release();
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.release();
    _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.release();
  }

  /**
   * Renders one request by writing static text and running tags in page order: back link, message
   * tags, hidden fields, help text, inputs, buttons, email row, c:set captures, then the script.
   * Each helper call that returns true ends rendering through an early return, and the finally
   * block still releases the page context. Throwables other than SkipPageException clear any
   * output still buffered and go to the page context's error handling.
   */
  public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    // _jspx_out keeps the top-level writer even while a c:set block has replaced out with a pushed
    // body buffer, so the catch block clears the real response buffer and not a tag body.
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Asks for a page context that joins the session (fifth argument) and uses an 8192-character
      // buffer with autoflush on. Once that buffer fills, output is sent and can no longer be
      // cleared in the catch block.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Opens the back link, whose onclick calls loadApplication with the application name, the
      // application type and the literal 'publishers'.
      out.write("\n\n\n\n\n\n\n\n\n\n\n<p><a href=\"javascript:loadApplication('");
      // appName is found by searching the page, request, session and application scopes, then
      // passed through escapeHtml because it lands inside a single-quoted script argument within
      // an HTML attribute.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_0, false));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:escapeHtml(appType)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_0, false));
      out.write("','publishers')\"><i class=\"fa fa-arrow-left\"></i> Return to Incoming Publishers</a></p>\n<p><strong>*</strong> = Required field</p>\n\n<div class=\"row\">\n\t");
      // The three message tags render inside the row div. Every tag-file helper here returns
      // false, so these early returns are not taken by the shown helpers; they exist for the same
      // SKIP_PAGE contract the pooled tags follow.
      if (_jspx_meth_wmsform_pageerror_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_wmsform_pagewarning_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_wmsform_pageinformation_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n</div>\n<fieldset>\n\t");
      // Seven Spring hidden inputs bound to version, vhost, uiAppName, uiAppType, section, action
      // and publishUserOptions carry form state on the next post. The action field is the one the
      // closing script reads by id.
      if (_jspx_meth_form_hidden_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_1((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_2((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_3((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_4((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_5((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write('\n');
      out.write('	');
      if (_jspx_meth_form_hidden_6((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n</fieldset>\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<!--<p>");
      // The header string is written inside an HTML comment, so it reaches the markup but the
      // browser does not display it.
      if (_jspx_meth_wmsform_getlocalestring_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("</p> -->\n\t\t<h4 style=\"padding-top: 0px\">\n\t\t\t");
      // Each localized string comes from the getlocalestring tag file, keyed by a page group and
      // an obj entry set in its helper.
      if (_jspx_meth_wmsform_getlocalestring_1((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</h4>\n\t\t<div class=\"media\">\n\t\t\t<a href=\"http://www.vendor.example/docredirect.php?doc=goCoderHome\" target=\"_blank\" class=\"pull-left\"> <img\n\t\t\t\tclass=\"img-responsive\" src=\"img/iTunesArtwork.png\" style=\"height: 90px; width: 90px\">\n\t\t\t</a>\n\t\t\t<div class=\"media-body\">\n\t\t\t\t<p class=\"lead\">\n\t\t\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_2((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t\t</p>\n\t\t\t</div>\n\t\t</div>\n\t</div>\n</div>\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<h5>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_3((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</h5>\n\t\t<p>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_4((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</p>\n\t\t<p>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_5((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t<div class=\"row\">\n\t\t\t<div class=\"col-md-12\">\n\t\t\t\t");
      // Three required inputs and a dropdown each come before an empty alert div that the closing
      // script hides on load. The obj values hostServer, hostPort, streamName and publishUser
      // match the names and ids the closing script queries.
      if (_jspx_meth_wmsform_editproperty_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t\t<div id=\"hostServerWarnings\" class=\"alert alert-danger\"></div>\n\t\t\t\t");
      if (_jspx_meth_wmsform_editproperty_1((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t\t<div id=\"hostPortWarnings\" class=\"alert alert-danger\"></div>\n\t\t\t\t");
      if (_jspx_meth_wmsform_editproperty_2((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t\t<div id=\"streamNameWarnings\" class=\"alert alert-danger\"></div>\n\t\t\t\t");
      if (_jspx_meth_wmsform_editpropertydropdown_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t</div>\n\t\t</div>\n\t\t<script>\n\t\t\t/*\n\t\t\t$(document).ready(\n\t\t\t\t\tfunction() {\n\t\t\t\t\t\tsetTimeout(function() {\n\t\t\t\t\t\t\t$(\"input[name='hostServer']:visible\").keypress(function() {\n\t\t\t\t\t\t\t\tbuildGoCoderUrl();\n\t\t\t\t\t\t\t});\n\t\t\t\t\t\t\t$(\"input[name='hostPort']:visible\").keypress(function() {\n\t\t\t\t\t\t\t\tbuildGoCoderUrl();\n\t\t\t\t\t\t\t});\n\t\t\t\t\t\t\t$(\"input[name='streamName']:visible\").keypress(function() {\n\t\t\t\t\t\t\t\tbuildGoCoderUrl();\n\t\t\t\t\t\t\t});\n\t\t\t\t\t\t\t$(\"select[id='publishUser']:visible\").change(function() {\n\t\t\t\t\t\t\t\tbuildGoCoderUrl();\n\t\t\t\t\t\t\t});\n\t\t\t\t\t\t}, 0);\n\t\t\t\t\t\tfunction buildGoCoderUrl() {\n\t\t\t\t\t\t\t\tvar serv = $(\"input[name='hostServer']:visible\").val();\n\t\t\t\t\t\t\t\tvar port = $(\"input[name='hostPort']:visible\").val();\n\t\t\t\t\t\t\t\tvar stream = $(\"input[name='streamName']:visible\").val();\n\t\t\t\t\t\t\t\tvar user = $(\"select[id='publishUser']:visible option:selected\").val();\n\t\t\t\t\t\t\t\tvar newhref = \"configure/?publishHost=\" + serv + \"&publishPort=\" + port\n\t\t\t\t\t\t\t\t\t\t+ \"&publishApplication=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_1, false));
      out.write("&publishStream=\" + stream + \"&publishUseTCP=YES\";\n\t\t\t\t\t\t\t\tif(user!=undefined && user.trim() != \"\") {\n\t\t\t\t\t\t\t\t\tnewhref += \"&publishUser=\"+user;\n\t\t\t\t\t\t\t\t}\n\t\t\t\t\t\t\t\t$(\"#gocoderUrl\").attr(\"href\", encodeURIComponent(\"gocoder://\"+newhref));\n\t\t\t\t\t\t\t\t$(\"#gocoderUrlAndroid\").attr(\"href\", encodeURIComponent(\"http://gocoder/\"+newhref));\n\t\t\t\t\t\t}\n\t\t\t\t\t\tsetTimeout(buildGoCoderUrl,0);\n\t\t\t\t\t}); */\n\t\t</script>\n\t\t<a class=\"btn btn-default\" id=\"gocoderUrl\" href=\"\" onClick=\"javascript:iOsFormCheck()\">\n\t\t\t<i class=\"fa fa-gear\"></i> Auto-configure GoCoder for iOS\n\t\t</a>\n\t\t<a class=\"btn btn-default\" id=\"gocoderUrlAndroid\" href=\"\" onClick=\"javascript:androidFormCheck()\">\n\t\t\t<i class=\"fa fa-gear\"></i> Auto-configure GoCoder for Android\n\t\t</a>\n\t\t<h5>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_6((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</h5>\n\t\t<p>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_7((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</p>\n\t</div>\n</div>\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<div class=\"row\">\n\t\t\t<div class=\"input-group col-md-7\">\n\t\t\t\t<input class=\"form-control\" name=\"emailAddress\" id=\"emailAddress\" type=\"text\" placeholder=\"Email Address\"><span\n\t\t\t\t\tclass=\"input-group-btn\"><button class=\"btn btn-default\" name=\"emailLink\" id=\"emailLink\"\n\t\t\t\t\t\tonClick=\"javascript:sendGoCoderEmail()\">\n\t\t\t\t\t\t<i class=\"fa fa-envelope\"></i>\n\t\t\t\t\t\t");
      // Button label text from the common.email message key, rendered between the envelope icon
      // and the closing button tag.
      if (_jspx_meth_fmt_message_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t</button></span>\n\t\t\t</div>\n\t\t</div>\n\t\t<div class=\"help-block\">\n\t\t\t");
      // Help text under the email row, followed by one more localized paragraph, before the c:set
      // captures begin.
      if (_jspx_meth_wmsform_getlocalestring_8((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</div>\n\t</div>\n</div>\n<div class=\"row\">\n\t<div class=\"col-md-12\">\n\t\t<p>\n\t\t\t");
      if (_jspx_meth_wmsform_getlocalestring_9((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      out.write("\n\t\t</p>\n\t</div>\n</div>\n\n");
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      // Each c:set block borrows a pooled SetTag, gives it this page context and no parent, and
      // names the page variable to fill.
      _jspx_th_c_set_0.setPageContext(_jspx_page_context);
      _jspx_th_c_set_0.setParent(null);
      // emailSubject is later written into the script as the mailto subject.
      _jspx_th_c_set_0.setVar("emailSubject");
      // With var set and no value attribute, SetTag takes its value from its body, so doStartTag
      // asks for a buffered body instead of SKIP_BODY.
      int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
      if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        // For a buffered body, pushBody swaps out for a BodyContent so the localized text written
        // by the nested tag is captured instead of going to the response.
        if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_0.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          // The nested getlocalestring helper receives this SetTag as its parent, and whatever it
          // writes lands in the body buffer pushed above.
          if (_jspx_meth_wmsform_getlocalestring_10((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_0, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          // SetTag does not ask to evaluate its body again, so this loop runs the body once.
          int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // popBody puts the previous writer back into out before more page text is written; leaving
        // the buffer pushed would send the rest of the page into the tag's body.
        if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      // doEndTag stores the captured text in the page variable. The handler goes back to the pool
      // on both the SKIP_PAGE exit and the normal path.
      if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_0);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_0);
      out.write('\n');
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_1 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_1.setPageContext(_jspx_page_context);
      _jspx_th_c_set_1.setParent(null);
      // Captures emailMessage, which the closing script uses as the start of the email body,
      // following the same push, run, pop and reuse steps as the block above.
      _jspx_th_c_set_1.setVar("emailMessage");
      int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
      if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_1.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_11((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_1, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_1.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_1);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_1);
      out.write('\n');
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_2 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_2.setPageContext(_jspx_page_context);
      _jspx_th_c_set_2.setParent(null);
      // Captures the duplicate stream file name message from the common key group into
      // dupStreamFileNameError.
      _jspx_th_c_set_2.setVar("dupStreamFileNameError");
      int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
      if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_2.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_12((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_2, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_2.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_2);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_2);
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_3 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_3.setPageContext(_jspx_page_context);
      _jspx_th_c_set_3.setParent(null);
      // blankFieldError is the message shared by the stream name, port and server validators when
      // a trimmed field is empty.
      _jspx_th_c_set_3.setVar("blankFieldError");
      int _jspx_eval_c_set_3 = _jspx_th_c_set_3.doStartTag();
      if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_3.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_3.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_13((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_3, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_3.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_3);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_3);
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_4 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_4.setPageContext(_jspx_page_context);
      _jspx_th_c_set_4.setParent(null);
      // invalidNameError is shown, after a Stream File prefix, when isValidStreamName rejects the
      // name.
      _jspx_th_c_set_4.setVar("invalidNameError");
      int _jspx_eval_c_set_4 = _jspx_th_c_set_4.doStartTag();
      if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_4.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_4.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_14((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_4, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_4.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_4);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_4);
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_5 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_5.setPageContext(_jspx_page_context);
      _jspx_th_c_set_5.setParent(null);
      // invalidNameLengthError is shown, after the same prefix, when isValidFileNameLength rejects
      // the name.
      _jspx_th_c_set_5.setVar("invalidNameLengthError");
      int _jspx_eval_c_set_5 = _jspx_th_c_set_5.doStartTag();
      if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_5.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_5.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_15((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_5, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_5.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_5);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_5);
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_6 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_6.setPageContext(_jspx_page_context);
      _jspx_th_c_set_6.setParent(null);
      // notANumberError is shown by validateHostPort when isNaN accepts the port text as not
      // numeric.
      _jspx_th_c_set_6.setVar("notANumberError");
      int _jspx_eval_c_set_6 = _jspx_th_c_set_6.doStartTag();
      if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_6.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_6.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_16((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_6, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_6.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_6 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_6);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_6);
      out.write('\n');
      //  c:set
      org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_7 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
      _jspx_th_c_set_7.setPageContext(_jspx_page_context);
      _jspx_th_c_set_7.setParent(null);
      // invalidPortRangeError is shown when the port parses outside 1 to 65535. This is the last
      // capture, so all the variables the script reads exist before the script text below is
      // written.
      _jspx_th_c_set_7.setVar("invalidPortRangeError");
      int _jspx_eval_c_set_7 = _jspx_th_c_set_7.doStartTag();
      if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_c_set_7.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_c_set_7.doInitBody();
        }
        do {
          out.write('\n');
          out.write('	');
          if (_jspx_meth_wmsform_getlocalestring_17((javax.servlet.jsp.tagext.JspTag) _jspx_th_c_set_7, (javax.servlet.jsp.PageContext) _jspx_page_context))
            return;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_set_7.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_set_7 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE)
          out = _jspx_page_context.popBody();
      }
      if (_jspx_th_c_set_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_7);
        return;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_7);
      // On load, the script hides the three error holders and the three warning divs, then checks
      // the hidden action field. When it holds jspAction, it sets the field to false, builds the
      // two links and points the browser at a mailto URL addressed to the email field's value.
      out.write("\n<script>\n$(document).ready(function() {\n\t$('#streamNameErrorMsg').hide();\n\t$('#hostPortErrorMsg').hide();\n\t$('#hostServerErrorMsg').hide();\n\t$('#streamNameWarnings').hide();\n\t$('#hostPortWarnings').hide();\n\t$('#hostServerWarnings').hide();\n\n\tif ( $(\"#action\").val() == \"jspAction\" )\n\t{\n\t\taction.value = \"false\";\n\t\tbuildGoCoderUrl();\n\t\tvar emailBody = \"");
      // The captured emailMessage text opens the body; the script then appends the iOS and Android
      // links separated by CRLF pairs.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${emailMessage}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      out.write("\";\n\t\tvar url = $(\"#gocoderUrl\").attr(\"href\");\n\t\tvar urlAndroid = $(\"#gocoderUrlAndroid\").attr(\"href\");\n\t\temailBody += \"GoCoder for iOS: \"+url+\" \\r\\n\\r\\nGoCoder for Android: \"+urlAndroid;\n\t\tlocation.href = \"mailto:\" + $(\"#emailAddress\").val() + \"?subject=\" + encodeURIComponent(\"");
      // emailSubject and the assembled body are each passed through encodeURIComponent in the
      // browser, so the URL has the form mailto:address?subject=...&body=....
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${emailSubject}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      // The URL builder encodes host, port, stream and user in the browser. For example, host srv,
      // port 1935, stream cam 1 and application live give
      // configure/?publishHost=srv&publishPort=1935&publishApplication=live&publishStream=cam%201&publishUseTCP=YES,
      // which is stored as the iOS href behind a custom scheme prefix and as the Android href
      // behind an http prefix.
      out.write("\")\n\t\t\t\t+ \"&body=\" + encodeURIComponent(emailBody);\n\t}\n});\n\nfunction buildGoCoderUrl() {\n\t//without setter defined grab visible //var serv = $(\"input[name='hostServer']:visible\").val();\n\tvar serv = encodeURIComponent(hostServer.value);\n\tvar port = encodeURIComponent(hostPort.value);\n\tvar stream = encodeURIComponent(streamName.value);\n\tvar user = encodeURIComponent($(\"select[id='publishUser'] option:selected\").val());\n\t\n\tvar newhref = \"configure/?publishHost=\" + serv + \"&publishPort=\" + port\n\t\t\t+ \"&publishApplication=");
      // appName is URL-encoded on the server because the browser-side encoding covers only host,
      // port, stream and user.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_1, false));
      // The Android and iOS click handlers run formCheck; when it passes, they rebuild the links
      // and navigate to the matching href. Otherwise they cancel the click through the global
      // event object, setting returnValue where preventDefault is missing.
      out.write("&publishStream=\" + stream + \"&publishUseTCP=YES\";\n\tif(user!=undefined && user.trim() != \"\") {\n\t\tnewhref += \"&publishUser=\" + encodeURIComponent(user);\n\t}\n\t$(\"#gocoderUrl\").attr(\"href\", \"gocoder://\"+newhref);\n\t$(\"#gocoderUrlAndroid\").attr(\"href\", \"http://gocoder/\"+newhref);\n}\nfunction androidFormCheck() {\n\tif ( formCheck() )\n\t{\n\t\tbuildGoCoderUrl();\n\t\twindow.location.href = $(\"#gocoderUrlAndroid\").attr(\"href\");\n\t}\n\telse{\n\t\tevent.preventDefault ? event.preventDefault() : event.returnValue = false;\n\t}\n}\nfunction iOsFormCheck() {\n\tif ( formCheck() )\n\t{\n\t\tbuildGoCoderUrl();\n\t\twindow.location.href = $(\"#gocoderUrl\").attr(\"href\");\n\t}\n\telse{\n\t\tevent.preventDefault ? event.preventDefault() : event.returnValue = false;\n\t}\n}\nfunction sendGoCoderEmail() {\n\n\tpostAJAXForm('applications/");
      // The email handler posts through postAJAXForm to
      // applications/<type>/publishers/encoder/validateEncoder.htm, with the type URL-encoded into
      // the path and appName into the query. It then prevents the enclosing form's own post.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appType)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_1, false));
      out.write("/publishers/encoder/validateEncoder.htm','appName=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_1, false));
      out.write("'); // vhost is included in form:hidden vhost=");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, _jspx_fnmap_1, false));
      // validateStreamName trims the name and strips a trailing .stream before checking it. For
      // example, live.stream has 11 characters, lastIndexOf(".stream", 4) finds index 4, and the
      // name becomes live. Each failing check overwrites the message holder, so the last failure's
      // text is shown, and an empty name ends on the blank-field message.
      out.write("&\n\n\t//we are in a form:form where method is post (MainAppView.jsp). prevent that.\n\tevent.preventDefault ? event.preventDefault() : event.returnValue = false;\n\t//when we return from controller, check action var before sending email\n}\n\nfunction validateStreamName() {\n\t$('#streamNameErrorMsg').hide();\n\n\tvar ok=true;\n\tvar sName= $(\"#streamName\").val().trim();\n\n\tif(sName.lastIndexOf(\".stream\", sName.length - 7) != -1)\n\t{\n\t\tsName = sName.substr(0,sName.length-7);\n\t}\n\tif(!isValidStreamName(sName))\n\t{\n\t\t$('#streamNameErrorMsg').html(\"Stream File: ");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${invalidNameError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      out.write("\");\n\t\t$('#streamNameErrorMsg').show();\n\t\tok=false;\n\t}\n\tif(!isValidFileNameLength(sName))\n\t{\n\t\t$('#streamNameErrorMsg').html(\"Stream File: ");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${invalidNameLengthError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      out.write("\");\n\t\t$('#streamNameErrorMsg').show();\n\t\tok=false;\n\t}\n\tif(sName==\"\")\n\t{\n\t\t$('#streamNameErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${blankFieldError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      // validateHostPort checks in this order because isNaN("") is false (an empty string converts
      // to 0), so the blank test has to follow the numeric test. For example, abc gives the
      // not-a-number message, 0 or 70000 gives the range message, and 1935 passes; parseInt uses
      // base 10.
      out.write("\");\n\t\t$('#streamNameErrorMsg').show();\n\t\tok=false;\n\t}\n\t\n\n\treturn ok;\n} //end validateStreamName\n\nfunction validateHostPort() {\n\t$('#hostPortErrorMsg').hide();\n\n\tvar ok=true;\n\tport = $(\"input[name='hostPort']:visible\").val().trim();\n\tif (isNaN(port))\n\t{\n\t\t$('#hostPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${notANumberError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      out.write("\");\n\t\t$('#hostPortErrorMsg').show();\n\t\tok=false;\n\t}\n\telse if(port==\"\")\n\t{\n\t\t$('#hostPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${blankFieldError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      out.write("\");\n\t\t$('#hostPortErrorMsg').show();\n\t\tok=false;\n\t}\n\telse if ((parseInt(port,10) < 1) || (parseInt(port,10) > 65535))\n\t{\n\t\t$('#hostPortErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${invalidPortRangeError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      // validateHostServer only rejects a value that is empty after trimming; any non-blank text
      // passes.
      out.write("\");\n\t\t$('#hostPortErrorMsg').show();\n\t\tok=false;\n\t}\n\treturn ok;\n}\n\nfunction validateHostServer() {\n\t$('#hostServerErrorMsg').hide();\n\n\tvar ok=true;\n\tserver = $(\"input[name='hostServer']:visible\").val().trim();\n\tif(server==\"\")\n\t{\n\t\t$('#hostServerErrorMsg').html(\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${blankFieldError}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false));
      // formCheck uses &= instead of && so all three validators run and show their messages even
      // after one fails. The result becomes 0 or 1, for example true & false gives 0, which the
      // callers' if statements treat as false.
      out.write("\");\n\t\t$('#hostServerErrorMsg').show();\n\t\tok=false;\n\t}\n\treturn ok;\n}\n\nfunction formCheck() {\n\tvar ok = validateStreamName();\n\tok &= validateHostPort();\n\tok &= validateHostServer();\n\treturn ok;\n}\n</script>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException is the normal signal to stop the page, so it is neither cleared nor
      // reported.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Clears only output that is still buffered. If the buffer was already flushed,
        // clearBuffer throws IOException, which is ignored so the original throwable still reaches
        // handlePageException.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // handlePageException forwards to the page's error page when one is set, and otherwise
        // rethrows the problem as a servlet or IO exception.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every exit, including the early returns after SKIP_PAGE, and hands the page
      // context back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the wmsform:pageerror tag file. Tag-file handlers are created new on each call instead
   * of pooled, and this helper returns false on every path that finishes.
   */
  private boolean _jspx_meth_wmsform_pageerror_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pageerror
    org.apache.jsp.tag.web.wmsform.pageerror_tag _jspx_th_wmsform_pageerror_0 = new org.apache.jsp.tag.web.wmsform.pageerror_tag();
    // postConstruct runs before the context is set and doTag runs, and preDestroy runs after. If
    // doTag throws, preDestroy is skipped and the throwable goes up to the catch block in
    // _jspService.
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_pageerror_0);
    _jspx_th_wmsform_pageerror_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_pageerror_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_pageerror_0);
    return false;
  }

  /**
   * Renders wmsform:pagewarning in the same way as pageerror: a new handler, annotation callbacks
   * around doTag, and a result of false.
   */
  private boolean _jspx_meth_wmsform_pagewarning_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pagewarning
    org.apache.jsp.tag.web.wmsform.pagewarning_tag _jspx_th_wmsform_pagewarning_0 = new org.apache.jsp.tag.web.wmsform.pagewarning_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_pagewarning_0);
    _jspx_th_wmsform_pagewarning_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_pagewarning_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_pagewarning_0);
    return false;
  }

  /**
   * Renders wmsform:pageinformation, the last of the three message tags placed in the row div.
   */
  private boolean _jspx_meth_wmsform_pageinformation_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:pageinformation
    org.apache.jsp.tag.web.wmsform.pageinformation_tag _jspx_th_wmsform_pageinformation_0 = new org.apache.jsp.tag.web.wmsform.pageinformation_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_pageinformation_0);
    _jspx_th_wmsform_pageinformation_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_pageinformation_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_pageinformation_0);
    return false;
  }

  /**
   * Renders a Spring hidden input bound to the version property of the form's bound object. It
   * returns true only when doEndTag asks to skip the rest of the page.
   */
  private boolean _jspx_meth_form_hidden_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_0.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_0.setParent(null);
    // path selects the bound property, and Spring's hidden tag uses it as both the name and the
    // default id of the input.
    _jspx_th_form_hidden_0.setPath("version");
    // Counter of body buffers this tag pushed. The catch block pops that many before handing off
    // the throwable.
    int[] _jspx_push_body_count_form_hidden_0 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_0 = _jspx_th_form_hidden_0.doStartTag();
      // The hidden tag has no body, so doStartTag's result is not used and doEndTag writes the
      // input.
      if (_jspx_th_form_hidden_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_0[0]-- > 0)
        out = _jspx_page_context.popBody();
      // doCatch hands the throwable to the Spring tag to deal with after any pushed bodies are
      // popped.
      _jspx_th_form_hidden_0.doCatch(_jspx_exception);
    } finally {
      // doFinally clears the tag's per-request state, and reuse returns it to the pool on the
      // normal path, on the SKIP_PAGE return and on a throw.
      _jspx_th_form_hidden_0.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_0);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_1 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_1.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_1.setParent(null);
    // Binds the vhost property with the same borrow, render and reuse steps as the version field.
    _jspx_th_form_hidden_1.setPath("vhost");
    int[] _jspx_push_body_count_form_hidden_1 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_1 = _jspx_th_form_hidden_1.doStartTag();
      if (_jspx_th_form_hidden_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_1[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_1.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_1.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_1);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_2 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_2.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_2.setParent(null);
    // Binds uiAppName, the application name carried in the form state.
    _jspx_th_form_hidden_2.setPath("uiAppName");
    int[] _jspx_push_body_count_form_hidden_2 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_2 = _jspx_th_form_hidden_2.doStartTag();
      if (_jspx_th_form_hidden_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_2[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_2.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_2.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_2);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_3 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_3.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_3.setParent(null);
    // Binds uiAppType, the application type carried beside the name.
    _jspx_th_form_hidden_3.setPath("uiAppType");
    int[] _jspx_push_body_count_form_hidden_3 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_3 = _jspx_th_form_hidden_3.doStartTag();
      if (_jspx_th_form_hidden_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_3[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_3.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_3.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_3);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_4(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_4 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_4.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_4.setParent(null);
    // Binds section into the form state.
    _jspx_th_form_hidden_4.setPath("section");
    int[] _jspx_push_body_count_form_hidden_4 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_4 = _jspx_th_form_hidden_4.doStartTag();
      if (_jspx_th_form_hidden_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_4[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_4.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_4.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_4);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_5(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_5 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_5.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_5.setParent(null);
    // Binds action; the closing script finds this input by id and, when it holds jspAction,
    // composes the email and then sets the value to false.
    _jspx_th_form_hidden_5.setPath("action");
    int[] _jspx_push_body_count_form_hidden_5 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_5 = _jspx_th_form_hidden_5.doStartTag();
      if (_jspx_th_form_hidden_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_5[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_5.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_5.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_5);
    }
    return false;
  }

  private boolean _jspx_meth_form_hidden_6(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_6 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_6.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_6.setParent(null);
    // Binds publishUserOptions as a hidden value next to the publishUser dropdown rendered later.
    _jspx_th_form_hidden_6.setPath("publishUserOptions");
    int[] _jspx_push_body_count_form_hidden_6 = new int[] { 0 };
    try {
      int _jspx_eval_form_hidden_6 = _jspx_th_form_hidden_6.doStartTag();
      if (_jspx_th_form_hidden_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)
        return true;
    } catch (java.lang.Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_6[0]-- > 0)
        out = _jspx_page_context.popBody();
      _jspx_th_form_hidden_6.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_6.doFinally();
      _005fjspx_005ftagPool_005fform_005fhidden_0026_005fpath.reuse(_jspx_th_form_hidden_6);
    }
    return false;
  }

  /**
   * Renders the publishers header string that ends up inside the HTML comment. Like all
   * getlocalestring helpers, it builds a new handler and returns false.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    _jspx_th_wmsform_getlocalestring_0.setJspContext(_jspx_page_context);
    // page names the key group and obj names the entry within it; here the pair is
    // appconfig.publishers and header.
    _jspx_th_wmsform_getlocalestring_0.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_0.setObj("header");
    _jspx_th_wmsform_getlocalestring_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    return false;
  }

  /**
   * Renders the h4 heading text from the encoder-specific key group with obj name.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    _jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_1.setPage("appconfig.publishers.encoders.gocoder");
    _jspx_th_wmsform_getlocalestring_1.setObj("name");
    _jspx_th_wmsform_getlocalestring_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    return false;
  }

  /**
   * Renders the lead paragraph text beside the artwork image from entry description1.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    _jspx_th_wmsform_getlocalestring_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_2.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_2.setObj("description1");
    _jspx_th_wmsform_getlocalestring_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    return false;
  }

  /**
   * Renders the configure section heading from entry headerConfigure.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_3 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_3);
    _jspx_th_wmsform_getlocalestring_3.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_3.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_3.setObj("headerConfigure");
    _jspx_th_wmsform_getlocalestring_3.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_3);
    return false;
  }

  /**
   * Renders the first paragraph under the configure heading from entry description4.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_4(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_4 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_4);
    _jspx_th_wmsform_getlocalestring_4.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_4.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_4.setObj("description4");
    _jspx_th_wmsform_getlocalestring_4.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_4);
    return false;
  }

  /**
   * Renders the step text written just before the input row, keyed under the encoders group of
   * appconfig.publishers.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_5(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_5 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_5);
    _jspx_th_wmsform_getlocalestring_5.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_5.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_5.setObj("encoders.teradek.step1");
    _jspx_th_wmsform_getlocalestring_5.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_5);
    return false;
  }

  /**
   * Renders the required host server input with the editproperty tag file, in a col-md-4 column
   * with the form-control class.
   */
  private boolean _jspx_meth_wmsform_editproperty_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_0 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_0);
    _jspx_th_wmsform_editproperty_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_0.setPage("appconfig.publishers.encoders");
    _jspx_th_wmsform_editproperty_0.setObj("hostServer");
    _jspx_th_wmsform_editproperty_0.setCssSize("col-md-4");
    _jspx_th_wmsform_editproperty_0.setCssClass("form-control");
    // required is passed as the string "true" and not as a boolean.
    _jspx_th_wmsform_editproperty_0.setRequired("true");
    _jspx_th_wmsform_editproperty_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_0);
    return false;
  }

  /**
   * Renders the required host port input; validateHostPort later checks the value for numeric form
   * and range.
   */
  private boolean _jspx_meth_wmsform_editproperty_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_1 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_1);
    _jspx_th_wmsform_editproperty_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_1.setPage("appconfig.publishers.encoders");
    _jspx_th_wmsform_editproperty_1.setObj("hostPort");
    _jspx_th_wmsform_editproperty_1.setCssSize("col-md-4");
    _jspx_th_wmsform_editproperty_1.setCssClass("form-control");
    _jspx_th_wmsform_editproperty_1.setRequired("true");
    _jspx_th_wmsform_editproperty_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_1);
    return false;
  }

  /**
   * Renders the required stream name input that validateStreamName and the URL builder read.
   */
  private boolean _jspx_meth_wmsform_editproperty_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_2 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_2);
    _jspx_th_wmsform_editproperty_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_2.setPage("appconfig.publishers.encoders");
    _jspx_th_wmsform_editproperty_2.setObj("streamName");
    _jspx_th_wmsform_editproperty_2.setCssSize("col-md-4");
    _jspx_th_wmsform_editproperty_2.setCssClass("form-control");
    _jspx_th_wmsform_editproperty_2.setRequired("true");
    _jspx_th_wmsform_editproperty_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_2);
    return false;
  }

  /**
   * Renders the publishUser dropdown without a required flag; the URL builder adds publishUser
   * only when the selected value is defined and not blank.
   */
  private boolean _jspx_meth_wmsform_editpropertydropdown_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_wmsform_editpropertydropdown_0 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertydropdown_0);
    _jspx_th_wmsform_editpropertydropdown_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertydropdown_0.setPage("appconfig.publishers.encoders");
    _jspx_th_wmsform_editpropertydropdown_0.setObj("publishUser");
    _jspx_th_wmsform_editpropertydropdown_0.setCssSize("col-md-4");
    _jspx_th_wmsform_editpropertydropdown_0.setCssClass("form-control");
    _jspx_th_wmsform_editpropertydropdown_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertydropdown_0);
    return false;
  }

  private boolean _jspx_meth_wmsform_getlocalestring_6(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_6 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_6);
    _jspx_th_wmsform_getlocalestring_6.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_6.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_6.setObj("headerEmail");
    _jspx_th_wmsform_getlocalestring_6.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_6);
    return false;
  }

  private boolean _jspx_meth_wmsform_getlocalestring_7(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_7 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_7);
    _jspx_th_wmsform_getlocalestring_7.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_7.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_7.setObj("description2");
    _jspx_th_wmsform_getlocalestring_7.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_7);
    return false;
  }

  /**
   * Renders the email button label with a pooled JSTL MessageTag for key common.email, resolved
   * against the current localization context.
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(null);
    _jspx_th_fmt_message_0.setKey("common.email");
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    // The handler goes back to the pool on both the SKIP_PAGE return and the normal return.
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.reuse(_jspx_th_fmt_message_0);
      return true;
    }
    _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Renders the help text below the email input group from entry tableFooter.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_8(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_8 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_8);
    _jspx_th_wmsform_getlocalestring_8.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_8.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_8.setObj("tableFooter");
    _jspx_th_wmsform_getlocalestring_8.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_8);
    return false;
  }

  /**
   * Renders the closing paragraph of the page body from entry tableMessage.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_9(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_9 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_9);
    _jspx_th_wmsform_getlocalestring_9.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_9.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_9.setObj("tableMessage");
    _jspx_th_wmsform_getlocalestring_9.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_9);
    return false;
  }

  /**
   * Runs inside the emailSubject c:set. setParent links this handler to the SetTag, and its output
   * goes into the body buffer that _jspService pushed, becoming the variable's value.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_10(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_10 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_10);
    _jspx_th_wmsform_getlocalestring_10.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_10.setParent(_jspx_th_c_set_0);
    _jspx_th_wmsform_getlocalestring_10.setPage("appconfig.publishers");
    // The email.subject entry becomes the mailto subject after the browser encodes it.
    _jspx_th_wmsform_getlocalestring_10.setObj("email.subject");
    _jspx_th_wmsform_getlocalestring_10.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_10);
    return false;
  }

  /**
   * Runs inside the emailMessage c:set, so the email.message entry is captured as the opening text
   * of the email body.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_11(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_1, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_11 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_11);
    _jspx_th_wmsform_getlocalestring_11.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_11.setParent(_jspx_th_c_set_1);
    _jspx_th_wmsform_getlocalestring_11.setPage("appconfig.publishers");
    _jspx_th_wmsform_getlocalestring_11.setObj("email.message");
    _jspx_th_wmsform_getlocalestring_11.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_11);
    return false;
  }

  /**
   * Runs inside the dupStreamFileNameError c:set and captures the StreamFileName.dup entry from
   * the common key group.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_12(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_2, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_12 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_12);
    _jspx_th_wmsform_getlocalestring_12.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_12.setParent(_jspx_th_c_set_2);
    _jspx_th_wmsform_getlocalestring_12.setPage("common");
    _jspx_th_wmsform_getlocalestring_12.setObj("StreamFileName.dup");
    _jspx_th_wmsform_getlocalestring_12.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_12);
    return false;
  }

  /**
   * Runs inside the blankFieldError c:set and captures the emptyField entry, which the three
   * validators share.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_13(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_3, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_13 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_13);
    _jspx_th_wmsform_getlocalestring_13.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_13.setParent(_jspx_th_c_set_3);
    _jspx_th_wmsform_getlocalestring_13.setPage("common");
    _jspx_th_wmsform_getlocalestring_13.setObj("emptyField");
    _jspx_th_wmsform_getlocalestring_13.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_13);
    return false;
  }

  /**
   * Runs inside the invalidNameError c:set and captures the invalidFileName entry used by
   * validateStreamName.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_14(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_4, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_14 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_14);
    _jspx_th_wmsform_getlocalestring_14.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_14.setParent(_jspx_th_c_set_4);
    _jspx_th_wmsform_getlocalestring_14.setPage("common");
    _jspx_th_wmsform_getlocalestring_14.setObj("invalidFileName");
    _jspx_th_wmsform_getlocalestring_14.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_14);
    return false;
  }

  /**
   * Runs inside the invalidNameLengthError c:set and captures the invalidFileNameLength entry.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_15(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_5, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_15 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_15);
    _jspx_th_wmsform_getlocalestring_15.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_15.setParent(_jspx_th_c_set_5);
    _jspx_th_wmsform_getlocalestring_15.setPage("common");
    _jspx_th_wmsform_getlocalestring_15.setObj("invalidFileNameLength");
    _jspx_th_wmsform_getlocalestring_15.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_15);
    return false;
  }

  /**
   * Runs inside the notANumberError c:set and captures the invalidNumber entry shown for
   * non-numeric port text.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_16(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_6, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_16 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_16);
    _jspx_th_wmsform_getlocalestring_16.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_16.setParent(_jspx_th_c_set_6);
    _jspx_th_wmsform_getlocalestring_16.setPage("common");
    _jspx_th_wmsform_getlocalestring_16.setObj("invalidNumber");
    _jspx_th_wmsform_getlocalestring_16.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_16);
    return false;
  }

  /**
   * Runs inside the invalidPortRangeError c:set and captures the port.error entry shown when the
   * port falls outside 1 to 65535.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_17(javax.servlet.jsp.tagext.JspTag _jspx_th_c_set_7, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_17 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_17);
    _jspx_th_wmsform_getlocalestring_17.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_17.setParent(_jspx_th_c_set_7);
    _jspx_th_wmsform_getlocalestring_17.setPage("common");
    _jspx_th_wmsform_getlocalestring_17.setObj("port.error");
    _jspx_th_wmsform_getlocalestring_17.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_17);
    return false;
  }
}
