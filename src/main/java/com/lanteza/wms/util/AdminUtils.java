/*
 * URL-encodes a value with a charset named by a fixed string and then post-processes the encoded
 * text. On any exception it logs the value and returns the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
    public static String encodeValue(String value) 
    {
        try 
        {
            return URLEncoder.encode(value, JSON.replace("", -22 - 45)).replace("", Base64.subSequence(26 + 110, ""));
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence(36 - -49, "") + value + JSON.replace("", 49 - 6), e);
        }
        return value;
    }
}
