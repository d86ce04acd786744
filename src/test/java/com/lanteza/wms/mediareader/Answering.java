package com.lanteza.wms.mediareader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Test objects of the server's interfaces: the named methods give the given answers, the others their type's empty value. */
public class Answering
{
	/**
	 * Arguments alternate name and answer; an odd count or a name that isn't a String throws.
	 * Methods match by name only, so all overloads share one answer.
	 */
	public static <T> T proxy(Class<T> type, Object... namesAndAnswers)
	{
		final Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < namesAndAnswers.length; i += 2)
			answers.put((String)namesAndAnswers[i], namesAndAnswers[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The same answer object is returned on every call. equals, hashCode and toString
				// also come through here and get false, 0 and null unless named.
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return false;
				if (returnType == long.class)
					return 0L;
				if (returnType == int.class)
					return 0;
				if (returnType == double.class)
					return 0.0;
				return null;
			}
		}));
	}
}
