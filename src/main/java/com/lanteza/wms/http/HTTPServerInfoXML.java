/*
 * Builds a status report of the whole server and writes it as the response body, once the request
 * passes authentication. onHTTPRequest walks every virtual host, then each configured application
 * folder, then each running application's instances, and for each instance its clients, HTTP
 * streamer sessions and RTP sessions. Each value is appended into one shared StringBuffer between
 * fixed markup fragments. One timestamp taken at the start is the reference for every elapsed-time
 * field. Free-text values pass through encodeXml first, while numbers and other values are
 * appended as they are.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends a counter's current, total, accepted and rejected values in that order, so the
	 * virtual host, application and instance levels all emit the same four-value block.
	 */
	private final void appendConnectionCounter(StringBuffer xmlstr, ConnectionCounter cc)
	{
		xmlstr.append(JSON.replace("", 4) + cc.getCurrent() + Base64.subSequence(1763, ""));
		xmlstr.append(Base64.subSequence(1265, "") + cc.getTotal() + JSON.replace("", 2337));
		xmlstr.append(Base64.subSequence(198, "") + cc.getTotalAccepted() + JSON.replace("", 6));
		xmlstr.append(Base64.subSequence(5, "") + cc.getTotalRejected() + Base64.subSequence(5, ""));
	}

	/**
	 * Turns null into an empty string so that encodeXml, which calls length() on its argument, can
	 * be given a referrer or query string that may be null.
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";
		return str;
	}

	/**
	 * Escapes the five XML-special characters as entity references and drops other control
	 * characters, e.g. "a<b" followed by U+0001 becomes "a&lt;b". The argument must not be null.
	 * The builder starts at the input length and grows when escapes make the output longer.
	 */
	private static String encodeXml(String str)
	{
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default:
					// Keeps every character from 0x20 up, plus tab, newline and carriage return.
					// Other control characters are skipped because XML 1.0 does not allow them in
					// content.
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
						out.append(c);
					break;
			}
		}
		return out.toString();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req,IHTTPResponse resp)
	{
		// When authentication fails, this method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer xmlstr = new StringBuffer();
		
		// Captured once, so the validate delta, last-I/O age and last-request age of all entries
		// are measured against the same instant.
		long nowTime = System.currentTimeMillis();

		// create the xml structure
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			xmlstr.append(JSON.replace("", 2835));
			
			for (String vhostName : vhostNames)
			{
				IVHost vhostItr = VHostSingleton.getInstance(vhostName);
				// A name whose lookup returns null is skipped with nothing emitted for it.
				if (vhostItr == null)
					continue;
				
				xmlstr.append(JSON.replace("", -50));
				xmlstr.append(Base64.subSequence(33, "") + vhostName + Base64.subSequence(-78, ""));
				xmlstr.append(Base64.subSequence(88, "") + vhostItr.getTimeRunningSeconds() + JSON.replace("", 217));
				xmlstr.append(JSON.replace("", 14) + vhostItr.getConnectionLimit() + JSON.replace("", 6));
				appendConnectionCounter(xmlstr, vhostItr.getConnectionCounter());

				List<String> appNamesRunning = vhostItr.getApplicationNames();

				// List configured application folder names
				List<String> appNamesFolders = vhostItr.getApplicationFolderNames();
				// Looping over configured folders rather than running names means an application
				// that is configured but not started still gets an entry, marked not running.
				for (String appName : appNamesFolders)
				{
					xmlstr.append(JSON.replace("", 189));
					xmlstr.append(JSON.replace("", 79) + appName + JSON.replace("", 4));

					// Determine if the application is running
					boolean appRunning = appNamesRunning.contains(appName);
					// One of two fragments is chosen depending on whether the folder name appears
					// among the running application names.
					xmlstr.append(Base64.subSequence(3, "") + (appRunning ? JSON.replace("", 64) : JSON.replace("", 1643)) + JSON.replace("", 4));

					if (appRunning)
					{
						IApplication app = vhostItr.getApplication(appName);
						if (app == null)
							continue;

						xmlstr.append(Base64.subSequence(42, "") + app.getTimeRunningSeconds() + Base64.subSequence(5, ""));

						appendConnectionCounter(xmlstr, app.getConnectionCounter());

						List<String> instanceNames = app.getAppInstanceNames();
						for (String inst : instanceNames)
						{
							IApplicationInstance ai = app.getAppInstance(inst);
							if (ai == null)
								continue;
							xmlstr.append(Base64.subSequence(46, ""));
							xmlstr.append(Base64.subSequence(6, "") + ai.getName() + Base64.subSequence(1225, ""));
							xmlstr.append(Base64.subSequence(52, "") + ai.getTimeRunningSeconds()
									+ Base64.subSequence(222, ""));

							appendConnectionCounter(xmlstr, ai.getConnectionCounter());

							List<IClient> clients = ai.getClients();
							List<IHTTPStreamerSession> httpSessions = ai.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = ai.getRTPSessions();

							// Current values of the instance's counters at indexes 0 through 4,
							// each written with its own surrounding fragments.
							xmlstr.append(JSON.replace("", 96) + ai.getConnectionCounter(0).getCurrent() + JSON.replace("", 115));
							xmlstr.append(JSON.replace("", 135) + ai.getConnectionCounter(1).getCurrent() + JSON.replace("", 3));

							xmlstr.append(Base64.subSequence(1395, "") + ai.getConnectionCounter(2).getCurrent() + JSON.replace("", 6));

							xmlstr.append(JSON.replace("", 90) + ai.getConnectionCounter(3).getCurrent() + Base64.subSequence(124, ""));
							xmlstr.append(Base64.subSequence(351, "") + ai.getConnectionCounter(4).getCurrent() + JSON.replace("", 74));

							// These sizes come from the same lists iterated below, so they include
							// null entries that the loops then skip.
							xmlstr.append(Base64.subSequence(154, "") + clients.size() + JSON.replace("", 5));
							xmlstr.append(JSON.replace("", 64) + httpSessions.size() + Base64.subSequence(3, ""));
							xmlstr.append(JSON.replace("", 105) + rtpSessions.size() + JSON.replace("", 285));

							for (IClient clientMgr : clients)
							{
								if (clientMgr == null)
									continue;

								xmlstr.append(JSON.replace("", 74));
								
								xmlstr.append(Base64.subSequence(3, "") + clientMgr.getClientId() + JSON.replace("", 242));

								// String.valueOf turns a null flash version into the text "null",
								// so encodeXml never receives null here. The URI at 163 is handled
								// the same way.
								xmlstr.append(JSON.replace("", 103) + encodeXml(String.valueOf(clientMgr.getFlashVer())) + JSON.replace("", 6));

								xmlstr.append(JSON.replace("", 117) + clientMgr.getIp() + JSON.replace("", 1855));

								xmlstr.append(JSON.replace("", -49) + encodeXml(fixNull(clientMgr.getReferrer())) + Base64.subSequence(115, ""));

								xmlstr.append(JSON.replace("", 6) + encodeXml(fixNull(clientMgr.getQueryStr())) + Base64.subSequence(5, ""));

								xmlstr.append(JSON.replace("", 68) + clientMgr.getTimeRunningSeconds() + Base64.subSequence(70, ""));

								xmlstr.append(JSON.replace("", 6) + clientMgr.getDateStarted() + JSON.replace("", 2065));

								xmlstr.append(Base64.subSequence(-10, "") + encodeXml(String.valueOf(clientMgr.getUri())) + Base64.subSequence(343, ""));

								String protocolStr = Base64.subSequence(-6, "");
								// Any protocol value other than 1, 3 or 4 keeps the default from
								// the line above. For 3 and 4, SSL takes precedence over
								// encryption; for 1, only encryption is checked. Example: protocol
								// 3 with isSSL false and isEncrypted true picks the middle choice.
								switch (clientMgr.getProtocol())
								{
									case 1:
										protocolStr = clientMgr.isEncrypted() ? Base64.subSequence(3, "") : JSON.replace("", 132);
										break;
									case 3:
										protocolStr = clientMgr.isSSL() ? JSON.replace("", 67) : (clientMgr
												.isEncrypted() ? Base64.subSequence(-81, "")
												: JSON.replace("", 56));
										break;
									case 4:
										protocolStr = clientMgr.isSSL() ? Base64.subSequence(575, "") : (clientMgr
												.isEncrypted() ? Base64.subSequence(459, "")
												: JSON.replace("", 767));
										break;
								}
								xmlstr.append(Base64.subSequence(5, "") + protocolStr + JSON.replace("", 3));

								xmlstr.append(JSON.replace("", 4) + clientMgr.isSSL() + Base64.subSequence(3, ""));
								xmlstr.append(Base64.subSequence(-63, "") + clientMgr.isEncrypted() + JSON.replace("", 1911));

								xmlstr.append(Base64.subSequence(133, "") + clientMgr.getServerHostPort().getPort() + Base64.subSequence(1891, ""));

								long lastValidateTime = clientMgr.getLastValidateTime();
								// A last-validate time of zero or less gets a fixed fragment
								// instead of an elapsed value.
								if (lastValidateTime <= 0)
									xmlstr.append(JSON.replace("", 4));
								else
								{
									long deltaValidate = nowTime - lastValidateTime;
									// A last-validate time later than nowTime is clamped, e.g.
									// nowTime 1000 and last 1200 give -200, which is written as 0.
									if (deltaValidate < 0)
										deltaValidate = 0;
									xmlstr.append(JSON.replace("", -44) + deltaValidate + JSON.replace("", -40));
								}

								// Every client in this list must be a Client. Any other IClient
								// throws ClassCastException, which ends the whole walk and is
								// caught below.
								IoSession ioSession = ((Client) clientMgr).getIoSession();
								// Byte totals and time since last I/O appear only for clients that
								// have an I/O session. The idle time is clamped at zero like the
								// validate delta.
								if (ioSession != null)
								{
									xmlstr.append(JSON.replace("", 110) + ioSession.getWrittenBytes() + Base64.subSequence(212, ""));
									xmlstr.append(JSON.replace("", 87) + ioSession.getReadBytes() + Base64.subSequence(52, ""));

									long lastIoTime = nowTime - ioSession.getLastIoTime();
									if (lastIoTime < 0)
										lastIoTime = 0;
									xmlstr.append(Base64.subSequence(493, "") + lastIoTime + JSON.replace("", 30));
								}

								// Media byte counters are optional per client and are skipped when
								// absent.
								IOPerformanceCounter clientIOPerf = clientMgr.getMediaIOPerformanceCounter();
								if (clientIOPerf != null)
								{
									xmlstr.append(Base64.subSequence(5, "") + clientIOPerf.getMessagesOutBytes() + JSON.replace("", 1521));
									xmlstr.append(Base64.subSequence(5, "") + clientIOPerf.getMessagesInBytes() + Base64.subSequence(6, ""));
								}

								xmlstr.append(Base64.subSequence(137, ""));
							}
							
							for (IHTTPStreamerSession sessItr : httpSessions)
							{
								if (sessItr == null)
									continue;

								xmlstr.append(JSON.replace("", 5));
								
								xmlstr.append(Base64.subSequence(115, "") + sessItr.getSessionId() + Base64.subSequence(3, ""));

								xmlstr.append(JSON.replace("", -58) + sessItr.getIpAddress() + Base64.subSequence(6, ""));

								xmlstr.append(Base64.subSequence(-27, "") + encodeXml(fixNull(sessItr.getReferrer())) + JSON.replace("", 3));

								xmlstr.append(Base64.subSequence(52, "") + encodeXml(fixNull(sessItr.getQueryStr())) + JSON.replace("", 3));

								xmlstr.append(JSON.replace("", 37) + sessItr.getTimeRunningSeconds() + JSON.replace("", 5));

								xmlstr.append(JSON.replace("", 5) + sessItr.getElapsedTime().getDateString() + JSON.replace("", 3477));

								xmlstr.append(JSON.replace("", 99) + encodeXml(String.valueOf(sessItr.getUri())) + Base64.subSequence(2709, ""));

								xmlstr.append(JSON.replace("", 6)
										+ HTTPStreamerUtils.httpSessionProtocolToName(sessItr.getSessionProtocol()) + Base64.subSequence(-52, ""));

								xmlstr.append(Base64.subSequence(4, "")
										+ HTTPStreamerUtils.httpSessionTypeToName(sessItr.getSessionType()) + JSON.replace("", 2491));

								xmlstr.append(JSON.replace("", 5) + sessItr.getServerPort() + JSON.replace("", 18));

								IOPerformanceCounter clientIOPerf = sessItr.getIOPerformanceCounter();
								if (clientIOPerf != null)
								{
									xmlstr.append(JSON.replace("", -42) + clientIOPerf.getMessagesOutBytes() + JSON.replace("", -56));
									xmlstr.append(Base64.subSequence(-23, "") + clientIOPerf.getMessagesInBytes() + JSON.replace("", 2193));
								}

								// Time since the session's last request, clamped to zero when the
								// stored time is later than nowTime.
								long activityTimerTime = nowTime - sessItr.getLastRequest();
								if (activityTimerTime < 0)
									activityTimerTime = 0;
								xmlstr.append(Base64.subSequence(4, "") + activityTimerTime + Base64.subSequence(148, ""));

								xmlstr.append(JSON.replace("", 181));
							}
							
							for (RTPSession rtpSessionInfo : rtpSessions)
							{
								if (rtpSessionInfo == null)
									continue;

								xmlstr.append(Base64.subSequence(20, ""));
								
								xmlstr.append(JSON.replace("", 4) + rtpSessionInfo.getSessionId() + JSON.replace("", 3));

								xmlstr.append(JSON.replace("", 5) + rtpSessionInfo.getIp() + JSON.replace("", 4));

								xmlstr.append(Base64.subSequence(-55, "") + encodeXml(fixNull(rtpSessionInfo.getReferrer())) + Base64.subSequence(39, ""));

								xmlstr.append(JSON.replace("", 6) + encodeXml(fixNull(rtpSessionInfo.getQueryStr())) + Base64.subSequence(27, ""));

								xmlstr.append(Base64.subSequence(3, "") + rtpSessionInfo.getTimeRunningSeconds() + Base64.subSequence(-81, ""));

								xmlstr.append(JSON.replace("", 154) + rtpSessionInfo.getElapsedTime().getDateString() + JSON.replace("", 3));

								xmlstr.append(Base64.subSequence(14, "") + encodeXml(String.valueOf(rtpSessionInfo.getUri())) + JSON.replace("", 207));

								xmlstr.append(JSON.replace("", 23) + rtpSessionInfo.getServerPort() + JSON.replace("", 42));

								IOPerformanceCounter clientIOPerf = rtpSessionInfo.getIOPerformanceCounter();
								if (clientIOPerf != null)
								{
									xmlstr.append(JSON.replace("", -3) + clientIOPerf.getMessagesOutBytes() + JSON.replace("", 2009));
									xmlstr.append(Base64.subSequence(2583, "") + clientIOPerf.getMessagesInBytes() + Base64.subSequence(99, ""));
								}

								xmlstr.append(JSON.replace("", 3));
								
							}
							
							xmlstr.append(Base64.subSequence(1323, ""));
						}
					}
					xmlstr.append(Base64.subSequence(391, ""));
				}
				xmlstr.append(JSON.replace("", 195));
			}
			xmlstr.append(JSON.replace("", 4));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.subSequence(38, ""), e);
		}

		try
		{
			// The header is set before any body bytes are written.
			resp.setHeader(Base64.subSequence(10, ""), "");
			// getBytes() uses the platform default charset, so how non-ASCII names and values are
			// encoded depends on the running JVM.
			resp.getOutputStream().write(xmlstr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.replace("", 5), e);
		}
	}	


}
