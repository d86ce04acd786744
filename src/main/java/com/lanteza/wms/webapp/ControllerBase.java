package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.validation.Validator;

/**
 * Base of the manager's controllers: the REST client settings, the form validator and the error
 * answer ("WMSResponse" view with a failed response).
 */
public class ControllerBase
{
	protected Validator validator;

	/**
	 * Spring injects the validator here; it stays null until that happens.
	 */
	@Autowired
	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}

	public WMSClientSecurity getClientSecurity()
	{
		return AdminUIHelper.getClientSecurity();
	}

	/**
	 * Puts a failed response with the exception's message into the model and answers the
	 * "WMSResponse" view.
	 */
	public static String GetErrorMsg(Exception ex, ModelMap model)
	{
		Logger.getLogger(ControllerBase.class).error("Manager request failed", ex);
		WMSResponse wmsResp = new WMSResponse();
		wmsResp.success = false;
		// getMessage can be null; toString gives at least the exception's class name.
		wmsResp.message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		model.put("response", wmsResp);
		model.put("reloadApplciations", false);
		return "WMSResponse";
	}

	/** {"status":"status","message":"message"}, both JSON-escaped. */
	public static String createJSONMessage(String status, String message)
	{
		return "{\"status\":\"" + jsonEscape(status) + "\",\"message\":\"" + jsonEscape(message) + "\"}";
	}

	private static String jsonEscape(String value)
	{
		if (value == null)
			return "";
		StringBuilder retVal = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if (c == '"' || c == '\\')
				retVal.append('\\').append(c);
			else if (c < ' ')
				retVal.append(String.format("\\u%04x", (int)c));
			else
				retVal.append(c);
		}
		return retVal.toString();
	}
}
