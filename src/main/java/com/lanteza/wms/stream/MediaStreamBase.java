package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide facts shared by all streams: the product and server names reported to clients
 * and the licence info map (sinfo) that the licence checks read. The map is filled only by the
 * licence loader; empty means unlicensed.
 */
public abstract class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();

	public static String productName = "";
	/**
	 * Both p and serverName take productName's value when the class loads. Assigning productName
	 * later changes neither of them.
	 */
	public static String p = productName;
	public static String serverName = p;
}
