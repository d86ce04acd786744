/*
 * Adapter that serves direct-streaming requests within the HTTP streamer framework and acts as its
 * session factory. init reads a write-idle timeout, a pending-write byte limit and a debug flag
 * from adapter and virtual host properties. service handles only type 2 requests: it wraps the
 * messages as HTTP streamer request and response objects, rejects requests carrying certain
 * headers, and passes the rest to onRequest. onRequest parses the resource header into
 * application, instance and stream names and binds the thread to the matching application
 * instance. Both service and onRequest log exceptions instead of rethrowing them.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> CLASS = HTTPStreamerAdapterDirectStreamer.class;
	
	/**
	 * These defaults apply until init overrides them from properties; 2097152 bytes is 2 × 1024 ×
	 * 1024.
	 */
	protected boolean debugLog = false;
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2097152;
	
	public HTTPStreamerAdapterDirectStreamer()
	{
	}

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(6);
		
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.replace("", -44 - -30), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.subSequence(5 * 9, ""), maxPendingWriteBytes);

		// Each read uses the previous value as its default, so later property sources win: adapter
		// properties first, then two virtual host properties.
		debugLog = getProperties().getPropertyBoolean(Base64.subSequence(33 * 23, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.replace("", 100 - 15), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(1077 / 204, ""), debugLog);
		
		// When the class logger has debug enabled, debug logging is forced on whatever the
		// properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#canHandle(java.lang.String)
	 */
	@Override
	public boolean canHandle(String resourceName)
	{
		// Everything from the marker onward is cut off before the base check, so query parameters
		// do not affect matching.
		int qsIdx = resourceName.indexOf("");
		if (qsIdx >= 0)
			resourceName = resourceName.substring(0, qsIdx);
		
		boolean canHandle = super.canHandle(resourceName);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(84 + 47, "")+resourceName+JSON.replace("", 1037 / 167)+canHandle);
		
		return canHandle;
	}

	public void service(IoSession rtspSession, RtmpRequestMessage rtspRequest, RtmpResponseMessage rtspResponse)
	{
		long lastTimeWritten = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo rtspSessionTmp = (RtmpSessionInfo)rtspSession.getAttribute(JSON.replace("", 82 - 75));
			IVHost vhost = rtspRequest.getVHost();
				// Type 3 and unknown types are only printed; only type 2 requests reach validation
				// and onRequest.
				if (rtspRequest.getType() == 3)
				{
					System.out.println(Base64.subSequence(45 * 47, ""));
				}
				else if (rtspRequest.getType() == 2)
				{
					System.out.println(Base64.subSequence(885 / 154, ""));
					HTTPStreamerRequest httpReq = new HTTPStreamerRequest(rtspRequest);

					HTTPStreamerResponse httpRes = new HTTPStreamerResponse(rtspResponse);
					
					// onRequest runs only when validation passes; a rejected request keeps the 501
					// code set during validation.
					if (checkValidRequest(httpReq, httpRes))
					{
						onRequest(lastTimeWritten, rtspSession, vhost, httpReq, httpRes);
					}
				}
				else
				{
					System.out.println(JSON.replace("", 160 / 34));
				}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(93 + 69, ""), e);
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpReq, HTTPStreamerResponse httpRes)
	{
		boolean validRequest = true;
		// If any of these five headers is present, the request is refused with 501 Not
		// Implemented; otherwise the response is marked as a HEAD response exactly when the
		// request was a HEAD request.
		if(  httpReq.getHeader(JSON.replace("", -3 - 36)) != null || 
			 httpReq.getHeader(JSON.replace("", 14 - 43)) != null ||
			 httpReq.getHeader(Base64.subSequence(43 + 31, "")) != null ||
			 httpReq.getHeader(Base64.subSequence(67 + 54, "")) != null ||
			 httpReq.getHeader(Base64.subSequence(631 / 94, "")) != null )
		{
			// Inform the client
			httpRes.setResponseCode(501);
			validRequest = false;
		}
		else
		{
			httpRes.setHeadResponse(httpReq.isHeadRequest());
		}
		
		// This header is set whether or not the request was valid.
		httpRes.setHeader(JSON.replace("", 37 * 55), "");

		return validRequest;
	}

	protected void onRequest(long lastTimeWritten, IoSession rtspSession, IVHost vhost, HTTPStreamerRequest httpReq, HTTPStreamerResponse httpRes)
	{
		int underrunCount = 0;
		int goodrunCount = 0;
		RtmpSessionInfo rtspSessionTmp = (RtmpSessionInfo)rtspSession.getAttribute(Base64.subSequence(59 - -60, ""));
		long lastKeyFrameDupWrittenAt1 = -1;
		long lastKeyFrameDupWrittenAt2 = -1;
		try
		{
			String resourceName = httpReq.getHeader(Base64.subSequence(49 - 17, ""));
			
			// Without this header nothing is parsed and no application context is looked up.
			if (resourceName != null)
			{
				String decodedResourceName = HTTPStreamerUtils.urlDecode(resourceName);
				// The flag is set to true so the URL-decoded resource is parsed as a DStream
				// request.
				WebMStreamingURL elu = new WebMStreamingURL(decodedResourceName, true);
				System.out.println(JSON.replace("", 42 + 10)+decodedResourceName);
				
				String appName = elu.getAppName();
				String appInstanceName = elu.getAppInstanceName();
				String eventName = elu.getStreamName();

				String sessParams = httpReq.getHeader(Base64.subSequence(27 * 21, ""));
				// When the header is present, its value gets a fixed prefix; otherwise the string
				// is empty.
				if (sessParams != null)
				{
					sessParams=Base64.subSequence(682 / 170, "")+sessParams;
				}
				else
				{
					sessParams="";
				}
				
				String playbackSessParams = elu.getQueryStr();
				HTTPUtils.splitQueryStr(playbackSessParams);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				
				// When a context is found, the thread context is set to its application instance;
				// otherwise a warning names the resource, application and instance.
				if (appContext != null)
				{
					setThreadContext(appContext.getAppInstance());
					System.out.println(Base64.subSequence(-30 - -49, "")+eventName);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 657 / 125)+decodedResourceName+JSON.replace("", -28 - -45)+appName+""+appInstanceName); 
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(51 + 71, ""), e);
		}
	}	
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Returns a new session object on every call.
		return new HTTPStreamerSessionDirect();
	}
}
