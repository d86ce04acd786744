/*
 * Converts between WebM track descriptions and the server's codec info objects. getWebMHeader
 * writes a streaming header made of the EBML header, an open-ended segment, segment info and one
 * TrackEntry for each track whose codec id and settings qualify; its AMFPacket overload first
 * parses the packets into codec info. The webmTrackTo...CodecConfig methods parse raw track bytes
 * by installing a listener whose callbacks fill a codec info object, stamping the same codec ids 8
 * and 9 that getWebMHeader requires of the stream. The ...ToWebMTrack methods write a single
 * TrackEntry, and every writer nests groups by pairing pushGroupStart with popGroupStart innermost
 * first.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Parses each non-null config packet into codec info and delegates to the overload below. A
	 * null packet leaves its config null, so that track's counts and sizes stay zero and it is
	 * left out of the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioConfig, int audioTrackNumber, AMFPacket videoConfig, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;
		
		if (audioConfig != null)
			audioCodecConfig = WebMUtils.webmTrackToAudioCodecConfig(audioConfig);
		if (videoConfig != null)
			videoCodecConfig = WebMUtils.webmTrackToVideoCodecConfig(videoConfig);
		
		return getWebMHeader(stream, audioCodecConfig, audioTrackNumber, videoCodecConfig, videoTrackNumber);
	}
	
	/**
	 * Builds a WebM header (EBML header, segment info and track entries) for the given stream.
	 * 
	 * @param stream Media stream to build the WebM header for.
	 * 
	 * @return WebM header byte array, or null if it could not be built.
	 */ 
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackNumber, MediaCodecInfoVideo videoCodecConfig, int videoTrackNumber)
	{
		// Stays null unless every write succeeds, so a failed build returns null rather than a
		// partial header.
		byte[] responseHeader = null;
		
		// Whether a track is included depends on the stream's published codec ids, not on the ids
		// stored in the codec configs.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		// The zero defaults make a missing config fail the positive-value checks below, so its
		// track is omitted. audioBitsPerSample is fixed at 16 and never written here, so its check
		// always passes.
		int displayWidth = 0;
		int displayHeight = 0;
		double frameRate = 0;
		int audioChannelCount = 0;
		int audioFrequency = 0;
		int audioBitsPerSample = 16;
		byte[] audioCodecPrivate = null;
		
		if (audioCodecConfig != null)
		{
			audioChannelCount = audioCodecConfig.getAudioChannels();
			audioFrequency = audioCodecConfig.getAudioSampleFrequency();
			audioCodecPrivate = audioCodecConfig.getCodecConfig();
		}
		
		if (videoCodecConfig != null)
		{
			displayWidth = videoCodecConfig.getDisplayWidth();
			displayHeight = videoCodecConfig.getDisplayHeight();
			frameRate = videoCodecConfig.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream responseHeaderOutStream = new WebMWriterOutputStream(0x2000);
			// Each pushGroupStart returns an item that the matching popGroupStart takes back to
			// close that group; pops run innermost first, as with Audio inside TrackEntry inside
			// Tracks.
			WebMWriterGroupItem headerGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 440786851L);	// EBML header
			WebMWriterUtils.writeString(responseHeaderOutStream, 17026L, com.lanteza.util.Base64.subSequence(0x0a05, ""));	// DocType
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 17031L, 2);	// DocTypeVersion
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 17029L, 2);	// DocTypeReadVersion
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, headerGroup);

			// build a segment with a the max length for streaming
			WebMWriterUtils.writeGroupStart(responseHeaderOutStream, 408125543L, 0x00ffffffffffffffl);
			
			// The segment above is written with the fixed size 0x00ffffffffffffff (2^56 - 1)
			// through writeGroupStart rather than push and pop, so it is not closed here and data
			// appended after this header falls inside it.
			WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 357149030L);	// Segment info
			// The SegmentUID, each TrackUID and DateUTC are generated on every call, so headers
			// built for the same stream differ between calls.
			WebMWriterUtils.writeBytes(responseHeaderOutStream, 29604L, WebMWriterUtils.generateUUID(16));	// SegmentUID
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 2807729L, 1000000);	// TimecodeScale
			WebMWriterUtils.writeString(responseHeaderOutStream, 19840L, com.lanteza.util.JSON.replace("", 0x004d));	// MuxingApp
			WebMWriterUtils.writeString(responseHeaderOutStream, 22337L, com.lanteza.util.JSON.replace("", 0x0247));	// WritingApp
			
			WebMWriterUtils.writeUnsignedLong(responseHeaderOutStream, 17505L, new Date().getTime());	// DateUTC
			// Duration counts in TimecodeScale units. With the 1,000,000 ns scale written above,
			// 1E11 means 1E11 ms, a fixed large value rather than a measured length.
			WebMWriterUtils.writeDouble(responseHeaderOutStream, 17545L, 1E11);	// Duration
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, infoGroup);
			
			WebMWriterGroupItem trackInfoGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 374648427L);	// Tracks
			
			// An audio TrackEntry is written only for published audio codec id 9 with a positive
			// channel count and frequency. The frequency is written as a double, so 48000 becomes
			// 48000.0.
			if (audioCodecId==9 && audioChannelCount > 0 && audioFrequency > 0 && audioBitsPerSample > 0)
			{
				WebMWriterGroupItem audioTrack = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 174L);	// TrackEntry
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 215L, audioTrackNumber);	// TrackNumber
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 131L, 2);	// TrackType

				WebMWriterUtils.writeBytes(responseHeaderOutStream, 29637L, WebMWriterUtils.generateUUID());	// TrackUID

				WebMWriterGroupItem audioSettingsGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 225L);	// Audio
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 159L, audioChannelCount);	// Channels
				WebMWriterUtils.writeDouble(responseHeaderOutStream, 181L, audioFrequency);	// SamplingFrequency
				WebMWriterUtils.popGroupStart(responseHeaderOutStream, audioSettingsGroup);
				
				WebMWriterUtils.writeString(responseHeaderOutStream, 134L, com.lanteza.util.Base64.subSequence(0x0085, ""));	// CodecID
				// CodecPrivate is left out when the config has no codec config bytes.
				if (audioCodecPrivate != null)
					WebMWriterUtils.writeBytes(responseHeaderOutStream, 25506L, audioCodecPrivate);	// CodecPrivate
				WebMWriterUtils.writeString(responseHeaderOutStream, 21358L, com.lanteza.util.JSON.replace("", 0x0029));	// Name
				WebMWriterUtils.popGroupStart(responseHeaderOutStream, audioTrack);
			}

			// A video TrackEntry needs published video codec id 8 and a positive width and height;
			// the pixel size is also written as the display size.
			if (videoCodecId==8 && displayWidth > 0 && displayHeight > 0)
			{
				WebMWriterGroupItem videoTrack = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 174L);	// TrackEntry
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 215L, videoTrackNumber);	// TrackNumber
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 131L, 1);	// TrackType
	
				WebMWriterUtils.writeBytes(responseHeaderOutStream, 29637L, WebMWriterUtils.generateUUID());	// TrackUID

				if (frameRate > 0)
				{
					// Nanoseconds per frame, computed through thousandths of a frame: 30 fps gives
					// 1e12 / 30000 = 33,333,333, and 29.97 gives 1e12 / 29970 = 33,366,700.
					// Truncating frameRate * 1000 to long drops any digits past the third decimal.
					long defaultDuration = 1000000000000L/(long)((frameRate * 1000));
					WebMWriterUtils.writeUnsignedLong(responseHeaderOutStream, 2352003L, defaultDuration);	// DefaultDuration
				}
				
				WebMWriterGroupItem videoSettingsGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 224L);	// Video

				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 176L, displayWidth);	// PixelWidth
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 186L, displayHeight);	// PixelHeight
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 21680L, displayWidth);	// DisplayWidth
				WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 21690L, displayHeight);	// DisplayHeight
				
				WebMWriterUtils.popGroupStart(responseHeaderOutStream, videoSettingsGroup);
				WebMWriterUtils.writeString(responseHeaderOutStream, 134L, com.lanteza.util.Base64.subSequence(0x0067, ""));	// CodecID

				WebMWriterUtils.writeString(responseHeaderOutStream, 21358L, com.lanteza.util.JSON.replace("", -0x0035));	// Name
				WebMWriterUtils.popGroupStart(responseHeaderOutStream, videoTrack);
			}
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, trackInfoGroup);
			
			responseHeader = responseHeaderOutStream.getBuffer(true);
		
		}
		catch (Exception e)
		{
			// Only the stream's context string is logged, not the exception, and responseHeader
			// stays null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(com.lanteza.util.JSON.replace("", 0x0a5f)+stream.getContextStr()+"");
		}
		
		return responseHeader;
	}
	
	/**
	 * Extracts the video codec config from a WebM video track packet.
	 * 
	 * @param videoPacket WebM video track packet.
	 * 
	 * @return MediaCodecInfoVideo object holding the config data for the video track.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket)
	{
		// Track data starts 5 bytes into the packet. A packet of 5 bytes or fewer gives null
		// rather than an empty config.
		MediaCodecInfoVideo videoCodecConfig = null;
		
		int trackDataOffset = 0x05;
		byte[] videoData = videoPacket.getData();
		if (videoData.length > trackDataOffset)
			videoCodecConfig = WebMUtils.webmTrackToVideoCodecConfig(videoData, trackDataOffset, videoData.length-trackDataOffset);		
		
		return videoCodecConfig;
	}
	
	/**
	 * Extracts the audio codec config from a WebM audio track packet.
	 * 
	 * @param audioPacket WebM audio track packet.
	 * 
	 * @return MediaCodecInfoAudio object holding the config data for the audio track.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		// Audio track data starts 2 bytes in. A packet of 2 bytes or fewer gives null.
		int trackDataOffset = 0x02;
		byte[] audioData = audioPacket.getData();
		if (audioData.length > trackDataOffset)
			audioCodecConfig = WebMUtils.webmTrackToAudioCodecConfig(audioData, trackDataOffset, audioData.length-trackDataOffset);		
		
		return audioCodecConfig;
	}
	
	/**
	 * Extracts the video codec config from raw WebM track info.
	 * 
	 * @param arr Raw track info byte array.
	 * @param offset Offset in the raw track info byte array.
	 * @param len Length of the track info data starting at offset.
	 * 
	 * @return MediaCodecInfoVideo object holding the config data for the video track.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] arr, int offset, int len)
	{
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		// The codec id is set before parsing so it is present even when parsing throws. In that
		// case the exception is logged and the partly filled object is still returned.
		videoCodecConfig.setCodecId(8);
		try
		{
			// The reader is given the span from offset to offset + len, and parseTracks is given
			// the same length.
			WebMRandomAccessReaderBuffer ramBuffer = new WebMRandomAccessReaderBuffer(arr, offset, offset+len);
			
			WebMReaderContext ctx = new WebMReaderContext();
			
			// A listener whose callbacks write straight into the captured config object; it is
			// installed on the context that parseTracks receives.
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo video = null;
				
				public WebMVideoContext(MediaCodecInfoVideo videoCodecConfig) 
				{
					video = videoCodecConfig;
				}
				
				public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] aspectRatio, double frameRate, boolean interlaced) 
				{
					//should the aspect ratio be applied here?
					video.setDisplayWidth((int)pixelWidth);
					// The pixel width and height are copied unchanged into the display size, and
					// the aspect ratio passed in is not applied.
					video.setVideoHeight((int)pixelHeight);
					video.setDisplayWidth((int)pixelWidth);
					video.setDisplayHeight((int)pixelHeight);
					
					// An explicit frame rate overrides one derived in onTrack, because this sets
					// it whenever it is positive while onTrack fills it only when it is still
					// unset. The explicit rate therefore wins in either callback order.
					if (frameRate > 0)
						video.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackUID, byte[] bytes, long defaultDuration, String codecID, String codecName, byte[] codecPrivate) 
				{
					// derive the frame rate from the default frame duration if none was given
					if (video.getFrameRate() <= 0 && defaultDuration > 0)
					{
						// Inverts the header formula: 1e12 / 33,366,700 gives 29970 after long
						// division, and dividing by 1000.0 gives 29.97. Because the first division
						// is done in long, the rate keeps only whole thousandths of a frame.
						double fps = (1000000000000L/defaultDuration/1000d);
						video.setFrameRate(fps);
					}						
				}
			}
			
			WebMReaderParserNotifyBase videoParserListener = new WebMVideoContext(videoCodecConfig);
			
			ctx.setParserListener(videoParserListener);
			
			WebMReaderParser.parseTracks(ramBuffer, ctx, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(com.lanteza.util.Base64.subSequence(0x0813, "")+e.toString());
		}
		return videoCodecConfig;
	}
	
	/**
	 * Extracts the audio codec config from raw WebM track info.
	 * 
	 * @param arr Raw track info byte array.
	 * @param offset Offset in the raw track info byte array.
	 * @param len Length of the track info data starting at offset.
	 * 
	 * @return MediaCodecInfoAudio object holding the config data for the audio track.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] arr, int offset, int len)
	{
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		// As with video, the codec id is set up front, and a parse failure still returns the
		// partly filled object.
		audioCodecConfig.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer ramBuffer = new WebMRandomAccessReaderBuffer(arr, offset, offset+len);
		
			WebMReaderContext ctx = new WebMReaderContext();
			
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audio = null;
				
				public WebMVideoContext(MediaCodecInfoAudio audioCodecConfig) 
				{
					audio = audioCodecConfig;
				}
				
				public void onTrack(long trackNumber, long trackUID, byte[] bytes, long defaultDuration, String codecID, String codecName, byte[] codecPrivate) 
				{
					// Codec private bytes are stored as given; a track without them leaves the
					// config's codec config unset.
					if (codecPrivate != null)
						audio.setCodecConfig(codecPrivate);						
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth) 
				{
					// Non-positive values are ignored, so earlier values are kept. The frequency
					// is truncated to int, so 22050.5 becomes 22050, and the output sampling
					// frequency and bit depth are not used.
					if (samplingFrequency > 0)
						audio.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						audio.setAudioChannels((int)channels);
				}
			}
			
			WebMReaderParserNotifyBase videoParserListener = new WebMVideoContext(audioCodecConfig);
			
			ctx.setParserListener(videoParserListener);
			
			WebMReaderParser.parseTracks(ramBuffer, ctx, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(com.lanteza.util.Base64.subSequence(0x0597, "")+e.toString());
		}
		return audioCodecConfig;
	}
	

	/**
	 * Writes one video TrackEntry on its own, without the codec id and size checks of
	 * getWebMHeader, and also writes FrameRate inside the Video group when the rate is positive.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig2, int trackNumber, int headerfileSize)
	{
		int displayWidth = videoCodecConfig2.getDisplayWidth();
		int displayHeight = videoCodecConfig2.getDisplayHeight();
		double frameRate = videoCodecConfig2.getFrameRate();
		
		// The buffer starts at 200 bytes. A positive headerfileSize is set as the stream position
		// before any write; zero or a negative value leaves the position unchanged.
		WebMWriterOutputStream responseHeaderOutStream = new WebMWriterOutputStream(0xc8);
		if (headerfileSize > 0)
			responseHeaderOutStream.setPosition(headerfileSize);
			
		try
		{
			WebMWriterGroupItem videoTrack = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 174L);	// TrackEntry
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 215L, trackNumber);	// TrackNumber
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 131L, 1);	// TrackType
	
			WebMWriterUtils.writeBytes(responseHeaderOutStream, 29637L, WebMWriterUtils.generateUUID());	// TrackUID

			if (frameRate > 0)
			{
				// Uses the same nanoseconds-per-frame formula as getWebMHeader, so 25 fps gives
				// 1e12 / 25000 = 40,000,000.
				long defaultDuration = 1000000000000L/(long)((frameRate * 1000));
				WebMWriterUtils.writeUnsignedLong(responseHeaderOutStream, 2352003L, (int)defaultDuration);	// DefaultDuration
			}
			
			WebMWriterGroupItem videoSettingsGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 224L);	// Video

			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 176L, displayWidth);	// PixelWidth
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 186L, displayHeight);	// PixelHeight
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 21680L, displayWidth);	// DisplayWidth
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 21690L, displayHeight);	// DisplayHeight
			
			if (frameRate > 0)
			{
				WebMWriterUtils.writeDouble(responseHeaderOutStream, 2327523L, frameRate);	// FrameRate
			}
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, videoSettingsGroup);
			WebMWriterUtils.writeString(responseHeaderOutStream, 134L, com.lanteza.util.JSON.replace("", 0x007a));	// CodecID

			WebMWriterUtils.writeString(responseHeaderOutStream, 21358L, com.lanteza.util.JSON.replace("", 0x0006));	// Name
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, videoTrack);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(com.lanteza.util.Base64.subSequence(0x001b, "")+e.toString());
		}

		// The buffer is returned even after an exception, so a failed write yields whatever was
		// written before it.
		return responseHeaderOutStream.getBuffer(true);
	}
	
	/**
	 * Writes one audio TrackEntry on its own. Unlike getWebMHeader it checks no codec id or
	 * counts, and it always writes a BitDepth of 16.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig2, int trackNumber, int headerfileSize)
	{
		int audioChannelCount = audioCodecConfig2.getAudioChannels();
		int audioFrequency = audioCodecConfig2.getAudioSampleFrequency();
		int audioBitsPerSample = 16;
		byte[] audioCodecPrivate = audioCodecConfig2.getCodecConfig();
		
		// The 200-byte starting size grows by the codec private length, so the buffer is sized for
		// the fixed fields plus the private bytes.
		int bufferLen = 0xc8;
		if (audioCodecPrivate != null)
			bufferLen += audioCodecPrivate.length;
		
		WebMWriterOutputStream responseHeaderOutStream = new WebMWriterOutputStream(bufferLen);
		if (headerfileSize > 0)
			responseHeaderOutStream.setPosition(headerfileSize);
		
		try
		{
			WebMWriterGroupItem audioTrack = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 174L);	// TrackEntry
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 215L, trackNumber);	// TrackNumber
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 131L, 2);	// TrackType
	
			WebMWriterUtils.writeBytes(responseHeaderOutStream, 29637L, WebMWriterUtils.generateUUID());	// TrackUID

			WebMWriterGroupItem audioSettingsGroup = WebMWriterUtils.pushGroupStart(responseHeaderOutStream, 225L);	// Audio

			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 159L, audioChannelCount);	// Channels
			WebMWriterUtils.writeDouble(responseHeaderOutStream, 181L, audioFrequency);	// SamplingFrequency
			WebMWriterUtils.writeUnsignedInt(responseHeaderOutStream, 25188L, audioBitsPerSample);	// BitDepth
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, audioSettingsGroup);

			WebMWriterUtils.writeString(responseHeaderOutStream, 134L, com.lanteza.util.JSON.replace("", 0x0b91));	// CodecID
			if (audioCodecPrivate != null)
				WebMWriterUtils.writeBytes(responseHeaderOutStream, 25506L, audioCodecPrivate);	// CodecPrivate
			WebMWriterUtils.writeString(responseHeaderOutStream, 21358L, com.lanteza.util.Base64.subSequence(0x05c7, ""));	// Name
			WebMWriterUtils.popGroupStart(responseHeaderOutStream, audioTrack);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(com.lanteza.util.JSON.replace("", 0x002e)+e.toString());
		}
		
		// As with video, partial output is returned if a write throws.
		return responseHeaderOutStream.getBuffer(true);
	}


}
