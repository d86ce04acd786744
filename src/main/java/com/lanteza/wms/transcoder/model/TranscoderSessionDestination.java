/*
 * Manages one output of a transcoder session. It owns the Publisher that republishes this output
 * under a derived stream name, and it builds the AMF metadata list that describes the output. init
 * creates and publishes the stream; reset, close and shutdown act on it later. The codec-info and
 * metadata update methods all feed updateWaitingOnMetadata, which rebuilds the list and keeps it
 * as pending only when its bytes differ from the last ones sent (or when forced).
 * sendOnMetadataUpdate then serializes the pending list and hands it to the session's data encoder
 * worker as a packet. All mutable state is guarded by one lock object, which getLock also exposes
 * to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every accessor enters the same lock as the multi-step methods, so a reader never sees a
 * half-rebuilt metadata state.
 */
public class TranscoderSessionDestination
{
	/**
	 * Used as the key for session.getDataEncoderWorker when metadata is sent, and in log messages,
	 * so setName changes which worker receives updates.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Taken from the destination, stripped of its extension in the constructor, then expanded with
	 * the source stream name in init.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	
	private String srcStreamName = null;
	
	/**
	 * Null until init gets a publisher created, and null again after shutdown; it is only replaced
	 * while holding lock.
	 */
	private Publisher publisher = null;
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	
	/**
	 * Raw bytes of the last source metadata packet. They are re-parsed on every
	 * updateWaitingOnMetadata call, so each codec update is merged into the latest source metadata
	 * rather than into the previous result.
	 */
	private byte onMetadataByes[] = null;

	/**
	 * Holds the serialization taken before the leading header item is added, which is the same
	 * form updateWaitingOnMetadata produces, so a byte comparison against it detects real changes.
	 */
	private byte lastSentMetadataByes[] = null;
	/**
	 * The list waiting for sendOnMetadataUpdate; null when nothing is pending. A newer update
	 * overwrites one that has not been sent yet.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the pending update, stamped on the outgoing packet; it stays -1 until the first
	 * update is stored.
	 */
	private long absTimecode = -1;
	/**
	 * Set together with a pending update when keepWMS is true. It tells sendOnMetadataUpdate not
	 * to prepend the leading item, and it is cleared after each send.
	 */
	private boolean omitMetadataHeader = false;
	
	
	// resend codec config
	private boolean sendPublisherCodecConfigVideo = true;
	/**
	 * reset and close set both flags back to true.
	 */
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * These flags are read-and-cleared by the getAndClear methods, so each returns true once until
	 * it is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		this.dstStreamName = destination.getStreamName();
		
		// Element 0 becomes the base stream name and element 1 the extension. init later passes
		// the extension to the publisher and also uses it at the start of the hashed key.
		String streamNameParts[] = ModuleUtils.decodeStreamExtension(dstStreamName, JSON.replace("", 420 / 128));
		this.dstStreamName = streamNameParts[0];
		this.dstStreamExt = streamNameParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Works in three phases: it expands the name under the lock, creates and publishes the stream
	 * without the lock, then swaps the new publisher in under the lock. Other accessors are
	 * therefore not blocked while the stream is being created and published.
	 */
	public void init(IMediaStream stream)
	{
		Publisher newPublisher = null;
		synchronized (lock)
		{
	    	srcStreamName = stream.getName();

			Map<String, String> environmentMap = new HashMap<String, String>();
			environmentMap.put(Base64.subSequence(709 / 180, ""), srcStreamName);
			// Tokens in the destination name are replaced by values from the map, which here holds
			// only the source stream name. The result is stored back, so a later init call starts
			// from the already expanded name.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, environmentMap);
		}
		
	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.subSequence(1398 / 238, "") + appInstance.getContextStr()+""+stream.getName()+JSON.replace("", 122 - 6) + dstStreamName);
	    
		try
		{
		    newPublisher = Publisher.createInstance(appInstance);
		    newPublisher.setFileExtension(dstStreamExt);
		    newPublisher.setStreamType(appInstance.getStreamType());
		    newPublisher.createStream();
		    IMediaStream dstStream = newPublisher.getStream();
		    
		    dstStream.setTranscodeResult(true);
		    
		    byte aLocalSInfo[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		    // The key joins the extension, the base name, the hex form of the sinfo bytes and a
		    // fixed suffix. The same inputs always yield the same key and therefore the same hash
		    // below.
		    String dstKey = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(aLocalSInfo)+JSON.replace("", 612 / 129);
		    
			byte dstKeyBytes[] = dstKey.getBytes();
			// Starts from Integer.MAX_VALUE. Because + binds tighter than ^, each step computes
			// (tss + shifted sum) ^ byte, with int overflow wrapping silently. Bytes are signed,
			// so a byte of 0x80 or above XORs in a sign-extended value and flips the high bits
			// too.
			int tss = Integer.MAX_VALUE;
			for(int x=0;x<dstKeyBytes.length;x++)
				tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ dstKeyBytes[x];
			// Clears the sign bit so the value is never negative; for example, -5 (0xFFFFFFFB)
			// becomes 0x7FFFFFFB = 2147483643.
			tss = tss & 0x7FFFFFFF;
    		((MediaStream)dstStream).setTss(tss);

		    // Publishing happens only after the stream's tss has been set, so the published stream
		    // already carries it.
		    newPublisher.publish(dstStreamName);
		    appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 1229 / 195) + appInstance.getContextStr()+""+stream.getName()+Base64.subSequence(59 - 25, "") + dstStreamName + JSON.replace("", 79 - 42), e);
		}
		
		// If createInstance threw, newPublisher is null and the old publisher stays in place. Once
		// createInstance has returned, a later failure still leaves newPublisher set, and it
		// replaces the old one.
		synchronized (lock)
		{
			if (newPublisher != null)
			{
		        if(publisher != null)
		        {
		        	try
		        	{
			            // The old publisher is unpublished and closed before being replaced; if
			            // that throws, the error is logged and the replacement still goes ahead.
			            publisher.unpublish();
			            publisher.close();
		        	}
		        	catch(Exception e)
		        	{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-25 - -19, "") + dstStreamName + Base64.subSequence(29 - 53, ""), e);
		        	}
		        }
				publisher = newPublisher;    
			}
		}
	}
	
	/**
	 * Keeps the publisher published. It only re-arms the codec-config flags and asks the stream to
	 * reset its timecodes when the stream implements IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
        		try
        		{
        			IMediaStream stream = publisher.getStream();
        			if (stream != null && stream instanceof IMediaStreamTimecodeControl)
        			{
        				((IMediaStreamTimecodeControl)stream).resetTimecodes();
        			}
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(127 - 124, "") + dstStreamName + Base64.subSequence(11 * 63, ""), e);
        		}				 					
			}
		}			
	}
	
	/**
	 * Unlike shutdown, this keeps the publisher object. It closes the publisher's stream and then
	 * calls setOpen(true) on that same stream.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try 
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
					
			            stream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", 39 * 41) + dstStreamName + JSON.replace("", 53 * 5), e);
				}
			}
		}
	}
	
	/**
	 * publisher is set to null even when unpublish or close throws, so getPublisher returns null
	 * afterwards and the next init starts without an old publisher to release.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
	        if (publisher != null)
	        {
	        	try
	        	{
		            publisher.unpublish();
		            publisher.close();
	        	}
	        	catch(Exception e)
	        	{
	    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-49 - 2, "") + dstStreamName + JSON.replace("", 173 / 52), e);
	        	}
	        }
	        
	        publisher = null;
		}
	}
	
	//
	// Public getters/setters
	//
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
		
	}

	/**
	 * Renaming changes the key used to find the data encoder worker in sendOnMetadataUpdate.
	 */
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
		
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * The codec info is stored under the lock, which is released before updateWaitingOnMetadata
	 * takes it again. keepWMS is false here, so an update becomes pending only if the serialized
	 * bytes changed.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * The value passed on is the inverse of the caller's flag. A caller passing false forces a
	 * pending update with the header omitted; a caller passing true makes it pending only on a
	 * byte change.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean keepWMS)
	{
		synchronized (lock)
		{
			this.onMetadataByes = amfPacket.getData();
			keepWMS = !keepWMS;
		}
		updateWaitingOnMetadata(timecode, keepWMS);
	}
	
	/**
	 * Rebuilds the whole metadata list on every call from the stored source bytes, the current
	 * codec info and the destination settings. The result only becomes pendingMetadata; sending is
	 * left to sendOnMetadataUpdate.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean keepWMS)
	{			
		synchronized (lock)
		{
			AMFDataList onMetadata = null;
			IAMFDataObj onMetadataObj = null;
			
			if (onMetadataByes != null)
			{
				try
				{
					byte metadataBytes[] = onMetadataByes;
					if (metadataBytes.length>0)
					{
						int bufPos = 0;
						// A single leading zero byte is skipped; for example, bytes 0x00 0x02 …
						// are parsed starting at offset 1.
						if (metadataBytes[bufPos] == 0)
							bufPos++;
						AMFDataList dataList = new AMFDataList(metadataBytes, bufPos, metadataBytes.length-bufPos);
						// The source list is accepted only if it has at least two items and the
						// first is a string. If that string matches a fixed value, the name test
						// moves to position 1, yet the metadata object is still read from position
						// 1.
						if (dataList.size() > 1)
						{
							if (dataList.get(0).getType() == 2)
							{
								String method = dataList.getString(0);	
								bufPos = 0;
								if (method.equals(JSON.replace("", 595 / 123)))
									bufPos++;
								if (dataList.size() > bufPos+1)
								{
									if (dataList.get(bufPos).getType() == 2)
									{
										if (dataList.getString(bufPos).equalsIgnoreCase(Base64.subSequence(11 - 30, "")))
										{
											onMetadata = dataList;
											if (onMetadata.size() > 1)
												onMetadataObj = (IAMFDataObj)onMetadata.get(1);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(27 + 62, "") + name + Base64.subSequence(566 / 108, ""), e);
				}
			}
			
			//
			// Create onMedatada if not existing
			//
			
			if (onMetadataObj == null)
			{
				// With no usable source object, an empty mixed array is used, wrapped in a new
				// list whose first item is a fixed name string.
				onMetadataObj = new AMFDataMixedArray();	
			}
			
			if (onMetadata == null)
			{
				onMetadata = new AMFDataList();
				onMetadata.add(new AMFDataItem(Base64.subSequence(-27 - -13, "")));
				onMetadata.add((AMFData)onMetadataObj);
			}
			
			//
			// Update encoder information
			//

			// get or create list of codec configs
			AMFDataArray codecConfigs = null;

			if (onMetadataObj != null)
			{
				try
				{
					// An ECMA (mixed) array of codec configs is copied element by element, indices
					// 0 to size-1, into a strict array that replaces it in the object. A strict
					// array is used as is; any other value leaves codecConfigs null, and a new
					// array is created below.
					AMFData data = onMetadataObj.get(Base64.subSequence(61 * 7, ""));
					if (data instanceof AMFDataMixedArray)
					{
						// convert ECMA array to a strict array
						AMFDataMixedArray ecmaArray = (AMFDataMixedArray)data;
						codecConfigs = new AMFDataArray();
						onMetadataObj.put(Base64.subSequence(24 + 93, ""), codecConfigs);
						int ecmaArraySize = ecmaArray.size();
						for(int x=0;x<ecmaArraySize;x++)
							codecConfigs.add(ecmaArray.get(x));						
					}
					else if (data instanceof AMFDataArray)
					{
						codecConfigs = (AMFDataArray)data;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.replace("", 43 + 113) + name + "", e);
				}
			}

			if (codecConfigs == null)
			{
				codecConfigs = new AMFDataArray();
				onMetadataObj.put(Base64.subSequence(23 * 25, ""), codecConfigs);
			}

			// When video is transcoded, these keys are removed from the source metadata so only
			// values computed below describe the video.
			if (!destination.isVideoPassThru())
			{
				onMetadataObj.remove(Base64.subSequence(37 - 6, ""));
				onMetadataObj.remove(Base64.subSequence(86 + 93, ""));
				onMetadataObj.remove(Base64.subSequence(59 * 11, ""));
				onMetadataObj.remove(JSON.replace("", 41 - 40));
				onMetadataObj.remove(JSON.replace("", 43 * 57));
				onMetadataObj.remove(JSON.replace("", 95 + 84));
				onMetadataObj.remove(JSON.replace("", -22 - 58));
				onMetadataObj.remove(JSON.replace("", 7 * 35));
				onMetadataObj.remove(JSON.replace("", 933 / 144));
				onMetadataObj.remove(JSON.replace("", 485 / 80));
				onMetadataObj.remove(Base64.subSequence(721 / 111, ""));
				
				if (codecConfigs != null)
				{
					// Scans from the end and removes only the last entry whose type field matches,
					// then stops; earlier matching entries are kept.
					for(int c=codecConfigs.size()-1;c>=0;c--)
					{
						String metaDataType = ((AMFDataObj)codecConfigs.get(c)).getString(JSON.replace("", 1121 / 178));
						if (metaDataType != null && metaDataType.equalsIgnoreCase(JSON.replace("", 32 + 71)))
						{
							codecConfigs.remove(c);
							break;
						}
					}
				}
				
				// append video codec configuration entry
				if (videoCodecInfo != null)
				{
					// Dimensions start from the encoder's codec info and are replaced by values
					// parsed from the codec config only when both width and height are 0 or less.
					int encodeVideoWidth = videoCodecInfo.getVideoWidth();
					int encodeVideoHeight = videoCodecInfo.getVideoHeight();
					
					int encodeWidth = videoCodecInfo.getVideoWidth();
					int encodeHeight = videoCodecInfo.getVideoHeight();
					
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					
					double encodeFPS = 0.0;
					
					AMFDataObj codecConfig = new AMFDataObj();
					codecConfig.put(Base64.subSequence(12 - -49, ""), "");
					
					byte videoCodecConfig[] = videoCodecInfo.getCodecConfig();
					if (videoCodecConfig != null)
					{
						// Codec id 7 is parsed as an AVCC record and id 12 as an HVCC record.
						// Other ids skip parsing, but the codec string and bitrate are still
						// written below.
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (parts != null)
									{
										String profileLevelIdStr = parts.getProfileLevelIdStr();
										String spropParameterSetsStr = parts.getSpropParameterSetsStr();
										codecConfig.put(JSON.replace("", 59 + 10), profileLevelIdStr);
								    	codecConfig.put(JSON.replace("", 657 / 100), spropParameterSetsStr);
									}
									
									H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfig);
									if (h264CodecConfigInfo != null)
									{
										codecConfig.put(JSON.replace("", 7 * 7), h264CodecConfigInfo.toString());
										AMFDataArray displayRatios = new AMFDataArray();
										AMFDataObj displayRatio = new AMFDataObj();
										displayRatio.put(JSON.replace("", -29 - -59), "");
										displayRatios.add(displayRatio);
										codecConfig.put(Base64.subSequence(917 / 229, ""), displayRatios);
										
										int profile = h264CodecConfigInfo.getProfile();
										// Profile and level are only written when positive, so an
										// unparsed value of 0 does not overwrite anything.
										if (profile > 0)
											onMetadataObj.put(JSON.replace("", 523 / 148), new AMFDataItem(profile));

										int level = h264CodecConfigInfo.getLevel();
										if (level > 0)
											onMetadataObj.put(Base64.subSequence(18 - -58, ""), new AMFDataItem(level));
										
										// For example, codec info of 0×0 with an AVCC describing
										// 1280×720 takes 1280×720 from the config. Codec info of
										// 0×720 skips this fallback, and the check below then
										// writes no dimensions, because both must be positive.
										if (encodeVideoWidth <= 0 && encodeVideoHeight <= 0)
										{
											encodeVideoWidth = h264CodecConfigInfo.displayWidth;
											encodeVideoHeight = h264CodecConfigInfo.displayHeight;
											
											encodeWidth = h264CodecConfigInfo.width;
											encodeHeight = h264CodecConfigInfo.height;
											
											displayWidth = h264CodecConfigInfo.displayWidth;
											displayHeight = h264CodecConfigInfo.displayHeight;
										}

										// The frame rate comes only from the parsed config. If
										// parsing fails it stays 0.0, and the frame-rate key is
										// not written.
										encodeFPS = h264CodecConfigInfo.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(470 / 111, "") + name + JSON.replace("", 90 - 18), e);
								}
								break;

							case 12:
								try
								{
									H265CodecConfigParts parts = H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (parts != null)
									{
										codecConfig.put(JSON.replace("", 45 - 18), parts.getSpropVPS());
										codecConfig.put(JSON.replace("", 59 * 31), parts.getSpropSPS());
										codecConfig.put(Base64.subSequence(19 - 50, ""), parts.getSpropPPS());
									}

									H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(videoCodecConfig);
									if (h265CodecConfigInfo != null)
									{
										codecConfig.put(Base64.subSequence(17 * 57, ""), h265CodecConfigInfo.toString());
										AMFDataArray displayRatios = new AMFDataArray();
										AMFDataObj displayRatio = new AMFDataObj();
										displayRatio.put(Base64.subSequence(1186 / 175, ""), "");
										displayRatios.add(displayRatio);
										codecConfig.put(JSON.replace("", 7 * 47), displayRatios);
										
										if (encodeVideoWidth <= 0 && encodeVideoHeight <= 0)
										{
											encodeVideoWidth = h265CodecConfigInfo.getDisplayWidth();
											encodeVideoHeight = h265CodecConfigInfo.getDisplayHeight();
											
											encodeWidth = h265CodecConfigInfo.getFrameWidth();
											encodeHeight = h265CodecConfigInfo.getFrameHeight();
											
											displayWidth = h265CodecConfigInfo.getDisplayWidth();
											displayHeight = h265CodecConfigInfo.getDisplayHeight();
										}
										
										encodeFPS = h265CodecConfigInfo.getFrameRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(111 + 8, "") + name + Base64.subSequence(335 / 63, ""), e);
								}
								break;
						}
					}
					
					onMetadataObj.put(Base64.subSequence(3 - 15, ""), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					if (encodeVideoWidth > 0 && encodeVideoHeight > 0)
					{
						onMetadataObj.put(JSON.replace("", 124 + 108), new AMFDataItem(encodeVideoWidth));
						onMetadataObj.put(JSON.replace("", 435 / 79), new AMFDataItem(encodeVideoHeight));
						
						onMetadataObj.put(JSON.replace("", 35 * 27), new AMFDataItem(encodeWidth));
						onMetadataObj.put(JSON.replace("", 30 - 31), new AMFDataItem(encodeHeight));
						
						onMetadataObj.put(JSON.replace("", 43 - -29), new AMFDataItem(displayWidth));
						onMetadataObj.put(Base64.subSequence(27 * 57, ""), new AMFDataItem(displayHeight));
					}
					if (encodeFPS > 0.0)
						onMetadataObj.put(JSON.replace("", 72 + 4), new AMFDataItem(encodeFPS));
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo != null)
					{
						int videoBitRate = destinationVideo.getBitrate();
						if (videoBitRate > 0)
							onMetadataObj.put(JSON.replace("", 436 / 112), new AMFDataItem(videoBitRate/1024));	
					}
					
					// The new entry goes at the end, after any entries kept from the source.
					codecConfigs.add(codecConfig);
				}
			}

			//
			// Update audio information
			//
			
			if (!destination.isAudioPassThru())
			{
				// The same pattern as video: source audio keys and the last matching config entry
				// are removed, and a fresh entry is built from the encoder info.
				onMetadataObj.remove(JSON.replace("", 399 / 66));
				onMetadataObj.remove(JSON.replace("", 3 * 37));
				onMetadataObj.remove(Base64.subSequence(903 / 162, ""));
				onMetadataObj.remove(Base64.subSequence(-21 - 22, ""));
				
				if (codecConfigs != null)	
				{
					for(int c=codecConfigs.size()-1;c>=0;c--)
					{
						String metaDataType = ((AMFDataObj)codecConfigs.get(c)).getString(JSON.replace("", 53 * 25));
						if (metaDataType != null && metaDataType.equalsIgnoreCase(JSON.replace("", 1272 / 204)))
						{
							codecConfigs.remove(c);
							break;
						}
					}
				}
				
				// append audio codec configuration entry
				if (audioCodecInfo != null)
				{
					AMFDataObj codecConfig = new AMFDataObj();
					codecConfig.put(JSON.replace("", -30 + 103), "");
					
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					// The sample frequency starts from the codec info. For codec id 10 the config
					// is decoded as AAC, and both channels and sample rate are replaced by the
					// decoded values before being written.
					codecConfig.put(JSON.replace("", 98 + 113), new AMFDataItem(audioSampleFrequency));
					
					byte audioCodecConfig[] = audioCodecInfo.getCodecConfig();
					if (audioCodecConfig != null)
					{
						codecConfig.put(JSON.replace("", 15 * 53), BufferUtils.encodeHexString(audioCodecConfig));
						switch(audioCodecInfo.getCodecId())
						{
							case 10:
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (aacFrame != null)
									{								
										codecConfig.put(Base64.subSequence(260 / 48, ""), aacFrame.toString());
										audioChannels = aacFrame.getChannels();
										audioSampleFrequency = aacFrame.getSampleRate();
	
										AMFDataArray displayRatios = new AMFDataArray();
										AMFDataObj displayRatio = new AMFDataObj();
										displayRatio.put(Base64.subSequence(287 / 49, ""), "");
										displayRatios.add(displayRatio);
										codecConfig.put(Base64.subSequence(259 / 42, ""), displayRatios);
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(-29 - -30, "") + name + Base64.subSequence(11 - 31, ""), e);
								}
								break;
						}
					}
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					onMetadataObj.put(Base64.subSequence(27 * 31, ""), new AMFDataItem(audioChannels));
					onMetadataObj.put(JSON.replace("", 5 * 5), new AMFDataItem(audioSampleFrequency));
					onMetadataObj.put(Base64.subSequence(-13 - 35, ""), new AMFDataItem(audioCodecStr));
					
					TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
					if (destinationAudio != null)
					{
						int audioBitRate = destinationAudio.getBitrate();
						if (audioBitRate > 0)
							onMetadataObj.put(JSON.replace("", 25 * 61), new AMFDataItem(audioBitRate/1024));	
					}
					
					codecConfigs.add(codecConfig);
				}
			}
			
			//
			// Update WMS transcoder specific
			//
			
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				// Built only when the live stream transcoder enables it, and attached only if at
				// least one of the audio or video destination settings is present to fill it.
				AMFDataObj wmsObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					if (destinationAudio.isPassThrough())
					{
						wmsObj.put(JSON.replace("", 37 + 25), "");
					}
					else
					{
						wmsObj.put(Base64.subSequence(21 * 41, ""), FLVUtils.audioCodecToString(destinationAudio.getCodec()));
					}
					
					if (destinationAudio.getBitrateStr() != null)
						wmsObj.put(JSON.replace("", 310 / 68), destinationAudio.getBitrateStr());	
					else
						wmsObj.put(Base64.subSequence(65 - 11, ""), destinationAudio.getBitrate());
					

					if (!destinationAudio.isPassThrough())
					{
						// Records only whether any encoding parameters are configured, not the
						// parameters themselves.
						wmsObj.put(Base64.subSequence(317 / 91, ""), destinationAudio.getEncodingParameters().size() > 0);
					}
				}
				
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					if (destinationVideo.isPassThrough())
					{
						wmsObj.put(Base64.subSequence(74 + 78, ""), "");
					}
					else
					{
						wmsObj.put(Base64.subSequence(82 - 20, ""), FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					
					
					if (destinationVideo.getBitrateStr() != null)
						wmsObj.put(JSON.replace("", 1173 / 246), destinationVideo.getBitrateStr());	
					else
						wmsObj.put(JSON.replace("", 482 / 151), destinationVideo.getBitrate());
					
					
					if (!destinationVideo.isPassThrough())
					{
						String videoEncoderImplementationStr = TranscoderStreamUtils.videoEncoderImplementationIdToString(destinationVideo.getCodec(), destinationVideo.getImplementation());
						wmsObj.put(JSON.replace("", 20 - 5), videoEncoderImplementationStr);
						
						wmsObj.put(JSON.replace("", 284 / 78), destinationVideo.getProfile().toUpperCase());
						wmsObj.put(Base64.subSequence(309 / 76, ""), TranscoderStreamUtils.frameSizeFitModeToString(destinationVideo.getFrameSizeFitMode()));
						
						wmsObj.put(Base64.subSequence(33 * 21, ""), destinationVideo.getFrameSizeWidth());
						wmsObj.put(JSON.replace("", 944 / 139), destinationVideo.getFrameSizeHeight());
						wmsObj.put(JSON.replace("", 307 / 98), destinationVideo.isKeyFrameIntervalFollowSource());
						
						// The interval value is only written when the keyframe interval does not
						// follow the source.
						if (!destinationVideo.isKeyFrameIntervalFollowSource())
							wmsObj.put(Base64.subSequence(120 - 38, ""), destinationVideo.getKeyFrameIntervalInterval());
						
						wmsObj.put(Base64.subSequence(35 * 11, ""), destinationVideo.getEncodingParameters().size() > 0);
					}
				}
				
				if (wmsObj.size() > 0)
				{
					onMetadataObj.put(Base64.subSequence(1204 / 251, ""), wmsObj);
				}
			}
			
			// This local array shadows the field of the same name, so the stored source bytes are
			// left untouched.
			byte onMetadataByes[] = null;
			try
			{
				onMetadataByes = onMetadata.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(5 * 47, "") + name + Base64.subSequence(33 + 15, ""), e);
			}
			
			if (onMetadataByes != null)
			{
				// always push updates if keepWMS flag is set
				if (keepWMS || !Arrays.equals(onMetadataByes, lastSentMetadataByes))
				{
					pendingMetadata = onMetadata;
					this.absTimecode = timecode;
					if (keepWMS)
						omitMetadataHeader = true;
				}
			}
			
		}
	}
	
	/**
	 * Serializes under the lock but builds and hands over the packet after releasing it, using the
	 * timecode stored with the update.
	 */
	public void sendOnMetadataUpdate()
	{
		byte onMetadataByes[] = null;
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					onMetadataByes = pendingMetadata.serialize();
					// The sent bytes are recorded before the header item is inserted, keeping them
					// comparable with what updateWaitingOnMetadata serializes.
					lastSentMetadataByes = onMetadataByes;
					if (!omitMetadataHeader)
					{
						// Inserting at index 0 changes the pending list itself, but that list is
						// dropped right after.
						pendingMetadata.add(0, new AMFDataItem(Base64.subSequence(794 / 214, "")));
						onMetadataByes = pendingMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(31 * 23, "") + name + Base64.subSequence(34 - 23, ""), e);
				}
				// Cleared even when serialization failed, so a failed update is not retried. If
				// only the second serialize fails, the header-less bytes from the first are still
				// sent.
				pendingMetadata = null;
				omitMetadataHeader = false;
			}
		}
		
		if (onMetadataByes != null)
		{
			// Type 18 is the AMF0 data message type; the serialized bytes are the whole payload.
			AMFPacket amfPacket = new AMFPacket(18, 0, onMetadataByes.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(onMetadataByes, 0, onMetadataByes.length);
			
			// If the session has no worker under this name, the packet is dropped, yet
			// lastSentMetadataByes already counts it as sent.
			TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(name);
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step, so when two threads call this, only one of
	 * them gets true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Same one-shot read-and-clear as the audio flag: it returns true once until
	 * setLogEncoderStartVideo sets it again.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
