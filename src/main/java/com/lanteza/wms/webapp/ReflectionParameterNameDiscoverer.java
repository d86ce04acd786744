package com.lanteza.wms.webapp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.core.ParameterNameDiscoverer;

/**
 * Parameter names from the class files' MethodParameters (javac -parameters), for the request
 * parameters and path variables the controllers name only by their Java names: Spring 3.2 reads
 * names from the debug tables with an ASM that cannot parse the class files of this Java.
 */
public class ReflectionParameterNameDiscoverer implements ParameterNameDiscoverer
{
	private static String[] names(Parameter[] params)
	{
		String[] retVal = new String[params.length];
		for (int i = 0; i < params.length; i++)
		{
			// One missing name makes the whole result null, which Spring reads as "names unknown".
			// A partial array of synthetic names such as arg0 would bind the wrong request
			// parameters.
			if (!params[i].isNamePresent())
				return null;
			retVal[i] = params[i].getName();
		}
		return retVal;
	}

	@Override
	public String[] getParameterNames(Method method)
	{
		return names(method.getParameters());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String[] getParameterNames(Constructor ctor)
	{
		return names(ctor.getParameters());
	}
}
