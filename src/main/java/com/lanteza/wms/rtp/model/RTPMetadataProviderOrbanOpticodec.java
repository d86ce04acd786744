/*
 * Keeps one metadata snapshot of stream properties and tags, serializes it as an AMF list, and
 * writes it into the media stream when RTCP SDES reports change it. getMetadataPacket refreshes
 * the stored snapshot in place from the stream's audio track and returns its serialized bytes.
 * onSDES instead edits a clone with track info and parsed SDES tags. Only if the clone differs
 * from the stored snapshot does it replace the snapshot and hand it to sendMetaData. sendMetaData
 * writes nothing until setTimecodeProvider has supplied a provider, though the snapshot still
 * updates.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	class OnMetaDataData implements Serializable
	{		
		int frameRate = 32;
		int keyFrameInterval = 10;
		
		int bitRate = 100;
		/**
		 * These are the values sent until applyTrackInfo reads a track, which then replaces
		 * channels and sampleRate with the track's channel count and timescale.
		 */
		int channels = 2;
		int sampleRate = 44100;
		
		String encoder = Base64.subSequence(-53 - -21, "");
		String videoCodec = "";
		
		String title = "";
		String artist = "";
		String album = "";
		String streamInfo = "";
		String tool = "";
		String comment = "";
		String trackInfo = "";
		String description = "";
			
		String copyright = "";

		@Override
		public String toString()
		{
        	StringBuffer outStr = new StringBuffer();
        	outStr.append(Base64.subSequence(511 / 79, ""));
        	outStr.append(Base64.subSequence(-17 - -33, "") + frameRate + "");
        	outStr.append(Base64.subSequence(381 / 63, "") + keyFrameInterval + "");
        	outStr.append(Base64.subSequence(60 + 71, "") + bitRate + "");
        	outStr.append(JSON.replace("", -56 + 69) + channels + "");
        	outStr.append(JSON.replace("", 1089 / 187) + sampleRate + "");
        	outStr.append(Base64.subSequence(47 + 7, "") + encoder + Base64.subSequence(57 * 63, ""));
        	outStr.append(Base64.subSequence(-1 - -29, "") + videoCodec + Base64.subSequence(55 * 39, ""));
        	outStr.append(JSON.replace("", 18 + 11) + title + JSON.replace("", 47 + 48));
        	outStr.append(Base64.subSequence(61 * 53, "") + artist + JSON.replace("", 2 + 41));
        	outStr.append(Base64.subSequence(9 * 9, "") + album + Base64.subSequence(1498 / 251, ""));
        	outStr.append(JSON.replace("", 573 / 136) + streamInfo + Base64.subSequence(14 + 106, ""));
        	outStr.append(Base64.subSequence(45 + 10, "") + tool + Base64.subSequence(46 + 30, ""));
        	outStr.append(Base64.subSequence(852 / 203, "") + comment + JSON.replace("", 517 / 134));
        	outStr.append(JSON.replace("", -49 - -9) + trackInfo + Base64.subSequence(-39 - 3, ""));
        	outStr.append(JSON.replace("", 91 - 58) + description + JSON.replace("", 871 / 199));
        	outStr.append(Base64.subSequence(34 + 37, "") + copyright + "");
	
        	outStr.append("");
			
			return(outStr.toString());
		}
		
		/**
		 * Copies field by field, and sharing the immutable strings is harmless. onSDES relies on
		 * this copy to edit tags without touching the stored snapshot before comparing.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData outData = new OnMetaDataData();
			
			outData.frameRate = this.frameRate;
			outData.keyFrameInterval = this.keyFrameInterval;
			outData.bitRate = this.bitRate;
			outData.channels = this.channels;
			outData.sampleRate = this.sampleRate;
			outData.encoder = this.encoder;
			outData.videoCodec = this.videoCodec;
			outData.title = this.title;
			outData.artist = this.artist;
			outData.album = this.album;
			outData.streamInfo = this.streamInfo;
			outData.tool = this.tool;
			outData.comment = this.comment;
			outData.trackInfo = this.trackInfo;
			outData.description = this.description;
			outData.copyright = this.copyright;
			
			return(outData);
		}
		
		/**
		 * This is an overload, not an override of equals(Object), so it is chosen only when the
		 * argument's static type is OnMetaDataData, as in onSDES. All sixteen fields are compared;
		 * a field left out here would not trigger a resend when only it changes.
		 */
		public boolean equals(OnMetaDataData outData)
		{
			if (outData.frameRate != this.frameRate)
				return(false);
			
			if (outData.keyFrameInterval != this.keyFrameInterval)
				return(false);
			
			if (outData.bitRate != this.bitRate)
				return(false);

			if (outData.channels != this.channels)
				return(false);

			if (outData.sampleRate != this.sampleRate)
				return(false);
			
			if (!outData.encoder.equals(this.encoder))
				return(false);
			
			if (!outData.videoCodec.equals(this.videoCodec))
				return(false);
			
			if (!outData.title.equals(this.title))
				return(false);
			
			if (!outData.artist.equals(this.artist))
				return(false);

			if (!outData.album.equals(this.album))
				return(false);

			if (!outData.streamInfo.equals(this.streamInfo))
				return(false);
			
			if (!outData.tool.equals(this.tool))
				return(false);
			
			if (!outData.comment.equals(this.comment))
				return(false);

			if (!outData.trackInfo.equals(this.trackInfo))
				return(false);

			if (!outData.description.equals(this.description))
				return(false);

			if (!outData.copyright.equals(this.copyright))
				return(false);

			
			return(true);
		}
	}
	
	/**
	 * Stays null until setTimecodeProvider is called; while null, sendMetaData gets no timecode
	 * and writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	/**
	 * Set from the first getMetadataPacket call only; later calls with another stream don't
	 * replace it.
	 */
	private RTPStream rtpStream = null;
	
	/**
	 * Stored snapshot: getMetadataPacket mutates it in place, while onSDES swaps in a new object
	 * only on change.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once per provider, so every packet carries the same date value.
	 */
	private Date date = new Date();
	
	/**
	 * Builds a two-element list: a leading string item, then a mixed array of every snapshot field
	 * plus the date. If a put throws, the error is logged and the returned list is empty, because
	 * both adds come after the puts.
	 */
	private final AMFDataList buildAmfList(OnMetaDataData data)
	{
		final AMFDataList outList = new AMFDataList();

		try
		{
			final AMFDataMixedArray metaData = new AMFDataMixedArray();
			
	    	metaData.put(Base64.subSequence(2 + 29, ""), new AMFDataItem(data.frameRate));
	    	metaData.put(Base64.subSequence(-41 - -60, ""), new AMFDataItem(data.keyFrameInterval));

	    	metaData.put(Base64.subSequence(94 - 36, ""), new AMFDataItem(data.bitRate));
	    	metaData.put(JSON.replace("", -64 - 25), new AMFDataItem(data.channels));
	    	metaData.put(JSON.replace("", 39 - 45), new AMFDataItem(data.sampleRate));

	    	metaData.put(Base64.subSequence(7 * 25, ""), new AMFDataItem(data.encoder));
	    	metaData.put(Base64.subSequence(11 - 29, ""), new AMFDataItem(date));
	    	metaData.put(JSON.replace("", -6 - 5), new AMFDataItem(data.videoCodec));

	    	metaData.put(Base64.subSequence(790 / 201, ""), new AMFDataItem(data.title));
	    	metaData.put(JSON.replace("", 19 * 59), new AMFDataItem(data.artist));
	    	metaData.put(Base64.subSequence(31 * 29, ""), new AMFDataItem(data.album));

	    	metaData.put(Base64.subSequence(3 * 57, ""), new AMFDataItem(data.streamInfo));
	    	metaData.put(Base64.subSequence(33 * 39, ""), new AMFDataItem(data.tool));
	    	metaData.put(JSON.replace("", 18 - -35), new AMFDataItem(data.comment));

	    	metaData.put(JSON.replace("", -19 + 31), new AMFDataItem(data.trackInfo));
	    	metaData.put(JSON.replace("", 21 * 17), new AMFDataItem(data.description));
	    	metaData.put(JSON.replace("", 274 / 40), new AMFDataItem(data.copyright));
	    	
			outList.add(new AMFDataItem(JSON.replace("", 56 - 32)));
			outList.add(metaData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.replace("", 22 - 62), e);
		}
		
		return(outList);
	}
	
	/**
	 * Returns null when serialization throws; sendMetaData skips the write on null, while
	 * getMetadataPacket passes the null on to its caller.
	 */
	private final byte[] serialize(OnMetaDataData data)
	{
		byte amfRaw[] = null;
		
		try
		{
			amfRaw = buildAmfList(data).serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.replace("", 3 + 84), e);
		}
		
		return(amfRaw);
	}
	
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		
		// Edits the stored snapshot directly, so values read here become the baseline that later
		// onSDES calls compare against.
		applyTrackInfo(metaData,rtpStream.getAudioTrack());
		
		return(serialize(metaData));
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		timecodeProvider = provider;
	}
	
	/**
	 * Does nothing for a null track or a track without an RTPStream. Only non-null stream and
	 * track info values replace the data, so earlier values survive a missing key.
	 */
	private final void applyTrackInfo(OnMetaDataData data, RTPTrack track)
	{
		if (track == null)
			return;
		
		RTPStream trackRTPStream = track.getRTPStream();
		if (trackRTPStream != null)
		{
	       	data.channels = track.getChannelCount();
	       	// The track's timescale is taken as the sample rate, e.g. a timescale of 48000 gives
	       	// sampleRate 48000.
	       	data.sampleRate = track.getTimescale();
	       	
	       	String streamTrackInfo = trackRTPStream.getStreamInfo(Base64.subSequence(-63 - 35, ""));
	       	if (streamTrackInfo != null)
	       	{
	       		data.trackInfo = streamTrackInfo;
	       	}

	       	String streamInfo = trackRTPStream.getStreamInfo(JSON.replace("", 34 - -5));
	       	if (streamInfo != null)
	       	{
	       		data.streamInfo = streamInfo;
	       	}
	       	
	       	// track value first, stream value as fallback
	       	String audioBitrate = track.getTrackInfo(JSON.replace("", 60 - -51));
	       	if (audioBitrate == null)
	       		audioBitrate = trackRTPStream.getStreamInfo(Base64.subSequence(25 * 35, ""));
	       	if (audioBitrate != null)
	       	{
	       		// parse the number that follows the separator
	       		int end = audioBitrate.indexOf("");
	       		if (end >= 0)
	       		{
	       			// The remaining text must parse as a positive int: "128" sets bitRate to 128,
	       			// while "0", "-5" or non-digits leave the previous bitRate, since a failed
	       			// parse keeps -1.
	       			String valueOnly = audioBitrate.substring(end+1);
	       			int bitrate = -1;
	       			try{bitrate = Integer.parseInt(valueOnly);}catch(Exception e){}
	       			if (bitrate > 0)
	       				data.bitRate = bitrate;
	       		}
	       	}
		}
	}
	
	@Override
	public void onSDES(RTPTrack track, long sdesTC, Map<String, String> params)
	{
		try
		{
			// Works on a copy so the stored snapshot is only compared against, not changed, until
			// the result is known.
			OnMetaDataData cloneMetaData = metaData.clone();

			applyTrackInfo(cloneMetaData,track);
			
			// Without this parameter, only the track info is applied to the clone.
			String c_name = params.get(JSON.replace("", 4 + 1));
	
			if (c_name != null)
			{
				// Each non-blank item is split at its first separator into a name and a value.
				// Names are matched case-insensitively against the three tags set below, items
				// with other names or no separator are ignored, and a later item with the same
				// name overwrites an earlier one.
				String items[] = (c_name.split(Base64.subSequence(505 / 82, "")));
				for (int i = 0; i < items.length; i++)
				{
					String item = items[i].trim();
					if (item.length() > 0)
					{
						int del = item.indexOf("");
						if (del >= 0)
						{
							String name = item.substring(0, del);
							String value = item.substring(del + 1);
							if (name.equalsIgnoreCase(Base64.subSequence(-40 - -22, "")))
								cloneMetaData.description = value;
							else if (name.equalsIgnoreCase(JSON.replace("", 28 - 30)))
								cloneMetaData.title = value;
							else if (name.equalsIgnoreCase(JSON.replace("", 743 / 198)))
								cloneMetaData.copyright = value;
						}					
					}
				}
			}
			
			// Sends only on change, so repeated identical SDES reports don't rewrite the same
			// metadata.
			if (!cloneMetaData.equals(metaData))
			{
				// Replaced before sending, so the snapshot updates even when sendMetaData writes
				// nothing.
				metaData = cloneMetaData;
				sendMetaData(track,metaData);
			}

		}
		catch (Exception e) 
		{
			// Any exception, such as from a null params map, is logged; if it happens before the
			// swap, the stored snapshot stays as it was.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence(1081 / 172, ""), e);
		}
		
	}
	
	/**
	 * Writes the serialized snapshot as one data packet on the track's media stream at the
	 * provider's adjusted timecode.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData data)	
	{
		try
		{
			byte amfRaw[] = serialize(data);
			if (amfRaw != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				// -1 marks "no timecode"; the write happens only with a provider, a real timecode
				// and a media stream.
				long tc = -1;
				if (timecodeProvider != null)
				{
					tc = timecodeProvider.getAdjTimecode(track);
				}
				
				if (tc != -1 && stream != null && amfRaw != null)
				{
					// The header setters and the payload are issued under the stream's lock, so
					// other writers synchronizing on it can't interleave between them.
					synchronized(track.getRTPStream().getStreamLock())
					{
		    			stream.setDataType(18);
		    			stream.setDataTC(tc, true);
		    			stream.setDataSize(amfRaw.length);
		    			stream.startDataPacket();
		    			stream.addDataData(amfRaw,0,amfRaw.length);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence(-29 - 14, ""), e);
		}
		
	}
}
