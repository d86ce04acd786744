package com.lanteza.wms.transcoder.model;

/**
 * A native setting as the parameter tables describe it (name, group, native type, description), and its value.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * The value of this setting parsed for its data type; null when the text is no value of that type.
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		// Index, type and array length are copied so the parsed value goes to the same native
		// setting.
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		try
		{
			// A dataType with no case leaves every value field unset; the resolve methods drop
			// values whose dataType is 0.
			switch (dataType)
			{
			case DATATYPE_INT:
			case DATATYPE_LONG:
				// Both integer types parse into longValue after trimming, e.g. " 42 " gives 42. A
				// null value throws here, since only NumberFormatException is caught.
				paramValue.longValue = Long.parseLong(value.trim());
				break;
			case DATATYPE_DOUBLE:
				paramValue.doubleValue = Double.parseDouble(value.trim());
				break;
			case DATATYPE_STRING:
				// Strings are kept as given, without trimming.
				paramValue.stringValue = value;
				break;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return paramValue;
	}
}
