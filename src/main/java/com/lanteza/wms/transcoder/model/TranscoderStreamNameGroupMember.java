/*
 * Checks whether one named transcoder output has enough metadata (bitrates, codec strings and
 * frame size) to be listed as a rendition, and fills a MediaListRendition as it goes.
 * checkRediness looks up this member's name among both the stream's destinations and the session's
 * destinations. Values come from the configured encoder settings, or from the source session when
 * the configured codec is -1. Each gap is recorded as a flag on a rediness object supplied by the
 * caller. Once a single pass finds no gap, isAllReady is set under the lock, and later calls
 * return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor guarding name, mediaListRendition and isAllReady; setLock swaps it, and every later
	 * synchronized access uses the new object.
	 */
	protected Object lock=new Object();
	
	protected String name="";
	/**
	 * Overwritten field by field on each checkRediness pass, so it can be partly filled while
	 * isAllReady is still false.
	 */
	protected MediaListRendition mediaListRendition=new MediaListRendition();
	/**
	 * When false, checkRediness skips that media and records no gap for it, and the matching codec
	 * getter returns -1.
	 */
	protected boolean isVideo=true;
	protected boolean isAudio=true;
	/**
	 * Latch set only by checkRediness; nothing here clears it.
	 */
	protected boolean isAllReady=false;
	
	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	/**
	 * Returns the configured audio codec of the destination with this name, or the source's codec
	 * when the configured one is -1. Returns -1 when audio is off, when the stream or the session
	 * lacks that destination, or when it has no audio part. The session is used without a null
	 * check, so one must exist.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder,TranscoderStream stream)
	{
		int audioCodecId=-1;
		if (isAudio)
		{
			TranscoderStreamDestination dstStream=stream.getDestination(name);
			
			TranscoderSession transcodingSession=transcoder.getTranscodingSession();
			TranscoderSessionDestination sessDst=transcodingSession.getSessionDestination(name);
			
			if (dstStream!=null && sessDst!=null)
			{
				TranscoderStreamDestinationAudio dstAudio=dstStream.getAudio();
				if (dstAudio!=null)
				{
					audioCodecId=dstAudio.getCodec();
					if (audioCodecId==-1)
						audioCodecId=transcodingSession.getSourceAudioCodec();
				}
			}
		}
		
		return audioCodecId; 
	}

	/**
	 * Video counterpart of getAudioCodec, with the same -1 cases.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder,TranscoderStream stream)
	{
		int videoCodecId=-1;
		if (isVideo)
		{
			TranscoderStreamDestination dstStream=stream.getDestination(name);
			
			TranscoderSession transcodingSession=transcoder.getTranscodingSession();
			TranscoderSessionDestination sessDst=transcodingSession.getSessionDestination(name);
			
			if (dstStream!=null && sessDst!=null)
			{
				TranscoderStreamDestinationVideo dstVideo=dstStream.getVideo();
				if (dstVideo!=null)
				{
					videoCodecId=dstVideo.getCodec();
					if (videoCodecId==-1)
						videoCodecId=transcodingSession.getSourceVideoCodec();
				}
			}
		}
		
		return videoCodecId; 
	}
	

	/**
	 * Adds this member's gaps to the caller's rediness object instead of returning them. Several
	 * members can therefore share one object and leave the union of their flags. Flags are only
	 * ever set to true here. If either destination lookup misses, nothing is recorded and the
	 * member stays not ready.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness,LiveStreamTranscoder transcoder,TranscoderStream stream)
	{
		// Only the latch test is locked; the session lookups below run without holding the
		// monitor.
		synchronized (lock) 
		{
			if (this.isAllReady)
				return;
		}
		
		TranscoderStreamDestination dstStream=stream.getDestination(name);
		TranscoderSession transcodingSession=transcoder.getTranscodingSession();
		TranscoderSessionDestination sessDst=transcodingSession.getSessionDestination(name);

		if (dstStream!=null && sessDst!=null)
		{
			// Extension then stream name, e.g. extension "a_" and name "b" give "a_b".
			String renditionName=sessDst.getDstStreamExt()+""+sessDst.getDstStreamName();
			mediaListRendition.setName(renditionName);

			boolean audioErr_bitrate=false;
			boolean audioErr_codecId=false;

			boolean videoErr_bitrate=false;
			boolean videoErr_codecId=false;
			boolean videoErr_size=false;

			// check audio
			if(dstStream.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio dstAudio=dstStream.getAudio();
				if(dstAudio!=null)
				{
					int audioCodecId=dstAudio.getCodec();
					// Codec -1 means the source is passed through, so bitrate and codec come from
					// the session's source.
					if(audioCodecId==-1)
					{
						if(transcodingSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
						else
							audioErr_bitrate=true;
						
						audioCodecId=transcodingSession.getSourceAudioCodec();
						if(audioCodecId!=-1)
						{
							// For source codecs 10 and 2, the codec string needs the session's
							// parsed codec info. Any other codec gets a string built from the id
							// alone.
							if (audioCodecId==10)
							{
								
								MediaCodecInfoAudio audinfo=transcodingSession.getSessionAudio().getCodecInfo();
								if(audinfo!=null)
								{
									String audioCodecIdStr=audinfo.toCodecsStr();
									mediaListRendition.setAudioCodecId(audioCodecIdStr);
								}
								else
									audioErr_codecId=true;
							}
							else if (audioCodecId==2)
							{
								MediaCodecInfoAudio audinfo=transcodingSession.getSessionAudio().getCodecInfo();
								if(audinfo!=null)
								{
									String audioCodecIdStr=audinfo.toCodecsStr();
									mediaListRendition.setAudioCodecId(audioCodecIdStr);
								}
								else
									audioErr_codecId=true;
							}
							else
							{
								MediaCodecInfoAudio audinfo=new MediaCodecInfoAudio();
								audinfo.setCodecId(audioCodecId);
								String audioCodecIdStr=audinfo.toCodecsStr();
								mediaListRendition.setAudioCodecId(audioCodecIdStr);
							}
						}
						else
							audioErr_codecId=true;
					}
					else
					{
						// For codecs 10 and 9, the codec string comes from the encoder registered
						// under this member's name. If that encoder or its info is absent, it
						// counts as a codec gap. A bitrate of zero or below counts as missing.
						if (audioCodecId==10 || audioCodecId==9)
						{
							int bitrate=dstAudio.getBitrate();
							if (bitrate>0)
								mediaListRendition.setBitrateAudio(bitrate);
							else
								audioErr_bitrate=true;
	
							MediaCodecInfoAudio codecInfo=null;
							TranscoderSessionAudioEncode encodeAudio=transcodingSession.getSessionAudio().getEncode(this.name);
							if (encodeAudio!=null)
								codecInfo=encodeAudio.getCodecInfo();

							if (codecInfo!=null)
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							else
								audioErr_codecId=true;
						}
						else
						{ 
							// use basic codec info
							int bitrate=dstAudio.getBitrate();
							if (bitrate>0)
								mediaListRendition.setBitrateAudio(bitrate);
							else
								audioErr_bitrate=true;
							
							MediaCodecInfoAudio audinfo=new MediaCodecInfoAudio();
							audinfo.setCodecId(audioCodecId);
							String audioCodecIdStr=audinfo.toCodecsStr();
							mediaListRendition.setAudioCodecId(audioCodecIdStr);
						}
					}
				}
			}

			// check video
			if(dstStream.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo dstVideo=dstStream.getVideo();
				if(dstVideo!=null)
				{
					int videoCodecId=dstVideo.getCodec();
					// Pass-through video: bitrate and codec come from the session's source.
					if(videoCodecId==-1)
					{
						if(transcodingSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
						else
							videoErr_bitrate=true;

						videoCodecId=transcodingSession.getSourceVideoCodec();
						if(videoCodecId!=-1)
						{
							// Source codecs 7 and 12 also supply the display size. Other source
							// codecs set only an id-based codec string and record no size gap.
							if (videoCodecId==7 || videoCodecId==12)
							{
								MediaCodecInfoVideo videinfo=transcodingSession.getSessionVideo().getCodecInfo();
								if(videinfo!=null)
								{
									String videoCodecIdStr=videinfo.toCodecsStr();
									mediaListRendition.setVideoCodecId(videoCodecIdStr);
									mediaListRendition.setSize(videinfo.getDisplayWidth(),videinfo.getDisplayHeight());
								}
								else
								{
									videoErr_codecId=true;
									videoErr_size=true;
								}
							}
							else
							{
								MediaCodecInfoVideo videinfo=new MediaCodecInfoVideo();
								videinfo.setCodecId(videoCodecId);
								String videoCodecIdStr=videinfo.toCodecsStr();
								mediaListRendition.setVideoCodecId(videoCodecIdStr);
							}
						}
						else
						{
							videoErr_codecId=true;
							videoErr_size=true;
						}
					}
					else
					{
						
						// Codecs 7, 12 and 8 take the codec string and size from the encoder under
						// this member's name. Other codecs get an id-only string and no size,
						// without a size gap.
						if (videoCodecId==7 || videoCodecId==12 || videoCodecId==8)
						{							
							int bitrate=dstVideo.getBitrate();
							if(bitrate>0)
								mediaListRendition.setBitrateVideo(bitrate);
							else
								videoErr_bitrate=true;
	
							MediaCodecInfoVideo codecInfo=null;
							TranscoderSessionVideoEncode encodeVideo=transcodingSession.getSessionVideo().getEncode(this.name);
							if (encodeVideo!=null)
								codecInfo=encodeVideo.getCodecInfo();
							
							if (codecInfo!=null)
							{
								mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
								mediaListRendition.setSize(codecInfo.getDisplayWidth(),codecInfo.getDisplayHeight());
							}
							else
							{
								videoErr_codecId=true;
								videoErr_size=true;
							}
						}
						else
						{
							int bitrate=dstVideo.getBitrate();
							if(bitrate>0)
								mediaListRendition.setBitrateVideo(bitrate);
							else
								videoErr_bitrate=true;

							MediaCodecInfoVideo videinfo=new MediaCodecInfoVideo();
							videinfo.setCodecId(videoCodecId);
							String videoCodecIdStr=videinfo.toCodecsStr();
							mediaListRendition.setVideoCodecId(videoCodecIdStr);
						}
					}
				}
				else
				{
					// An enabled video destination with no video part counts as missing all three
					// video values; for audio, a missing audio part records nothing.
					videoErr_bitrate=true;
					videoErr_codecId=true;
					videoErr_size=true;
				}
			}
			
			// Audio and video bitrate gaps share one flag.
			if (audioErr_bitrate || videoErr_bitrate)
				rediness.bitrateMissing=true;
			
			if (audioErr_codecId)
				rediness.audioCodecIdMissing=true;
			
			if (videoErr_codecId)
				rediness.videoCodecIdMissing=true;
			
			if (videoErr_size)
				rediness.sizeMissing=true;
			
			synchronized (lock) 
			{
				// Ready only if this pass found no gap; a missing size alone keeps the flag false,
				// and the next call repeats every check.
				if (!audioErr_bitrate && !audioErr_codecId && !videoErr_bitrate && !videoErr_codecId && !videoErr_size)
					this.isAllReady=true;
			}
		}
	}

	/**
	 * Replaces every literal occurrence of a fixed marker text in the name with replace. When the
	 * name is null, a fixed prefix joined with the name field is used instead.
	 */
	public String getName(String replace)
	{
		String name=this.getName();
		if (name==null)
			name=Base64.subSequence(747/188, "")+this.name;
		
		return name.replace(Base64.subSequence(20+41, ""), replace);
	}

	public String getName()
	{
		synchronized (lock) 
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock) 
		{
			this.name = name;
		}
	}

	/**
	 * Returns the field itself, so callers see later updates made by checkRediness.
	 */
	public MediaListRendition getMediaListRendition() 
	{
		synchronized (lock) 
		{
			return mediaListRendition;
		}
	}

}
