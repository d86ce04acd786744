/*
 * Renders a Bootstrap modal dialog for adding one advanced property. It writes static markup to
 * the tag's output and hands each form field, the title and each button to a nested tag handler in
 * a fixed order. After the form, three pooled c:set handlers capture localized messages into the
 * variables AdvNameError, AdvNameDuplicate and AdvValueError. The closing script text embeds those
 * values through EL, so the c:set calls must run before that text is written. The emitted script
 * validates the entered name and value, converts the value by its chosen type and appends a new
 * row object to the page's tblDataProperties array.
 */
package org.apache.jsp.tag.web.wmsdialog;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagAdapter;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.JspContextWrapper;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.jsp.tag.web.wmsform.buttonadd_tag;
import org.apache.jsp.tag.web.wmsform.buttoncancel_tag;
import org.apache.jsp.tag.web.wmsform.editproperty_tag;
import org.apache.jsp.tag.web.wmsform.editpropertydropdown_tag;
import org.apache.jsp.tag.web.wmsform.getlocalestring_tag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;

/**
 * The container calls setJspContext, then setPage if that attribute is given, then doTag once.
 * Each nested handler is created fresh inside doTag, except the c:set handlers, which come from a
 * pool that exists only for the duration of doTag.
 */
public final class addadvanced_tag
    extends SimpleTagSupport
    implements JspSourceDependent {

  /**
   * Static and shared across instances; it is used only in _jspInit to reach the application's JSP
   * context for its EL expression factory.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();
  /**
   * The twelve tag files this handler relies on, handed to the JSP runtime through getDependants
   * for its dependency checks.
   */
  private static List _jspx_dependants;
  /**
   * The wrapped context built in setJspContext; output, attributes and EL in doTag go through it
   * rather than through the caller's context.
   */
  private JspContext jspContext;
  private Writer _jspx_sout;
  /**
   * Pool of c:set handlers that take a var attribute. It is created in _jspInit and released in
   * _jspDestroy, so it is only usable while doTag runs.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar;
  private ExpressionFactory _el_expressionfactory;
  /**
   * Passed to AnnotationHelper before and after each nested handler's doTag.
   */
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    _jspx_dependants = new ArrayList<String>(12);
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

  /**
   * Wraps the caller's context so this tag's page attributes are kept apart from the caller's. The
   * three null lists declare no NESTED, AT_BEGIN or AT_END variables, so the wrapper has no
   * variables to copy between the two scopes.
   */
  public void setJspContext(javax.servlet.jsp.JspContext ctx) {
    super.setJspContext(ctx);
    java.util.ArrayList _jspx_nested = null;
    java.util.ArrayList _jspx_at_begin = null;
    java.util.ArrayList _jspx_at_end = null;
    this.jspContext = new JspContextWrapper(ctx, _jspx_nested, _jspx_at_begin, _jspx_at_end, null);
  }

  /**
   * Returns the wrapper, not the context stored by super; setPage and doTag rely on this. It is
   * null until setJspContext has run.
   */
  public javax.servlet.jsp.JspContext getJspContext() {
    return this.jspContext;
  }

	private String page;

	public String getPage()
	{
		return page;
	}

	/**
	 * Mirrors the attribute into the wrapped context as "page" so EL inside the tag can read it.
	 * setJspContext must have been called first, because getJspContext is dereferenced here.
	 */
	public void setPage(String page)
	{
		this.page = page;
		getJspContext().setAttribute("page", page);
	}

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs at the start of every doTag, not once per instance. The c:set pool, EL expression factory
   * and annotation processor are looked up fresh from the servlet config each time.
   */
  private void _jspInit(ServletConfig config) {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar = TagHandlerPool.getTagHandlerPool(config);
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(config.getServletContext()).getExpressionFactory();
    // Read from a servlet context attribute keyed by the class name; getAttribute yields null when
    // nothing is stored under that key.
    _jsp_annotationprocessor = (AnnotationProcessor) config.getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  /**
   * Releases the c:set pool. It is called from doTag's finally block, so pooled handlers never
   * outlive one invocation.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.release();
  }

  /**
   * Writes the dialog in document order: markup, nested tags, the three c:set captures, then the
   * script. A helper returning true ends the output at that point without an error. A SKIP_PAGE
   * result from a c:set instead surfaces as a SkipPageException.
   */
  public void doTag() throws JspException, IOException {
    // The wrapper stored in setJspContext is a PageContext subclass, so this cast relies on
    // setJspContext having run first.
    PageContext _jspx_page_context = (PageContext)jspContext;
    HttpServletRequest request = (HttpServletRequest) _jspx_page_context.getRequest();
    HttpServletResponse response = (HttpServletResponse) _jspx_page_context.getResponse();
    _jspx_page_context.getSession();
    _jspx_page_context.getServletContext();
    ServletConfig config = _jspx_page_context.getServletConfig();
    JspWriter out = jspContext.getOut();
    _jspInit(config);
    // Registers the wrapper as the EL context's JspContext so expressions such as ${AdvNameError}
    // resolve against this tag's scope. The finally block restores the caller's context.
    jspContext.getELContext().putContext(JspContext.class,jspContext);

    // Repeats on the wrapper what setPage stored, right before output; it is skipped when no page
    // attribute was given.
    if( getPage() != null )
    	_jspx_page_context.setAttribute("page", getPage());

    try {
      // The dialog title comes from the first getlocalestring helper; its text lands inside the h4
      // element opened here.
      out.write("\n\n\n\n\n\n\n\n\n<div id=\"addAdvancedModal\" class=\"modal fade\" tabindex=\"-1\" role=\"dialog\" aria-labelledby=\"addAdvancedModalLabel\" aria-hidden=\"true\">\n\t<div class=\"modal-dialog\">\n\t\t<div class=\"modal-content\">\n\t\t\t<form id=\"newAdvancedForm\" class=\"form-modal\"> \n\t\t\t\t<fieldset>\n\t\t\t\t  <div class=\"modal-header\">\n\t\t\t\t\t<button type=\"button\" class=\"close\" onClick=\"javascript:addAdvancedClose()\">x</button>\n\t\t\t\t\t<h4 id=\"addAdvancedModalLabel\" class=\"modal-title\">");
      if (_jspx_meth_getlocalestring_0(_jspx_page_context))
        return;
      out.write("</h4>\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-body\">\n\t\t\t\t\t\t\t");
      // The four field helpers run in this order: path dropdown, name input, type dropdown, value
      // input. The script refers to the same names as element ids (#advPath, #advName, #advType,
      // #advValue).
      if (_jspx_meth_editpropertydropdown_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t\t\t");
      if (_jspx_meth_editproperty_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t\t\t");
      if (_jspx_meth_editpropertydropdown_1(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t\t\t");
      if (_jspx_meth_editproperty_1(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t  </div>\n\t\t\t\t  <div class=\"modal-footer\">\n\t\t\t\t\t<div class=\"row\">\n\t\t\t\t\t\t<div class=\"col-md-8\">\n\t\t\t\t\t\t\t<div id=\"newAdvanced.error\" class=\"alert alert-danger\" style=\"display:none\"></div>\n\t\t\t\t\t\t</div>\n\t\t\t\t\t\t<div class=\"col-md-4\">\n\t\t\t\t\t\t\t");
      // Cancel hides the modal via addAdvancedClose; Add runs doAddAdvanced from the script
      // written below.
      if (_jspx_meth_buttoncancel_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t\t\t");
      if (_jspx_meth_buttonadd_0(_jspx_page_context))
        return;
      out.write("\n\t\t\t\t\t\t</div>\n\t\t\t\t\t</div>\n\t\t\t\t  </div>\n\t\t\t\t</fieldset>\n\t\t\t</form>\n\t\t</div>\n\t</div>\n</div>\n\n");
      // These three must come before the script text, because the EL evaluated there reads the
      // variables they set. Moving them after it would embed empty or stale messages.
      if (_jspx_meth_c_set_0(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_set_1(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_set_2(_jspx_page_context))
        return;
      // addAdvancedShow clears both inputs, resets both dropdowns to their first option and clears
      // the error states before showing the modal. doAddAdvanced trims leading and trailing
      // whitespace from name, path and value with a regex before checking them.
      out.write("\n<script>\nfunction addAdvancedShow() {\n\t$(\"#newAdvanced.error\").html(\"\"); \n\t$(\"#newAdvanced.error\").hide();\n\t$(\"#advName\").val(\"\");\n\t$(\"#advValue\").val(\"\");\n\t$(\"#advPath\").prop(\"selectedIndex\",0);\n\t$(\"#advType\").prop(\"selectedIndex\",0);\n\t$(\"#advNameCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advNameErrorMsg\").html(\"\");\n\t$(\"#advNameErrorMsg\").hide();\n\t$(\"#advValueCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advValueErrorMsg\").html(\"\");\n\t$(\"#advValueErrorMsg\").hide();\n\n\t$('#addAdvancedModal').on('shown.bs.modal', function() {\n\t});\n\t$('#addAdvancedModal').modal('show');\t\n}\n\nfunction addAdvancedClose() {\n\t$('#addAdvancedModal').modal('hide');\n}\n\nfunction doAddAdvanced() {\n\t//need to check values\n\tvar ok=true;\n\t$(\"#advNameCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advNameErrorMsg\").html(\"\");\n\t$(\"#advNameErrorMsg\").hide();\n\t$(\"#advValueCtrlGroup\").attr('class', 'form-group');\n\t$(\"#advValueErrorMsg\").html(\"\");\n\t$(\"#advValueErrorMsg\").hide();\n\n\tvar name = $(\"#advName\").val().replace(/^\\s+|\\s+$/g,\"\");\n\tvar path = $(\"#advPath\").val().replace(/^\\s+|\\s+$/g,\"\");\n");
      out.write("\tvar val = $(\"#advValue\").val().replace(/^\\s+|\\s+$/g,\"\");\n\tif(name == \"\")\n\t{\n\t\t$(\"#advNameCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advNameErrorMsg\").html(\"");
      // Evaluated once on the server while the tag renders, so the browser receives the literal
      // message text inside the quotes, not an expression.
      out.write( (java.lang.String) PageContextImpl.proprietaryEvaluate("${AdvNameError}", java.lang.String.class, (PageContext)this.getJspContext(), null, false) );
      out.write("\");\n\t\t$(\"#advNameErrorMsg\").show();\n\t\tok=false;\n\t}\n\telse if(checkIfPropertyExists(name, path ))\n\t{\n\t\t$(\"#advNameCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advNameErrorMsg\").html(\"");
      // Shown when checkIfPropertyExists(name, path) reports an existing property under the same
      // path. That check runs only if the trimmed name is non-empty.
      out.write( (java.lang.String) PageContextImpl.proprietaryEvaluate("${AdvNameDuplicate}", java.lang.String.class, (PageContext)this.getJspContext(), null, false) );
      out.write("\");\n\t\t$(\"#advNameErrorMsg\").show();\n\t\tok=false;\n\t}\n\tif( val == \"\")\n\t{\n\t\t$(\"#advValueCtrlGroup\").attr('class', 'form-group has-error');\n\t\t$(\"#advValueErrorMsg\").html(\"");
      // The value check is independent of the name checks, so both error messages can show at
      // once. ok stays false if any check fails, and the function returns before building an item.
      out.write( (java.lang.String) PageContextImpl.proprietaryEvaluate("${AdvValueError}", java.lang.String.class, (PageContext)this.getJspContext(), null, false) );
      // Builds the new row. orgIdx takes the current tblIdxProperties and then increments it, so
      // each added row gets the next index. A Boolean value becomes 'true' when its lowercased
      // first character is y, t or 1 (for example "Yes" or "1"), and 'false' otherwise, such as
      // for "no". An Integer value goes through parseInt, so "42abc" becomes 42 and "abc" becomes
      // the string "0". Finally the row is pushed, the modal closed and updateTableProperties
      // called.
      out.write("\");\n\t\t$(\"#advValueErrorMsg\").show();\n\t\tok=false;\n\t}\n\tif(!ok)\n\t{\n\t\treturn;\t\n\t}\n\tvar newItem = new Object();\n\tnewItem.orgIdx = tblIdxProperties++;\n\tnewItem.added=true;\n\tnewItem.removed=false;\n\tnewItem.enabled=true;\n\tnewItem.name=name;\n\tnewItem.type=$(\"#advType\").val();\n\t\n\tnewItem.value=val;\n\tif (newItem.type ==\"Boolean\")\n\t{\n\t\tboolValue = false;\n\t\tstr = newItem.value.toLowerCase();\n\t\tboolValue |= str.substring(0,1)==\"y\";\n\t\tboolValue |= str.substring(0,1)==\"t\";\n\t\tboolValue |= str.substring(0,1)==\"1\";\n\t\tif(boolValue)\n\t\t{\n\t\t\tnewItem.value='true';\n\t\t\tnewItem.uiBooleanValue=true;\n\t\t}\n\t\telse {\n\t\t\tnewItem.value='false';\n\t\t\tnewItem.uiBooleanValue=false;\n\t\t}\n\t}\n\tif (newItem.type ==\"Integer\")\n\t{\n\t\tnewItem.value = parseInt(newItem.value);\n\t\tif(isNaN(newItem.value))\n\t\t{\n\t\t\tnewItem.value=\"0\";\t\n\t\t}\n\t}\n\tnewItem.section=path;\n\tnewItem.sectionName=newItem.section;\t\n\tnewItem.documented=false;\n\ttblDataProperties.push(newItem);\n\taddAdvancedClose();\n\tupdateTableProperties();\n}\n\n</script>\n");
    } catch( Throwable t ) {
      // These four types are rethrown unchanged so callers see SkipPageException and I/O errors as
      // themselves; anything else is wrapped in a JspException.
      if( t instanceof SkipPageException )
        throw (SkipPageException) t;
      if( t instanceof IOException )
        throw (IOException) t;
      if( t instanceof IllegalStateException )
        throw (IllegalStateException) t;
      if( t instanceof JspException )
        throw (JspException) t;
      throw new JspException(t);
    } finally {
      // Puts the caller's context back as the EL JspContext and syncs the wrapper before the pool
      // is released. This runs even when output stopped early or threw.
      jspContext.getELContext().putContext(JspContext.class,super.getJspContext());
      ((JspContextWrapper) jspContext).syncEndTagFile();
      _jspDestroy();
    }
  }

  /**
   * Each helper of this shape creates a fresh handler and runs the annotation processor's
   * post-construct step. It then sets context, parent and fixed attribute values, calls doTag and
   * runs the pre-destroy step, returning false. The parent is this tag wrapped in a TagAdapter,
   * the form in which a simple tag can stand as a classic Tag.
   */
  private boolean _jspx_meth_getlocalestring_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    // The pair page "newPropertyAdv" and obj "header" selects the localized title. Every lookup in
    // this tag uses the same page value with a different obj.
    java.lang.String _jspx_tag_attr_getLocaleString_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_getLocaleString_obj = (java.lang.String) "header";
    getlocalestring_tag _jspx_tag_getlocalestring_0 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_getlocalestring_0);
    _jspx_tag_getlocalestring_0.setJspContext(_jspx_page_context);
    _jspx_tag_getlocalestring_0.setParent(new TagAdapter(this));
    _jspx_tag_getlocalestring_0.setPage(_jspx_tag_attr_getLocaleString_page);
    _jspx_tag_getlocalestring_0.setObj(_jspx_tag_attr_getLocaleString_obj);
    _jspx_tag_getlocalestring_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_getlocalestring_0);
    return false;
  }

  /**
   * Path dropdown; no options attribute is passed, unlike the type dropdown below.
   */
  private boolean _jspx_meth_editpropertydropdown_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_obj = (java.lang.String) "advPath";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_cssClassTitle = (java.lang.String) "control-label";
    editpropertydropdown_tag _jspx_tag_editpropertydropdown_0 = new editpropertydropdown_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_editpropertydropdown_0);
    _jspx_tag_editpropertydropdown_0.setJspContext(_jspx_page_context);
    _jspx_tag_editpropertydropdown_0.setParent(new TagAdapter(this));
    _jspx_tag_editpropertydropdown_0.setPage(_jspx_tag_attr_EditPropertyDropdown_page);
    _jspx_tag_editpropertydropdown_0.setObj(_jspx_tag_attr_EditPropertyDropdown_obj);
    _jspx_tag_editpropertydropdown_0.setCssClassTitle(_jspx_tag_attr_EditPropertyDropdown_cssClassTitle);
    _jspx_tag_editpropertydropdown_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_editpropertydropdown_0);
    return false;
  }

  /**
   * Name input, passed required "yes"; the script separately rejects an empty trimmed name.
   */
  private boolean _jspx_meth_editproperty_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_EditProperty_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_EditProperty_obj = (java.lang.String) "advName";
    java.lang.String _jspx_tag_attr_EditProperty_cssClassTitle = (java.lang.String) "control-label";
    java.lang.String _jspx_tag_attr_EditProperty_required = (java.lang.String) "yes";
    java.lang.String _jspx_tag_attr_EditProperty_bind = (java.lang.String) "false";
    java.lang.String _jspx_tag_attr_EditProperty_cssClass = (java.lang.String) "form-control";
    editproperty_tag _jspx_tag_editproperty_0 = new editproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_editproperty_0);
    _jspx_tag_editproperty_0.setJspContext(_jspx_page_context);
    _jspx_tag_editproperty_0.setParent(new TagAdapter(this));
    _jspx_tag_editproperty_0.setPage(_jspx_tag_attr_EditProperty_page);
    _jspx_tag_editproperty_0.setObj(_jspx_tag_attr_EditProperty_obj);
    _jspx_tag_editproperty_0.setCssClassTitle(_jspx_tag_attr_EditProperty_cssClassTitle);
    _jspx_tag_editproperty_0.setRequired(_jspx_tag_attr_EditProperty_required);
    _jspx_tag_editproperty_0.setBind(_jspx_tag_attr_EditProperty_bind);
    _jspx_tag_editproperty_0.setCssClass(_jspx_tag_attr_EditProperty_cssClass);
    _jspx_tag_editproperty_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_editproperty_0);
    return false;
  }

  /**
   * Type dropdown. Its options String, Integer and Boolean match the cases doAddAdvanced handles:
   * Integer and Boolean are converted, and String is kept as typed.
   */
  private boolean _jspx_meth_editpropertydropdown_1(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_obj = (java.lang.String) "advType";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_cssClassTitle = (java.lang.String) "control-label";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_options = (java.lang.String) "String,Integer,Boolean";
    java.lang.String _jspx_tag_attr_EditPropertyDropdown_bind = (java.lang.String) "false";
    editpropertydropdown_tag _jspx_tag_editpropertydropdown_1 = new editpropertydropdown_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_editpropertydropdown_1);
    _jspx_tag_editpropertydropdown_1.setJspContext(_jspx_page_context);
    _jspx_tag_editpropertydropdown_1.setParent(new TagAdapter(this));
    _jspx_tag_editpropertydropdown_1.setPage(_jspx_tag_attr_EditPropertyDropdown_page);
    _jspx_tag_editpropertydropdown_1.setObj(_jspx_tag_attr_EditPropertyDropdown_obj);
    _jspx_tag_editpropertydropdown_1.setCssClassTitle(_jspx_tag_attr_EditPropertyDropdown_cssClassTitle);
    _jspx_tag_editpropertydropdown_1.setOptions(_jspx_tag_attr_EditPropertyDropdown_options);
    _jspx_tag_editpropertydropdown_1.setBind(_jspx_tag_attr_EditPropertyDropdown_bind);
    _jspx_tag_editpropertydropdown_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_editpropertydropdown_1);
    return false;
  }

  /**
   * Value input, passed required "yes" like the name; the script separately rejects an empty
   * trimmed value.
   */
  private boolean _jspx_meth_editproperty_1(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_EditProperty_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_EditProperty_obj = (java.lang.String) "advValue";
    java.lang.String _jspx_tag_attr_EditProperty_cssClassTitle = (java.lang.String) "control-label";
    java.lang.String _jspx_tag_attr_EditProperty_required = (java.lang.String) "yes";
    java.lang.String _jspx_tag_attr_EditProperty_bind = (java.lang.String) "no";
    java.lang.String _jspx_tag_attr_EditProperty_cssClass = (java.lang.String) "form-control";
    editproperty_tag _jspx_tag_editproperty_1 = new editproperty_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_editproperty_1);
    _jspx_tag_editproperty_1.setJspContext(_jspx_page_context);
    _jspx_tag_editproperty_1.setParent(new TagAdapter(this));
    _jspx_tag_editproperty_1.setPage(_jspx_tag_attr_EditProperty_page);
    _jspx_tag_editproperty_1.setObj(_jspx_tag_attr_EditProperty_obj);
    _jspx_tag_editproperty_1.setCssClassTitle(_jspx_tag_attr_EditProperty_cssClassTitle);
    _jspx_tag_editproperty_1.setRequired(_jspx_tag_attr_EditProperty_required);
    _jspx_tag_editproperty_1.setBind(_jspx_tag_attr_EditProperty_bind);
    _jspx_tag_editproperty_1.setCssClass(_jspx_tag_attr_EditProperty_cssClass);
    _jspx_tag_editproperty_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_editproperty_1);
    return false;
  }

  /**
   * Cancel button wired to addAdvancedClose, which only hides the modal. Entered values stay in
   * the inputs until addAdvancedShow clears them.
   */
  private boolean _jspx_meth_buttoncancel_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_ButtonCancel_onClick = (java.lang.String) "javascript:addAdvancedClose()";
    buttoncancel_tag _jspx_tag_buttoncancel_0 = new buttoncancel_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_buttoncancel_0);
    _jspx_tag_buttoncancel_0.setJspContext(_jspx_page_context);
    _jspx_tag_buttoncancel_0.setParent(new TagAdapter(this));
    _jspx_tag_buttoncancel_0.setOnClick(_jspx_tag_attr_ButtonCancel_onClick);
    _jspx_tag_buttoncancel_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_buttoncancel_0);
    return false;
  }

  /**
   * Add button wired to doAddAdvanced; the new row is added on the page in tblDataProperties.
   */
  private boolean _jspx_meth_buttonadd_0(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_ButtonAdd_onClick = (java.lang.String) "javascript:doAddAdvanced()";
    buttonadd_tag _jspx_tag_buttonadd_0 = new buttonadd_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_tag_buttonadd_0);
    _jspx_tag_buttonadd_0.setJspContext(_jspx_page_context);
    _jspx_tag_buttonadd_0.setParent(new TagAdapter(this));
    _jspx_tag_buttonadd_0.setOnClick(_jspx_tag_attr_ButtonAdd_onClick);
    _jspx_tag_buttonadd_0.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_tag_buttonadd_0);
    return false;
  }

  /**
   * Captures the localized empty-name message into AdvNameError. The SetTag comes from the pool
   * and is handed back with reuse on both the normal and the SKIP_PAGE exit; on SKIP_PAGE this
   * happens before SkipPageException is thrown.
   */
  private boolean _jspx_meth_c_set_0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_Set_var = (java.lang.String) "AdvNameError";
    SetTag _jspx_th_c_set_0 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
    _jspx_th_c_set_0.setPageContext(_jspx_page_context);
    _jspx_th_c_set_0.setParent(new TagAdapter(this));
    _jspx_th_c_set_0.setVar(_jspx_tag_attr_Set_var);
    // doStartTag decides how the body is handled. SKIP_BODY skips it, 1 (Tag.EVAL_BODY_INCLUDE)
    // writes it straight to the current output, and any other value buffers it.
    int _jspx_eval_c_set_0 = _jspx_th_c_set_0.doStartTag();
    if (_jspx_eval_c_set_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      // Pushing a body buffer diverts the body's output, including the nested localized string,
      // into BodyContent. That lets c:set store it as the variable's value instead of printing it.
      if (_jspx_eval_c_set_0 != 1) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_0.setBodyContent((BodyContent) out);
        _jspx_th_c_set_0.doInitBody();
      }
      // Repeats while doAfterBody returns EVAL_BODY_AGAIN; the body is the nested lookup plus
      // surrounding whitespace.
      do {
        out.write("\n\t");
        if (_jspx_meth_getlocalestring_1(_jspx_th_c_set_0, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_0.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      // Pops only when a buffer was pushed, keeping the page context's writer stack balanced.
      if (_jspx_eval_c_set_0 != 1) {
        _jspx_page_context.popBody();
      }
    }
    // The set tag assigns its variable in doEndTag. A SKIP_PAGE result here halts the rest of this
    // tag's output through SkipPageException.
    if (_jspx_th_c_set_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_0);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_0);
    return false;
  }

  /**
   * Nested inside the first c:set, so its parent is that SetTag itself rather than an adapter. obj
   * "advName.empty" selects the empty-name message.
   */
  private boolean _jspx_meth_getlocalestring_1(JspTag _jspx_th_c_set_0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_GetLocaleString_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_GetLocaleString_obj = (java.lang.String) "advName.empty";
    getlocalestring_tag _jspx_th_getlocalestring_1 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_1);
    _jspx_th_getlocalestring_1.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_1.setParent(_jspx_th_c_set_0);
    _jspx_th_getlocalestring_1.setPage(_jspx_tag_attr_GetLocaleString_page);
    _jspx_th_getlocalestring_1.setObj(_jspx_tag_attr_GetLocaleString_obj);
    _jspx_th_getlocalestring_1.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_1);
    return false;
  }

  /**
   * Same flow as the first c:set, storing the duplicate-name message in AdvNameDuplicate.
   */
  private boolean _jspx_meth_c_set_1(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_Set_var = (java.lang.String) "AdvNameDuplicate";
    SetTag _jspx_th_c_set_1 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
    _jspx_th_c_set_1.setPageContext(_jspx_page_context);
    _jspx_th_c_set_1.setParent(new TagAdapter(this));
    _jspx_th_c_set_1.setVar(_jspx_tag_attr_Set_var);
    int _jspx_eval_c_set_1 = _jspx_th_c_set_1.doStartTag();
    if (_jspx_eval_c_set_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_1 != 1) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_1.setBodyContent((BodyContent) out);
        _jspx_th_c_set_1.doInitBody();
      }
      do {
        out.write("\n\t");
        if (_jspx_meth_getlocalestring_2(_jspx_th_c_set_1, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_1.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_c_set_1 != 1) {
        _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_1);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_1);
    return false;
  }

  /**
   * Lookup for the duplicate-name message, obj "advName.duplicate", parented to the second c:set.
   */
  private boolean _jspx_meth_getlocalestring_2(JspTag _jspx_th_c_set_1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_GetLocaleString_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_GetLocaleString_obj = (java.lang.String) "advName.duplicate";
    getlocalestring_tag _jspx_th_getlocalestring_2 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_2);
    _jspx_th_getlocalestring_2.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_2.setParent(_jspx_th_c_set_1);
    _jspx_th_getlocalestring_2.setPage(_jspx_tag_attr_GetLocaleString_page);
    _jspx_th_getlocalestring_2.setObj(_jspx_tag_attr_GetLocaleString_obj);
    _jspx_th_getlocalestring_2.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_2);
    return false;
  }

  /**
   * Same flow again, storing the empty-value message in AdvValueError. Though it is the last of
   * the three, it still runs before the script text that reads all three.
   */
  private boolean _jspx_meth_c_set_2(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_Set_var = (java.lang.String) "AdvValueError";
    SetTag _jspx_th_c_set_2 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.get(SetTag.class);
    _jspx_th_c_set_2.setPageContext(_jspx_page_context);
    _jspx_th_c_set_2.setParent(new TagAdapter(this));
    _jspx_th_c_set_2.setVar(_jspx_tag_attr_Set_var);
    int _jspx_eval_c_set_2 = _jspx_th_c_set_2.doStartTag();
    if (_jspx_eval_c_set_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
      if (_jspx_eval_c_set_2 != 1) {
        out = _jspx_page_context.pushBody();
        _jspx_th_c_set_2.setBodyContent((BodyContent) out);
        _jspx_th_c_set_2.doInitBody();
      }
      do {
        out.write("\n\t");
        if (_jspx_meth_getlocalestring_3(_jspx_th_c_set_2, _jspx_page_context))
          return true;
        out.write('\n');
        int evalDoAfterBody = _jspx_th_c_set_2.doAfterBody();
        if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
          break;
      } while (true);
      if (_jspx_eval_c_set_2 != 1) {
        _jspx_page_context.popBody();
      }
    }
    if (_jspx_th_c_set_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_2);
      throw new SkipPageException();
    }
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar.reuse(_jspx_th_c_set_2);
    return false;
  }

  /**
   * Lookup for the empty-value message, obj "advValue.empty", parented to the third c:set.
   */
  private boolean _jspx_meth_getlocalestring_3(JspTag _jspx_th_c_set_2, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    java.lang.String _jspx_tag_attr_GetLocaleString_page = (java.lang.String) "newPropertyAdv";
    java.lang.String _jspx_tag_attr_GetLocaleString_obj = (java.lang.String) "advValue.empty";
    getlocalestring_tag _jspx_th_getlocalestring_3 = new getlocalestring_tag();
    AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_getlocalestring_3);
    _jspx_th_getlocalestring_3.setJspContext(_jspx_page_context);
    _jspx_th_getlocalestring_3.setParent(_jspx_th_c_set_2);
    _jspx_th_getlocalestring_3.setPage(_jspx_tag_attr_GetLocaleString_page);
    _jspx_th_getlocalestring_3.setObj(_jspx_tag_attr_GetLocaleString_obj);
    _jspx_th_getlocalestring_3.doTag();
    AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_getlocalestring_3);
    return false;
  }
}
