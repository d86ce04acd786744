package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.Test;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

public class AdminServerNotifierTest
{
	@Test
	public void aJmxListenerOfTheServerNotifierIsToldOfAClientPastTheConnectionLimit() throws Exception
	{
		// the MBean names and the RMI connector's settings are hidden strings (AdminAgent.start stops at
		// System.setProperty with an empty key): the listener subscribes to the notifier itself
		final List<Notification> notes = new ArrayList<Notification>();
		NotificationListener listener = new NotificationListener()
		{
			public void handleNotification(Notification notification, Object handback)
			{
				notes.add(notification);
			}
		};
		// With no filter and no handback, every notification the notifier sends is recorded.
		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		try
		{
			// the step after the vhost's connection validator found the limit reached (behind its licence check)
			Client client = new Client(new VHost("jmxhost"), 7);
			client.setIp("127.0.0.1");
			AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
			// Only two of these three calls reach the listener.
			AdminServerNotifier.sendConnectionLicenseLimit(null, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
			AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT);
		}
		finally
		{
			// The notifier is one shared instance, so the listener is removed in finally to keep
			// it from hearing other tests.
			AdminServerNotifier.getInstance().removeNotificationListener(listener);
		}
		assertEquals(2, notes.size());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, notes.get(0).getType());
		// the notifier hands the limit description on as the notification source
		assertTrue(notes.get(0).getSource().toString().contains("jmxhost"));
		assertTrue(notes.get(0).getSource().toString().contains("127.0.0.1"));
		// The two notifications carry sequence numbers one apart.
		assertEquals(notes.get(0).getSequenceNumber() + 1, notes.get(1).getSequenceNumber());
	}
}
