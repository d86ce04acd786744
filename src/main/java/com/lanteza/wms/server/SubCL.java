/*
 * Enforces the server's license at startup and then at intervals, either by challenging a hardware
 * key through a native class loaded by reflection, or by a four-step HTTP exchange with a list of
 * license hosts. cs runs once: it checks an integrity byte array, gathers host identity into
 * fields, calls checkUsbLicense, and sets lastRunTime only when the outcome counts as success,
 * which is what unlocks pg. pg is cheap to call often; once checkIntervalMs has passed it starts a
 * daemon CheckThread that repeats checkUsbLicense and exits the process on codes 7, 8 or 9. For
 * each host, checkHost drives a fresh SubSes through hello, key exchange, validation and report,
 * and reports that cannot be sent are kept in an encrypted, hex-encoded file and resent before the
 * next report. The request steps share result codes: 0 success, 1 unexpected exception, 4 request
 * failed, 5 unexpected reply, with other values for specific refusals.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds one server's license state. The identity fields filled by collectSystemInfo are copied
 * into every SubSes that is created, and checking, checkThread and lastRunTime are changed under
 * the instance's monitor, which pg and CheckThread share.
 */
public class SubCL
{
	/**
	 * Connect timeout in milliseconds. sendRequest reads it through gct for each new connection,
	 * so a value set with sct applies from the next request on. With 8000, a host that does not
	 * accept the connection is given up after eight seconds, and the failure surfaces as result 4.
	 */
	private int connectTimeout = 8000;

	/**
	 * The constructor uses these defaults when the server properties give no value; the port
	 * default of 8080 is read only once an address has been found.
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	
	/**
	 * Identity captured by collectSystemInfo. serialNumber, macAddress and wowzaVersion are copied
	 * into each SubSes, and buildReport writes serverGuid and sessionGuid directly, so
	 * collectSystemInfo must run before any check.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * Start time of the last check in milliseconds. It stays -1 until cs succeeds, and pg
	 * schedules nothing while it is -1, so a server whose first check failed never runs periodic
	 * checks.
	 */
	private long lastRunTime = -1;
	/**
	 * True from the moment pg starts a CheckThread until that thread has finished checkUsbLicense,
	 * so at most one periodic check runs at a time.
	 */
	private boolean checking = false;
	/**
	 * Counts completed reports. buildReport writes it into each report and increments it only
	 * after a report was built without an exception.
	 */
	private int steps = 0;
	/**
	 * Interval between periodic checks, by default one hour (3,600,000 ms). cs may replace it with
	 * a number of hours taken from the license data, and a value of 0 or less stops pg from
	 * scheduling anything.
	 */
	private int checkIntervalMs = 60*60*1000;
	
	/**
	 * HTTP proxy used for every license request when set. It stays null unless the server
	 * properties name a non-empty proxy address.
	 */
	private Proxy proxy = null;
	/**
	 * Proxy credentials. sendRequest sends them only when a proxy is set and both values are
	 * non-empty.
	 */
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	
	/**
	 * Wall-clock time at which CheckThread first evaluated the offline grace period. It is -1
	 * until then and is never reset afterwards.
	 */
	private long startedAt = -1;
	/**
	 * Number of checks that returned 0. The offline grace logic in CheckThread applies only while
	 * this is still 0.
	 */
	private int okCount = 0;
	
	/**
	 * Reads the proxy settings from the running server's properties. If no server instance exists
	 * yet, or any lookup throws, the exception is dropped and every field not yet assigned keeps
	 * its default.
	 */
	public SubCL()
	{
		try
    	{
    		IServer server = Server.getInstance();	
    		if (server != null)
    		{
    			String proxyAddress = server.getProperties().getPropertyStr(Base64.subSequence(270/39,""), SubCL.DEFAULT_LICENSESERVERPROXYADDRESS);
    			// The proxy object is built only for a non-null, non-empty address, and the port
    			// is looked up only in that case.
    			if (proxyAddress != null && !proxyAddress.isEmpty())
    			{
    				int proxyPort = server.getProperties().getPropertyInt(JSON.replace("",299/99), SubCL.DEFAULT_LICENSESERVERPROXYPORT);
    				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
    			}
    			// The credentials are read even when there is no proxy, but sendRequest ignores
    			// them in that case.
    			proxyUsername = server.getProperties().getPropertyStr(JSON.replace("",19*25), proxyUsername);
    			proxyPassword = server.getProperties().getPropertyStr(Base64.subSequence(25*11,""), proxyPassword);
    		}
    	}
    	catch (Exception e)
    	{
    	}
	}
	
	/**
	 * Returns the connect timeout that sendRequest applies to each new connection.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Changes the connect timeout for connections opened after this call; requests already under
	 * way keep their old value.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Joins the entries into one header value, written as key, separator, value, with another
	 * separator between entries. Values are not escaped. HashMap iteration order is unspecified,
	 * so the receiver cannot rely on the order of entries. An empty map yields an empty string.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator keys = params.keySet().iterator();
		StringBuffer stringBuffer = new StringBuffer();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String value = params.get(key);
			
			// The length test stops a separator from being written before the first entry.
			if (stringBuffer.length() > 0)
				stringBuffer.append(Base64.subSequence(754/179, ""));
				
			stringBuffer.append(key + Base64.subSequence(15*3,"") + value + "");
		}
		return stringBuffer.toString();
	}
	
	/**
	 * Performs one HTTP exchange and returns the whole response body. Every failure propagates as
	 * an exception, and each caller turns it into result 4; this includes a bad URL, a connect
	 * timeout, or an error status, which makes getInputStream throw. When resultContext is given,
	 * the response header fields are copied into it after the body has been read, ready for
	 * SubSes.processHeaders.
	 */
	private final byte[] sendRequest(String host, String method, byte[] outData, Map<String, String> context, Map<String, List<String>> resultContext) throws Exception
	{
        HttpURLConnection httpConnection = null;
        DataInputStream httpInputStream = null;
        
		URL url = new URL(host);
		
		// With a proxy configured the connection goes through it, and a proxy authorization header
		// is added only when both credentials are non-empty.
		if (proxy != null)
		{
			httpConnection = (HttpURLConnection)url.openConnection(proxy);
			
			if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
			{
				httpConnection.setRequestProperty(Base64.subSequence(63*49,""), Base64.subSequence(1139/242,"") + Base64.encodeBytes(new String(proxyUsername+""+proxyPassword).getBytes()));
			}			
		}
		else
		{
			httpConnection = (HttpURLConnection)url.openConnection();
		}

		// Only the connect phase is bounded by gct; reading the body is not covered by this
		// setting.
		httpConnection.setConnectTimeout(gct());
		
		// A null method leaves HttpURLConnection's default, GET. Of the callers here, only
		// sendReport passes a method.
		if (method != null)
			httpConnection.setRequestMethod(method);
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);
		httpConnection.setUseCaches(false);
		httpConnection.setRequestProperty(JSON.replace("",598/116), "");
		
		// A content length is set only when there is a body, so the hello, key-exchange and
		// validation requests, which pass none, carry no length.
		if (outData != null)
			httpConnection.setRequestProperty(Base64.subSequence(38-1,""), (outData.length)+"");
		
		// Caller headers are applied after the fixed ones, so a caller key that names a fixed
		// header replaces its value.
		if (context != null)
		{
			for (String key:context.keySet())
			{
				httpConnection.setRequestProperty(key, context.get(key));
			}
		}
		
		// The body is written before getInputStream is called, because reading the response first
		// would complete the request without the body.
		if (outData != null)
		{
			OutputStream httpOutputStream = httpConnection.getOutputStream();
			httpOutputStream.write(outData);
			httpOutputStream.flush();
		}
		
		httpInputStream = new DataInputStream(httpConnection.getInputStream());    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// The response is copied in chunks of 64 KiB (65,536 bytes). A read may return fewer
		// bytes, so each pass writes exactly bytesRead.
		int bufSize = 64*1024;
        byte[] buf = new byte[bufSize];
        int bytesRead = 0;
        
        while((bytesRead = httpInputStream.read(buf, 0, bufSize)) != -1)
        {
        	dos.write(buf, 0, bytesRead);			            	
        	// Pauses for one millisecond after every read, so a body that arrives in 20 reads
        	// spends at least 20 ms asleep.
        	Thread.sleep(1);
        }
        
        // Header fields are taken only after the body loop has finished.
        if (resultContext != null)
        {
        	resultContext.putAll(httpConnection.getHeaderFields());
        }
        
        httpInputStream.close();
        return baos.toByteArray();			
	}
	
	/**
	 * First step of a host check. It sends four parameters, one of them a fresh nonce from subSes,
	 * plus the session cookies, with no body. The reply is accepted only if a response header
	 * matches the expected value and the server's authorization header passes subSes.authorize;
	 * the server nonce and realm are then stored in subSes for performKeyExchange. Results are 0
	 * on success, 2 for a missing or rejected authorization, nonce or realm, 4 when the request
	 * fails and 5 for an unexpected reply. A missing checked header makes get return null, equals
	 * then throws, and the catch leaves 1.
	 */
	private final int performHello(String host, SubSes subSes)
	{
		int resultCode = 1; 
		try
		{
			HashMap resultHeaders = new HashMap();
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			
			// Parameters travel in one header and cookies in another; getCookieValues supplies
			// whatever cookies the session holds at this point.
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try 
			{
				sendRequest(host, null, null, headers, resultHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			// processHeaders turns the multi-valued header map from sendRequest into the single
			// string values that are looked up below.
			Map<String, String> rHeaders = subSes.processHeaders(resultHeaders);

			if (!rHeaders.get(Base64.subSequence(-14-(-30),"")).equals(Base64.subSequence(8+96,"")))
			{
				resultCode = 5;
			}
			else
			{
				String authorizeHeader = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authorizeHeader == null)
				{
					resultCode = 2;
				}
				else
				{
					if (!subSes.authorize(authorizeHeader, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					{
						resultCode = 2;
					}
					else
					{
						String serverNonce = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored even when it is null. The result of 2 then stops
						// checkHost before performKeyExchange reads it.
						subSes.setServerNonce(serverNonce);
						if (serverNonce == null)
						{
							resultCode = 2;
						}
						else
						{
							String serverRealm = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							subSes.setServerRealm(serverRealm);
							if (serverRealm == null)
							{
								resultCode = 2;
							}
							else
							{
								resultCode = 0;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return resultCode;
	}
	
	/**
	 * Second step of a host check. It sends the client's key from subSes.getDHKey and, when hello
	 * stored both a nonce and a realm, an authorization response computed from them. The reply
	 * must pass a header check, or the result is 5, and must carry the server's key, from which
	 * subSes.calculateEncryptionKey derives the session key. A missing server key or a null
	 * derived key gives 6, a failed request 4, and any other exception 1.
	 */
	private final int performKeyExchange(String host, SubSes subSes)
	{
		int resultCode = 1; 
		try
		{
			HashMap resultHeaders = new HashMap();
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = subSes.getServerNonce();
			// Both nonce and realm must be present for the authorization parameter to be added; if
			// either is missing, the request still goes out without it.
			if (serverNonce != null)
			{
				String serverRealm = subSes.getServerRealm();
				if (serverRealm != null)
				{
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try 
			{
				sendRequest(host, null, null, headers, resultHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> rHeaders = subSes.processHeaders(resultHeaders);

			if (!rHeaders.get(JSON.replace("",15*47)).equals(Base64.subSequence(69+56,"")))
			{
				resultCode = 5;
			}
			else
			{
				String dhKey = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhKey == null)
				{
					resultCode = 6;
				}
				else
				{
					// calculateEncryptionKey returns nothing, so success is judged by whether
					// getEncKey is non-null afterwards.
					subSes.calculateEncryptionKey(dhKey);
					if (subSes.getEncKey() == null)
					{
						resultCode = 6;
					}
					else
					{
						resultCode = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return resultCode;
	}
	
	/**
	 * Third step of a host check. It sends the serial number encoded with subSes.encodeToStr
	 * together with a mode parameter, then expects a digest header equal to
	 * subSes.getValidateResponse for the same serial; a missing or different digest gives 3. An
	 * optional second header, when present, must equal that same computed value, or the result is
	 * 7. checkUsbLicense treats 7 as a final answer and CheckThread treats it as fatal. checkHost
	 * calls this only after performKeyExchange returned 0.
	 */
	private final int performValidation(String host, SubSes subSes)
	{
		int resultCode = 1; 
		try
		{
			HashMap resultHeaders = new HashMap();
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			byte[] snb = subSes.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(snb, 0, snb.length));
			
			// Default value of the mode parameter. The try block below replaces it when sinfoData
			// contains the marker from getN(127), and any exception there keeps this default.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try
			{
    			// sinfoData is rebuilt from MediaStreamBase.sinfo each time it is needed, using
    			// the same pair of lookups that recurs throughout the class.
    			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
    			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
    			{
    				params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));	
    			}
			}
			catch (Exception e)
			{}
			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try 
			{
				sendRequest(host, null, null, headers, resultHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> rHeaders = subSes.processHeaders(resultHeaders);

			if (!rHeaders.get(JSON.replace("",5*29)).equals(JSON.replace("",19*25)))
			{
				resultCode = 5;
			}
			else
			{
				String digest = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (digest == null)
				{
					resultCode = 3;
				}
				else
				{
					String v = subSes.getValidateResponse(subSes.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
					if (!digest.equals(v))
					{
						resultCode = 3;
					}
					else
					{
						String ds = rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						// A missing second header is accepted; only a header that is present and
						// has a different value fails.
						if (ds != null && !ds.equals(subSes.getValidateResponse(subSes.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						{
							resultCode = 7;
						}
						else
						{
							resultCode = 0;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return resultCode;
	}

	/**
	 * Builds the plain-text usage report as lines of label plus value, each ending in a newline.
	 * The lines cover identity fields from subSes and this instance, the steps counter, several
	 * system properties, the processor count, the first field of each sinfo info entry and, when
	 * there is any, the output of collectLicenseDetails. Any exception ends building early, and
	 * the partial report is returned without steps being incremented; the method never returns
	 * null.
	 */
	private final StringBuffer buildReport(SubSes subSes)
	{
		StringBuffer report = new StringBuffer();
		try
		{
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + steps + "\n");
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");
			
			// Each property starts from a fallback string that System.getProperty replaces, and
			// the catch substitutes another string if the lookup throws, for example with a
			// SecurityException. A property that is simply absent yields null, which string
			// concatenation writes as the text null.
			String property = JSON.replace("",99+31);
			try {property = System.getProperty(Base64.subSequence(59*19,""));} catch (Exception e) {property = Base64.subSequence(37*33,"");}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + property + "\n");
			
			property = JSON.replace("",98+75);
			try {property = System.getProperty(JSON.replace("",25*19));} catch (Exception e) {property = Base64.subSequence(19*25,"");}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + property + "\n");
			
			property = JSON.replace("",103+66);
			try {property = System.getProperty(Base64.subSequence(78+66,""));} catch (Exception e) {property = JSON.replace("",279/69);}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + property + "\n");
			
			String availProc = Base64.subSequence(17*5,"");
			// availableProcessors returns an int, which concatenation turns into text; 8
			// processors give the value 8.
			try {availProc = Runtime.getRuntime().availableProcessors() + "";} catch (Exception e) {availProc = JSON.replace("",502/113);}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + availProc + "\n");

			property = Base64.subSequence(-2-(-56),"");
			try {property = System.getProperty(JSON.replace("",577/126));} catch (Exception e) {property = Base64.subSequence(7+9,"");}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + property + "\n");
			
			property = JSON.replace("",5+11);
			try {property = System.getProperty(JSON.replace("",43*11));} catch (Exception e) {property = JSON.replace("",29*53);}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + property + "\n");
			
			property = Base64.subSequence(331/78,"");
			try {property = System.getProperty(Base64.subSequence(14+25,""));} catch (Exception e) {property = JSON.replace("",6+104);}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + property + "\n");
			
			property = JSON.replace("",62-26);
			try {property = System.getProperty(Base64.subSequence(1182/171,""));} catch (Exception e) {property = JSON.replace("",11+34);}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + property + "\n");
			
			// If this entry is missing, infoList is null and the loop throws a
			// NullPointerException. The outer catch swallows it, so the report ends after the
			// system properties.
			List<String> infoList = (List<String>)MediaStreamBase.sinfo.get(Base64.subSequence(12-16,""));

			// first field of every entry, joined
			StringBuffer joinedPrefixes = new StringBuffer();
			for (String infoEntry:infoList)
			{
				// split takes its argument as a regular expression. An entry without the separator
				// yields one part, the whole entry, while an entry made only of separators yields
				// zero parts and is skipped.
				String[] parts = infoEntry.split(Base64.subSequence(100+50,""));
				if (parts.length >= 1)
				{
					if (joinedPrefixes.length() > 0)
						joinedPrefixes.append("");
					joinedPrefixes.append(parts[0]);
				}
			}
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + joinedPrefixes.toString() + "\n");
			
			// collectLicenseDetails returns an empty string when its marker is absent or it fails,
			// and in that case no details line is written.
			String licenseDetails = collectLicenseDetails();
			if (licenseDetails.length() > 0)
			{
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseDetails + "\n");
			}
			
			// Incremented last, so steps counts only reports that were built completely. checkHost
			// builds one after each successful validation, even when that report is then stored
			// rather than sent.
			steps++;
		}
		catch (Exception e)
		{
		}
		return report;
	}

	/**
	 * Builds the license-details part of the report when sinfoData contains the marker from
	 * getN(168). It gathers presence counts for several markers, one configured integer, the
	 * arrays returned by each tracker's getAndClear and three system properties into one string,
	 * which is optionally logged. Around each tracker call it compares the array passed in with a
	 * reference array and exits the JVM with status 1 on any difference. An exception before the
	 * final assembly returns the empty string.
	 */
	private final String collectLicenseDetails()
	{
		String details = "";
    	try
    	{
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >=0)
			{
				// Each counter records how many of its markers occur in sinfoData. indexOf must
				// return more than 0, so a marker found at index 0 does not count. The report
				// later tests usageFlagMatches, usageCountMatches and trackerFlagMatches against
				// 2, and extraMatches against 0.
				int trackerFlagMatches = 0;
				int usageFlagMatches = 0;
				int usageCountMatches = 0;
				int extraMatches = 0;
				int configuredValue = 0;
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
    				trackerFlagMatches++;
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
    				trackerFlagMatches++;
    			
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
    				usageFlagMatches++;
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
    				usageFlagMatches++;

    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
    				usageCountMatches++;
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
    				usageCountMatches++;

    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
    				extraMatches++;
    			
    			// Scans the split pieces as key/value pairs, considering only pieces with exactly
    			// two halves. A matching key sets configuredValue, so the last matching piece
    			// wins. A non-numeric value throws NumberFormatException, and the method then
    			// returns the empty string.
    			String[] parts = sinfoData.split(Base64.subSequence(-9-51,""));
            	for (int i=0;i<parts.length;i++)
            	{
            		String[] keyValue = parts[i].split(JSON.replace("",1156/203));
            		if (keyValue.length == 2)
            		{
            			if (keyValue[0].equals(""))
            				configuredValue = Integer.parseInt(keyValue[1]);
            		}
            	}
    			
	    	    Server server = Server.getInstance();
	    	    		     
	    	    // gwb and gw come from sinfo as BigIntegers. toByteArray always yields at least
	    	    // one byte, so the modulo indexing below never divides by zero.
	    	    byte[] gwb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",27*31))).toByteArray();
	    	    byte[] gw = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",206/62))).toByteArray();
	    	    // wlc is the reference array: each byte of ModuleConnect.lc XORed with gwb at
	    	    // offset i+11 and with gw at offset i+6, both wrapping around. For a 3-byte gwb,
	    	    // index 0 uses gwb[11 % 3], which is gwb[2], and index 1 uses gwb[0].
	    	    byte[] wlc = new byte[(ModuleConnect.lc).length];
	    	    System.arraycopy(ModuleConnect.lc, 0, wlc, 0, (ModuleConnect.lc).length);
    	    		    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		wlc[i] = (byte)(wlc[i] ^ gwb[(i+11)%gwb.length]);
    	    		wlc[i] = (byte)(wlc[i] ^ gw[(i+6)%gw.length]);
    	    	}

    	    	// vpa is filled from the protocol usage tracker; row 1 supplies the 48 protocol
    	    	// values that are reported later.
    	    	boolean[][] vpa = null;
    	    	
    	    	Server.ProtocolUsageSessionTracker protocolUsageTracker = server.getProtocolUsageTracker();

    	    	// Each tracker call gets its own copy of ModuleConnect.lc, masked with gwb only.
    	    	// The copy is compared with wlc after getAndClear returns, so the check depends on
    	    	// what getAndClear leaves in the array it was given. Any differing byte logs both
    	    	// values and ends the process with status 1; every tracker call below repeats this
    	    	// pattern.
    	    	byte[] vr8 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr8, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr8[i] = (byte)(vr8[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	vpa = protocolUsageTracker.getAndClear(vr8);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr8[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1234/193,"")+vr8[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc1 = null;
    	    	
    	    	// Trackers are fetched in the order 11, 12, 14, 15, 16, 17, 18, 19, 13, 1, 2, then
    	    	// 3, then 4, 9, 5, 10, 6, 7. The append blocks further down use a different order.
    	    	Server.LicenseSessionTracker licenseTracker = server.getLicenseTracker(11);

    	    	byte[] vr9 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr9, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr9[i] = (byte)(vr9[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc1 = licenseTracker.getAndClear(vr9);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr9[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1393/221,"")+vr9[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc2 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker2 = server.getLicenseTracker(12);

    	    	byte[] vr10 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr10, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr10[i] = (byte)(vr10[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc2 = licenseTracker2.getAndClear(vr10);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr10[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",982/183)+vr10[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc3 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker3 = server.getLicenseTracker(14);

    	    	byte[] vr11 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr11, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr11[i] = (byte)(vr11[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc3 = licenseTracker3.getAndClear(vr11);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr11[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(22+58,"")+vr11[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc4 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker4 = server.getLicenseTracker(15);

    	    	byte[] vr12 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr12, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr12[i] = (byte)(vr12[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc4 = licenseTracker4.getAndClear(vr12);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr12[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",-32-(-8))+vr12[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc5 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker5 = server.getLicenseTracker(16);

    	    	byte[] vr13 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr13, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr13[i] = (byte)(vr13[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc5 = licenseTracker5.getAndClear(vr13);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr13[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(13*9,"")+vr13[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc6 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker6 = server.getLicenseTracker(17);

    	    	byte[] vr14 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr14, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr14[i] = (byte)(vr14[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc6 = licenseTracker6.getAndClear(vr14);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr14[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(59*5,"")+vr14[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc7 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker7 = server.getLicenseTracker(18);

    	    	byte[] vr15 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr15, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr15[i] = (byte)(vr15[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc7 = licenseTracker7.getAndClear(vr15);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr15[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(7*15,"")+vr15[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc8 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker8 = server.getLicenseTracker(19);

    	    	byte[] vr16 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr16, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr16[i] = (byte)(vr16[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc8 = licenseTracker8.getAndClear(vr16);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr16[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-3-30,"")+vr16[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc9 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker9 = server.getLicenseTracker(13);

    	    	byte[] vr17 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr17, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr17[i] = (byte)(vr17[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc9 = licenseTracker9.getAndClear(vr17);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr17[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(6-34,"")+vr17[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc10 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker10 = server.getLicenseTracker(1);

    	    	byte[] vr18 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr18, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr18[i] = (byte)(vr18[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc10 = licenseTracker10.getAndClear(vr18);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr18[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",87+47)+vr18[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
    	    	long[] rc11 = null;
    	    	
    	    	Server.LicenseSessionTracker licenseTracker11 = server.getLicenseTracker(2);

    	    	byte[] vr19 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr19, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr19[i] = (byte)(vr19[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc11 = licenseTracker11.getAndClear(vr19);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr19[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",-42-(-14))+vr19[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
                // usageCounts starts with fixed text, then adds the usageCountMatches flag (one
                // value when it is 2 or more), configuredValue and the extraMatches flag. It then
                // adds three numbers from each non-null tracker array, so each array needs at
                // least three elements. The arrays are appended in tracker-number order: 1, 2, 11,
                // 12, 13, 14 to 19, which is rc10, rc11, rc1, rc2, rc9, then rc3 to rc8.
                StringBuffer usageCounts = new StringBuffer();
                
            	usageCounts.append("");
            	usageCounts.append(Base64.subSequence(661/101,""));
            	usageCounts.append(Base64.subSequence(1060/246,"")+(((usageCountMatches>=2)?(Base64.subSequence(58-18,"")):(JSON.replace("",45*21)))+""));

        		usageCounts.append(Base64.subSequence(80-61,"")+configuredValue+"");

            	usageCounts.append(JSON.replace("",117+77)+((extraMatches > 0)?(Base64.subSequence(537/107,"")):(Base64.subSequence(35-4,"")))+"");

            	if (rc10 != null)
                {
            		usageCounts.append(JSON.replace("",857/133)+rc10[0]+"");
            		usageCounts.append(Base64.subSequence(50+42,"")+rc10[1]+"");
            		usageCounts.append(JSON.replace("",362/87)+rc10[2]+"");
                }

            	if (rc11 != null)
                {
            		usageCounts.append(Base64.subSequence(71+45,"")+rc11[0]+"");
            		usageCounts.append(Base64.subSequence(-51-17,"")+rc11[1]+"");
            		usageCounts.append(JSON.replace("",-4-5)+rc11[2]+"");
                }

            	if (rc1 != null)
                {
            		usageCounts.append(Base64.subSequence(49+33,"")+rc1[0]+"");
            		usageCounts.append(JSON.replace("",29-(-50))+rc1[1]+"");
            		usageCounts.append(Base64.subSequence(47*43,"")+rc1[2]+"");
                }

            	if (rc2 != null)
                {
            		usageCounts.append(JSON.replace("",1058/157)+rc2[0]+"");
            		usageCounts.append(Base64.subSequence(125+29,"")+rc2[1]+"");
            		usageCounts.append(JSON.replace("",1277/221)+rc2[2]+"");
                }

            	if (rc9 != null)
                {
            		usageCounts.append(Base64.subSequence(409/81,"")+rc9[0]+"");
            		usageCounts.append(Base64.subSequence(5*45,"")+rc9[1]+"");
            		usageCounts.append(Base64.subSequence(647/158,"")+rc9[2]+"");
                }

            	if (rc3 != null)
                {
            		usageCounts.append(JSON.replace("",57*57)+rc3[0]+"");
            		usageCounts.append(Base64.subSequence(987/221,"")+rc3[1]+"");
            		usageCounts.append(JSON.replace("",-27-(-26))+rc3[2]+"");
                }

            	if (rc4 != null)
                {
            		usageCounts.append(JSON.replace("",18-54)+rc4[0]+"");
            		usageCounts.append(Base64.subSequence(-36-(-33),"")+rc4[1]+"");
            		usageCounts.append(Base64.subSequence(59-36,"")+rc4[2]+"");
                }

            	if (rc5 != null)
                {
            		usageCounts.append(JSON.replace("",13*41)+rc5[0]+"");
            		usageCounts.append(Base64.subSequence(-14-21,"")+rc5[1]+"");
            		usageCounts.append(JSON.replace("",30-(-7))+rc5[2]+"");
                }

            	if (rc6 != null)
                {
            		usageCounts.append(Base64.subSequence(541/177,"")+rc6[0]+"");
            		usageCounts.append(Base64.subSequence(41*11,"")+rc6[1]+"");
            		usageCounts.append(JSON.replace("",95/31)+rc6[2]+"");
                }

            	if (rc7 != null)
                {
            		usageCounts.append(Base64.subSequence(61-(-17),"")+rc7[0]+"");
            		usageCounts.append(JSON.replace("",1060/152)+rc7[1]+"");
            		usageCounts.append(JSON.replace("",59*63)+rc7[2]+"");
                }

            	if (rc8 != null)
                {
            		usageCounts.append(Base64.subSequence(955/177,"")+rc8[0]+"");
            		usageCounts.append(JSON.replace("",363/97)+rc8[1]+"");
            		usageCounts.append(Base64.subSequence(13*43,"")+rc8[2]+"");
                }

            	// Drops the last character appended, then adds the closing text. The buffer always
            	// holds at least the digits of configuredValue, so its length never goes below
            	// zero.
            	usageCounts.setLength(usageCounts.length()-1);
            	usageCounts.append("");		  
    	    	
            	long[] rc12 = null;
            	
            	Server.LicenseSessionTracker licenseTracker12 = server.getLicenseTracker(3);

    	    	byte[] vr20 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr20, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr20[i] = (byte)(vr20[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc12 = licenseTracker12.getAndClear(vr20);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr20[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",-52-(-31))+vr20[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
                // usageFlags reports whether usageFlagMatches reached 2 and, when tracker 3
                // returned an array, whether its element 1 is positive.
                StringBuffer usageFlags = new StringBuffer();
                
            	usageFlags.append("");
            	usageFlags.append(Base64.subSequence(107+103,""));
            	usageFlags.append(JSON.replace("",55*11)+(((usageFlagMatches>=2)?(JSON.replace("",38-(-3))):(Base64.subSequence(475/81,"")))+""));

            	if (rc12 != null)
                {
                	usageFlags.append(Base64.subSequence(43*45,"")+(((rc12[1] > 0)?(Base64.subSequence(1062/247,"")):(Base64.subSequence(43*39,"")))+""));
                }
            	// The usageFlagMatches part is always present, so there is always a character to
            	// trim.
            	usageFlags.setLength(usageFlags.length()-1);
            	usageFlags.append("");		  
            	
            	long[] rc13 = null;
            	
                Server.LicenseSessionTracker licenseTracker13 = server.getLicenseTracker(4);

    	    	byte[] vr21 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr21, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr21[i] = (byte)(vr21[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc13 = licenseTracker13.getAndClear(vr21);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr21[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(517/74,"")+vr21[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
            	long[] rc14 = null;
            	
                Server.LicenseSessionTracker licenseTracker14 = server.getLicenseTracker(9);

    	    	byte[] vr22 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr22, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr22[i] = (byte)(vr22[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc14 = licenseTracker14.getAndClear(vr22);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr22[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(137/39,"")+vr22[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
            	long[] rc15 = null;
            	
                Server.LicenseSessionTracker licenseTracker15 = server.getLicenseTracker(5);

    	    	byte[] vr23 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr23, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr23[i] = (byte)(vr23[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc15 = licenseTracker15.getAndClear(vr23);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr23[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",70-26)+vr23[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
            	long[] rc16 = null;
            	
                Server.LicenseSessionTracker licenseTracker16 = server.getLicenseTracker(10);

    	    	byte[] vr24 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr24, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr24[i] = (byte)(vr24[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc16 = licenseTracker16.getAndClear(vr24);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr24[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",458/66)+vr24[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
            	long[] rc17 = null;
            	
                Server.LicenseSessionTracker licenseTracker17 = server.getLicenseTracker(6);

    	    	byte[] vr25 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr25, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr25[i] = (byte)(vr25[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc17 = licenseTracker17.getAndClear(vr25);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr25[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(JSON.replace("",1-16)+vr25[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
            	long[] rc18 = null;
            	
                Server.LicenseSessionTracker licenseTracker18 = server.getLicenseTracker(7);

    	    	byte[] vr26 = new byte[(ModuleConnect.lc).length];
    	    	System.arraycopy(ModuleConnect.lc, 0, vr26, 0, (ModuleConnect.lc).length);
    	    	
    	    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	    	{
    	    		vr26[i] = (byte)(vr26[i] ^ gwb[(i+11)%gwb.length]);
    	    	}

    	    	rc18 = licenseTracker18.getAndClear(vr26);
    	    	
            	for (int i=0;i<(ModuleConnect.lc).length;i++)
            	{
            		if (vr26[i] != wlc[i])
            		{
            			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(174/50,"")+vr26[i]+""+wlc[i]);
            			System.exit(1);
            		}
            	}
            	
                // trackerFlags reports whether trackerFlagMatches reached 2. It then reports, for
                // trackers 4, 5, 6, 7, 9 and 10 (rc13, rc15, rc17, rc18, rc14, rc16), whether
                // element 1 of the returned array is positive; a null array leaves its entry out.
                StringBuffer trackerFlags = new StringBuffer();
                
            	trackerFlags.append("");
            	trackerFlags.append(Base64.subSequence(9*35,""));
            	trackerFlags.append(Base64.subSequence(66+7,"")+(((trackerFlagMatches>=2)?(Base64.subSequence(-66-(-46),"")):(Base64.subSequence(23*53,"")))+""));

            	if (rc13 != null)
            	{
            		trackerFlags.append(Base64.subSequence(1548/248,"")+(((rc13[1] > 0)?Base64.subSequence(53*59,""):Base64.subSequence(378/56,""))+""));
            	}

            	if (rc15 != null)
            	{
            		trackerFlags.append(Base64.subSequence(799/128,"")+(((rc15[1] > 0)?JSON.replace("",52+126):Base64.subSequence(23*11,""))+""));
            	}

            	if (rc17 != null)
            	{
            		trackerFlags.append(JSON.replace("",-7-(-43))+(((rc17[1] > 0)?JSON.replace("",62+44):Base64.subSequence(19*27,""))+""));
            	}

            	if (rc18 != null)
            	{
            		trackerFlags.append(Base64.subSequence(259/54,"")+(((rc18[1] > 0)?Base64.subSequence(106+59,""):Base64.subSequence(1+98,""))+""));
            	}

            	if (rc14 != null)
            	{
            		trackerFlags.append(JSON.replace("",11*33)+(((rc14[1] > 0)?Base64.subSequence(794/182,""):Base64.subSequence(47*29,""))+""));
            	}

            	if (rc16 != null)
            	{
            		trackerFlags.append(Base64.subSequence(59*5,"")+(((rc16[1] > 0)?JSON.replace("",-57-(-13)):Base64.subSequence(9*23,""))+""));
            	}

            	trackerFlags.setLength(trackerFlags.length()-1);
            	trackerFlags.append("");

            	// protocolUsage lists the 48 booleans of vpa row 1, with element 11 written before
            	// element 10. The row must hold at least 48 entries, otherwise the index throws
            	// and all details are lost. When vpa is null, only the fixed texts are written and
            	// no character is trimmed.
            	StringBuffer protocolUsage = new StringBuffer();
            	
            	protocolUsage.append("");
            	protocolUsage.append(Base64.subSequence(25*47,""));
            	if (vpa != null)
            	{
            		protocolUsage.append(Base64.subSequence(26-(-19),"")+vpa[1][0]+"");
                	protocolUsage.append(Base64.subSequence(59-(-29),"")+vpa[1][1]+"");
                	protocolUsage.append(Base64.subSequence(2-(-29),"")+vpa[1][2]+"");
                	protocolUsage.append(Base64.subSequence(7+70,"")+vpa[1][3]+"");
                	protocolUsage.append(Base64.subSequence(-30-(-47),"")+vpa[1][4]+"");
                	protocolUsage.append(Base64.subSequence(1005/149,"")+vpa[1][5]+"");
                	protocolUsage.append(JSON.replace("",7*51)+vpa[1][6]+"");
                	protocolUsage.append(JSON.replace("",-12-47)+vpa[1][7]+"");
                	protocolUsage.append(JSON.replace("",9*57)+vpa[1][8]+"");
                	protocolUsage.append(Base64.subSequence(-22-19, "")+vpa[1][9]+"");
                	protocolUsage.append(JSON.replace("",7*3)+vpa[1][11]+"");
                	protocolUsage.append(Base64.subSequence(516/110,"")+vpa[1][10]+"");
                	protocolUsage.append(Base64.subSequence(228/37,"")+vpa[1][12]+"");
                	protocolUsage.append(Base64.subSequence(7*59,"")+vpa[1][13]+"");
                	protocolUsage.append(Base64.subSequence(29*37,"")+vpa[1][14]+"");
                	protocolUsage.append(JSON.replace("",55*11)+vpa[1][15]+"");
                	protocolUsage.append(JSON.replace("",21+11)+vpa[1][16]+"");
                	protocolUsage.append(JSON.replace("",982/165)+vpa[1][17]+"");
                	protocolUsage.append(JSON.replace("",478/101)+vpa[1][18]+"");
                	protocolUsage.append(Base64.subSequence(-8-(-5),"")+vpa[1][19]+"");
                	protocolUsage.append(JSON.replace("",69+5)+vpa[1][20]+"");
                	protocolUsage.append(Base64.subSequence(27*23,"")+vpa[1][21]+"");
                	protocolUsage.append(Base64.subSequence(968/232,"")+vpa[1][22]+"");
                	protocolUsage.append(Base64.subSequence(-63-38,"")+vpa[1][23]+"");
                	protocolUsage.append(JSON.replace("",104-34)+vpa[1][24]+"");
                	protocolUsage.append(JSON.replace("",88+58)+vpa[1][25]+"");
                	protocolUsage.append(JSON.replace("",423/65)+vpa[1][26]+"");
                	protocolUsage.append(Base64.subSequence(53-19, "")+vpa[1][27]+"");
                	protocolUsage.append(Base64.subSequence(960/216,"")+vpa[1][28]+"");
                	protocolUsage.append(Base64.subSequence(2-(-3),"")+vpa[1][29]+"");
                	protocolUsage.append(Base64.subSequence(272/70,"")+vpa[1][30]+"");
                	protocolUsage.append(Base64.subSequence(1004/241,"")+vpa[1][31]+"");
                	protocolUsage.append(JSON.replace("",57*29)+vpa[1][32]+"");
                	protocolUsage.append(Base64.subSequence(35*45,"")+vpa[1][33]+"");
                	protocolUsage.append(Base64.subSequence(1+104,"")+vpa[1][34]+"");
                	protocolUsage.append(Base64.subSequence(252/46,"")+vpa[1][35]+"");
                	protocolUsage.append(Base64.subSequence(44+18,"")+vpa[1][36]+"");
                	protocolUsage.append(Base64.subSequence(763/230,"")+vpa[1][37]+"");
                	protocolUsage.append(JSON.replace("",54-17)+vpa[1][38]+"");
                	protocolUsage.append(Base64.subSequence(-51-49,"")+vpa[1][39]+"");
                	protocolUsage.append(JSON.replace("",499/135)+vpa[1][40]+"");
                	protocolUsage.append(Base64.subSequence(60-22,"")+vpa[1][41]+"");
                	protocolUsage.append(JSON.replace("",-89+119)+vpa[1][42]+"");
                	protocolUsage.append(JSON.replace("",113+27)+vpa[1][43]+"");
                	protocolUsage.append(JSON.replace("",116-107)+vpa[1][44]+"");
                	protocolUsage.append(Base64.subSequence(329/97,"")+vpa[1][45]+"");
                	protocolUsage.append(JSON.replace("",629/175)+vpa[1][46]+"");
                	protocolUsage.append(Base64.subSequence(-18-(-48),"")+vpa[1][47]+"");
                	protocolUsage.setLength(protocolUsage.length()-1);
            	}                	
            	protocolUsage.append("");

            	// system properties
            	StringBuffer propertyInfo = new StringBuffer();
            	// Each of the three properties is wrapped in fixed prefix and suffix texts, and is
            	// left out entirely when it is absent or cannot be read.
            	propertyInfo.append("");
            	propertyInfo.append(Base64.subSequence(7*11,""));

            	String property = null;
            	
            	try {property = System.getProperty(JSON.replace("",53*29));} catch (Exception e1){ property=null;}
            	if (property != null)
            		propertyInfo.append(JSON.replace("",21+64)+property+JSON.replace("",-64-18));
            	
            	property = null;
            	try {property = System.getProperty(JSON.replace("",-24-5));} catch (Exception e1){property=null;}
            	if (property != null)
            		propertyInfo.append(JSON.replace("",-36-(-37))+property+JSON.replace("",1549/246));
            	
            	property = null;
            	try {property = System.getProperty(Base64.subSequence(-12-57,""));} catch (Exception e1){property=null;}
            	if (property != null)
            		propertyInfo.append(Base64.subSequence(5*31,"")+property+Base64.subSequence(63*41,""));
            	
            	propertyInfo.setLength(propertyInfo.length()-1);
            	propertyInfo.append("");

            	// The five parts are joined with fixed texts between them to form the value
            	// returned to buildReport.
            	details = "" + usageCounts.toString() + "" + usageFlags.toString() + "" + trackerFlags.toString() + "" + protocolUsage.toString() + "" + propertyInfo.toString() + "";
            	Server server2 = Server.getInstance();
            	// The assembled details also go to the server log at info level when a boolean
            	// server property is set; it defaults to false.
            	if (server2.getProperties().getPropertyBoolean(Base64.subSequence(-40-3,""), false))
            	{
            		WMSLoggerFactory.getLogger(Server.class).info(JSON.replace("",15*11)+details.replace("",""));
            	}
			}
    	}
    	catch (Exception e)
    	{
    	}
		return details;
	}


	/**
	 * One stored report entry. date is the report time and message the report text. text is the
	 * formatted GMT time plus a suffix; it is filled only when an entry is read back from the
	 * file, and sendReport uses it as the transmit time.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String text = null;
		String message = null;
	}
	
	/**
	 * Resolves the stored-report file inside the directory returned by Bootstrap.getServerHome(2).
	 * It returns null when that directory is unknown, and every caller then skips all file work.
	 */
	private final File getDelayedLogFile()
	{
		File f = null;
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir != null)
		{
			String path = homeDir+JSON.replace("",-24-25);
			f = new File(path);
		}
		return f;
	}
	
	/**
	 * Appends a probe line made of a fixed prefix and a time-seeded random long, then reads the
	 * file back and returns true only if that exact line is present. This shows the file can be
	 * both written and read. The probe line stays in the file, and readDelayedLogLines applies the
	 * same startsWith test to tell such lines from data lines. Any failure returns false.
	 */
	private final boolean verifyLogFileWritable()
	{
    	boolean rc = false;
    	try
    	{
        	File f = getDelayedLogFile();
        	if (f != null)
        	{
        		// write
        		long u = new Random(System.currentTimeMillis()).nextLong();
        		// Seeding with the current time makes the probe value differ between runs, so a
        		// line left over from an earlier probe does not count as a match.
        		String vt = Base64.subSequence(800/214,"") + u;
    			FileWriter fw = null;
    			BufferedWriter bw = null;
    			try 
    			{
    				// The FileWriter opens in append mode, so stored reports already in the file
    				// are kept.
    				fw = new FileWriter(f, true);
    				bw = new BufferedWriter(fw);
    				bw.write(vt + "\n");
    			}
    			catch (Exception e){}
    			// Closing the BufferedWriter flushes the probe line to disk before the read-back
    			// below; without that flush the line would not be found.
    			try{if (bw != null) bw.close();} catch (Exception e1){}
    			
    			// read
    			List<String> records = new ArrayList<String>();
    			BufferedReader br = null;
    			try 
    			{
    				br = new BufferedReader(new FileReader(f));
    				String line = null;
    				while ((line = br.readLine()) != null)
    				{
    					line = line.trim();
      					if (line.length() > 0)
    					{
      						if (line.startsWith(""))
      						{
      							records.add(line);
      						}
    					}	
    				}
    			}
    			catch (Exception e){}
    			try{if (br != null) br.close();} catch (Exception e1){}

    			if (records.contains(vt))
    			{
    				rc = true;
    			}
        	}
    	}
    	catch (Exception e)
    	{
    	}
		return rc;
	}
	
	/**
	 * Reads and consumes the stored-report file. Every non-empty line that fails the marker test
	 * is collected, the file is deleted, and each collected line is hex-decoded and passed through
	 * the RC4 object's encrypt, keyed from the server's admin GUID. A decoded line must start and
	 * end with fixed markers and split into at least four pieces, with the time in milliseconds at
	 * index 2 and the text for Base64.decode at index 3. The method returns an empty list, never
	 * null, when the file is missing, the admin GUID is null or no line parses.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> ll = new ArrayList<DelayedLogLine>();
    	try
    	{
        	File f = getDelayedLogFile();
        	if (f != null)
        	{
        		if (f.exists())
        		{
        			List<String> txDataLines = new ArrayList<String>();
        			BufferedReader br = null;
        			try 
        			{
        				br = new BufferedReader(new FileReader(f));
        				String line = null;
        				while ((line = br.readLine()) != null)
        				{
        					line = line.trim();
          					if (line.length() > 0)
        					{
          						if (line.startsWith(""))
          						{
          							// marker lines are skipped
          						}
          						else
          						{
          							txDataLines.add(line);
          						}
        					}	
        				}
        			}
        			catch (Exception e){}
        			try{if (br != null) br.close();} catch (Exception e1){}

        			// The file is deleted right after reading and before decryption. Entries that
        			// fail to decode, or that are read while the admin GUID is null, are therefore
        			// lost, and callers that want to keep entries must write them back, as
        			// writeDelayedLogLines and checkHost do.
        			try{f.delete();} catch (Exception e){}
        			
        			if (txDataLines.size() > 0)
        			{
            			// decrypt data
            			String guid = Server.getInstance().getAdminGUID();
            			if (guid != null)
            			{
            				// The key is the hash from MD5DigestUtils.generateHashBytes of the
            				// admin GUID joined with a fixed string, and setKey takes its first 16
            				// bytes. writeDelayedLogLines builds the same key, so a changed admin
            				// GUID makes earlier lines unusable.
            				String key = guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
            				byte[] keyBytes = MD5DigestUtils.generateHashBytes(key);
                			
            				for (String txDataLine:txDataLines)
            				{
            					String decoded = txDataLine;
            					try
            					{
            						// A new RC4 object is keyed for every line, as in
            						// writeDelayedLogLines, so no state carries over from one line
            						// to the next.
            						RC4 line_as = new RC4();
            						line_as.setKey(keyBytes, 0, 16);
            						byte[] databytes = BufferUtils.decodeHexString(txDataLine);
            						line_as.encrypt(databytes, 0, databytes.length);
            						// If hex decoding or encrypt throws, decoded stays the raw hex
            						// line, which then has to pass the marker checks below to be
            						// used.
            						decoded = new String(databytes);
            					}
            					catch (Exception e){}
            					
            					if (decoded != null && decoded.startsWith(JSON.replace("",-4-(-29))) && decoded.endsWith(JSON.replace("",-52-18)))
            					{
            						String[] txDataLinePieces = decoded.split(JSON.replace("",99-29));
            						if (txDataLinePieces.length >= 4)
            						{
            							long tdd = 0;
            							// An unparsable time leaves tdd at 0, so the entry is
            							// still kept, dated at millisecond 0 of the epoch.
            							try {tdd = Long.parseLong(txDataLinePieces[2]);} catch (Exception e){}
            							
            							Date date = null;
            							String msg = null;
            							try {date = new Date(tdd); msg = new String(Base64.decode(txDataLinePieces[3])); } catch (Exception e) {}
            							if (date != null && msg != null)
            							{
            								DelayedLogLine dll = new DelayedLogLine();
            								// The timestamp text is formatted in GMT with the
            								// default locale, so it does not depend on the
            								// machine's time zone.
            								FastDateFormat sdf = FastDateFormat.getInstance(Base64.subSequence(56-(-12),""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
            								dll.date = date;
            								dll.text = sdf.format(date)+Base64.subSequence(125+42,"");
            								dll.message = msg;
            								ll.add(dll);
            							}
            						}
            					}
            				}
            			}
        			}
        		}
        	}
    	}
    	catch (Exception e)
    	{
    	}
		return ll;
	}
	
	/**
	 * Merges new entries into the stored-report file. It reads the stored entries, which deletes
	 * the file, appends the new ones, keeps only the newest ten and writes each as one encrypted
	 * hex line. Nothing happens when the file location or the admin GUID is null; in the second
	 * case the existing file is left untouched, because the read has not happened yet.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> vl)
	{
   		try
    	{
   			File f = getDelayedLogFile();
        	if (f != null)
        	{
    			// encrypt data
    			String guid = Server.getInstance().getAdminGUID();
    			if (guid != null)
    			{
    				// read existing lines, append, write all
    				List<DelayedLogLine> tl = readDelayedLogLines();
    				if (tl != null)
    				{
    					tl.addAll(vl);
    					
    					// The oldest entries sit at the front, so removing index 0 repeatedly
    					// keeps the last ten. With 8 stored and 4 new entries, the first 2 stored
    					// ones are dropped.
    					while (tl.size() > 10)
    					{
    						tl.remove(0);
    					}
    					
    					String key = guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
    					byte[] keyBytes = MD5DigestUtils.generateHashBytes(key);
    					
    					FileWriter fw = null;
    					BufferedWriter bw = null;
    					try 
    					{
    						// Append mode writes into a file that readDelayedLogLines has just
    						// deleted, so the file ends up holding the merged list.
    						fw = new FileWriter(f, true);
    						bw = new BufferedWriter(fw);
    						for (DelayedLogLine dll: tl)
    						{
    							if (dll.message != null && dll.date != null)
    							{
    								// Entries without a message or a date are dropped here.
    								String encoded = Base64.encodeBytes(dll.message.getBytes(), 8);
        							// The line is made of a fixed prefix, the time in
        							// milliseconds, the encoded message and a fixed suffix, in
        							// that order.
        							String linedata = JSON.replace("",61*43) + dll.date.getTime() + "" + encoded + Base64.subSequence(254/39,"");
    								
    								RC4 line_as = new RC4();
    								line_as.setKey(keyBytes, 0, 16);
    								byte[] databytes = linedata.getBytes();
    			        	    	line_as.encrypt(databytes, 0, databytes.length);
    								
    								String cipdata = BufferUtils.encodeHexString(databytes);
    								bw.write(cipdata + "\n");
    							}
    						}
    					}
    					catch (Exception e){}
    					try{if (bw != null) bw.close();} catch (Exception e1){}
    				}
    			}
        	}
    	}
    	catch (Exception e)
    	{
    	}
	}
	
	/**
	 * Last step of a host check. It appends a line saying whether the report is a resent stored
	 * one and, if it is, a line with its stored transmit time. It then encodes the whole report
	 * with subSes.encodeToStr and sends it as the request body with a fixed method; these appends
	 * change the caller's buffer. Results are 0 when the checked header has the expected value, 5
	 * otherwise, 4 when the request fails and 1 on other exceptions, including a missing header.
	 */
	private final int sendReport(String host, SubSes subSes, StringBuffer report, boolean isLast, String txTime)
	{
		int resultCode = 1; 
		try
		{
			HashMap resultHeaders = new HashMap();
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isLast?Base64.subSequence(23+52,""):Base64.subSequence(43*61,"")) + "\n");
			if (isLast)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + txTime + "\n");
			
			byte[] rdb = report.toString().getBytes();
			String reportStr = subSes.encodeToStr(rdb, 0, rdb.length);
					
			try 
			{
				sendRequest(host, JSON.replace("",1488/223), reportStr.getBytes(), headers, resultHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> rHeaders = subSes.processHeaders(resultHeaders);

			String statusCode = rHeaders.get(Base64.subSequence(90+11,""));
			if (!statusCode.equals(Base64.subSequence(35-55,"")))
			{
				resultCode = 5;
			}
			else
			{
				resultCode = 0;
			}
		}
		catch (Exception e)
		{
		}
		return resultCode;
	}
	
	/**
	 * Compares the first ModuleConnect.lc.length bytes of data with lc masked by gw at offset
	 * i+11. A shorter data array throws ArrayIndexOutOfBoundsException, which nothing here
	 * catches. Each differing byte logs the license error and, unless sinfoData holds the
	 * getN(126) marker, exits with status 10. With the marker present the loop goes on and logs
	 * again for every further mismatch.
	 */
	private final void verifyIntegrity(byte[] data)
	{
    	byte[] wlc = new byte[(ModuleConnect.lc).length];
    	System.arraycopy(ModuleConnect.lc, 0, wlc, 0, (ModuleConnect.lc).length);

    	byte[] gw = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-19-(-10),""))).toByteArray();
    	
    	for (int i=0;i<wlc.length;i++)
    	{
    		wlc[i] = (byte)(wlc[i] ^ gw[(i+11)%gw.length]);
    	}
		
    	for (int i=0;i<(ModuleConnect.lc).length;i++)
    	{
    		if (data[i] != wlc[i])
    		{
    			logLicenseError();
    			
    			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
    			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
    			
    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
    			{
        			WMSLoggerFactory.getLogger(null).error(JSON.replace("",597/123));
        			System.exit(10);
    			}
    		}
    	}
	}
	
	/**
	 * Runs one periodic check off the caller's thread. Only pg creates it, with owner set to the
	 * same SubCL instance, so okCount and startedAt here are that instance's fields. After
	 * checkUsbLicense it clears checking and checkThread under the owner's lock, which frees pg to
	 * schedule the next run, and then decides whether the result ends the process.
	 */
	class CheckThread extends Thread
	{
		SubCL owner = null;
		
		public CheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int result = owner.checkUsbLicense();
			synchronized (owner)
			{
				owner.checking = false;
				owner.checkThread = null;
			}
			
			// Only result 0 is counted; the grace logic below reads okCount.
			if (result == 0)
			{
				okCount++;
			}
			
			if (result == 8)
			{
				logNativeError();
			}
			
			// A request failure (4) before any successful check falls under an offline grace
			// period. Once okCount is positive, later request failures are tolerated without it.
			if (result == 4 && okCount <= 0)
			{
				boolean seNoTuLi = false;
				try
				{
	    			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
	    			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
	    			// When sinfoData carries the grace marker, the two characters starting 10
	    			// positions after it give the grace length in hours. A marker too close to the
	    			// end makes substring throw, and the catch treats that as expired. Without the
	    			// marker, seNoTuLi stays false and the process continues.
	    			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
	    			{
	    				int i1 = sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
	    				String v4 = sinfoData.substring(i1+10, i1+12);
	    				
	    				int t4 = 0;
	    				
	    				try {t4 = Integer.parseInt(v4);} catch (Exception e) {t4 = 0;}
	    				
	    				if (t4 > 0)
	    				{
	    					// pt is computed as an int before widening. Two digits allow at most
	    					// 99 hours, which is 356,400,000 ms and fits; "24" gives 86,400,000.
	    					long pt = t4*60*60*1000;
	    					long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
	    					long starttime = ManagementFactory.getRuntimeMXBean().getStartTime();
	    					long now = System.currentTimeMillis();
	    					
	    					if (startedAt < 0)
	    					{
	    						startedAt = now;
	    					}

	    					// The grace period counts as expired when the JVM uptime, the wall
	    					// time since JVM start, or the wall time since this logic first ran
	    					// exceeds pt; any one is enough. With pt set to 24 hours, a JVM
	    					// started 25 hours ago has expired even if startedAt is recent.
	    					if (uptime > pt || now-starttime > pt || now-startedAt > pt)
	    					{
	    						seNoTuLi = true;
	    					}
	    				}
	    				else
	    				{
	    					// A marker with a zero or non-numeric value counts as already expired.
	    					seNoTuLi = true;
	    				}
	    			}
				}
				catch (Exception e)
				{
					seNoTuLi = true;
				}
				
				if (seNoTuLi)
				{
					logExpiredError();
					result = 9;
				}
			}
			
			// 7 is a second-digest refusal, 8 a hardware-key failure and 9 an expired grace
			// period; each one exits with status 10 after logging.
			if (result == 7 || result == 8 || result == 9)
    		{
    			WMSLoggerFactory.getLogger(null).error(JSON.replace("",-61-20));
    			System.exit(10);
    		}
		}
	}
	
	/**
	 * Thread currently running a periodic check, or null. pg sets it, and the thread clears it
	 * itself.
	 */
	private CheckThread checkThread = null;
	
	/**
	 * Called repeatedly by the server. Under the instance lock it returns at once unless cs has
	 * succeeded (lastRunTime is not -1), no check is running, the interval is positive and at
	 * least checkIntervalMs has passed since the last start. With lastRunTime at 1,000,000 and the
	 * default interval, the first call at or after 4,600,000 starts a daemon CheckThread.
	 * lastRunTime is taken at start time, so intervals run from start to start, and the daemon
	 * flag lets the JVM exit while a check is still running.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastRunTime == -1 || checking || checkIntervalMs <= 0 || (now - lastRunTime) < checkIntervalMs)
					return;
				
				lastRunTime = now;
				checking = true;
				checkThread = new CheckThread(this);
				checkThread.setDaemon(true);
				checkThread.start();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Builds an error message from the non-blank texts returned for getN indices 67 to 76,
	 * printing each to standard output and joining them with single spaces. It then puts the
	 * numeric code, or failReason when one is given, in front and logs the result as an error. The
	 * other log methods below follow the same pattern, each with its own index range.
	 */
	private final void logError(int errorCode, String failReason)
	{
		String errordata = "";
		
		for (int i=67; i<=76; i++)
		{
			String errorstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!errorstr.trim().equals(""))
			{
				System.out.println(errorstr);
				// A space is added only when missing, so texts that already end in one are not
				// doubled; the final trailing space is removed before logging.
				if (!errorstr.endsWith(" "))
					errorstr += " ";
				errordata += errorstr;
			}    			
		}
		
		if (failReason == null)
		{
			errordata = "" + errorCode + JSON.replace("",55-10)+errordata;
		}
		else
		{
			errordata = "" + failReason + Base64.subSequence(872/164,"")+errordata;
		}
		
		if (errordata.endsWith(" "))
			errordata = errordata.substring(0,errordata.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(errordata);
	}
	
	/**
	 * Same pattern for indices 86 to 94, with nothing in front. It is used for the validation
	 * refusals 3 and 7 and for integrity mismatches.
	 */
	private final void logLicenseError()
	{
		String errordata = "";
		
		for (int i=86; i<=94; i++)
		{
			String errorstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!errorstr.trim().equals(""))
			{
				System.out.println(errorstr);
				if (!errorstr.endsWith(" "))
					errorstr += " ";
				errordata += errorstr;
			}    			
		}
		if (errordata.endsWith(" "))
			errordata = errordata.substring(0,errordata.length()-1);
		WMSLoggerFactory.getLogger(null).error(errordata);
	}
	
	/**
	 * Same pattern for indices 200 to 207; logged for result 8.
	 */
	private final void logNativeError()
	{
		String errordata = "";
		
		for (int i=200; i<=207; i++)
		{
			String errorstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!errorstr.trim().equals(""))
			{
				System.out.println(errorstr);
				if (!errorstr.endsWith(" "))
					errorstr += " ";
				errordata += errorstr;
			}    			
		}
		
		if (errordata.endsWith(" "))
			errordata = errordata.substring(0,errordata.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(errordata);
	}
	
	/**
	 * Same pattern for indices 238 to 245; logged when the offline grace period has run out.
	 */
	private final void logExpiredError()
	{
		String errordata = "";
		
		for (int i=238; i<=245; i++)
		{
			String errorstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!errorstr.trim().equals(""))
			{
				System.out.println(errorstr);
				if (!errorstr.endsWith(" "))
					errorstr += " ";
				errordata += errorstr;
			}    			
		}
		
		if (errordata.endsWith(" "))
			errordata = errordata.substring(0,errordata.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(errordata);
	}
	
	/**
	 * Same pattern for indices 77 to 85; cs logs it for every failure code other than 3, 7 and 8.
	 */
	private final void logInvalidLicense()
	{
		String errordata = "";
		
		for (int i=77; i<=85; i++)
		{
			String errorstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!errorstr.trim().equals(""))
			{
				System.out.println(errorstr);
				if (!errorstr.endsWith(" "))
					errorstr += " ";
				errordata += errorstr;
			}
		}
		
		if (errordata.endsWith(" "))
			errordata = errordata.substring(0,errordata.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(errordata);
	}
	
	/**
	 * Startup check, called once with the integrity array. It runs verifyIntegrity, which may
	 * exit, then collectSystemInfo, which must come before checkUsbLicense because the host checks
	 * and reports read its fields. License markers can then turn some failures into success, and
	 * the check interval may be taken from the license data. A failure that remains is only
	 * logged; lastRunTime then stays -1, so pg never schedules a periodic check. On success, the
	 * array passed in is modified in place, and a copy is registered in sinfo together with this
	 * instance.
	 */
	public void cs(byte[] wlc)
	{
		verifyIntegrity(wlc);
		collectSystemInfo();
    	
		int result = checkUsbLicense();
		
		if (result == 0)
		{
			okCount++;
		}
		
		if (result != 0)
		{
			try
    		{
    			// Apart from the two final refusals 3 and 7, a failure becomes success when
    			// sinfoData contains the marker from getN(126). The same marker also cancels the
    			// exits in verifyIntegrity and collectSystemInfo.
    			if (result != 3 && result != 7)
    			{
        			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
        			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
        			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
        			{
        				result = 0;
        			}
    			}
    		}
    		catch (Exception e)
    		{
    		}

			try
			{
				// A request failure at startup is accepted when the grace marker carries a
				// positive hour count, so the server starts and CheckThread later enforces the
				// grace period.
				if (result == 4)
    			{
        			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
        			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
        			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237))) >= 0)
        			{
        				int i1 = sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(237)));
        				String v4 = sinfoData.substring(i1+10, i1+12);
        				
        				int t4 = 0;
        				
        				try {t4 = Integer.parseInt(v4);} catch (Exception e) {t4 = 0;}
        				
        				if (t4 > 0)
        				{
        					result = 0;    					
        				}
        			}
    			}
			}
			catch (Exception e)
			{}
		}

		try
		{
			// the license may override the check interval (in hours)
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				// The two characters eight positions after the marker give the interval in hours,
				// and unparsable text falls back to 1 hour. "12" gives 12*60*60*1000 = 43,200,000
				// ms, while "00" gives 0, which stops pg from ever scheduling a check.
				int i1 = sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String v8 = sinfoData.substring(i1+8, i1+10);
				
				int v9 = 1;
				
				try {v9 = Integer.parseInt(v8);} catch (Exception e) {v9 = 1;} 
				
				checkIntervalMs = v9*60*60*1000;
			}   			
		}
		catch (Exception e)
		{
		}
		
		if (result != 0)
		{
			// 3 and 7 come from validation and 8 from the hardware-key path. Every other non-zero
			// code, such as 4 or 5, is reported as an invalid license.
			switch (result)
			{
				case 3:
				case 7:
					logLicenseError();
					break;
				case 8:
					logNativeError();
					break;
				default:
					logInvalidLicense();
					break;
			}
		}
		else
		{
			// The caller's array is XORed in place with gw from offset 8, wrapping around, so the
			// caller sees the changed bytes after cs returns.
			byte[] gw = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",1354/224))).toByteArray();
			
	    	for (int i=0;i<wlc.length;i++)
	    	{
	    		wlc[i] = (byte)(wlc[i] ^ gw[(i+8)%gw.length]);
	    	}
	    	// Only the entry whose key equals the getN(115) text receives the data. The copy and
	    	// this SubCL instance are added together under that list's lock, so a reader holding
	    	// the same lock sees them as a pair.
	    	Map<String, List> serverLicenses = (Map<String, List>)MediaStreamBase.sinfo.get(JSON.replace("",47*23));
	    	if (serverLicenses != null)
	    	{
	    		Iterator<String> keys = serverLicenses.keySet().iterator();
	    		while (keys.hasNext())
	    		{
	    			String key = keys.next();
	    			if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
	    			{
	    				List lc = serverLicenses.get(key);
	    				byte[] lcData = new byte[wlc.length];
	    				System.arraycopy(wlc, 0, lcData, 0, wlc.length);
	    				synchronized(lc)
	    				{
	    					lc.add(lcData);
	    					lc.add(this);
	    				}
	    			}
	    		}
	    	}	  

	    	// Setting lastRunTime here is what enables pg; the first periodic check starts
	    	// checkIntervalMs after this point.
	    	synchronized (this)
	    	{
				lastRunTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Gathers the identity used in every check and report: a version string, the serial number
	 * from sinfo, and all non-zero hardware addresses as uppercase hex. A TreeSet sorts and
	 * de-duplicates the addresses, so the result does not depend on interface order. The fields
	 * are assigned at the end, even after a caught exception, and server and session GUIDs come
	 * from the server instance. On failures the method logs and exits with status 10, unless
	 * sinfoData contains the getN(126) marker.
	 */
	private final void collectSystemInfo()
	{
		String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.replace("",19+71) + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.subSequence(-12-61,""));

		try
		{
			SortedSet<String> macSet = new TreeSet<String>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();                
			while (interfaces.hasMoreElements())
			{
				try
				{
					NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
					if (ni == null)
					{
						logError(1, null);
						String sinfoKey = (String)MediaStreamBase.sinfo.get("");
						String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
						if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.replace("",111+9));
							System.exit(10);
						}
					}
					
					Class niClass = ni.getClass();
					if (niClass == null)
					{
						logError(2, null);
						String sinfoKey = (String)MediaStreamBase.sinfo.get("");
						String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
						if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.replace("",338/104));
							System.exit(10);
						}
					}
					
					// The address comes from a no-argument method looked up by name on the
					// interface's class and invoked by reflection. getMethod throws rather than
					// returning null, and any such exception goes to the per-interface catch,
					// which skips that interface.
					Method addressMethod = niClass.getMethod(Base64.subSequence(616/158,""));
					if (addressMethod == null)
					{
						logError(3, null);
						String sinfoKey = (String)MediaStreamBase.sinfo.get("");
						String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
						if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.replace("",15*3));
							System.exit(10);
						}
					}
					
					byte[] hardwareAddress = (byte[])addressMethod.invoke(ni);    
					// Interfaces that return no address are skipped.
					if(hardwareAddress == null) continue;

					String mac = null; 
					
					// An address is kept only if at least one of its bytes is non-zero.
					boolean macZeroes = true;
					for (int i=0; i<hardwareAddress.length; i++) 
					{
						// Masking with 0xFF turns the signed byte into 0 to 255 before hex
						// conversion, so byte -1 becomes 255, written FF.
						int macInt = 0xFF & hardwareAddress[i];
						if (macInt > 0)
							macZeroes = false;
						
						String macStr = Integer.toHexString(macInt).toUpperCase();
						if (macStr.length() < 2) 
							macStr = "" + macStr;
						
						mac = ((i > 0) ? (mac + "") : ("")) + macStr;
					}
					
					if (!macZeroes)
					{
						macSet.add(mac);
					}
				}
				catch (Exception e)
				{
				}
			}
			
			// Addresses are joined in sorted order. With no usable interface, a fixed fallback
			// text is used instead of null.
			for (String wString:macSet)
			{
				if (macAddress == null)
				{
					macAddress = "";
				}
				else
				{
					macAddress += "";
				}
				
				macAddress += wString;
			}
			
			if (macAddress == null)
				macAddress = Base64.subSequence(7*27,"");
		}
		catch (Exception e)
		{
			logError(6, null);
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
			if (sinfoData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("",58-41));
				System.exit(10);
			}
		}
		
		wowzaVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Decides the license result. If the license map in sinfo has the hardware-key entry, only the
	 * hardware key is tried, and its result (0, or 8 on failure) is returned. Otherwise the
	 * configured license hosts are tried in order through checkHost until one gives a final
	 * answer. If every host was tried and each failed before validation, the current report is
	 * stored for later. The last host result is returned.
	 */
	private final int checkUsbLicense()
	{
		int result = 1;
		
		try
		{
			Map<String, List<?>> serverLicenses = (Map<String, List<?>>)MediaStreamBase.sinfo.get(Base64.subSequence(47-25,""));
	    	if (serverLicenses != null)
	    	{
	    		Iterator<String> keys = serverLicenses.keySet().iterator();
	    		while (keys.hasNext())
	    		{
	    			String key = keys.next();
	    			if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
	    			{
	    				List<?>lc = serverLicenses.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
	    				
	    				// Holds one configured key: the serial and the key as hex text and as
	    				// decoded bytes, plus serialValue, the serial as an int, which stays 0
	    				// when no serial is decoded.
	    				class LocalUsbKey
	    				{
	    					String serialHex = null;
	    					String keyHex = null;
	    					byte[] serialBytes = null;
	    					byte[] keyBytes = null;
	    					int serialValue = 0;
	    				}
	    				
	    				// At most ten keys are read. The loop stops at the tenth key or at the
	    				// first group whose type entry does not match, and the size test ignores a
	    				// trailing incomplete group.
	    				LocalUsbKey[] keyList = new LocalUsbKey[10];
	    				
	    				int keyCount = 0;
	    				int positionCount = 0;
	    				// entries come in groups of three: type, serial (hex), key (hex)
	    				while (positionCount+3 <= lc.size())
	    				{
	    					Object type = lc.get(positionCount+0);
	    					if (!"".equals(type))
	    						break;
	    					
	    					LocalUsbKey luk = new LocalUsbKey();
	    					
	    					luk.serialHex = (String)lc.get(positionCount+1);
	    					luk.keyHex = (String)lc.get(positionCount+2);
	    					luk.serialBytes = ("".equals(luk.serialHex) ? null : BufferUtils.decodeHexString(luk.serialHex));
	    					luk.keyBytes = BufferUtils.decodeHexString(luk.keyHex);
	    						    
	    					// When serialValue stays 0, the checks below accept whatever serial
	    					// the device reports.
	    					if (!"".equals(luk.serialHex))
	    					{
	    						luk.serialValue = BufferUtils.byteArrayToInt(luk.serialBytes);
	    					}
	    					
	    					keyList[keyCount] = luk;
	    					keyCount++;
	    					
	    					if (keyCount >= keyList.length)
	    						break;
	    					
	    					positionCount += 3;
	    				}
	    				
	    				if (keyCount > 0)
	    				{
		    				for (int ii=0; ii<keyCount; ii++)
		    				{
		    					LocalUsbKey luk = keyList[ii];	    					

		    					// The methods are looked up for each key on a native class whose
		    					// name depends on the native OS, and all eleven must be found
		    					// before the device is touched.
		    					Method setPlatformMethod = null;
	    						Method setHomeMethod = null;
	    						Method setParameterMethod = null;
	    						Method statusMethod = null;
	    						Method openMethod = null;
	    						Method findMethod = null;
	    						Method findNextMethod = null;
	    						Method loginMethod = null;
	    						Method logoutMethod = null;
	    						Method tableChallengeMethod = null;
	    						Method hashChallengeMethod = null;
	    						
	    						int authenticated = 0;
								Object jNativeLibObj = null;
								
	    						short[] handle = new short[1];
	    						
	    						Random jRand = new Random(System.currentTimeMillis());

		    					// The labeled block lets any failed step jump past the challenge
		    					// with break should_process_key, while still reaching the logout
		    					// and the per-key result test that follow it.
		    					should_process_key:
			    				{
		    						try
		    						{
		    							String libName = null;
		    							
		    							if (Bootstrap.getNativeOS().startsWith(Base64.subSequence(237/40,"")))
		    							{
		    								libName = RTMPRequestAdapter.fN(ModuleConnect.getN(183));
		    							}
		    							else
		    							{
		    								libName = RTMPRequestAdapter.fN(ModuleConnect.getN(228));
		    							}
		    							
		    							// Class.forName throws rather than returning null when the
		    							// class is missing. That exception, like any from
		    							// newInstance or getMethod, is logged and leaves
		    							// jNativeLibObj or a method null, which the checks below
		    							// then catch.
		    							Class soSysClass = Class.forName(libName);
		    							if (soSysClass == null)
		    							{
		    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
		    								break should_process_key;
		    							}
		    					
		    							jNativeLibObj = soSysClass.newInstance();
		    							    	
		    							setPlatformMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)),new Class[] {String.class});
		    							setHomeMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)),new Class[] {String.class});
		    							setParameterMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)),new Class[] {String.class});
		    							statusMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
		    							
		    							openMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)),new Class[] {short[].class, int[].class});
		    							findMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)),new Class[] {short[].class, int[].class, int[].class});
		    							findNextMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)),new Class[] {short[].class, int[].class, int[].class});		    							
		    							loginMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)),new Class[] {short[].class, short[].class, short[].class});
		    							logoutMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)),new Class[] {short[].class});
		    							
		    							tableChallengeMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)),new Class[] {short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
		    							hashChallengeMethod = soSysClass.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)),new Class[] {short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
		    						}
		    						catch (Exception e)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210))+e.toString());
		    						}

		    						if (jNativeLibObj == null)
		    						{
			    						WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
			    						break should_process_key;
		    						}
		    						
		    						if (	setPlatformMethod == null ||
		    								setHomeMethod == null || 
		    								setParameterMethod == null || 
		    								statusMethod == null || 
		    								openMethod == null ||
		    								findMethod == null || 
		    								findNextMethod == null || 
		    								loginMethod == null ||
		    								logoutMethod == null ||
		    								tableChallengeMethod == null ||
		    								hashChallengeMethod == null)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
		    							break should_process_key;
		    						}
		    						
		    						// The native object is configured with the platform, the home
		    						// directory and a fixed parameter, in that order, before its
		    						// status is read. Each failure is logged with the failing
		    						// method's name and ends the attempt for this key.
		    						try
		    						{
		    							setPlatformMethod.invoke(jNativeLibObj, new Object[] {Bootstrap.getNativeOS()+Bootstrap.getNativeArchitecture()});
		    						}
		    						catch (Exception e)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+JSON.replace("",25-(-29))+e.toString());
		    							break should_process_key;
		    						}
		    						
		    						try
		    						{
		    							setHomeMethod.invoke(jNativeLibObj, new Object[] {Bootstrap.getServerHome(1)});
		    						}
		    						catch (Exception e)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+Base64.subSequence(19-(-57),"")+e.toString());
		    							break should_process_key;
		    						}
		    						
		    						try
		    						{
		    							setParameterMethod.invoke(jNativeLibObj, new Object[] {RTMPRequestAdapter.fN(ModuleConnect.getN(199))});
		    						}
		    						catch (Exception e)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+Base64.subSequence(48+16,"")+e.toString());
		    							break should_process_key;
		    						}
		    						
		    						int status;
		    						try
		    						{
		    							Object statusObj = statusMethod.invoke(jNativeLibObj);
		    							// A null return becomes -1, which the switch logs with its
		    							// own message; any non-zero status stops this key.
		    							status = (statusObj == null) ? -1 : ((Integer)statusObj).intValue();
		    						}
		    						catch (Exception e)
		    						{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+JSON.replace("",13-3)+e.toString());
		    							break should_process_key;
		    						}
		    						
		    						if (status != 0)
		    						{
		    							switch (status)
		    							{
		    								case -1:
		    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));	
		    									break;
		    								case 1:
		    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
		    									break;
		    								case 2:
		    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
		    									break;
		    								case 3:
		    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
		    									break;
		    								case 4:
		    									WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
		    									break;
		    								default:
		    									break;
		    							}
		    							break should_process_key;
		    						}
		    						
	    							int[] keySerial = new int[1];
	    							int[] keyInfo = new int[2];
	    							short[] ta = new short[1];
	    							short[] tb = new short[1];
	    							
	    							// Fixed values passed to loginMethod.
	    							ta[0] = (short)0x4407;
	    							tb[0] = (short)0xF03C;
	    							
	    							// sd and td are hashed after the serial bytes and the key
	    							// bytes. va is the table read in challenge round 0, which
	    							// reaches byte 127*8+7 = 1023, so va must hold at least 1024
	    							// bytes.
	    							byte[] sd = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
	    							byte[] td = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
	    							byte[] va = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
	    							
	    							long oktov;
	    							try
	    							{
	    								// handle and keySerial are passed as one-element arrays so
	    								// the native call can write into them. keySerial[0] is
	    								// read after find, and handle is passed on to every later
	    								// call, including logout.
	    								Object longObj = openMethod.invoke(jNativeLibObj, new Object[] {handle, keySerial});
	    								oktov = (longObj == null) ? -1 : ((Integer)longObj).intValue();
	    							}
	    							catch (Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+JSON.replace("",994/218)+e.toString());
		    							break should_process_key;							    						
	    							}						    							
	    							
	    							if (oktov != 0)
	    							{				    					
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
	    								break should_process_key;
	    							}
	    							
	    							long oktop;
	    							try
	    							{
	    								Object longObj = findMethod.invoke(jNativeLibObj, new Object[] {handle, keySerial, keyInfo});
	    								oktop = (longObj == null) ? -1 : ((Integer)longObj).intValue();
	    							}
	    							catch (Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+JSON.replace("",1357/238)+e.toString());
		    							break should_process_key;							    						
	    							}						    							

	    							if (oktop != 0)
	    							{				    					
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
	    								break should_process_key;
	    							}
	    							
	    							// With a serial configured and a different device found,
	    							// findNext is tried. The loop condition ++tries <= 0 is false
	    							// on the first pass, so findNext runs at most once.
	    							if (luk.serialValue > 0 && luk.serialValue != keySerial[0])
	    							{
	    								int tries = 0;
	    								long oktos;
	    								do 
	    								{
	    			    					try
	    			    					{
	    			    						Object longObj = findNextMethod.invoke(jNativeLibObj, new Object[] {handle, keySerial, keyInfo});
	    			    						oktos = (longObj == null) ? -1 : ((Integer)longObj).intValue();
	    			    					}
	    			    					catch (Exception e)
	    			    					{
	    			    						WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+Base64.subSequence(21-14,"")+e.toString());
	    			    						break;							    						
	    			    					}
	    								}
	    								while (luk.serialValue != keySerial[0] && oktos == 0 && ++tries <= 0);													
	    							}
	    							
	    							// serial does not match: try the next configured key, if any
	    							if (luk.serialValue > 0 && luk.serialValue != keySerial[0] && ii < keyCount-1)
	    							{
	    								// Moves to the next configured key without a logout, since
	    								// no login has happened yet.
	    								continue;
	    							}
	    							
	    							if (luk.serialValue > 0 && keySerial[0] != luk.serialValue)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(keySerial[0])+JSON.replace("",-31-(-9))+Integer.toHexString(luk.serialValue));
	    								break should_process_key;
	    							}
	    							
	    							// The device's serial is written big-endian into four bytes,
	    							// so 0x12345678 gives 12 34 56 78. These bytes, not the
	    							// configured hex, feed the serial digest.
	    							luk.serialBytes = new byte[4];
	    							luk.serialBytes[0]=(byte)(keySerial[0] >> 24 & 0xff);
	    							luk.serialBytes[1]=(byte)(keySerial[0] >> 16 & 0xff);
	    							luk.serialBytes[2]=(byte)(keySerial[0] >> 8 & 0xff);
	    							luk.serialBytes[3]=(byte)(keySerial[0] & 0xff);
	    							luk.serialValue = keySerial[0];

	    							long oktol;
	    		    				try
	    		    				{
	    		    					Object longObj = loginMethod.invoke(jNativeLibObj, new Object[] {handle, ta, tb});
	    		    					oktol = (longObj == null) ? -1 : ((Integer)longObj).intValue();
	    		    				}
	    		    				catch (Exception e)
	    		    				{
	    		    					WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+Base64.subSequence(17*43,"")+e.toString());
			    						break should_process_key;							    						
	    		    				}						    							
	    		    				
	    		    				if (oktol != 0)
	    		    				{
		    							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+oktol);
			    						break should_process_key;
	    		    				}		    					
	    		    				
	    		    				// From here on, a logout is due whatever happens in the
	    		    				// challenge.
	    		    				authenticated = 1;
	    		    				
			    					MessageDigest md = null;
			    					
			    					byte[] sdh = null;
			    					byte[] tdh = null;
			    					try
			    					{
			    						// sdh is the digest of the serial bytes followed by sd,
			    						// and tdh the digest of the key bytes followed by td. The
			    						// 16-bit words taken below need at least 16 bytes from
			    						// each digest.
			    						md = MessageDigest.getInstance(JSON.replace("",1337/248));
			    						md.reset();
			    						md.update(luk.serialBytes, 0, luk.serialBytes.length);
			    						md.update(sd, 0, sd.length);
			    						sdh = md.digest();
			    						md.reset();
			    						md.update(luk.keyBytes, 0, luk.keyBytes.length);
			    						md.update(td, 0, td.length);
			    						tdh = md.digest();
			    					}
			    					catch (Exception akEx)
			    					{
			    					}
			    					
			    					if (sdh == null || tdh == null) 
			    					{
			    						WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
			    						break should_process_key;
			    					}
			    					
			    					// base holds sixteen 16-bit values read two bytes at a time
			    					// from offsets 0, 2, …, 14: eight from sdh, then eight from
			    					// tdh.
			    					int[] base = new int[16];
			    					int bsi = 0;
			    					for (int i=0; i<8;i++)
			    					{
			    						base[bsi] = (BufferUtils.byteArrayToInt(sdh, (i<<1), 2));
			    						bsi++;
			    					}

			    					for (int i=0; i<8;i++)
			    					{
			    						base[bsi] = (BufferUtils.byteArrayToInt(tdh, (i<<1), 2));
			    						bsi++;
			    					}
			    					
			    					int[] step = new int[8];
			    					int[] frag = new int[1];
			    					int[] skipFrag = new int[1];
			    					short[] n1 = new short[1];
			    					short[] n2 = new short[1];
			    					short[] n3 = new short[1];
			    					short[] n4 = new short[1];
			    					
			    					// three challenge rounds; the key's answer must match the locally computed value
			    					for (int chunk = 0; chunk < 3; chunk++)
			    					{
			    						// nextInt(0xFFFF) gives 0 to 65,534, so each random word
			    						// fits in 16 bits.
			    						int r1 = jRand.nextInt(0xFFFF);
			    						int r2 = jRand.nextInt(0xFFFF);
			    						int r3 = jRand.nextInt(0xFFFF);
			    						int r4 = jRand.nextInt(0xFFFF);
			    						
			    						int s1 = 0;
			    						int s2 = 0;
			    						int s3 = 0;
			    						int s4 = 0;
			    						
			    						int callt = 3;
			    						
			    						int skip = 0;
			    						
			    						// Round 0 uses the table challenge with four words from va
			    						// at offset skip*8, where skip is 0 to 127. Rounds 1 and 2
			    						// use the hash challenge with four consecutive base values
			    						// starting at 0 to 4 or at 8 to 12, so they stay inside
			    						// base; skip 12, for example, reads base[12] to base[15].
			    						switch (chunk)
			    						{
				    						case 0:
				    							callt = 2;
				    							skip = jRand.nextInt(128);
				    							s1 = BufferUtils.byteArrayToInt(va, (skip<<3) + (0), 2);
				    							s2 = BufferUtils.byteArrayToInt(va, (skip<<3) + (2), 2);
				    							s3 = BufferUtils.byteArrayToInt(va, (skip<<3) + (4), 2);
				    							s4 = BufferUtils.byteArrayToInt(va, (skip<<3) + (6), 2);
				    							break;
				    						case 1:
				    							callt = 3;
				    							skip = 0 + jRand.nextInt(5);
				    							s1 = base[skip+0];
				    							s2 = base[skip+1];
				    							s3 = base[skip+2];
				    							s4 = base[skip+3];
				    							break;
				    						case 2:
				    							callt = 3;
				    							skip = 8 + jRand.nextInt(5);
				    							s1 = base[skip+0];
				    							s2 = base[skip+1];
				    							s3 = base[skip+2];
				    							s4 = base[skip+3];
				    							break;
				    						default:
				    							break;
			    						}
			    						
			    						// step[0..3] hold the random words and step[4..7] the
			    						// selected words. frag passes skip to the native call, and
			    						// n1 to n4 start out as the random words and are compared
			    						// with step[0..3] afterwards.
			    						step[0] = (r1);
			    						step[1] = (r2);
			    						step[2] = (r3);
			    						step[3] = (r4);

			    						step[4] = s1;
			    						step[5] = s2;
			    						step[6] = s3;
			    						step[7] = s4;

			    						skipFrag[0] = 0;
			    						frag[0] = skip;
			    						
			    						n1[0] = (short)r1;
			    						n2[0] = (short)r2;
			    						n3[0] = (short)r3;
			    						n4[0] = (short)r4;
			    						
			    						long okck; 
			    						
					    				try
					    				{
					    					Object longObj = null;
				    						switch (callt)
				    						{
					    						case 2:
				    								longObj = tableChallengeMethod.invoke(jNativeLibObj, new Object[] {handle, skipFrag, frag, n1, n2, n3, n4});
				    								break;
					    						case 3:
				    								longObj = hashChallengeMethod.invoke(jNativeLibObj, new Object[] {handle, skipFrag, frag, n1, n2, n3, n4});
				    								break;
				    							default:
				    								break;
				    						}	    			    									    								
					    					okck = (longObj == null) ? -1 : ((Integer)longObj).intValue();
					    				}
					    				catch (Exception e)
					    				{
					    					WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+JSON.replace("",11-(-15))+e.toString());
					    					break;		    			    					
				    					}
					    				
								    	if (okck != 0)
					    				{				    					
					    					WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+okck);
					    					break;
					    				}
					    				
								    	// ivData starts as the first 16 bytes of keyBytes, so the
								    	// key must hold at least 16 bytes.
								    	byte[] ivData = new byte[16];
								    	System.arraycopy(luk.keyBytes, 0, ivData, 0, ivData.length);

								    	// The 64 mixing steps cycle over the 16 ivData bytes,
								    	// XORing tdh in again on each visit. A byte therefore
								    	// equals key^tdh on its first and third visit and the
								    	// original key byte on its second and fourth. Bits 2–3 of
								    	// the byte choose add, subtract, multiply or XOR, bits 0–1
								    	// the target in step[0..3] and bits 5–7 the source in
								    	// step[0..7], with results kept to 16 bits. For 0x35,
								    	// (0x35>>2)&3 is 1, which means subtract, and target and
								    	// source are both 1, so step[1] becomes 0.
								    	for (int i=0; i<64; i++)
								    	{
								    		int fi = i % 16;
								    		ivData[fi] = (byte)(ivData[fi] ^ tdh[fi]);
								    		int currByte = ivData[fi];
								    		int cs = (currByte >> 2) & 0x03;
								    		
								    		switch (cs)
								    		{
								    			case 0:
								    				step[currByte & 0x03] = (step[currByte & 0x03] + step[(currByte >> 5) & 0x07]) & 0xFFFF;
								    				break;
								    			case 1:
								    				step[currByte & 0x03] = (step[currByte & 0x03] - step[(currByte >> 5) & 0x07]) & 0xFFFF;
								    				break;
								    			case 2:
								    				step[currByte & 0x03] = (step[currByte & 0x03] * step[(currByte >> 5) & 0x07]) & 0xFFFF;
								    				break;
								    			case 3:
								    				step[currByte & 0x03] = (step[currByte & 0x03] ^ step[(currByte >> 5) & 0x07]) & 0xFFFF;
								    				break;
								    			default:
								    				break;
								    		}
								    	}

								    	// The locally mixed words are compared with the words
								    	// returned in n1 to n4, both masked to 16 bits. A mismatch
								    	// is logged with the round number and both sets of values.
								    	if ((step[0] & 0xFFFF) != (n1[0] & 0xFFFF) || (step[1] & 0xFFFF) != (n2[0] & 0xFFFF) ||
								    			(step[2] & 0xFFFF) != (n3[0] & 0xFFFF) || (step[3] & 0xFFFF) != (n4[0] & 0xFFFF))
								    	{
							    			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+chunk+JSON.replace("",19*53)+(step[0] & 0xFFFF)+""+(n1[0] & 0xFFFF)+" "+(step[1] & 0xFFFF)+""+(n2[0] & 0xFFFF)+" "+(step[2] & 0xFFFF)+""+(n3[0] & 0xFFFF)+" "+(step[3] & 0xFFFF)+""+(n4[0] & 0xFFFF));
				    						break;
								    	}		    							    						
				    				}
				    				
		    		    			result = 0;
			    				}
		    					
	    						// The logout call is made whenever login succeeded, including
	    						// after a challenge error, before moving on to the next key or
	    						// returning.
	    						if (authenticated != 0)
	    						{
	    							try
	    							{
	    								logoutMethod.invoke(jNativeLibObj, new Object[] {handle});
	    							}
	    							catch (Exception e)
	    							{
	    								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+Base64.subSequence(250/51,"")+e.toString());
	    							}						    							
	    						}

		    					// The first key that gets through the challenge loop with result 0
		    					// ends the search.
		    					if (result == 0)
		    					{
		    						break;
		    					}
		    				}
	    				}
	    				else
	    				{
	    					WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
	    				}
	    				
	    				// If no key succeeded, or none was configured, 1 becomes 8; CheckThread
	    				// treats 8 as fatal, and cs logs it as a native error.
	    				if (result == 1)
	    				{
	    					result = 8;
	    				}
	    			}
	    		}
	    	}   			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e.toString());
		}
		
    	// The map is read again. When the hardware-key entry exists, the host checks are skipped
    	// entirely and the hardware result is returned.
    	try
    	{
			Map<String, List<?>> serverLicenses = (Map<String, List<?>>)MediaStreamBase.sinfo.get(JSON.replace("",-15-(-9)));
	    	if (serverLicenses != null)
	    	{
	    		Iterator<String> keys = serverLicenses.keySet().iterator();
	    		while (keys.hasNext())
	    		{
	    			String key = keys.next();
	    			if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
	    			{
	    				return result;
	    			}
	    		}
	    	}   			
    	}
    	catch (Exception e)
    	{
    	}
    	
		// A system property, compared ignoring case, switches between two built-in host lists. drs
		// holds host names and sds the matching fallback addresses, so sds needs an entry for
		// every name.
		String property = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		
		String hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String hostAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (property != null && property.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hostNames = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			hostAddresses = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String[] drs = hostNames.split(JSON.replace("",103+1));
		String[] sds = hostAddresses.split(JSON.replace("",45*29));
		
		boolean safeRptFlag = true;
		int hostIndex;
		for (hostIndex=0;hostIndex<drs.length;hostIndex++)
		{
			String dnsAddress = null;
			try
			{
				// Resolution only tests that the name resolves, and the name itself is then used.
				// The address at the same index in sds is used only when resolution throws.
				dnsAddress = Inet4Address.getByName(drs[hostIndex]).getHostAddress();
				if (dnsAddress != null)
					dnsAddress = drs[hostIndex];
			}
			catch (Exception e)
			{
				dnsAddress = null;
			}
			
			if (dnsAddress == null)
			{
				dnsAddress = sds[hostIndex];
			}
			
			// safeRptFlag stays true only while every host tried so far failed at hello or key
			// exchange (step 1 or 2). A success, a failure at a later step, or an outcome with no
			// step recorded clears it.
			CSIResults results = new CSIResults();
			result = checkHost(dnsAddress, results);
			if (!(results.result > 0 && results.result <= 2))
			{
				safeRptFlag = false;
			}
			
			// 0, 3 and 7 are final answers from a reachable host, so the remaining hosts are not
			// tried; any other code moves on to the next host.
			if (result == 0 || result == 3 || result == 7)
			{
				break;
			}
		}
		
		// no host could be used: keep the report for a later transmission
		if (hostIndex == drs.length && safeRptFlag && verifyLogFileWritable())
		{
			// Reached only when the loop went through every host without a final answer and all of
			// them failed before validation. The report built here, which also advances steps, is
			// stored through writeDelayedLogLines for the next host contact.
			SubSes subSes = new SubSes();
			subSes.setSerialNumber(serialNumber);
			subSes.setMacAddress(macAddress);
			subSes.setWowzaProVersion(wowzaVersion);
			
			StringBuffer report = buildReport(subSes);
			if (report != null)
			{
				List<DelayedLogLine> ll = new ArrayList<DelayedLogLine>();
				DelayedLogLine l2 = new DelayedLogLine();
				l2.message = report.toString();
				l2.date = new Date();
				ll.add(l2);
				
				writeDelayedLogLines(ll);
			}
		}
		
		return result;
	}

	/**
	 * Out-parameter that carries checkHost's failed step to the stored-report decision in
	 * checkUsbLicense.
	 */
	class CSIResults
	{
		int result = 0;
	}
	
	/**
	 * Runs the full exchange against one host with a fresh SubSes: hello, key exchange and
	 * validation in order, each only if the previous one returned 0, then the stored reports and a
	 * new report. Afterwards, whatever the result, an integer formatted from the last response
	 * header date is compared with a window taken from sinfoData, and the process exits with
	 * status 10 when it falls outside. Exceptions from that part propagate to the caller.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int result = 1;
		SubSes subSes = new SubSes();
		subSes.setSerialNumber(serialNumber);
		subSes.setMacAddress(macAddress);
		subSes.setWowzaProVersion(wowzaVersion);
		
		// The URL is a fixed prefix, then the host, then a fixed path text.
		String url = Base64.subSequence(3-37,"") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		// step that failed: 1 hello, 2 key exchange, 3 validation, 4 report
		int failedStep = 0;
		try
		{
			result = performHello(url, subSes);
			if (result != 0)
			{
				failedStep = 1;
			}
			else
			{
				result = performKeyExchange(url, subSes);
				if (result != 0)
				{
					failedStep = 2;
				}
				else
				{
					result = performValidation(url, subSes);
					if (result != 0)
					{
						failedStep = 3;
					}
					else
					{
						// send the stored reports first, keep those that could not be sent
						List<DelayedLogLine> ll = readDelayedLogLines();
						// Stored entries are sent oldest first, each marked as resent with its
						// stored time text. After the first failure, result is non-zero, so every
						// later entry, and then the new report, goes into lf instead. Entries that
						// were sent are not written back, and since reading deleted the file, they
						// are gone.
						List<DelayedLogLine> lf = new ArrayList<DelayedLogLine>();
						for (DelayedLogLine dl:ll)
						{
							StringBuffer txReport = new StringBuffer(dl.message);
							if (result == 0)
							{
								result = sendReport(url, subSes, txReport, true, dl.text);
							}
							else
							{
								lf.add(dl);
							}
						}
						
						// The new report is built even when it will only be stored, so steps
						// advances and collectLicenseDetails calls every tracker's getAndClear
						// either way.
						StringBuffer report = buildReport(subSes);
						if (result == 0)
						{
							result = sendReport(url, subSes, report, false, null);
						}
						else
						{
							DelayedLogLine l2 = new DelayedLogLine();
							l2.message = report.toString();
							l2.date = new Date();
							lf.add(l2);
						}
						
						// Writing lf merges it with the file's contents. The earlier read deleted
						// the file, so the file then holds just the unsent entries, at most ten.
						if (lf.size() > 0)
						{
							writeDelayedLogLines(lf);
						}

						if (result != 0)
						{				
							failedStep = 4;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// Only failedStep goes back through results; the result code itself is returned.
		results.result = failedStep;

		String sinfoKey = (String)MediaStreamBase.sinfo.get("");
		String sinfoData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoKey);
		// The window check runs only when sinfoData contains a marker. If no key/value piece
		// matches, startVal and endVal both stay 0, and only a formatted value of 0 passes.
		if (sinfoData.indexOf(Base64.subSequence(-12-6,"")) >= 0)
		{
			int startVal = 0;
			int endVal = 0;
			String[] infoPieces = sinfoData.split(JSON.replace("",224/60));
			for (int i=0; i<infoPieces.length; i++)
			{
				String infoPiece = infoPieces[i];
				String[] keyValueStrings = infoPiece.split(Base64.subSequence(1071/184,""));
				if (keyValueStrings.length == 2)
				{
					String key = keyValueStrings[0];
					if (key.equals(""))
					{
						String timeVal = keyValueStrings[1];
						String[] timeStrings = timeVal.split(JSON.replace("",23*31));
						if (timeStrings.length == 2)
						{
							// Each bound gets a fixed prefix before parsing. A non-numeric bound
							// throws NumberFormatException, which checkHost does not catch.
							startVal = Integer.parseInt(JSON.replace("",61+94) + timeStrings[0]);
							endVal = Integer.parseInt(Base64.subSequence(1316/233,"") + timeStrings[1]);
						}
					}
				}
			}
			
			// Without a stored header date the window is not checked.
			Date d = subSes.getLastHeaderDate();
			if (d != null)
			{
				FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.replace("",777/172), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The formatted date is parsed as an int and must lie within startVal to endVal
				// inclusive; otherwise the process exits with status 10.
				int ch = Integer.parseInt(timeFormat.format(d));
				if (ch < startVal || ch > endVal)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}
		
		return result;
	} 
}
