// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

/** An HTTP status; the standard ones are single instances. */
public final class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK", "The request has succeeded");
	public static final Status SUCCESS_CREATED = new Status(201, "Created", "The request has been fulfilled and resulted in a new resource being created");
	public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content", "The server has fulfilled the request but does not need to return an entity-body");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request", "The request could not be understood by the server due to malformed syntax");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized", "The request requires user authentication");
	public static final Status CLIENT_ERROR_PAYMENT_REQUIRED = new Status(402, "Payment Required", "This code is reserved for future use");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden", "The server understood the request, but is refusing to fulfill it");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found", "The server has not found anything matching the request URI");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed", "The method specified in the request is not allowed for the resource identified by the request URI");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict", "The request could not be completed due to a conflict with the current state of the resource");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type", "The server is refusing to service the request because the entity of the request is in a format not supported by the requested resource for the requested method");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error", "The server encountered an unexpected condition which prevented it from fulfilling the request");
	public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error", "An error occurred while communicating with the server");

	private static final Status[] known = { SUCCESS_OK, SUCCESS_CREATED, SUCCESS_NO_CONTENT, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED,
		CLIENT_ERROR_PAYMENT_REQUIRED, CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_CONFLICT,
		CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, SERVER_ERROR_INTERNAL };

	private final int code;
	private final String reasonPhrase;
	private final String description;

	public Status(int code)
	{
		this(code, "Status " + code, "Status " + code);
	}

	public Status(int code, String reasonPhrase, String description)
	{
		this.code = code;
		this.reasonPhrase = reasonPhrase;
		this.description = description;
	}

	public Status(Status status, String description)
	{
		this(status.code, status.reasonPhrase, description == null ? status.description : description);
	}

	/**
	 * Only the constants listed above come back as themselves. Other codes, 1001 among them, get a
	 * new generic Status, unlike Restlet, which returns its own constant for each code it defines.
	 */
	public static Status valueOf(int code)
	{
		for (Status s : known)
			if (s.code == code)
				return s;
		return new Status(code);
	}

	public int getCode()
	{
		return code;
	}

	public String getReasonPhrase()
	{
		return reasonPhrase;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	public boolean isError()
	{
		return code >= 400;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Status && ((Status)obj).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return reasonPhrase + " (" + code + ") - " + description;
	}
}
