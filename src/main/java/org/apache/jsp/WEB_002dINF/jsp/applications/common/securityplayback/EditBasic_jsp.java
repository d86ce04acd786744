/*
 * Renders an HTML edit form for an application's playback security settings and returns it as a
 * page fragment. The fragment holds hidden fields, save and cancel buttons at top and bottom, a
 * radio list for secureTokenState with shared-secret and hashing fields, a restricted-IP radio
 * list with its IP list field, and an inline script that enables or disables those fields in the
 * browser. _jspService writes the markup in a fixed order and calls one private helper per tag. A
 * helper returns true when its tag ends with SKIP_PAGE, and _jspService then stops writing. The
 * queryParam page variable is set first because both cancel buttons read it, and the classic tag
 * handlers come from pools that _jspInit creates and _jspDestroy releases.
 */
package org.apache.jsp.WEB_002dINF.jsp.applications.common.securityplayback;

import org.apache.jasper.runtime.PageContextImpl;

public final class EditBasic_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Binds the EL function wmsutil:urlEncode to TaglibUtils.urlEncode(String). Only
   * _jspx_meth_c_set_0 passes this mapper when it builds queryParam; the button expressions pass
   * null because they call no functions.
   */
  private static org.apache.jasper.runtime.ProtectedFunctionMapper _jspx_fnmap_0 = org.apache.jasper.runtime.ProtectedFunctionMapper.getMapForFunction("wmsutil:urlEncode", com.lanteza.util.TaglibUtils.class, "urlEncode", new Class[] {java.lang.String.class});

  /**
   * Shared across all requests; it hands out a PageContext for each request in _jspService and
   * supplies the application context whose ExpressionFactory _jspInit stores.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Included page and tag files this page is built from. The initial capacity of 15 matches the 15
   * entries added below, and getDependants returns this same list.
   */
  private static java.util.List<String> _jspx_dependants = new java.util.ArrayList<String>(15);

  static {
    _jspx_dependants.add("/WEB-INF/jsp/taglibs.jsp");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonsave.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertycheckbox.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertyradiolist.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvaluearray.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertydropdown.tag");
  }

  /**
   * Pools of reusable classic tag handlers, one per tag and attribute set. Helpers take a handler
   * with get and hand it back with reuse. The wmsform tag files are created fresh with new on each
   * use and are never pooled.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_set_var;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_form_hidden_path;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_if_test;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_fmt_message_key;

  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Looked up from a servlet-context attribute in _jspInit and passed to
   * AnnotationHelper.postConstruct and preDestroy around every wmsform tag-file instance.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Returns the list of page and tag files that the container compares against this class to
   * decide whether the page must be rebuilt.
   */
  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request and creates the four handler pools that the helper methods draw
   * from. A helper called before this runs would find its pool null.
   */
  public void _jspInit() {
    _jspx_tagPool_c_set_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_form_hidden_path = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_if_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_fmt_message_key = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases every pooled handler when the servlet is taken out of service. No request may run
   * after this, because the pools are then empty.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_set_var.release();
    _jspx_tagPool_form_hidden_path.release();
    _jspx_tagPool_c_if_test.release();
    _jspx_tagPool_fmt_message_key.release();
  }

  /**
   * Writes the whole fragment for one request. Each helper call is guarded, so a tag that ends
   * with SKIP_PAGE stops all later output, and the finally block still releases the page context.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context is created, so the writer that
      // getPageContext opens already carries it.
      response.setContentType("text/html");
      // Requests a session-enabled context with an 8192-character buffer that autoflushes. The
      // buffer is what lets the catch block discard partial output when an error occurs.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n\n\n\n");
      out.write('\n');
      // Must run before both cancel buttons, because their onClick expressions read the queryParam
      // variable that this tag stores in page scope.
      if (_jspx_meth_c_set_0(_jspx_page_context))
        return;
      out.write("\n\n");
      out.write("<p><strong>*</strong> = Required field</p>\n");
      out.write("<fieldset>\t\n\t");
      // The five hidden inputs are bound by Spring to the properties vhost, uiAppName, uiAppType,
      // section and version, so those values travel back with the posted form.
      if (_jspx_meth_form_hidden_0(_jspx_page_context))
        return;
      out.write('\t');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_form_hidden_1(_jspx_page_context))
        return;
      out.write('\t');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_form_hidden_2(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_form_hidden_3(_jspx_page_context))
        return;
      out.write('\t');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_form_hidden_4(_jspx_page_context))
        return;
      out.write("\n\n    <p>");
      // The save and cancel pair is written here and again at the bottom of the fieldset, with
      // identical onClick expressions.
      if (_jspx_meth_wmsform_buttonsave_0(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_buttoncancel_0(_jspx_page_context))
        return;
      out.write("</p>\n\t");
      // Adds a label and the requireSecureRTMPConnection checkbox only for the live-type
      // applications that the helper's test names.
      if (_jspx_meth_c_if_0(_jspx_page_context))
        return;
      // The label is written as its own element, and the radio list that follows is told not to
      // show a title, so the caption appears once.
      out.write("\n\n\t   \t<label class=\"control-label\">");
      if (_jspx_meth_wmsform_getlocalestring_1(_jspx_page_context))
        return;
      out.write("</label>\n\t    ");
      if (_jspx_meth_wmsform_editpropertyradiolist_0(_jspx_page_context))
        return;
      out.write("\n\t<div class=\"well\">\n\t\t");
      if (_jspx_meth_wmsform_editproperty_0(_jspx_page_context))
        return;
      // The button's value comes from the fmt:message helper, and its click handler
      // setSharedSecret is defined in the script written at the end.
      out.write("\n\t\t<div>\n\t\t\t<input type=\"button\" name=\"sharedSecretBtn\" id=\"sharedSecretBtn\" class=\"btn btn-default\" value=\"");
      if (_jspx_meth_fmt_message_0(_jspx_page_context))
        return;
      out.write("\" onClick=\"setSharedSecret()\">\n\t\t</div>\n\t</div>\n\t");
      if (_jspx_meth_wmsform_editpropertydropdown_0(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_editpropertycheckbox_1(_jspx_page_context))
        return;
      out.write(' ');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_editpropertycheckbox_2(_jspx_page_context))
        return;
      out.write(' ');
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_editproperty_1(_jspx_page_context))
        return;
      out.write("\n\t\n   \t<label class=\"control-label\">");
      if (_jspx_meth_wmsform_getlocalestring_2(_jspx_page_context))
        return;
      out.write("</label>\n    ");
      if (_jspx_meth_wmsform_editpropertyradiolist_1(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_editproperty_2(_jspx_page_context))
        return;
      out.write("\n    <p>");
      if (_jspx_meth_wmsform_buttonsave_1(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\t');
      if (_jspx_meth_wmsform_buttoncancel_1(_jspx_page_context))
        return;
      out.write("</p>\n");
      out.write("</fieldset>\n");
      // The script is written after the fieldset so the inputs it selects already exist when it
      // runs. The functions are declarations, so the calls below them work before their
      // definitions because JavaScript hoists declarations.
      out.write("<script>\n");
      // A click on any secureTokenState radio re-runs enableDisableControls.
      out.write("\tvar state = $(\"[name='secureTokenState']\");\n");
      out.write("\tfor(var i=0; i< state.length; i++) \n");
      out.write("\t{\n");
      out.write("\t\tstate[i].onclick = secureTokenStateChanged;\n");
      out.write("\t}\n");
      out.write("\t\n");
      // Sets the initial enabled state from the values the form was rendered with, before the user
      // clicks anything.
      out.write("\tenableDisableControls();\n");
      out.write("\tsetRestrictedPlaybackIpListDisabled();\n");
      out.write("\t\n");
      // Every restrictedPlaybackIp radio re-checks whether the IP list should be editable.
      out.write("\tvar radios = $(\"[name='restrictedPlaybackIp']\");\n");
      out.write("\tfor(var i=0; i< radios.length; i++) \n");
      out.write("\t{\n");
      out.write("\t    radios[i].onclick = setRestrictedPlaybackIpListDisabled;\n");
      out.write("\t}\n");
      out.write("\n");
      out.write("\tfunction secureTokenStateChanged()\n");
      out.write("\t{\n");
      out.write("\t\tenableDisableControls();\n");
      out.write("\t}\n");
      out.write("\t\n");
      // Chooses by the position of the checked secureTokenState radio. The first radio enables
      // every token field. The second enables only the shared secret, its button and the version
      // field, and disables hashing, the TEA and client-IP checkboxes and the prefix. When neither
      // is checked, it disables the secret and hashing fields and empties sharedSecret.
      out.write("\tfunction enableDisableControls()\n");
      out.write("\t{\n");
      out.write("\t\tvar state = $(\"[name='secureTokenState']\");\n");
      out.write("\t\tif (state[0].checked)\n");
      out.write("\t\t{\n");
      out.write("\t\t\t$('#sharedSecretBtn, #sharedSecret, #useSecureTokenVersion21').removeAttr('disabled');\n");
      out.write("\t\t\t$('#hashAlgorithm, #useTEAForRTMP1, #useClientIPInHash1, #queryParameterPrefix').removeAttr('disabled');\n");
      out.write("\t\t}\n");
      out.write("\t\telse if (state[1].checked)\n");
      out.write("\t\t{\n");
      out.write("\t\t\t$('#sharedSecretBtn, #sharedSecret, #useSecureTokenVersion21').removeAttr('disabled');\n");
      out.write("\t\t\t$('#hashAlgorithm, #useTEAForRTMP1, #useClientIPInHash1, #queryParameterPrefix').attr('disabled', true);\n");
      out.write("\t\t}\n");
      out.write("\t\telse\n");
      out.write("\t\t{\n");
      out.write("\t\t\t$('#sharedSecretBtn, #sharedSecret, #hashAlgorithm, #useTEAForRTMP1, #useClientIPInHash1, #queryParameterPrefix').attr('disabled', true);\n");
      // Emptying the shared secret here means a disabled token setting shows no stale secret.
      // Browsers also omit disabled inputs when a form is submitted.
      out.write("\t\t\t$('#sharedSecret').val(\"\");\n");
      out.write("\t\t}\n");
      out.write("\t}\n");
      out.write("\n");
      // Fills the sharedSecret field with the value that genSharedSecret returns for the argument
      // 16.
      out.write("\tfunction setSharedSecret()\n");
      out.write("\t{\n");
      out.write("\t\t$('#sharedSecret').val(genSharedSecret(16));\n");
      out.write("\t}\n");
      out.write("\t\n");
      // Tests only the first element with id restrictedPlaybackIp. When it is checked, the IP list
      // is disabled and emptied; otherwise the list becomes editable again.
      out.write("  \tfunction setRestrictedPlaybackIpListDisabled()\n");
      out.write("\t{\n");
      out.write("\t\tif ($('#restrictedPlaybackIp').get(0).checked)\n");
      out.write("\t\t{\n");
      out.write("\t\t\t$('#restrictedPlaybackIpList').attr('disabled', true);\n");
      out.write("\t\t\t$('#restrictedPlaybackIpList').val(\"\");\n");
      out.write("\t\t}\n");
      out.write("\t\telse \n");
      out.write("\t\t{\n");
      out.write("\t\t\t$('#restrictedPlaybackIpList').removeAttr('disabled');\n");
      out.write("\t\t}\n");
      out.write("\t}\n");
      out.write("</script>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException means a tag deliberately ended the page, so it is not treated as an
      // error. Any other throwable discards buffered output and goes to the container's error
      // handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            // If clearing the buffer fails with an IOException, the exception is ignored so that
            // handlePageException still runs.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on normal completion, on an early return after SKIP_PAGE and on errors, so each
      // request's context is always released.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Stores the URL query string appName=…&vhost=… in the page variable queryParam. For appName
   * live and vhost vh1, the cancel buttons receive appName=live&vhost=vh1 around the surrounding
   * body whitespace. Returns true only when the tag ends with SKIP_PAGE.
   */
  private boolean _jspx_meth_c_set_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:set
    final org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_0 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_set_0.setPageContext(_jspx_page_context);
    _jspx_th_c_set_0.setParent(null);
    _jspx_th_c_set_0.setVar("queryParam");
    int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
    // When the tag asks for a buffered body, pushBody swaps in a BodyContent writer, so the text
    // written in the loop goes into the tag and not onto the page.
    if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_set_0.doInitBody();
      }
      // The body is written again only while doAfterBody returns EVAL_BODY_AGAIN.
      do {
        out.write("\n\tappName=");
        // Each value goes through the mapped urlEncode function before it is joined with the
        // literal appName= and &vhost= text.
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(appName)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
        out.write("&vhost=");
        out.write((java.lang.String) PageContextImpl.proprietaryEvaluate("${wmsutil:urlEncode(vhost)}", java.lang.String.class, _jspx_page_context, _jspx_fnmap_0, false));
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Restores the page writer that pushBody replaced. It is skipped when the body was included
      // directly, because nothing was pushed in that case.
      if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      // The handler goes back to the pool on both exits so the next use can take it.
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
      return true;
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_0);
    return false;
  }

  /**
   * Writes a hidden input bound to vhost. HiddenInputTag gets try/catch/finally handling, so
   * doFinally and the return to the pool run even on the early SKIP_PAGE return. The push-body
   * counter stays 0 because this tag has no body.
   */
  private boolean _jspx_meth_form_hidden_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    final org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_0 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_0.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_0.setParent(null);
    _jspx_th_form_hidden_0.setPath("vhost");
    int[] _jspx_push_body_count_form_hidden_0 = new int[] { 0 };
    try {
      _jspx_th_form_hidden_0.doStartTag();
      if (_jspx_th_form_hidden_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (Throwable _jspx_exception) {
      // Pops any body writers pushed before the failure (none here), then lets the tag's doCatch
      // handle or rethrow the exception.
      while (_jspx_push_body_count_form_hidden_0[0]-- > 0)
        _jspx_page_context.popBody();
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
  private boolean _jspx_meth_form_hidden_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    final org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_1 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_1.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_1.setParent(null);
    _jspx_th_form_hidden_1.setPath("uiAppName");
    int[] _jspx_push_body_count_form_hidden_1 = new int[] { 0 };
    try {
      _jspx_th_form_hidden_1.doStartTag();
      if (_jspx_th_form_hidden_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_1[0]-- > 0)
        _jspx_page_context.popBody();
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
  private boolean _jspx_meth_form_hidden_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    final org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_2 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_2.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_2.setParent(null);
    _jspx_th_form_hidden_2.setPath("uiAppType");
    int[] _jspx_push_body_count_form_hidden_2 = new int[] { 0 };
    try {
      _jspx_th_form_hidden_2.doStartTag();
      if (_jspx_th_form_hidden_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_2[0]-- > 0)
        _jspx_page_context.popBody();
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
  private boolean _jspx_meth_form_hidden_3(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    final org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_3 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_3.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_3.setParent(null);
    _jspx_th_form_hidden_3.setPath("section");
    int[] _jspx_push_body_count_form_hidden_3 = new int[] { 0 };
    try {
      _jspx_th_form_hidden_3.doStartTag();
      if (_jspx_th_form_hidden_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_3[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_hidden_3.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_3.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_3);
    }
    return false;
  }

  /**
   * Same pattern, bound to version.
   */
  private boolean _jspx_meth_form_hidden_4(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  form:hidden
    final org.springframework.web.servlet.tags.form.HiddenInputTag _jspx_th_form_hidden_4 = (org.springframework.web.servlet.tags.form.HiddenInputTag) _jspx_tagPool_form_hidden_path.get(org.springframework.web.servlet.tags.form.HiddenInputTag.class);
    _jspx_th_form_hidden_4.setPageContext(_jspx_page_context);
    _jspx_th_form_hidden_4.setParent(null);
    _jspx_th_form_hidden_4.setPath("version");
    int[] _jspx_push_body_count_form_hidden_4 = new int[] { 0 };
    try {
      _jspx_th_form_hidden_4.doStartTag();
      if (_jspx_th_form_hidden_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } catch (Throwable _jspx_exception) {
      while (_jspx_push_body_count_form_hidden_4[0]-- > 0)
        _jspx_page_context.popBody();
      _jspx_th_form_hidden_4.doCatch(_jspx_exception);
    } finally {
      _jspx_th_form_hidden_4.doFinally();
      _jspx_tagPool_form_hidden_path.reuse(_jspx_th_form_hidden_4);
    }
    return false;
  }

  /**
   * Creates a new save-button tag-file instance for each use. Its onClick is built from appType:
   * for appType live it becomes
   * javascript:postAJAXForm('applications/live/securityplayback/edit.htm',''). It always returns
   * false, because a tag file that wants to stop the page throws SkipPageException instead, and
   * _jspService catches that.
   */
  private boolean _jspx_meth_wmsform_buttonsave_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonsave
    final org.apache.jsp.tag.web.wmsform.buttonsave_tag _jspx_th_wmsform_buttonsave_0 = new org.apache.jsp.tag.web.wmsform.buttonsave_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonsave_0);
    _jspx_th_wmsform_buttonsave_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonsave_0.setOnClick((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("javascript:postAJAXForm('applications/${appType}/securityplayback/edit.htm','')", java.lang.String.class, _jspx_page_context, null, false));
    _jspx_th_wmsform_buttonsave_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonsave_0);
    return false;
  }

  /**
   * The cancel button reloads the view page with the query string from queryParam. For appType
   * live and queryParam appName=live&vhost=vh1, the call becomes
   * loadAjaxMainContent('applications/live/securityplayback/view.htm','appName=live&vhost=vh1').
   * If the c:set helper had not run first, the second argument would be empty.
   */
  private boolean _jspx_meth_wmsform_buttoncancel_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttoncancel
    final org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_buttoncancel_0 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_0);
    _jspx_th_wmsform_buttoncancel_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttoncancel_0.setOnClick((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("javascript:loadAjaxMainContent('applications/${appType}/securityplayback/view.htm','${queryParam}')", java.lang.String.class, _jspx_page_context, null, false));
    _jspx_th_wmsform_buttoncancel_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_0);
    return false;
  }

  /**
   * The test is true only when appType is exactly live, liveedge or livehttporigin. For appType
   * vod, doStartTag returns SKIP_BODY and no label or checkbox is written. The IfTag is passed to
   * the nested helpers as their parent, and a true result from either of them ends the page.
   */
  private boolean _jspx_meth_c_if_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:if
    final org.apache.taglibs.standard.tag.rt.core.IfTag _jspx_th_c_if_0 = (org.apache.taglibs.standard.tag.rt.core.IfTag) _jspx_tagPool_c_if_test.get(org.apache.taglibs.standard.tag.rt.core.IfTag.class);
    _jspx_th_c_if_0.setPageContext(_jspx_page_context);
    _jspx_th_c_if_0.setParent(null);
    _jspx_th_c_if_0.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${appType =='live' or appType=='liveedge' or appType=='livehttporigin'}", java.lang.Boolean.class, _jspx_page_context, null, false)).booleanValue());
    int _jspx_eval_c_if_0 = _jspx_th_c_if_0.doStartTag();
    if (_jspx_eval_c_if_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      do {
        out.write("\n\t\t<label class=\"control-label\">");
        if (_jspx_meth_wmsform_getlocalestring_0(_jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write("</label>\n\t\t");
        if (_jspx_meth_wmsform_editpropertycheckbox_0(_jspx_th_c_if_0, _jspx_page_context))
          return true;
        out.write(' ');
        out.write('\n');
        out.write('\t');
        // The body repeats only if doAfterBody returns EVAL_BODY_AGAIN. The IfTag is still
        // returned to its pool on both exits below.
        int evalDoAfterBody = _jspx_th_c_if_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
    }
    if (_jspx_th_c_if_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
      return true;
    }
    _jspx_tagPool_c_if_test.reuse(_jspx_th_c_if_0);
    return false;
  }

  /**
   * Writes the caption for the conditional checkbox from the appconfig page key options, not from
   * the securityplayback key used elsewhere. Its parent is the enclosing IfTag.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    _jspx_th_wmsform_getlocalestring_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_0.setParent(_jspx_th_c_if_0);
    _jspx_th_wmsform_getlocalestring_0.setPage("appconfig");
    _jspx_th_wmsform_getlocalestring_0.setObj("options");
    _jspx_th_wmsform_getlocalestring_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_0);
    return false;
  }

  /**
   * Checkbox for requireSecureRTMPConnection, written only inside the live-type condition. Like
   * every wmsform helper, it returns false.
   */
  private boolean _jspx_meth_wmsform_editpropertycheckbox_0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_if_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    final org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_editpropertycheckbox_0 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_0);
    _jspx_th_wmsform_editpropertycheckbox_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertycheckbox_0.setParent(_jspx_th_c_if_0);
    _jspx_th_wmsform_editpropertycheckbox_0.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertycheckbox_0.setObj("requireSecureRTMPConnection");
    _jspx_th_wmsform_editpropertycheckbox_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_0);
    return false;
  }

  /**
   * Caption text for the secureTokenState radio list that follows it.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_1 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    _jspx_th_wmsform_getlocalestring_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_1.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_getlocalestring_1.setObj("secureTokenState");
    _jspx_th_wmsform_getlocalestring_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_1);
    return false;
  }

  /**
   * Radio list for secureTokenState. The script decides what to enable from the order of these
   * radios, so the first and second options must keep their positions.
   */
  private boolean _jspx_meth_wmsform_editpropertyradiolist_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertyradiolist
    final org.apache.jsp.tag.web.wmsform.editpropertyradiolist_tag _jspx_th_wmsform_editpropertyradiolist_0 = new org.apache.jsp.tag.web.wmsform.editpropertyradiolist_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertyradiolist_0);
    _jspx_th_wmsform_editpropertyradiolist_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertyradiolist_0.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertyradiolist_0.setObj("secureTokenState");
    _jspx_th_wmsform_editpropertyradiolist_0.setShowTitle("false");
    _jspx_th_wmsform_editpropertyradiolist_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertyradiolist_0);
    return false;
  }

  /**
   * Text field for sharedSecret at col-md-6 width. The script fills it from the generate button
   * and empties it when neither token radio is checked.
   */
  private boolean _jspx_meth_wmsform_editproperty_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    final org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_0 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_0);
    _jspx_th_wmsform_editproperty_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_0.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editproperty_0.setObj("sharedSecret");
    _jspx_th_wmsform_editproperty_0.setCssSize("col-md-6");
    _jspx_th_wmsform_editproperty_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_0);
    return false;
  }

  /**
   * Writes the localized text for key common.generateSharedSecret straight into the button's value
   * attribute. This handler is pooled like the other classic tags and returns true only on
   * SKIP_PAGE.
   */
  private boolean _jspx_meth_fmt_message_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    final org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) _jspx_tagPool_fmt_message_key.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    _jspx_th_fmt_message_0.setParent(null);
    _jspx_th_fmt_message_0.setKey("common.generateSharedSecret");
    _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
      return true;
    }
    _jspx_tagPool_fmt_message_key.reuse(_jspx_th_fmt_message_0);
    return false;
  }

  /**
   * Dropdown for hashAlgorithm at col-md-3 width. The script disables it unless the first token
   * radio is checked.
   */
  private boolean _jspx_meth_wmsform_editpropertydropdown_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertydropdown
    final org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_wmsform_editpropertydropdown_0 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertydropdown_0);
    _jspx_th_wmsform_editpropertydropdown_0.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertydropdown_0.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertydropdown_0.setObj("hashAlgorithm");
    _jspx_th_wmsform_editpropertydropdown_0.setCssSize("col-md-3");
    _jspx_th_wmsform_editpropertydropdown_0.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertydropdown_0);
    return false;
  }

  /**
   * Checkbox for useTEAForRTMP. The script addresses it as useTEAForRTMP1 and enables it only for
   * the first token radio.
   */
  private boolean _jspx_meth_wmsform_editpropertycheckbox_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    final org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_editpropertycheckbox_1 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_1);
    _jspx_th_wmsform_editpropertycheckbox_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertycheckbox_1.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertycheckbox_1.setObj("useTEAForRTMP");
    _jspx_th_wmsform_editpropertycheckbox_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_1);
    return false;
  }

  /**
   * Checkbox for useClientIPInHash. The script addresses it as useClientIPInHash1 and enables it
   * only for the first token radio.
   */
  private boolean _jspx_meth_wmsform_editpropertycheckbox_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertycheckbox
    final org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag _jspx_th_wmsform_editpropertycheckbox_2 = new org.apache.jsp.tag.web.wmsform.editpropertycheckbox_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_2);
    _jspx_th_wmsform_editpropertycheckbox_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertycheckbox_2.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertycheckbox_2.setObj("useClientIPInHash");
    _jspx_th_wmsform_editpropertycheckbox_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertycheckbox_2);
    return false;
  }

  /**
   * Text field for queryParameterPrefix at col-md-6 width, enabled by the script only for the
   * first token radio.
   */
  private boolean _jspx_meth_wmsform_editproperty_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    final org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_1 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_1);
    _jspx_th_wmsform_editproperty_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_1.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editproperty_1.setObj("queryParameterPrefix");
    _jspx_th_wmsform_editproperty_1.setCssSize("col-md-6");
    _jspx_th_wmsform_editproperty_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_1);
    return false;
  }

  /**
   * Caption text for the restrictedPlaybackIp radio list that follows it.
   */
  private boolean _jspx_meth_wmsform_getlocalestring_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:getlocalestring
    final org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_wmsform_getlocalestring_2 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    _jspx_th_wmsform_getlocalestring_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_getlocalestring_2.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_getlocalestring_2.setObj("restrictedPlaybackIp");
    _jspx_th_wmsform_getlocalestring_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_getlocalestring_2);
    return false;
  }

  /**
   * Radio list for restrictedPlaybackIp. When the option with id restrictedPlaybackIp is checked,
   * the script disables and clears the IP list.
   */
  private boolean _jspx_meth_wmsform_editpropertyradiolist_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editpropertyradiolist
    final org.apache.jsp.tag.web.wmsform.editpropertyradiolist_tag _jspx_th_wmsform_editpropertyradiolist_1 = new org.apache.jsp.tag.web.wmsform.editpropertyradiolist_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertyradiolist_1);
    _jspx_th_wmsform_editpropertyradiolist_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editpropertyradiolist_1.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editpropertyradiolist_1.setObj("restrictedPlaybackIp");
    _jspx_th_wmsform_editpropertyradiolist_1.setShowTitle("false");
    _jspx_th_wmsform_editpropertyradiolist_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editpropertyradiolist_1);
    return false;
  }

  /**
   * Field for restrictedPlaybackIpList. Here showTitle is given as no, where the radio lists pass
   * false, and each value goes to the tag as written.
   */
  private boolean _jspx_meth_wmsform_editproperty_2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:editproperty
    final org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_wmsform_editproperty_2 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_2);
    _jspx_th_wmsform_editproperty_2.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_editproperty_2.setPage("appconfig.securityplayback");
    _jspx_th_wmsform_editproperty_2.setObj("restrictedPlaybackIpList");
    _jspx_th_wmsform_editproperty_2.setShowTitle("no");
    _jspx_th_wmsform_editproperty_2.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_editproperty_2);
    return false;
  }

  /**
   * Bottom save button with the same appType-based onClick as the top one.
   */
  private boolean _jspx_meth_wmsform_buttonsave_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttonsave
    final org.apache.jsp.tag.web.wmsform.buttonsave_tag _jspx_th_wmsform_buttonsave_1 = new org.apache.jsp.tag.web.wmsform.buttonsave_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttonsave_1);
    _jspx_th_wmsform_buttonsave_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttonsave_1.setOnClick((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("javascript:postAJAXForm('applications/${appType}/securityplayback/edit.htm','')", java.lang.String.class, _jspx_page_context, null, false));
    _jspx_th_wmsform_buttonsave_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttonsave_1);
    return false;
  }

  /**
   * Bottom cancel button with the same onClick as the top one. It also depends on queryParam being
   * set at the start of _jspService.
   */
  private boolean _jspx_meth_wmsform_buttoncancel_1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  wmsform:buttoncancel
    final org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_wmsform_buttoncancel_1 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    org.apache.jasper.runtime.AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_1);
    _jspx_th_wmsform_buttoncancel_1.setJspContext(_jspx_page_context);
    _jspx_th_wmsform_buttoncancel_1.setOnClick((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("javascript:loadAjaxMainContent('applications/${appType}/securityplayback/view.htm','${queryParam}')", java.lang.String.class, _jspx_page_context, null, false));
    _jspx_th_wmsform_buttoncancel_1.doTag();
    org.apache.jasper.runtime.AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_wmsform_buttoncancel_1);
    return false;
  }
}
