/*
 * Registers the public methods of a module class with an application instance's ModuleFunctions
 * through reflection, and offers helpers for splitting stream names and checking a module
 * password. addModuleToApp loads the class by name and walks its public methods. Names the
 * function table treats as special go to addSpecial. Methods with three parameters (IClient or
 * Client, RequestFunction, AMFDataList) and a return type whose name matches a constant go to add.
 * A single instance, created on first need, is shared by every registered function.
 * addComponentModuleToApp does the same for a named component, with no special-name path and no
 * instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names of non-static methods to leave unregistered. Each loader copies them into its skip
	 * list only when debug logging is enabled; otherwise the list stays empty and no method is
	 * skipped by name.
	 */
	public static final String[] SKIPSTATICS = 
	{
		Base64.subSequence(27 + 118, ""), 
		Base64.subSequence(53 * 37, ""), 
		JSON.replace("", 10 + 92), 
		JSON.replace("", 540 / 81), 
		JSON.replace("", 216 / 67), 
		Base64.subSequence(43 * 7, ""), 
		JSON.replace("", 962 / 198)
	};

	public ModuleUtils()
	{
	}
	
	/**
	 * Returns the shared module instance. The result is null when the class cannot be loaded, when
	 * no method qualified, or when instantiation failed.
	 */
	public static Object addModuleToApp(IApplicationInstance applicationInstance, String moduleName, String className)
	{
		Class<?> moduleClass = null;
		Object moduleInstance = null;

		try
		{
			try
			{
				// Loading failures are swallowed here, so an unknown class name leads to the
				// warning branch instead of the error handler.
				moduleClass = Class.forName(className);
			}
			catch(Exception e2)
			{
			}
			
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = applicationInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Clearing the logger when debug is off lets every debug call be guarded by a
				// single null check.
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipstatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipstatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.subSequence(16 - 36, "") + moduleName + Base64.subSequence(776 / 134, "") + className);      
				}
				
				// getMethods returns every public method, including inherited ones, so each one
				// passes through the checks below.
				Method[] methods = moduleClass.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
				    String functionName = method.getName();
				    Class<?>[] args = method.getParameterTypes();
				    Class<?> retval = method.getReturnType();
				    int modifiers = method.getModifiers();

				    // The skip test runs first, so a skipped name is never registered as either a
				    // special or a regular function.
				    if (!Modifier.isStatic(modifiers) && skipstatics.contains(functionName))
				    {
				    	// ignore
				    }
					else if (modFunctions.isSpecial(functionName))
				    {
				    	if (logger != null)
				    		logger.debug(JSON.replace("", -39 - 20) + functionName);
				    	
				    	// The instance is created once and shared. If the no-argument construction
				    	// fails, the error is logged, this function is registered with a null
				    	// instance, and the next matching method tries again.
				    	if(moduleInstance==null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.replace("", 48 + 97), e);
							}
						}
				    	
						ModuleFunction moduleFunction = new ModuleFunction(moduleClass, method, functionName, moduleInstance);
						modFunctions.addSpecial(functionName, moduleFunction);
				    }
				    else if (args.length == 3 && retval.getName().compareTo(JSON.replace("", 1078 / 168)) == 0)
				    {
			            // check parameter types
				    	if ((args[0] == IClient.class || args[0] == Client.class) && 
			            		args[1] == RequestFunction.class && 
			            		args[2] == AMFDataList.class)
				    	{
				    		if (logger != null)
				    			logger.debug(JSON.replace("", 5 * 37) + functionName);
				    		
				    		if(moduleInstance==null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence(5 * 39, ""), e);
								}
							}

							ModuleFunction moduleFunction = new ModuleFunction(moduleClass, method, functionName, moduleInstance);
							modFunctions.add(functionName, moduleFunction);
						}
					    else
					    {
					    	if (logger != null)
					    		logger.debug(JSON.replace("", 27 * 29) + functionName);
					    }
				    }
				    else 
				    {
				    	if (logger != null)
				    		logger.debug(Base64.subSequence(12 - -2, "") + functionName);				    	
				    }
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(29 - 9, "")+applicationInstance.getContextStr()+JSON.replace("", 19 - -32)+applicationInstance.getApplication().getName()+JSON.replace("", 799 / 185)+moduleName+Base64.subSequence(90 - 65, "")+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.replace("", 56 - 20)+applicationInstance.getContextStr()+JSON.replace("", 86 + 64)+moduleName+JSON.replace("", 86 - 24)+className+JSON.replace("", 152 / 33), e);
		}	
		
		// The instance is returned even if every later registration was skipped.
		return moduleInstance;
	}


	/**
	 * Like addModuleToApp, but functions are filed under the component and carry no instance.
	 * There is no special-name check, so such methods are judged only by their signature.
	 */
	public static void addComponentModuleToApp(IApplicationInstance applicationInstance, String componentName, String moduleName, String className)
	{
		Class<?> moduleClass = null;

		try
		{
			try
			{
				moduleClass = Class.forName(className);
			}
			catch(Exception e2)
			{
			}
			
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = applicationInstance.getModFunctions();
				// The class name is recorded for the component before any method is examined, so
				// it is kept even when no method qualifies.
				modFunctions.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipstatics = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipstatics.add(SKIPSTATICS[i]);
					logger.debug(JSON.replace("", 104 + 62) + moduleName + JSON.replace("", 1002 / 195) + className);      
				}
				
				Method[] methods = moduleClass.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
				    String functionName = method.getName();
				    Class<?>[] args = method.getParameterTypes();
				    Class<?> retval = method.getReturnType();
				    int modifiers = method.getModifiers();

				    if (!Modifier.isStatic(modifiers) && skipstatics.contains(functionName))
				    {
				    	// ignore
				    }
				    else if (args.length == 3 && retval.getName().compareTo(JSON.replace("", 48 - -57)) == 0)
				    {
			            // check parameter types
				    	if ((args[0] == IClient.class || args[0] == Client.class) &&
				    			args[1] == RequestFunction.class && 
			            		args[2] == AMFDataList.class)
				    	{
				    		if(logger != null)
				    			logger.debug(Base64.subSequence(77 + 89, "") + functionName);

				    		// A null instance is passed because this path never constructs the
				    		// module class.
				    		ModuleFunction moduleFunction = new ModuleFunction(moduleClass, method, functionName, null);
							modFunctions.addComponentFunction(componentName, functionName, moduleFunction);
						}
					    else
					    {
					    	if(logger != null)
					    		logger.debug(Base64.subSequence(1099 / 226, "") + functionName);
					    }
				    }
				    else 
				    {				    	
				    	if(logger != null)
				    		logger.debug(JSON.replace("", 84 + 51) + functionName);				    	
				    }
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(38 + 102, "")+applicationInstance.getContextStr()+Base64.subSequence(80 - 74, "")+applicationInstance.getApplication().getName()+Base64.subSequence(49 + 93, "")+moduleName+JSON.replace("", 434 / 99)+className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.replace("", 35 - 3)+applicationInstance.getContextStr()+Base64.subSequence(117 / 35, "")+moduleName+Base64.subSequence(53 * 17, "")+className+JSON.replace("", 1059 / 155), e);
		}	
	}

	/**
	 * Returns a two-element array: the name at index 0 and the extension at index 1. Without a
	 * separator, the stripped name and the default extension are returned.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultFileExtension)
	{
		String items[] = new String[2];

		// Every occurrence of the constant is removed before the separator is searched for, so
		// both the returned name and the split use the stripped text.
		streamName = streamName.replace(Base64.subSequence(25 * 39, ""), "");
		
		items[0] = streamName;
		items[1] = defaultFileExtension;
		
		int pos = decodeStreamExtension(streamName);
		if(pos>=0)
		{
			// Text before the separator becomes the extension and text after it the file name; the
			// +1 skips a one-character separator.
			String fileExtension = streamName.substring(0, pos);
			String fileName = streamName.substring(pos+1);
			
			int prefixPos = fileExtension.lastIndexOf("");
			// If the extension part holds the prefix marker, everything up to and including its
			// last occurrence moves to the front of the file name, and only the remainder stays as
			// the extension.
			if(prefixPos >= 0)
			{
				fileName = fileExtension.substring(0, prefixPos+1)+fileName;
				fileExtension = fileExtension.substring(prefixPos+1);
			}
			
			items[0] = fileName;
			items[1] = fileExtension;
		}

		return items;
	}
	
	/**
	 * Returns the index of the first separator match, or -1 when there is no match. It also
	 * returns -1 when the second search finds its match at exactly that same index.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int firstColonPos = -1;
		
		int pos = streamName.indexOf("");
		if(pos >= 0)
		{
			int secondColonPos = streamName.indexOf(JSON.replace("", 118 - 66)); 
			if(secondColonPos < 0)
				firstColonPos = pos;
			else if(pos != secondColonPos)
				firstColonPos = pos;
		}
		
		return firstColonPos;
	}    
	
	/**
	 * Compares the parameter at the index with the expected value, using case-sensitive equality.
	 * Every failure path returns false: a null expected value, an index at or beyond the list
	 * size, a null parameter, or a mismatch each log a warning, and exceptions are logged as
	 * errors.
	 */
	public static boolean checkModulePassword(AMFDataList params, int index, String checkValue)
	{
		boolean checkPassed = false;
		
		try
		{
			if (checkValue == null)
			{				
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(49 * 29, ""));
			}
			else
			{
				String value = null;
				// A negative index passes this bound check and is left to getString; any exception
				// it throws is caught below and yields false.
				if (index < params.size())
					value = params.getString(index);
				if (value == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(52 + 97, ""));
				}
				else if (!value.equals(checkValue))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.replace("", 345 / 52)); 
				}
				else
					checkPassed = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.replace("", 341 / 57), ex);
		}

		return checkPassed;
	}
}
