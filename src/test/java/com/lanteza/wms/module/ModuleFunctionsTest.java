package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class ModuleFunctionsTest
{
	private static RequestFunction command(String name, int transactionId, int streamId)
	{
		AMFDataList message = new AMFDataList();
		message.add(name);
		message.add(transactionId);
		message.add(new AMFDataItem());
		if (streamId > 0)
			message.add(streamId);
		byte[] body = message.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		return function;
	}

	// the instance "one" of the application "live" on a new vhost of the given name; the application and instance
	// stop at their licence notifiers, once in their maps under the application lock, as the vhost watchdog
	// unloads an application that has no instance yet
	private static IApplicationInstance liveInstance(String vhostName) throws Exception
	{
		File home = Files.createTempDirectory(vhostName).toFile();
		new File(home, "live").mkdir();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getPath() + File.separator);
		vhost.getApplicationLock().writeLock().lock();
		try
		{
			return vhost.getApplication("live").getAppInstance("one");
		}
		finally
		{
			vhost.getApplicationLock().writeLock().unlock();
		}
	}

	@Test
	public void rtmpCommandsReachTheModuleFunctionsOfTheirNameWhichAnswerTheClient() throws Exception
	{
		IApplicationInstance appInstance = liveInstance("modhost");
		IVHost vhost = appInstance.getVHost();
		try
		{
			// what ModuleUtils.addModuleToApp would register for ModuleCore (it tests the return type with a hidden name)
			for (String name : new String[] {"createStream", "deleteStream"})
				appInstance.getModFunctions().add(name, new ModuleFunction(ModuleCore.class, ModuleCore.class.getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class), name, null));
			// a stream type of the vhost's stream type file and the application's stream type (hidden XPaths), as the loaders would set them
			vhost.getStreamTypes().put("teststream", new StreamItem("teststream", MediaStreamLive.class.getName(), null));
			Client client = new Client(vhost, 9);
			client.setAppInstance(appInstance);
			client.setStreamType("teststream");

			List<RequestFunction> functions = new ArrayList<RequestFunction>();
			functions.add(command("createStream", 2, 0));
			functions.add(command("createStream", 3, 0));
			functions.add(command("noSuchFunction", 4, 0));
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			assertTrue(functions.isEmpty());
			assertEquals(2, client.getRespFunctions().size());
			assertEquals(2, client.getLastStreamId());

			// a deleted stream frees its id for the next createStream
			functions.add(command("deleteStream", 0, 1));
			functions.add(command("createStream", 5, 0));
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			assertEquals(3, client.getRespFunctions().size());
			assertEquals(1, client.getLastStreamId());
		}
		finally
		{
			VHostSingleton.shutdown("modhost");
		}
	}

	@Test
	public void getStreamLengthLooksUpEachStreamOfAnArrayParameter() throws Exception
	{
		IApplicationInstance appInstance = liveInstance("lengthhost");
		IVHost vhost = appInstance.getVHost();
		try
		{
			final List<String> lookedUp = new ArrayList<String>();
			appInstance.setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
			{
				public String resolvePlayAlias(IApplicationInstance appInstance, String name)
				{
					lookedUp.add(name);
					return name;
				}

				public String resolveStreamAlias(IApplicationInstance appInstance, String name)
				{
					return name;
				}
			});
			Client client = new Client(vhost, 9);
			client.setAppInstance(appInstance);

			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "first");
			names.put("1", "second");
			AMFDataList params = new AMFDataList();
			params.add("getStreamLength");
			params.add(2);
			params.add(new AMFDataItem());
			params.add(names);
			ModuleCore.getStreamLength(client, null, params);
			assertEquals(Arrays.asList("first", "second"), lookedUp);
			assertEquals(1, client.getRespFunctions().size());
		}
		finally
		{
			VHostSingleton.shutdown("lengthhost");
		}
	}
}
