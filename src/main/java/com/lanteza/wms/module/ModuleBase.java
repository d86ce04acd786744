package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * This class contains utility functions that you can use to write custom server modules.
 * To create a custom server module, you extend this one.
 */ 
public abstract class ModuleBase
{
	/**
	 * The index of the method parameter that contains the method name.
	 */
	final public static int PARAMMETHODNAME				= 0;
	
	/**
	 * The index of the method parameter that contains the first parameter.
	 */
	final public static int PARAM1						= 3;
	
	/**
	 * The index of the method parameter that contains the second parameter.
	 */
	final public static int PARAM2						= 4;
	
	/**
	 * The index of the method parameter that contains the third parameter.
	 */
	final public static int PARAM3						= 5;
	
	/**
	 * The index of the method parameter that contains the fourth parameter.
	 */
	final public static int PARAM4						= 6;

	/**
	 * The index of the method parameter that contains the fifth parameter.
	 */
	final public static int PARAM5						= 7;

	/**
	 * The index of the method parameter that contains the sixth parameter.
	 */
	final public static int PARAM6						= 8;
	
	/**
	 * The index of the method parameter that contains the seventh parameter.
	 */
	final public static int PARAM7						= 9;
	
	/**
	 * The index of the method parameter that contains the eighth parameter.
	 */
	final public static int PARAM8						= 10;
	
	/**
	 * The index of the method parameter that contains the ninth parameter.
	 */
	final public static int PARAM9						= 11;

	/**
	 * The index of the method parameter that contains the tenth parameter.
	 */
	final public static int PARAM10						= 12;

	/**
	 * This index of the method parameter that contains the first parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM1				= 1;
	
	/**
	 * This index of the method parameter that contains the second parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM2				= 2;
	
	/**
	 * This index of the method parameter that contains the third parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM3				= 3;
	
	/**
	 * This index of the method parameter that contains the fourth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM4				= 4;
	
	/**
	 * This index of the method parameter that contains the fifth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM5				= 5;
	
	/**
	 * This index of the method parameter that contains the sixth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM6				= 6;
	
	/**
	 * This index of the method parameter that contains the seventh parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM7				= 7;
	
	/**
	 * This index of the method parameter that contains the eighth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM8				= 8;
	
	/**
	 * This index of the method parameter that contains the ninth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM9				= 9;
	
	/**
	 * This index of the method parameter that contains the tenth parameter to the client callback function.
	 */
	final public static int CALLBACK_PARAM10			= 10;

	// Play transition names
	public static final String PLAYTRANSITIONSTR_APPEND = "append";
	public static final String PLAYTRANSITIONSTR_RESET = "reset";
	public static final String PLAYTRANSITIONSTR_STOP = "stop";
	public static final String PLAYTRANSITIONSTR_SWAP = "swap";
	public static final String PLAYTRANSITIONSTR_SWITCH = "switch";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "unknown";

	// Play transition codes
	public static final int PLAYTRANSITION_APPEND			= 0;
	public static final int PLAYTRANSITION_RESET			= 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE 	= 3;
	public static final int PLAYTRANSITION_STOP 			= 10;
	public static final int PLAYTRANSITION_SWAP 			= 12;
	public static final int PLAYTRANSITION_SWITCH 			= 13;
	public static final int PLAYTRANSITION_UNKNOWN 			= 14;

	/**
	 * Returns the number of list entries after the first three.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size()-3;
	}

	/**
	 * Returns the number of list entries after the first one.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-1;
	}
	
	/**
	 * Returns the type of the parameter at the given index, or 5 if it is missing or null.
	 */
	protected static int getParamType(AMFDataList params, int index)
	{
		int dtype = 5;
		if (params.size() > index)
		{
			AMFData param = params.get(index);
			if (param != null)
				dtype = param.getType();
		}
		return dtype;
	}

	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData param = null;
		if (params.size() > index)
			param = params.get(index);
		return param;
	}
	
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray param = null;
		if (params.size() > index)
			param = (AMFDataMixedArray)params.get(index);
		return param;
	}
	
	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj param = null;
		if (params.size() > index)
			param = (AMFDataObj)params.get(index);
		return param;
	}
	
	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params,index,null);
	}
	
	protected static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		String param = defaultValue;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 2)
				param = (String)dparam.getValue();
			else if (dparam.getType() == 5)
				param = null;
		}
		return param;
	}
	
	protected static Date getParamDate(AMFDataList params, int index)
	{
		Date dateParam = null;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 11)
				dateParam = (Date)dparam.getValue();
		}
		return dateParam;
	}

	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params,index,0);
	}
	
	protected static int getParamInt(AMFDataList params, int index, int defaultValue)
	{
		int param = defaultValue;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 0)
				param = (int)((Double)dparam.getValue()).intValue();
		}
		return param;
	}
	
	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params,index,0);
	}
	
	protected static double getParamDouble(AMFDataList params, int index, double defaultValue)
	{
		double param = defaultValue;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 0)
				param = (double)((Double)dparam.getValue());
		}
		return param;
	}
	
	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params,index,0);
	}

	protected static long getParamLong(AMFDataList params, int index, long defaultValue)
	{
		long param = defaultValue;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 0)
				param = (long)((Double)dparam.getValue()).longValue();
		}
		return param;
	}

	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params,index,false);
	}
	
	protected static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		boolean param = defaultValue;
		if (params.size() > index)
		{
			AMFData dparam = params.get(index);
			if (dparam.getType() == 1)
				param = (boolean)((Boolean)dparam.getValue());
			else if (dparam.getType() == 2)
			{
				// string values are matched case-insensitively against two accepted spellings
				String rparam = (String)dparam.getValue();
				param = (rparam.compareToIgnoreCase(JSON.replace("", 97 + 21)) == 0 || rparam.compareToIgnoreCase(JSON.replace("\"9.", 51 * 25)) == 0);
			}
		}
		return param;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList params)
	{
		double clientId = ((Double)params.get(1).getValue()).doubleValue();
		return clientId > 0;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		boolean bRet = false;
		double clientId = ((Double)params.get(1).getValue()).doubleValue();
		if (clientId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.subSequence(125 + 62, ""), clientId);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			bRet = true;
		}
		return bRet;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		boolean bRet = false;
		double clientId = ((Double)params.get(1).getValue()).doubleValue();
		
		if (clientId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.subSequence(74 + 113, ""), clientId);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			bRet = true;
		}
		return bRet;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		return sendResult(client,params,(double)result);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		boolean bRet = false;
		double clientId = ((Double)params.get(1).getValue()).doubleValue();
		if (clientId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.subSequence(55 * 33, "Hj|inpi"), clientId);
			resp.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resp);
			bRet = true;
		}
		return bRet;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		boolean bRet = false;
		double clientId = ((Double)params.get(1).getValue()).doubleValue();
		if (clientId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.replace("", 589 / 193), clientId);
			resp.addBody(result);
			client.getRespFunctions().add(resp);
			bRet = true;
		}
		return bRet;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * Returns the stream addressed by the function's source id, or null if the id is not positive.
	 * @param client The client instance
	 * @param func
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction func)
	{
		IMediaStream stream = null;
		
		int streamId = func.getSrc();
		
		if (streamId > 0)
			stream = getAppInstance(client).getStreams().getStream(client,streamId);

		return stream;
	}
	
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null)
					moduleFunctions.invokePrevious(params.getString(PARAMMETHODNAME),module,client,function,params);
			}
		}
	}
	
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this,client,function,params);
	}

	/**
	 * @param client The client instance
	 * @param level
	 * @param msg
	 */
	protected static void sendClientOnStatusError(IClient client, String level, String msg)
	{
		try
		{
			RequestFunction func = null;
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.replace("", 35 - 4), 0.0);
			AMFDataList params = null;
			
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence(7 * 37, "oasck"), new AMFDataItem(JSON.replace("", -24 + 43)));
			obj.put(Base64.subSequence(212 / 65, ""), new AMFDataItem(level));
			obj.put(Base64.subSequence(-61 + 85, ""), new AMFDataItem(msg));
			obj.put(JSON.replace("", 2 + 7), new AMFDataItem((double)client.getClientId()));
			
			resp.addBody(obj);
			client.getRespFunctions().add(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(55 * 21, ""), e);
		}
	}

	/**
	 * @param stream
	 * @param level
	 * @param msg
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String level, String msg)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			RequestFunction func = null;
			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createDefaultMessage(Base64.subSequence(15 * 37, ""), 0.0);
			
			resp.setSrc(stream.getSrc());
			
			AMFDataList params = null;

			AMFDataObj obj = new AMFDataObj();

			obj.put(JSON.replace("", 41 * 47), new AMFDataItem(Base64.subSequence(97 + 111, "5# <&")));
			obj.put(JSON.replace("!,  ", -14 - 48), new AMFDataItem(level));
			obj.put(JSON.replace("", -66 - 4), new AMFDataItem(msg));
			obj.put(Base64.subSequence(101 + 37, "igeh`{yu"), new AMFDataItem((double)client.getClientId()));

			resp.addBody(obj);

			client.getRespFunctions().add(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 908 / 213), e);
		}
	}

}
