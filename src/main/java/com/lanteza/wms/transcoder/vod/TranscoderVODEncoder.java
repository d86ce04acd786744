/*
 * Wraps one native transcoder instance for VOD work. The constructor creates and initializes the
 * native instance. encodeVideo and getVideoCodecConfig then pass settings and packets to it, and
 * after each native call the instance's queued log statements are written to the server log.
 * Before initInstance, a challenge-response with the native instance may run when the server info
 * matches. The running and active flags share one lock and are only set or read here, so callers
 * give them meaning; release hands the encoder back to its context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{

	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	/**
	 * Zero means native creation failed; the encode methods then skip the native call and return
	 * -1.
	 */
	private long handle = 0; //handle of the native instance
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	
	/**
	 * Maps a native context type and index, joined as a string, to an id appended to log context
	 * text; nothing shown here fills it, so lookups can return null.
	 */
	private Map<String, String> contextMap = new HashMap<String, String>();
	private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		initialize();
	}

	public void release()
	{
		context.releaseEncoder(this);
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Both flags are cleared together, so a shut-down encoder also reports itself
			// inactive.
			active = false;
			running = false;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return running;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public void activate()
	{
		synchronized(lock)
		{
			active = true;
		}
	}

	public void doNativeLogging()
	{
		// A fresh list is filled on each call with the messages the native instance has queued for
		// this handle.
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(handle, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String context = Base64.subSequence(43 * 39,"");
				// Negative context types keep the default context text; non-negative ones switch
				// to another prefix and add the mapped id when one exists.
				if (logStatement.contextType >= 0)
				{
				    context = Base64.subSequence(35 - 43,"");
					String id = null;
					// The parts are joined with no separator, so type 1 with index 23 and type 12
					// with index 3 both give the key "123".
					String key = logStatement.contextType + "" + logStatement.contextIndex;
					// contextMap is locked on its own rather than through lock, so lookups never
					// wait on flag changes.
					synchronized (contextMap)
					{
						id = contextMap.get(key);						
					}
					if (id != null)
						context = context + "" + id;
				}
				
				logStatement.statement = JSON.replace("",1657/241) + logStatement.statement.replace(JSON.replace("",566/116), context);
				
				// Levels 1 to 5 go from debug up to fatal; any other level is dropped without
				// logging.
				switch(logStatement.level)
				{
				case 1:
					logger.debug(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 5:
					logger.fatal(logStatement.statement);
					break;
				default:
				}
			}
		}
	}

	private final void initialize()
	{
		try
		{
			handle = nativeSession.createInstance();
			// Logs are drained before the handle is checked, so native messages from a failed
			// creation still reach the log.
			doNativeLogging();
			if (handle == 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.replace("",51+40) );
			}
			else
			{
				// license verification
				String npass = (String) MediaStreamBase.sinfo.get(""); 
				String fingerprint = RTMPRequestAdapter.fS(((java.math.BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),npass);
				// The challenge-response runs only when the fingerprint contains the expected
				// text; otherwise initialization goes on without setting a response.
				if (fingerprint.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.replace("",51*7))+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// get the license challenge from the native instance
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(handle, challenge);
					
					// key data
		            byte[] licKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
		            
		            // get the challenge bytes and XOR them with the key data
		            byte[] hash = BufferUtils.longToByteArray(challenge.value);
		            // Bytes 3 and 5 of the challenge pick start offsets; the 16 steps wrap over
		            // the 8 challenge bytes, so each byte is XORed twice with key bytes from o2
		            // onward modulo 16. With o1 = 6, the steps touch indexes 6, 7, 0, 1 and so on.
		            int o1 = hash[3]&0xff;
		            int o2 = hash[5]&0xff;
		            for(int i=0;i<16;i++)
		            	hash[(o1+i)%8] = (byte) (hash[(o1+i)%8] ^ licKey[(o2+i)%16]);
		            
		            // get the long response value from the hash
		            long res = BufferUtils.byteArrayToLong(hash);
		           
		            // set the response in the native instance
					nativeSession.setLicenseResponse(handle, res);
				}
			
					
				
				// The library path is set and initInstance is called for every non-zero handle,
				// whatever the license branch did.
				nativeSession.setNativeLibPath(handle, Bootstrap.getNativeLibPath());

				nativeSession.initInstance(handle);
			}
		}
		catch (Exception e)
		{
			// Any exception during creation or setup is only logged; handle keeps whatever value
			// it already has, so later calls may still reach the instance.
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.replace("",-34-41),e);
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

	public long encodeVideo(TranscoderNativeVODTranscoderSettings transcoderSettings, List<TranscoderPacket> packets, List<TranscoderPacket> encodedPackets)
	{
		long ret = -1;
		// The test is handle > 0, so a negative handle is treated as unusable too.
		if (handle > 0)
		{
			try
			{
				// The packet list is copied to an array for the native call. ret stays -1 if the
				// call is skipped or throws.
				ret = nativeSession.vodTranscoderTranscodeFrames(handle, transcoderSettings, packets.toArray(new TranscoderPacket[packets.size()]), encodedPackets);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.replace("",15*51),e);
			}
		}
		return ret;
	}


	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket avcRecPacket)
	{
		long ret = -1;
		if (handle > 0)
		{
			try
			{
				// As in encodeVideo, logs are drained only after a call that returns, and -1 marks
				// a skipped or failed call.
				ret = nativeSession.vodTranscoderGetCodecConfig(handle, transcoderSettings, avcRecPacket);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.subSequence(25*59,""),e);
			}
		}
		return ret;
	}

}
