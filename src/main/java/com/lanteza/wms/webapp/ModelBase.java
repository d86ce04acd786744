package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;

/**
 * Base of the manager's form models. A model loads its REST config objects (loadRESTObjects), shows
 * them as UI fields (loadUIData), takes posted fields back into freshly loaded configs
 * (commitUIData, false when the stored data changed since the form was shown) and saves the configs
 * whose save field lists setFieldsToSave filled (saveData).
 */
@ModelBaseValid
public class ModelBase
{
	/**
	 * This is static, so it is shared by every model and every request.
	 */
	public static Locale currentLocale = Locale.ENGLISH;

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	/**
	 * Any run of hex digits, colons and dots that contains at least one colon, so "::" and "1:2"
	 * match.
	 */
	private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");
	/**
	 * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe are
	 * rejected in stream names.
	 */
	private static final Pattern STREAM_NAME_BAD = Pattern.compile("[\\\\/:*?\"<>|]");

	/** Values for the "{name}" placeholders of the configs' REST URLs. */
	public Map<String, String> urlVariables = new HashMap<String, String>();

	protected List<String> saveFieldList = null;
	protected boolean ignoreWarnings = false;
	protected String action = null;
	public String section = null;
	protected String errorMessage = null;
	protected long version = 0;
	protected List<String> genericMessages = new ArrayList<String>();
	protected List<String> warningMessages = new ArrayList<String>();

	public WMSClientSecurity getClientSecurity()
	{
		return AdminUIHelper.getClientSecurity();
	}

	/** The config objects the model shows and saves; subclasses add theirs. */
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		return new ArrayList<ConfigBase>();
	}

	public boolean loadRESTObjects()
	{
		return true;
	}

	public boolean loadUIData()
	{
		boolean retVal = loadRESTObjects();
		// The version is read after the load, so it belongs to the data the form shows.
		version = getDataVersion();
		return retVal;
	}

	/**
	 * Reloads the configs; false when their version is no longer the one the form was built from.
	 */
	public boolean commitUIData()
	{
		// The version is kept before the reload overwrites it. A form version of 0 always commits,
		// and the base getDataVersion is always 0.
		long formVersion = version;
		loadRESTObjects();
		return formVersion == 0 || formVersion == getDataVersion();
	}

	public long getDataVersion()
	{
		return 0;
	}

	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
	}

	public void loadOptions()
	{
	}

	private boolean hasSaveFields(ConfigBase config)
	{
		return config != null && config.getSaveFieldList() != null && !config.getSaveFieldList().isEmpty();
	}

	private static WMSResponse failed(String message)
	{
		WMSResponse retVal = new WMSResponse();
		retVal.success = false;
		retVal.message = message;
		return retVal;
	}

	/**
	 * how 0 sends PUT, only for configs with save fields; 1 sends POST and 2 sends DELETE, for
	 * every non-null config. The loop stops at the first failure and returns that response. With
	 * no configs sent, the result is a success.
	 */
	private WMSResponse send(int how, BindingResult result)
	{
		WMSResponse retVal = new WMSResponse();
		retVal.success = true;
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			if (how == 0 && !hasSaveFields(config))
				continue;
			if (config == null)
				continue;
			try
			{
				WMSResponse resp;
				if (how == 0)
					resp = config.putObjectToREST(getClientSecurity());
				else if (how == 1)
					resp = config.postObjectToREST(getClientSecurity());
				else
					resp = config.deleteObjectToREST(getClientSecurity());
				// A null response counts as a failure.
				retVal = resp != null ? resp : failed("No response from the REST API");
			}
			catch (ResourceException ex)
			{
				retVal = failed(ex.getMessage());
			}
			if (!retVal.isSuccess())
			{
				// The failure becomes a global form error only when it has a message.
				if (result != null && retVal.getMessage() != null)
					result.reject("", retVal.getMessage());
				break;
			}
		}
		return retVal;
	}

	/** Sends the configs with fields to save to the REST API (PUT); stops at the first failure. */
	public WMSResponse saveData(BindingResult result, ModelMap model)
	{
		return send(0, result);
	}

	/** As saveData, for a config that does not exist yet (POST). */
	public WMSResponse saveNewData(BindingResult result, ModelMap model)
	{
		return send(1, result);
	}

	public WMSResponse deleteData(BindingResult result, ModelMap model)
	{
		return send(2, result);
	}

	/** True when a config to save has warnings; their texts go to the warning messages. */
	public boolean hasWarnings()
	{
		boolean retVal = false;
		// The list is cleared on each call, so repeated checks do not add the same warnings twice.
		warningMessages.clear();
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			if (config != null && config.hasWarnings())
			{
				retVal = true;
				if (config.getWarningMessages() != null)
					warningMessages.addAll(config.getWarningMessages().values());
			}
		}
		return retVal;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, true);
	}

	/** validState, and'ed with the validity of each config to save. */
	public boolean isValid(ConstraintValidatorContext context, boolean validState)
	{
		boolean retVal = validState;
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			// &= does not short-circuit, so every config to save is still validated and can add
			// its errors after an earlier one has failed.
			if (hasSaveFields(config))
				retVal &= config.isValid(context);
		}
		return retVal;
	}

	public void addErrorMessage(ConstraintValidatorContext context, String fieldName, String message)
	{
		ConfigBase.addErrorMessage(context, fieldName, message, "");
	}

	/** value trimmed when it is an IPv4 or IPv6 address, else null. */
	public String isValidIP(String value)
	{
		if (value == null)
			return null;
		String ip = value.trim();
		if (IPV4.matcher(ip).matches() || IPV6.matcher(ip).matches())
			return ip;
		return null;
	}

	/**
	 * Null or non-numeric input gives false, and only 1 to 65535 passes; surrounding spaces are
	 * trimmed, so " 80 " passes.
	 */
	public boolean isValidPort(String value)
	{
		try
		{
			int port = Integer.parseInt(value.trim());
			return port > 0 && port < 65536;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public boolean isValidStreamName(String value)
	{
		// Blank names fail, and bad characters are looked for in the untrimmed value.
		return value != null && !value.trim().isEmpty() && !STREAM_NAME_BAD.matcher(value).find();
	}

	public void addGenericMessage(String message)
	{
		genericMessages.add(message);
	}

	public List<String> getGenericMessages()
	{
		return genericMessages;
	}

	public List<String> getWarningMessages()
	{
		return warningMessages;
	}

	public boolean isIgnoreWarnings()
	{
		return ignoreWarnings;
	}

	public void setIgnoreWarnings(boolean ignoreWarnings)
	{
		this.ignoreWarnings = ignoreWarnings;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/** The language of the pages' texts, for the pages' help files (HelpBasic_LANGUAGE.jsp). */
	public String getCurrentLocale()
	{
		// This is the language code only, for example "en" for the default Locale.ENGLISH.
		return currentLocale.getLanguage();
	}

	public long getVersion()
	{
		return version;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}
}
