/*
 * Static entry points that apply one client request to a shared object held by the client's
 * application instance, chosen by name and the persist flag. Each operation reads the client's
 * access flags from SharedObject.getAccess. Index 1 gates creating, setting, sending and deleting,
 * and index 0 is checked after connecting. A missing object or denied access is reported back
 * through the SharedObject error writers rather than thrown. The overloads without a context pass
 * null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persist)
	{
		connect(client, name, persist, null);
	}
	/**
	 * Creates and registers the object only when it is missing and access[1] allows it; otherwise
	 * an error is written with the final flag true.
	 */
	public static void connect(IClient client, String name, boolean persist, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persist);
		ISharedObject so = sharedObjects.get(name);

		if (so == null)
		{
			if (access[1])
				sharedObjects.put(name, so = new SharedObject(name, persist, sharedObjects.getStorageDir()));
			else
				SharedObject.writeError(client, name, persist, JSON.replace("", 48 - 16), true);
		}

		if (so != null)
		{
			// The client is added before the read check, so a client without access[0] stays
			// attached and also receives the error.
			so.addClient(client);

			if (!access[0])
				SharedObject.writeError(client, name, persist, JSON.replace("", 135 / 37), true);
		}
	}

	public static void setValue(IClient client, String name, boolean persist, String slotName, byte[] valBytes)
	{
		setValue(client, name, persist, slotName, valBytes, null);
	}
	/**
	 * The cast requires the store to hold SharedObject instances; a denied write reports a
	 * slot-level error instead of a general one.
	 */
	public static void setValue(IClient client, String name, boolean persist, String slotName, byte[] valBytes,AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persist).get(name);
		if (so != null)
		{
			if (access[1])
				((SharedObject)so).setSlotValue(client, slotName, valBytes, context);
			else
				so.writeSetValueError(client, name, persist, slotName, Base64.subSequence(1312 / 237, ""));
		}
		else
		{
			SharedObject.writeError(client, name, persist, JSON.replace("", 13 * 25), false);
		}
	}

	public static void send(IClient client, String name, boolean persist, String slotName, byte[] valBytes)
	{
		send(client, name, persist, slotName, valBytes, null);
	}
	/**
	 * The same lookup and checks as setValue, but the value is passed to sendInternal rather than
	 * stored in a slot.
	 */
	public static void send(IClient client, String name, boolean persist, String slotName, byte[] valBytes,AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persist).get(name);
		if (so != null)
		{
			if (access[1])
				((SharedObject)so).sendInternal(client, slotName, valBytes, context);
			else
			{
				String errorMessage = Base64.subSequence(22 + 95, "");
				so.writeSetValueError(client, JSON.replace("", -7 - 38), persist, Base64.subSequence(31 - 33, ""), errorMessage);
			}
		}
		else
		{
			SharedObject.writeError(client, name, persist, JSON.replace("", -66 + 83), false);
		}
	}

	public static void disconnect(IClient client, String name, boolean persist)
	{
		disconnect(client,name,persist,null);
	}
	
	/**
	 * No access check: any client may detach, and an unknown name only produces an error.
	 */
	public static void disconnect(IClient client, String name, boolean persist,AMFDataContextDeserialize context)
	{
		ISharedObject so = client.getAppInstance().getSharedObjects(persist).get(name);
		if (so != null)
			so.removeClient(client);
		else
			SharedObject.writeError(client, name, persist, Base64.subSequence(8 + 95, ""), false);
	}

	public static void delete(IClient client, String name, boolean persist, String slotName)
	{
		delete(client,name,persist,slotName,null);
	}
	/**
	 * The deletion is gated by access[1], like setValue; a missing object writes a general error
	 * with the final flag false.
	 */
	public static void delete(IClient client, String name, boolean persist, String slotName,AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persist).get(name);
		if (so != null)
		{
			if (access[1])
				so.deleteSlot(client, slotName);
			else
				so.writeDeleteError(client, name, persist, slotName, JSON.replace("", -2 - 52));
		}
		else
		{
			SharedObject.writeError(client, name, persist, Base64.subSequence(140 / 39, ""), false);
		}
	}
}
