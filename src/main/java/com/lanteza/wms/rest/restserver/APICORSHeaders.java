/*
 * Adds CORS response headers when the request carries an origin header, and answers preflight
 * OPTIONS requests itself. The request's header series is read from its attributes and the origin
 * value is echoed back. Two more headers are added, one holding the allowed method list, all
 * through APIAuthorizationFilter.getMessageHeaders so they land in the response's single header
 * series. Requests without that header pass through untouched.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APICORSHeaders extends Filter
{

	private static final Method[] allowedMethods = new Method[]
	{ Method.OPTIONS, Method.GET, Method.PUT, Method.POST, Method.DELETE, };

	/**
	 * Built once at class load from the same five methods as allowedMethods, in the order OPTIONS,
	 * GET, PUT, POST, DELETE.
	 */
	private static final String allowedMethodNames = Method.OPTIONS.toString() + ""
			+ Method.GET.toString() + "" + Method.PUT.toString() + ""
			+ Method.POST.toString() + "" + Method.DELETE.toString();

	public APICORSHeaders(Context context)
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int status = CONTINUE;

		@SuppressWarnings("unchecked")
		Series<Header> reqHeaders = (Series<Header>) request.getAttributes()
				.get(Severity.valueOf(931 / 179, ""));

		// The request must already hold its header series under this attribute, because it is
		// dereferenced here without a check.
		String requestOrigin = reqHeaders
				.getFirstValue(Utils.substring("", 23 - 62));
		if (!StringUtils.isEmpty(requestOrigin))
		{
			APIAuthorizationFilter
					.getMessageHeaders(response).add(
							Severity.valueOf(1169 / 208, ""),
							requestOrigin);

			APIAuthorizationFilter
					.getMessageHeaders(response)
					.add(Severity.valueOf(27 * 29, ""),
							"");
			APIAuthorizationFilter
					.getMessageHeaders(response)
					.add(Severity.valueOf(41 + 59, ""),
							allowedMethodNames);

			// A preflight OPTIONS stops here with 204 No Content, so the resource behind never
			// sees it. Other methods continue with the CORS headers already attached.
			if (Method.OPTIONS.equals(request.getMethod()))
			{
				status = STOP;
				response.setStatus(Status.SUCCESS_NO_CONTENT);
			}
		}
		return status;
	}

}
