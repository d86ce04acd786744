package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** The answer of a write or an action: success, a message and optional data. */
@XStreamAlias("Response")
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class WMSResponse
{
	/**
	 * Auto-detection is off, so Jackson writes only these annotated fields. success stays false
	 * unless a caller sets it.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message = "";

	/**
	 * data is null by default, and NON_NULL inclusion then leaves it out of the JSON output.
	 */
	@JsonProperty("data")
	@XStreamAlias("Data")
	public Object data = null;

	public WMSResponse()
	{
	}

	public WMSResponse(boolean success, String message)
	{
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		// data is not part of the text.
		return success + " " + message;
	}
}
