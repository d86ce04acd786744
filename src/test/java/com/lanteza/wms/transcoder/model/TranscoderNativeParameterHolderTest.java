package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TranscoderNativeParameterHolderTest
{
	private static TranscoderNativeParameterHolder holder(int settingIndex, int dataType)
	{
		TranscoderNativeParameterHolder p = new TranscoderNativeParameterHolder();
		p.settingIndex = settingIndex;
		p.dataType = dataType;
		return p;
	}

	// a template's setting becomes the value handed to the native encoder, parsed by the setting's data type
	@Test
	public void templateValueParsedByDataType()
	{
		TranscoderNativeParameterValue v = holder(7, TranscoderNativeParameterValue.DATATYPE_INT).toParamValue(" 42 ");
		assertEquals(7, v.settingIndex);
		assertEquals(TranscoderNativeParameterValue.DATATYPE_INT, v.dataType);
		assertEquals(42L, v.longValue);

		assertEquals(0.75, holder(1, TranscoderNativeParameterValue.DATATYPE_DOUBLE).toParamValue("0.75").doubleValue, 0.0);
		assertEquals("high", holder(2, TranscoderNativeParameterValue.DATATYPE_STRING).toParamValue("high").stringValue);
	}

	@Test
	public void numberSettingWithTextIsNoValue()
	{
		assertNull(holder(3, TranscoderNativeParameterValue.DATATYPE_LONG).toParamValue("fast"));
		assertNull(holder(4, TranscoderNativeParameterValue.DATATYPE_DOUBLE).toParamValue(""));
	}
}
