package com.lanteza.wms.transcoder.model;

/**
 * One setting handed to the native encoder or decoder: its index, its data type and its value.
 * The native side reads and writes these fields by name.
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_UNKNOWN = 0;
	public static final int DATATYPE_INT = 1;
	public static final int DATATYPE_LONG = 2;
	public static final int DATATYPE_DOUBLE = 3;
	public static final int DATATYPE_STRING = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_UNKNOWN;
	public int dataArrLength = 0;
	public long longValue = 0;
	public double doubleValue = 0.0;
	public String stringValue = null;

	public String dataTypeToString()
	{
		switch (dataType)
		{
		case DATATYPE_INT:
			return "int";
		case DATATYPE_LONG:
			return "long";
		case DATATYPE_DOUBLE:
			return "double";
		case DATATYPE_STRING:
			return "string";
		}
		// Any code outside 1 to 4 reads as unknown.
		return "unknown";
	}

	public String valueToString()
	{
		switch (dataType)
		{
		case DATATYPE_INT:
		// Int settings have no field of their own and are held in longValue, just like long
		// settings.
		case DATATYPE_LONG:
			return String.valueOf(longValue);
		case DATATYPE_DOUBLE:
			return String.valueOf(doubleValue);
		case DATATYPE_STRING:
			return stringValue;
		}
		// Unknown or unlisted type codes yield null rather than text, so callers must handle null.
		return null;
	}
}
