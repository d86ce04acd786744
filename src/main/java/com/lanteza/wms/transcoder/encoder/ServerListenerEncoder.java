/*
 * Starts a background thread when the server initializes; the thread creates a native VOD encoder
 * session, runs a license challenge/response exchange with it when the server info matches, then
 * runs the encoder until it returns and destroys the session. The thread object is created with
 * the listener, and onServerInit starts it; the other lifecycle callbacks do nothing. Log
 * statements queued by the native session during creation are copied into the server log with a
 * context prefix and a severity chosen from their level.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Owns one native session handle; the handle stays 0 when creation fails, and run uses that to
	 * skip both running and destroying the instance.
	 */
	class EncoderThread extends Thread
	{
		private long sessionHandle = 0L;
		/**
		 * Read under its own lock in doNativeLogging, keyed by the contextType digits followed by
		 * the contextIndex digits.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();

	    private TranscoderSessionNative session = new TranscoderSessionNative();

	    /**
	     * Collects the statements the native session has queued for this handle and logs each one;
	     * statements with a negative contextType get no context label.
	     */
	    public void doNativeLogging() {
	        List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
	        this.session.getLogStatements(this.sessionHandle, logStatements);
	        if (logStatements.size() > 0) {
		        WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	            for (TranscoderLogStatement statement : logStatements) {
	                String contextId = Base64.subSequence(-33 - 42, "");
	                if (statement.contextType >= 0) {
	                    contextId = JSON.replace("", 508 / 124);
	                    // The key is plain concatenation, so contextType 2 and contextIndex 7 give
	                    // "27".
	                    String contextKey = statement.contextType+""+statement.contextIndex;
	                    String contextLabel = null;
	                    synchronized(contextLabels) {
	                    	contextLabel = contextLabels.get(contextKey);
	                    }
	                    if (contextLabel != null) {
	                        contextId += ""+contextLabel;
	                    }
	                }
	                // A fixed substring in the statement text is replaced by the context id, and a
	                // prefix is added before logging.
	                statement.statement = Base64.subSequence(59 - 25, "")+statement.statement.replace(JSON.replace("", 51 + 55), contextId);
	                // Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is
	                // dropped without logging.
	                switch (statement.level) {
	                    case 1:
	                    	wmsLogger.debug(statement.statement);
	                        break;
	                    case 2:
	                    	wmsLogger.info(statement.statement);
	                        break;
	                    case 3:
	                    	wmsLogger.warn(statement.statement);
	                        break;
	                    case 4:
	                    	wmsLogger.error(statement.statement);
	                        break;
	                    case 5:
	                    	wmsLogger.fatal(statement.statement);
	                        break;
	                }
	            }
	        }
	    }

		/**
		 * Exceptions are logged, not rethrown, so if createInstance already returned a nonzero
		 * handle, run still calls vodEncoderRun on it.
		 */
		private final void initializeSession()
		{
			try
			{
				this.sessionHandle = this.session.createInstance();
				// Called before the zero check, so messages the native side queued during creation
				// are written even when no instance was created.
				this.doNativeLogging();
		        if (this.sessionHandle == 0)
		        {
		        	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.subSequence(221 / 34, ""));
		        }
		        else
		        {
		        	String transcoderKey = (String)MediaStreamBase.sinfo.get("");
		        	String transcoderId = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), transcoderKey);
		        	
		        	String streamInfo = ""+(String)MediaStreamBase.sinfo.get(JSON.replace("", -1 - -43))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
		        	
		        	// The license exchange happens only when the derived id contains streamInfo;
		        	// otherwise the session is still given its library path and initialized,
		        	// without a response.
		        	if (transcoderId.indexOf(streamInfo) >= 0)
		        	{
				        TranscoderLongByReference streamKeyByRef = new TranscoderLongByReference();
				        this.session.getLicenseChallenge(this.sessionHandle, streamKeyByRef);
				        byte[] hostKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				        byte[] challengeBytes = BufferUtils.longToByteArray(streamKeyByRef.value);
				        // Two challenge bytes pick the start offsets: if byte 3 is 10 and byte 5
				        // is 20, the loop starts at challenge index 10%8=2 and key index 20%16=4,
				        // so key bytes 4..15 and then 0..3 are XORed into challenge bytes 2..7,
				        // 0..7, 0..1, and each of the 8 bytes is changed twice. hostKey needs at
				        // least 16 bytes, or the catch below ends initialization.
				        int shiftA = (int)(challengeBytes[3] & 255);
				        int shiftB = (int)(challengeBytes[5] & 255);
				        // mix the key into the challenge to form the license response
				        for (int i = 0; i < 16; i++) {
				            challengeBytes[(shiftA + i) % 8] ^= hostKey[(shiftB + i) % 16];
				        }
				        this.session.setLicenseResponse(this.sessionHandle, BufferUtils.byteArrayToLong(challengeBytes));
		        	}
		        	
			        // Runs only for a nonzero handle, after any license response has been set.
			        this.session.setNativeLibPath(this.sessionHandle, Bootstrap.getNativeLibPath());
			        this.session.initInstance(this.sessionHandle);
		        }
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.replace("", -3 - 61), e);
			}
		}

		/**
		 * Blocks in vodEncoderRun for as long as the native encoder runs; the instance is
		 * destroyed only after that call returns.
		 */
		public void run()
		{
			this.initializeSession();
			if (this.sessionHandle != 0)
			{
		        this.session.vodEncoderRun(this.sessionHandle);
		        this.session.destroyInstance(this.sessionHandle);
			}
		}
	}
	/**
	 * A Thread can be started only once, so a second onServerInit on the same listener would throw
	 * IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	@Override
	public void onServerConfigLoaded(IServer arg0)
	{
	}

	@Override
	public void onServerCreate(IServer arg0)
	{
	}

	@Override
	public void onServerInit(IServer arg0)
	{
		this.encoderThread.start();
	}

	@Override
	public void onServerShutdownComplete(IServer arg0)
	{
	}

	@Override
	public void onServerShutdownStart(IServer arg0)
	{
	}

}
