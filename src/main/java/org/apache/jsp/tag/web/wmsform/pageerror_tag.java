package org.apache.jsp.tag.web.wmsform;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * /WEB-INF/tags/wmsform/pageerror.tag: the form's page-wide error messages in one alert box (none: nothing).
 */
public final class pageerror_tag extends wmsformtag_support
{
	@Override
	public void doTag() throws JspException, IOException
	{
		// Global errors, errors on the errorMessage field, and the form's errorMessage property,
		// with the property left out when it repeats one of the others.
		writeAlert("danger", pageErrors());
	}
}
