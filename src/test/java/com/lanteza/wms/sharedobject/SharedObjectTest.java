package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class SharedObjectTest
{
	@Test
	public void slotsAreSetAndDeletedWithTheObjectVersionAndTheirListenersTold()
	{
		SharedObject so = new SharedObject("chat");
		final List<String> events = new ArrayList<String>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("set " + slot.getName() + " " + slot.getSoVersion());
			}

			public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("delete " + slot.getName() + " " + slot.getSoVersion());
			}
		});

		// Each set or delete raises the version by one. Listeners see the slot's version after the
		// change.
		int version = so.getVersion();
		so.setProperty("topic", "hello");
		so.setProperty("count", 3);
		assertEquals("hello", so.getProperty("topic").getValue());
		assertTrue(so.containsSlot("count"));
		assertEquals(version + 2, so.getVersion());

		so.deleteSlot("topic");
		assertFalse(so.containsSlot("topic"));
		assertEquals(version + 3, so.getVersion());
		assertNull(so.getProperty("missing"));

		// The events are set topic, set count, delete topic. The delete carries version + 3.
		assertEquals(3, events.size());
		assertEquals("set topic " + (version + 1), events.get(0));
		assertEquals("delete topic " + (version + 3), events.get(2));
	}

	// an RTMP shared object message (type 19): name, version, flags, then one event: type, length, data (strings
	// written as UTF with their length, bytes as they are)
	private static RequestFunction sharedObjectMessage(String name, int eventType, Object... eventData) throws Exception
	{
		ByteArrayOutputStream event = new ByteArrayOutputStream();
		DataOutputStream eventOut = new DataOutputStream(event);
		for (Object part : eventData)
		{
			if (part instanceof String)
				eventOut.writeUTF((String)part);
			else
				eventOut.write((byte[])part);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		// Version 0, then 8 bytes of flags, all zero.
		out.writeInt(0);
		out.writeLong(0);
		out.writeByte(eventType);
		// Event length in bytes, followed by the event data.
		out.writeInt(event.size());
		out.write(event.toByteArray());
		byte[] body = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		return function;
	}

	@Test
	public void aClientsSharedObjectMessagesConnectSetTheSlotAndSendToTheClients() throws Exception
	{
		// A fresh temporary home with a "live" folder for the application.
		File home = Files.createTempDirectory("so").toFile();
		new File(home, "live").mkdir();
		IVHost vhost = VHostSingleton.getInstance("sohost", true);
		// init takes the home path ending in a separator.
		VHostSingleton.init("sohost", home.getPath() + File.separator);
		try
		{
			// the application and instance stop at their licence notifiers, once in their maps (taken under the
			// application lock, as the server's own callers do, so the vhost watchdog does not unload the empty application)
			IApplicationInstance appInstance = null;
			vhost.getApplicationLock().writeLock().lock();
			try
			{
				appInstance = vhost.getApplication("live").getAppInstance("one");
			}
			finally
			{
				vhost.getApplicationLock().writeLock().unlock();
			}
			Client client = new Client(vhost, 7);
			client.setAppInstance(appInstance);
			List<RequestFunction> functions = new ArrayList<RequestFunction>();
			// Event 1 connects the client to "chat". Event 3 sets "topic" to the AMF string "hi".
			functions.add(sharedObjectMessage("chat", 1));
			functions.add(sharedObjectMessage("chat", 3, "topic", new AMFDataItem("hi").serialize()));
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			ISharedObject so = appInstance.getSharedObjects(false).get("chat");
			assertTrue(so.isClient(client));
			assertEquals("hi", so.getProperty("topic").toString());

			// a send message: its handler name is an AMF0 string (type marker 2, then the name), then the arguments
			int sent = client.getRespFunctions().size();
			// The list still holds the first two messages, so the second call processes all three.
			// Together they add exactly one response.
			functions.add(sharedObjectMessage("chat", 6, new AMFDataItem("say").serialize(), new AMFDataItem("hello").serialize()));
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			assertEquals(sent + 1, client.getRespFunctions().size());
		}
		finally
		{
			// Shut down in finally so the vhost and its application go even when an assert fails.
			VHostSingleton.shutdown("sohost");
		}
	}
}
