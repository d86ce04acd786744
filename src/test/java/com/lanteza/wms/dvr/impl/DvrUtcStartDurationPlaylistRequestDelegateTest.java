package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrUtcStartDurationPlaylistRequestDelegateTest
{
	// An object of the interface that answers the named method with the value and the rest with nothing.
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, final String name, final Object value)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals(name) ? value : null;
			}
		});
	}

	@Test
	public void aStoreWithoutADefaultRequestIsAnsweredWhileRequestsAreLogged()
	{
		// the dvr property names are hidden strings: the one key turns request logging on
		WMSProperties props = new WMSProperties();
		props.setProperty("", "true");
		IHTTPStreamerApplicationContext httpAppCtx = answering(IHTTPStreamerApplicationContext.class, "getAppInstance",
			answering(IApplicationInstance.class, "getDvrProperties", props));
		DvrUtcStartDurationPlaylistRequestDelegate delegate = new DvrUtcStartDurationPlaylistRequestDelegate()
		{
			protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
			{
				return null;
			}
		};

		// no start or duration in the query: the store's (missing) default request is answered as is
		assertNull(delegate.getDvrPlaylistRequest(httpAppCtx, (IDvrStreamStore)null, new HashMap<String, String>()));
	}
}
