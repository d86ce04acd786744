package org.apache.jsp.tag.web.wmsdialog;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.jasper.runtime.AnnotationHelper;

/**
 * Tag handler that renders the "add advanced property" modal dialog, the localized error texts it
 * shows, and the client-side script that checks the form and adds the new entry to the properties
 * table.
 */
public final class addadvanced_tag extends 
javax.servlet.jsp.tagext.SimpleTagSupport
 implements org.apache.jasper.runtime.JspSourceDependent {

  
  private static final JspFactory _jspxFactory =
          JspFactory.getDefaultFactory();

  /**
   * Paths of the tag files this handler depends on, returned by getDependants() so the container
   * can tell when any of them has changed.
   */
  private static java.util.List _jspx_dependants;

  static {
    // The capacity of 12 matches the twelve paths added below.
    _jspx_dependants = new java.util.ArrayList(12);
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocalestring.tag");
    _jspx_dependants.add("/WEB-INF/tags/re/mark.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editpropertydropdown.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getlocaletooltip.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/getctrlgroupclass.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvaluearray.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/objvalue.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/errors.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/warnings.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/editproperty.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttoncancel.tag");
    _jspx_dependants.add("/WEB-INF/tags/wmsform/buttonadd.tag");
  }

  private JspContext jspContext;
  private java.io.Writer _jspx_sout;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_set_var;
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  /**
   * Wraps the caller's context so this tag has its own page scope. The three null lists mean no
   * scripting variables are copied back to the caller at begin, nested or end.
   */
  public void setJspContext(JspContext ctx) {
    super.setJspContext(ctx);
    java.util.ArrayList _jspx_nested = null;
    java.util.ArrayList _jspx_at_begin = null;
    java.util.ArrayList _jspx_at_end = null;
    // setPage writes through this field, so the container must call setJspContext before any
    // attribute setter or setPage throws a NullPointerException.
    this.jspContext = new org.apache.jasper.runtime.JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
  }

  public JspContext getJspContext() {
    return this.jspContext;
  }
  private java.lang.String page ;
  public java.lang.String getPage(){
    return this.page;
  }

  /**
   * Keeps the attribute in the field and also exposes it as the page-scoped variable "page" for EL
   * in the body.
   */
  public void setPage(java.lang.String page ){
    this.page= page;
      jspContext.setAttribute("page", page);
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs at the start of every doTag and is paired with _jspDestroy in the finally block. The
   * c:set pool must exist before the c_set helpers run, and the annotation processor before any
   * nested tag is created.
   */
  private void _jspInit(ServletConfig config) {
    _jspx_tagPool_c_set_var = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(config);
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) config.getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  /**
   * Releases every pooled c:set handler. It runs once per doTag, matching the _jspInit call there.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_set_var.release();
  }

  /**
   * Writes the modal markup, the three localized messages and the script, in that order. Each
   * nested-tag helper returns true to stop rendering. The helpers shown here only return true when
   * a nested c:set body asks to skip.
   */
  public void doTag() throws JspException, java.io.IOException {
    // Assumes the context passed in is a PageContext. The wrapper built in setJspContext is one.
    PageContext _jspx_page_context = (PageContext)jspContext;
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
    // These two calls discard their results and only touch the session and servlet context.
    _jspx_page_context.getSession();
    _jspx_page_context.getServletContext();
    ServletConfig config = _jspx_page_context.getServletConfig();
    JspWriter out = jspContext.getOut();
    // Must come before the first helper call, since the helpers use the tag pool and annotation
    // processor it sets up.
    _jspInit(config);
    // Makes EL expressions evaluated during the body resolve against this tag's wrapped context
    // instead of the caller's.
    jspContext.getELContext().putContext(JspContext.class,jspContext);
    // A null page attribute is not written, so EL sees no "page" variable instead of a null one.
    if (getPage() != null ) {_jspx_page_context.setAttribute("page", getPage());}
    try {
      out.write("\n\n\n\n\n\n\n\n\n");
      out.write("<div id=\"addAdvancedModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"addAdvancedModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form id=\"newAdvancedForm\" class=\"form-modal\"> \n\t\t\t\t<fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:addAdvancedClose()\">x</button>\n\t\t\t\t\t<h4 id=\"addAdvancedModalLabel\" class=\"modal-title\">");
	        // The modal title comes from the "header" localized string.
	        if(_jspx_meth_getlocalestring_0(_jspx_page_context))
	          return;
	        out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_editpropertydropdown_1(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_editproperty_2(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_editpropertydropdown_3(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_editproperty_4(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t<div class=\"row\">\n\t\t\t\t\t\t<div class=\"col-md-8\">\n\t\t\t\t\t\t\t<div id=\"newAdvanced.error\" class=\"alert alert-danger\" style=\"display:none\"></div>\n\t\t\t\t\t\t</div>\n\t\t\t\t\t\t<div class=\"col-md-4\">\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_buttoncancel_5(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t\t\t\t");
	        if(_jspx_meth_buttonadd_6(_jspx_page_context))
	          return;
	        out.write("\n\t\t\t\t\t\t</div>\n\t\t\t\t\t</div>\n\t\t\t\t  </div>\n\t\t\t\t</fieldset>\n\t\t\t</form>\n\t\t</div>\n\t</div>\n</div>\n\n");
        // These three c:set calls must run before the script below. That script reads
        // AdvNameError, AdvNameDuplicate and AdvValueError, and it would get empty text if they
        // were not yet set.
        if(_jspx_meth_c_set_20(_jspx_page_context))
          return;
        out.write('\n');
        if(_jspx_meth_c_set_21(_jspx_page_context))
          return;
        out.write('\n');
        if(_jspx_meth_c_set_22(_jspx_page_context))
          return;
        // The script trims leading and trailing whitespace from name, path and value before
        // checking them. A value of only spaces therefore counts as empty.
        out.write("\n<script>\nfunction addAdvancedShow() {\n\t$(\"#newAdvanced.error\").html(\"\"); \n\t$(\"#newAdvanced.error\").hide();\n\t$(\"#advName\").val(\"\");\n\t$(\"#advValue\").val(\"\");\n\t$(\"#advPath\").prop(\"selectedIndex\",0);\n\t$(\"#advType\").prop(\"selectedIndex\",0);\n\t$(\"#advNameCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advNameErrorMsg\").html(\"\");\n\t$(\"#advNameErrorMsg\").hide();\n\t$(\"#advValueCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advValueErrorMsg\").html(\"\");\n\t$(\"#advValueErrorMsg\").hide();\n\n\t$('#addAdvancedModal').on('shown.bs.modal', function() {\n\t});\n\t$('#addAdvancedModal').modal('show');\t\n}\n\nfunction addAdvancedClose() {\n\t$('#addAdvancedModal').modal('hide');\n}\n\nfunction doAddAdvanced() {\n\t//need to check values\n\tvar ok=true;\n\t$(\"#advNameCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advNameErrorMsg\").html(\"\");\n\t$(\"#advNameErrorMsg\").hide();\n\t$(\"#advValueCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advValueErrorMsg\").html(\"\");\n\t$(\"#advValueErrorMsg\").hide();\n\n\tvar name = $(\"#advName\").val().replace(/^\\s+|\\s+$/g,\"\");\n\tvar path = $(\"#advPath\").val().replace(/^\\s+|\\s+$/g,\"\");\n");
        out.write("\tvar val = $(\"#advValue\").val().replace(/^\\s+|\\s+$/g,\"\");\n\tif(name == \"\")\n\t{\n\t\t$(\"#advNameCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advNameErrorMsg\").html(\"");
        // Inserts the localized message captured by the c:set above into a JavaScript string
        // literal.
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${AdvNameError}", java.lang.String.class, (PageContext)getJspContext(), null, false));
        out.write("\");\n\t\t$(\"#advNameErrorMsg\").show();\n\t\tok=false;\n\t}\n\telse if(checkIfPropertyExists(name, path ))\n\t{\n\t\t$(\"#advNameCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advNameErrorMsg\").html(\"");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${AdvNameDuplicate}", java.lang.String.class, (PageContext)getJspContext(), null, false));
        out.write("\");\n\t\t$(\"#advNameErrorMsg\").show();\n\t\tok=false;\n\t}\n\tif( val == \"\")\n\t{\n\t\t$(\"#advValueCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advValueErrorMsg\").html(\"");
        out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${AdvValueError}", java.lang.String.class, (PageContext)getJspContext(), null, false));
        // On success the new row gets orgIdx from the global counter tblIdxProperties and then
        // advances it, so each added row keeps a distinct index. Boolean values are true when the
        // first character, ignoring case, is "y", "t" or "1": "Yes" gives true and "no" gives
        // false. Integer values go through parseInt, so "12abc" becomes 12 and "abc" becomes "0".
        // The chosen path is stored as both section and sectionName.
        out.write("\");\n\t\t$(\"#advValueErrorMsg\").show();\n\t\tok=false;\n\t}\n\tif(!ok)\n\t{\n\t\treturn;\t\n\t}\n\tvar newItem = new Object();\n\tnewItem.orgIdx = tblIdxProperties++;\n\tnewItem.added=true;\n\tnewItem.removed=false;\n\tnewItem.enabled=true;\n\tnewItem.name=name;\n\tnewItem.type=$(\"#advType\").val();\n\t\n\tnewItem.value=val;\n\tif (newItem.type ==\"Boolean\")\n\t{\n\t\tboolValue = false;\n\t\tstr = newItem.value.toLowerCase();\n\t\tboolValue |= str.substring(0,1)==\"y\";\n\t\tboolValue |= str.substring(0,1)==\"t\";\n\t\tboolValue |= str.substring(0,1)==\"1\";\n\t\tif(boolValue)\n\t\t{\n\t\t\tnewItem.value='true';\n\t\t\tnewItem.uiBooleanValue=true;\n\t\t}\n\t\telse {\n\t\t\tnewItem.value='false';\n\t\t\tnewItem.uiBooleanValue=false;\n\t\t}\n\t}\n\tif (newItem.type ==\"Integer\")\n\t{\n\t\tnewItem.value = parseInt(newItem.value);\n\t\tif(isNaN(newItem.value))\n\t\t{\n\t\t\tnewItem.value=\"0\";\t\n\t\t}\n\t}\n\tnewItem.section=path;\n\tnewItem.sectionName=newItem.section;\t\n\tnewItem.documented=false;\n\ttblDataProperties.push(newItem);\n\taddAdvancedClose();\n\tupdateTableProperties();\n}\n\n</script>\n");
      } catch( Throwable t ) {
        if( t instanceof SkipPageException )
            throw (SkipPageException) t;
        if( t instanceof java.io.IOException )
            throw (java.io.IOException) t;
        if( t instanceof IllegalStateException )
            throw (IllegalStateException) t;
        if( t instanceof JspException )
            throw (JspException) t;
        throw new JspException(t);
      } finally {
          // Always restores the caller's context in the EL context, copies scripting variables
          // back and releases the pool, even when the body throws.
          jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
          ((org.apache.jasper.runtime.JspContextWrapper) jspContext).syncEndTagFile();
          _jspDestroy();
      }
  }

  /**
   * Writes the localized dialog title. A fresh handler is created per call rather than pooled, and
   * it gets the same post-construct and pre-destroy callbacks as a managed object.
   */
  private boolean _jspx_meth_getlocalestring_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_getlocalestring_0 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_0);
    _jspx_th_getlocalestring_0.setJspContext(_jspx_page_context);
    // A simple tag cannot be a classic Tag parent, so it is wrapped in a TagAdapter for nested
    // handlers.
    _jspx_th_getlocalestring_0.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    // Every localized lookup in this dialog uses the "newPropertyAdv" page key, with obj choosing
    // the entry.
    _jspx_th_getlocalestring_0.setPage("newPropertyAdv");
    _jspx_th_getlocalestring_0.setObj("header");
    _jspx_th_getlocalestring_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_0);
    return false;
  }

  /**
   * Path dropdown whose element id "advPath" the script reads and resets to index 0.
   */
  private boolean _jspx_meth_editpropertydropdown_1(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_editpropertydropdown_1 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_editpropertydropdown_1);
    _jspx_th_editpropertydropdown_1.setJspContext(_jspx_page_context);
    _jspx_th_editpropertydropdown_1.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_editpropertydropdown_1.setPage("newPropertyAdv");
    _jspx_th_editpropertydropdown_1.setObj("advPath");
    _jspx_th_editpropertydropdown_1.setCssClassTitle("control-label");
    _jspx_th_editpropertydropdown_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_editpropertydropdown_1);
    return false;
  }

  /**
   * Required name field with id "advName", checked for empty and duplicate entries by the script.
   */
  private boolean _jspx_meth_editproperty_2(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_editproperty_2 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_editproperty_2);
    _jspx_th_editproperty_2.setJspContext(_jspx_page_context);
    _jspx_th_editproperty_2.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_editproperty_2.setPage("newPropertyAdv");
    _jspx_th_editproperty_2.setObj("advName");
    _jspx_th_editproperty_2.setCssClassTitle("control-label");
    _jspx_th_editproperty_2.setRequired("yes");
    _jspx_th_editproperty_2.setBind("false");
    _jspx_th_editproperty_2.setCssClass("form-control");
    _jspx_th_editproperty_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_editproperty_2);
    return false;
  }

  /**
   * Type dropdown. The option order matters, because the script's reset to selectedIndex 0 picks
   * "String", and the type names must match the "Boolean" and "Integer" checks in the script.
   */
  private boolean _jspx_meth_editpropertydropdown_3(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  editpropertydropdown
    org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag _jspx_th_editpropertydropdown_3 = new org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_editpropertydropdown_3);
    _jspx_th_editpropertydropdown_3.setJspContext(_jspx_page_context);
    _jspx_th_editpropertydropdown_3.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_editpropertydropdown_3.setPage("newPropertyAdv");
    _jspx_th_editpropertydropdown_3.setObj("advType");
    _jspx_th_editpropertydropdown_3.setCssClassTitle("control-label");
    _jspx_th_editpropertydropdown_3.setOptions("String,Integer,Boolean");
    _jspx_th_editpropertydropdown_3.setBind("false");
    _jspx_th_editpropertydropdown_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_editpropertydropdown_3);
    return false;
  }

  /**
   * Required value field with id "advValue".
   */
  private boolean _jspx_meth_editproperty_4(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  editproperty
    org.apache.jsp.tag.web.wmsform.editproperty_tag _jspx_th_editproperty_4 = new org.apache.jsp.tag.web.wmsform.editproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_editproperty_4);
    _jspx_th_editproperty_4.setJspContext(_jspx_page_context);
    _jspx_th_editproperty_4.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_editproperty_4.setPage("newPropertyAdv");
    _jspx_th_editproperty_4.setObj("advValue");
    _jspx_th_editproperty_4.setCssClassTitle("control-label");
    _jspx_th_editproperty_4.setRequired("yes");
    _jspx_th_editproperty_4.setBind("no");
    _jspx_th_editproperty_4.setCssClass("form-control");
    _jspx_th_editproperty_4.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_editproperty_4);
    return false;
  }

  /**
   * The cancel button and the header close button both call addAdvancedClose.
   */
  private boolean _jspx_meth_buttoncancel_5(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  buttoncancel
    org.apache.jsp.tag.web.wmsform.buttoncancel_tag _jspx_th_buttoncancel_5 = new org.apache.jsp.tag.web.wmsform.buttoncancel_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_buttoncancel_5);
    _jspx_th_buttoncancel_5.setJspContext(_jspx_page_context);
    _jspx_th_buttoncancel_5.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_buttoncancel_5.setOnClick("javascript:addAdvancedClose()");
    _jspx_th_buttoncancel_5.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_buttoncancel_5);
    return false;
  }

  private boolean _jspx_meth_buttonadd_6(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  buttonadd
    org.apache.jsp.tag.web.wmsform.buttonadd_tag _jspx_th_buttonadd_6 = new org.apache.jsp.tag.web.wmsform.buttonadd_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_buttonadd_6);
    _jspx_th_buttonadd_6.setJspContext(_jspx_page_context);
    _jspx_th_buttonadd_6.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_buttonadd_6.setOnClick("javascript:doAddAdvanced()");
    _jspx_th_buttonadd_6.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_buttonadd_6);
    return false;
  }

  /**
   * Sets page variable AdvNameError to the rendered output of its body, which is the localized
   * "advName.empty" text.
   */
  private boolean _jspx_meth_c_set_20(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_20 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_set_20.setPageContext(_jspx_page_context);
    _jspx_th_c_set_20.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_c_set_20.setVar("AdvNameError");
    // Unless the body is skipped or included directly, output is redirected into a BodyContent.
    // That way the nested tag's text becomes the variable's value instead of going to the page.
    int _jspx_eval_c_set_20 = _jspx_th_c_set_20.doStartTag();
    if (_jspx_eval_c_set_20 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_20 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_20.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_set_20.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        // A true result means a nested tag asked to skip the page. The method returns at once
        // without popping the body or returning the handler to the pool.
        if (_jspx_meth_getlocalestring_23(_jspx_th_c_set_20, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_20.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Restores the writer pushed above. It must pair with pushBody, or later output keeps going
      // into the body buffer.
      if (_jspx_eval_c_set_20 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    // On SKIP_PAGE the handler goes back to the pool before the exception, so the pool does not
    // lose it.
    if (_jspx_th_c_set_20.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_20);
      throw new SkipPageException();
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_20);
    return false;
  }

  /**
   * The parent is the enclosing c:set, so this tag's output lands in that tag's body content.
   */
  private boolean _jspx_meth_getlocalestring_23(JspTag _jspx_th_c_set_20, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_getlocalestring_23 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_23);
    _jspx_th_getlocalestring_23.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_23.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_set_20);
    _jspx_th_getlocalestring_23.setPage("newPropertyAdv");
    _jspx_th_getlocalestring_23.setObj("advName.empty");
    _jspx_th_getlocalestring_23.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_23);
    return false;
  }

  /**
   * Same pattern as _jspx_meth_c_set_20, setting AdvNameDuplicate from the "advName.duplicate"
   * text.
   */
  private boolean _jspx_meth_c_set_21(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_21 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_set_21.setPageContext(_jspx_page_context);
    _jspx_th_c_set_21.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_c_set_21.setVar("AdvNameDuplicate");
    int _jspx_eval_c_set_21 = _jspx_th_c_set_21.doStartTag();
    if (_jspx_eval_c_set_21 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_21 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_21.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_set_21.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        if (_jspx_meth_getlocalestring_24(_jspx_th_c_set_21, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_21.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_c_set_21 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_21.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_21);
      throw new SkipPageException();
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_21);
    return false;
  }

  /**
   * Produces the duplicate-name message for the enclosing c:set.
   */
  private boolean _jspx_meth_getlocalestring_24(JspTag _jspx_th_c_set_21, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_getlocalestring_24 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_24);
    _jspx_th_getlocalestring_24.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_24.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_set_21);
    _jspx_th_getlocalestring_24.setPage("newPropertyAdv");
    _jspx_th_getlocalestring_24.setObj("advName.duplicate");
    _jspx_th_getlocalestring_24.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_24);
    return false;
  }

  /**
   * Same pattern, setting AdvValueError from the "advValue.empty" text.
   */
  private boolean _jspx_meth_c_set_22(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    org.apache.taglibs.standard.tag.rt.core.SetTag _jspx_th_c_set_22 = (org.apache.taglibs.standard.tag.rt.core.SetTag) _jspx_tagPool_c_set_var.get(org.apache.taglibs.standard.tag.rt.core.SetTag.class);
    _jspx_th_c_set_22.setPageContext(_jspx_page_context);
    _jspx_th_c_set_22.setParent(new TagAdapter((( javax.servlet.jsp.tagext.SimpleTag) this )));
    _jspx_th_c_set_22.setVar("AdvValueError");
    int _jspx_eval_c_set_22 = _jspx_th_c_set_22.doStartTag();
    if (_jspx_eval_c_set_22 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_22 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_22.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
        _jspx_th_c_set_22.doInitBody();
      }
      do {
        out.write('\n');
        out.write('	');
        if (_jspx_meth_getlocalestring_25(_jspx_th_c_set_22, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_22.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_c_set_22 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
        out = _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_22.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_22);
      throw new SkipPageException();
    }
    _jspx_tagPool_c_set_var.reuse(_jspx_th_c_set_22);
    return false;
  }

  /**
   * Produces the empty-value message for the enclosing c:set.
   */
  private boolean _jspx_meth_getlocalestring_25(JspTag _jspx_th_c_set_22, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  getlocalestring
    org.apache.jsp.tag.web.wmsform.getlocalestring_tag _jspx_th_getlocalestring_25 = new org.apache.jsp.tag.web.wmsform.getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_25);
    _jspx_th_getlocalestring_25.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_25.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_set_22);
    _jspx_th_getlocalestring_25.setPage("newPropertyAdv");
    _jspx_th_getlocalestring_25.setObj("advValue.empty");
    _jspx_th_getlocalestring_25.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_25);
    return false;
  }
}
