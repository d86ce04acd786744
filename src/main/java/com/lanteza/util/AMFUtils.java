/*
 * Turns an array of plain Java values into AMF values, one slot per element, so that callers can
 * pass ordinary objects where AMF data is expected. Each element's runtime type picks an
 * AMFDataItem constructor. Values that are already AMF data are passed through unchanged. A
 * failure on one element is logged and replaced, and the loop goes on to the remaining elements.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null for a null or empty array; otherwise the result has the same length as params,
	 * with index i holding the conversion of params[i].
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfParams = null;
		
		if (params != null && params.length > 0)
		{
			amfParams = new AMFData[params.length];
			for(int i=0; i<params.length;i++)
			{
				Object objParam = params[i];
				try
				{
					// The order of the instanceof tests matters. The specific wrappers come before
					// the general Number test, so for example a BigDecimal reaches the Number
					// branch and becomes a double. Float is widened to double, and Short and Byte
					// to int (Short 7 becomes int 7). Any unmatched type falls back to its
					// toString().
					if (objParam == null)
						amfParams[i] = new AMFDataItem();
					else if (objParam instanceof Double)
						amfParams[i] = new AMFDataItem(((Double) objParam).doubleValue());
					else if (objParam instanceof Float)
						amfParams[i] = new AMFDataItem(((Float) objParam).doubleValue());
					else if (objParam instanceof Long)
						amfParams[i] = new AMFDataItem(((Long) objParam).longValue());
					else if (objParam instanceof Integer)
						amfParams[i] = new AMFDataItem(((Integer) objParam).intValue());
					else if (objParam instanceof Short)
						amfParams[i] = new AMFDataItem(((Short) objParam).intValue());
					else if (objParam instanceof Byte)
						amfParams[i] = new AMFDataItem(((Byte) objParam).intValue());
					else if (objParam instanceof Number)
                        amfParams[i] = new AMFDataItem(((Number) objParam).doubleValue());
					else if (objParam instanceof Date)
						amfParams[i] = new AMFDataItem((Date) objParam);
					else if (objParam instanceof Boolean)
					    amfParams[i] = new AMFDataItem(((Boolean) objParam).booleanValue());
					else if (objParam instanceof String)
					    amfParams[i] = new AMFDataItem((String)objParam);
					else if (objParam instanceof StringBuffer)
						amfParams[i] = new AMFDataItem(((StringBuffer)objParam).toString());
					else if (objParam instanceof byte[])
					    amfParams[i] = new AMFDataItem((byte[])objParam);
					else if (objParam instanceof ByteBuffer)
						amfParams[i] = new AMFDataItem(((ByteBuffer)objParam).array());
					else if (objParam instanceof AMFData || objParam instanceof AMFDataMixedArray || objParam instanceof AMFDataArray || objParam instanceof AMFDataItem || objParam instanceof AMFDataList || objParam instanceof AMFDataObj)
						amfParams[i] = (AMFData)objParam;
					else
						amfParams[i] = new AMFDataItem(objParam.toString());
				}
				catch (Exception e)
				{
					// ByteBuffer.array() throws for read-only or non-array-backed buffers. That
					// and any other conversion exception lands here, where the slot gets a
					// fallback item.
					amfParams[i] = new AMFDataItem(Base64.subSequence(-29 - -23, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.subSequence(97 + 27, "")+objParam.getClass().getName()+Base64.subSequence(13 * 19, ""), e);
				}
			}
		}
		return amfParams;
	}

}
