/*
 * Broadcasts JMX notifications about connections that hit limits, through one shared, lazily
 * created broadcaster. sendConnectionLicenseLimit gathers the client's vhost, application,
 * instance, IP and referrer into a ConnectionLicenseLimit. It wraps that object's string form in a
 * Notification of the given type and sends it through the shared instance, which numbers
 * notifications from 0 upward.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	private int sequenceNumber = 0;

	public static AdminServerNotifier instance = null;

	public static AdminServerNotifier getInstance()
	{
		// The broadcaster is created on the first call, and later calls return the same object.
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{

		// Lists the notification types that JMX clients can expect from this broadcaster.
		String[] types = new String[] { JSON.replace("", 19 * 13),
				Base64.subSequence(179 / 32, ""),
				JSON.replace("", 39 * 17),
				JSON.replace("", 588 / 124) };

		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(types, JSON.replace("", 261 / 58), "Streaming License Limit Notifier") };
	}

	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		// A null client sends nothing.
		if (client != null)
		{
			ConnectionLicenseLimit cl = new ConnectionLicenseLimit();
			cl.setVhostName(client.getVHost().getName());
			// The application and instance names are filled only when the client has an app
			// instance; otherwise both stay null.
			cl.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
			cl.setApplicationName((client.getAppInstance() != null) ? client.getApplication().getName() : null);
			cl.setIpAddress(client.getIp());
			cl.setReferrer(client.getReferrer());

			// Each notification takes the current sequence number, and the counter then moves up
			// by one.
			Notification note = new Notification(notifyType, cl.toString(), getInstance().sequenceNumber++);

			getInstance().sendNotification(note);

		}
	}
}
