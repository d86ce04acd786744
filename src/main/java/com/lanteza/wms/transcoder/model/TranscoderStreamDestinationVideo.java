package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private long frameSizeIndex = -1L;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private String profile = Base64.subSequence(815 / 125, "");
	
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1L;
	
	/**
	 * Adds an additional parameter to the encoding parameters of this output.
	 * 
	 * @param key - The name of the parameter to add.
	 * @param value - The value of the parameter.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the current set of encoding parameters
	 * 
	 * @return Map<String, String>
	 * 			The current set of key value pairs of encoding parameters.			
	 * 
	 * @see #addEncodingParameter(String, String)
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * Constructor
	 * 
	 * @param destination 
	 * 			The parent destination of this video output
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * Maps a video codec to the FOURCC value used for this output.
	 * 
	 * @param codec - The video codec.
	 * @param implementation - The codec implementation.
	 * 
	 * @return int
	 * 		Returns the FOURCC value for the codec.
	 * 
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;

		switch (codec)
		{
			case 8:
				fourcc = 808596553;
				break;
			default:
				break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);

		WMSProperties dp = destination.getProperties();
 		logEncodingParameters = dp.getPropertyBoolean(Base64.subSequence(840 / 196, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = dp.getPropertyBoolean(JSON.replace("", 557 / 89), copyCEA608CaptionsFromSourceStream);
		scaleMode = dp.getPropertyLong(JSON.replace("", 57 * 41), scaleMode);
		
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(JSON.replace("", 19 - 23));
		str.append(JSON.replace("", 1158 / 185) + (codec == -1 ? JSON.replace("", 555 / 138) : FLVUtils.videoCodecToString(codec)) + JSON.replace("", 1614 / 241));
		str.append(JSON.replace("", -41 - -11) + implementation + JSON.replace("", -45 - 34));
		str.append(JSON.replace("", 22 + 83) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.subSequence(138 / 43, ""));
		str.append(Base64.subSequence(1149 / 213, "") + bitrate + JSON.replace("", 712 / 118));
		str.append(Base64.subSequence(41 * 19, "") + profile + Base64.subSequence(93 + 52, ""));
		str.append(Base64.subSequence(9 * 37, "") + keyFrameIntervalFollowSource + Base64.subSequence(39 * 51, ""));
		str.append(JSON.replace("", -28 - 10) + keyFrameIntervalMaxInterval + JSON.replace("", 61 * 45));
		str.append(Base64.subSequence(1087 / 224, "") + keyFrameIntervalMinInterval + Base64.subSequence(200 / 40, ""));
		str.append(JSON.replace("", -44 - -55) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.subSequence(819 / 165, ""));
		str.append(JSON.replace("", 87 + 17) + frameSizeWidth + "" + frameSizeHeight + Base64.subSequence(115 - 38, ""));
		str.append(JSON.replace("", 23 * 61) + displayWidth + "" + displayHeight + JSON.replace("", 718 / 208));
		str.append(JSON.replace("", 8 - 55) + frameWidth + "" + frameHeight + "");

		if (crop != null)
			str.append(JSON.replace("", -7 - -48) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			str.append(Base64.subSequence(21 * 15, "") + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			str.append(Base64.subSequence(513 / 81, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			str.append(JSON.replace("", 38 + 14) + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		
		str.append("");

		return str.toString();
	}

	/**
	 * Gets the frame size fit mode of this video output
	 * 
	 * @return int
	 * 		The frame size fit mode.
	 */
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	 * Sets the frame size fit mode of this video output
	 * 
	 * @param frameSizeFitMode - The frame size fit mode to set.
	 * 
	 */
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	/**
	 * Gets the frame size width
	 * 
	 * @return int
	 * 		The frame size width
	 */
	
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	/**
	 * Sets the frame size width
	 * 
	 * @param frameSizeWidth - The frame size width
	 */
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	/**
	 * Gets the frame size height
	 * 
	 * @return int
	 * 		The frame size height
	 */
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	 * Sets the frame size height
	 * 
	 * @param frameSizeHeight - The frame size height
	 */
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	/**
	 * Gets the display width setting.
	 * 
	 * @return The current display width
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * Sets the display width for this video.
	 * 
	 * @param displayWidth - The display width
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	/**
	 * Gets the display height for this video.
	 * 
	 * @return int
	 * 		Returns the display height of this video
	 */
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * Sets the display height for this video.
	 * 
	 * @param displayHeight - The display height
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	/**
	 * Gets the frame width for the current video output.
	 * 
	 * @return int
	 * 		Returns the frame width for the current video output.
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * Sets the frame width for the current video output.
	 * 
	 * @param frameWidth - The frame width
	 */
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	/**
	 * Gets the frame height for the current video output.
	 * 
	 * @return int
	 * 		Returns the frame height for the current video output.
	 */
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * Sets the frame height for the current video output.
	 * 
	 * @param frameHeight - The frame height
	 */
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	/**
	 * Gets the target profile of the encoder.
	 * 
	 * @return String
	 * 			Returns the currently set encoder profile.
	 */
	public String getProfile()
	{
		return profile;
	}

	/**
	 * Sets the encoder profile string.
	 * 
	 * @param profile - The encoder profile
	 */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	/**
	 * Specifies whether or not the key frame interval follows the source.
	 * 
	 * @return boolean
	 * 			True if the key frame interval follows the source
	 */
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	/**
	 * Specifies whether or not the key frame interval follows the source.
	 * 
	 * @param keyFrameIntervalFollowSource - True if the key frame interval follows the source
	 */
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	/**
	 * The maximum interval between key frames.
	 * 
	 * @return int
	 * 			The maximum key frame interval
	 */
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	/**
	 * The maximum interval between key frames.
	 * 
	 * @param keyFrameIntervalMaxInterval - The maximum key frame interval
	 */
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	/**
	 * The minimum number of frames between key frames. The default value is 8.
	 * 
	 * @return int
	 * 			The minimum number of frames between key frames.
	 */
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	/**
	 * The minimum number of frames between key frames. The default value is 8.
	 * 
	 * @param keyFrameIntervalMinInterval - The minimum number of frames between key frames.
	 * 
	 */
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	/**
	 * The FOURCC value used for this output.
	 * 
	 * @return int
	 * 		Returns the FOURCC value.
	 */
	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * Sets the FOURCC value used for this output.
	 * 
	 * @param fourcc - The FOURCC value
	 * 
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	/**
	 * Gets the skip frame count
	 * 
	 * @return int
	 * 			Returns the skip frame count
	 */
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	/**
	 * Sets the skip frame count
	 * 
	 * @param skipFrameCount - The skip frame count
	 * 
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	/**
	 * Gets the number of frames between keyframes (GOP size)
	 *  
	 * @return int
	 * 			The number of frames between keyframes
	 */
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	/**
	 * Sets the number of frames between keyframes (GOP size)
	 * 
	 * @param keyFrameIntervalInterval - The number of frames between keyframes
	 * 
	 */
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * Returns true if a crop rectangle is set for this video output
	 * 
	 * @return boolean
	 * 		If true a crop rectangle is set
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}

	/**
	 * Gets the crop rectangle of this video output.
	 * 
	 * @return int[]
	 * 			Returns the crop rectangle
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	/**
	 * Sets the crop rectangle for this video output
	 * 
	 * @param crop - The crop rectangle
	 */
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
    /**
     * Returns whether the padding changed since the last call and clears the flag
     * 
     * @return - True if the padding changed
     */
    public boolean checkAndClearDidPaddingChange()
    {
		synchronized(lock)
		{
			boolean changed =  paddingChanged;
			paddingChanged = false;
			return changed;
		}
    }

	/**
	 * Returns true if padding is set for this video output
	 * 
	 * @return boolean
	 * 			Returns true if padding is set for this video output
	 */
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}

    /**
     * Returns the padding of this video output
     * 
     * @return - Returns the padding array
     */
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * Sets the padding used for this video output and marks it as changed
	 * 
	 * @param padding - The padding array
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			paddingChanged = true;
		}
	}
	
	/**
	 * True if a source rectangle is set for this video output
	 * 
	 * @return boolean
	 * 		Returns true if a source rectangle is set
	 */
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}

	/**
	 * Gets the source rectangle for this video.
	 * 
	 * @return int[]
	 * 		Returns the source rectangle
	 */
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}

	/**
	 * Sets the source rectangle
	 * 
	 * @param srcRect - The source rectangle
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	/**
	 * True if a destination rectangle is set for this video output
	 * 
	 * @return boolean
	 * 		Returns true if a destination rectangle is set
	 */
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}

	/**
	 * Gets the destination rectangle for this video.
	 * 
	 * @return int[]
	 * 		Returns the destination rectangle
	 */
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	/**
	 * Sets the destination rectangle and marks it as changed
	 * 
	 * @param dstRect - The destination rectangle
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	/**
	 * Returns whether the destination rectangle changed since the last call and clears the flag
	 * 
	 * @return boolean
	 * 		True is returned if the rectangle changed
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean changed = dstRectChanged;
			dstRectChanged = false;
			return changed;
		}
	}

	/**
	 * Returns true if the encoding parameters are logged
	 * 
	 * @return boolean
	 * 		True if the encoding parameters are logged
	 */
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	/**
	 * Sets whether or not the encoding parameters are logged.
	 * 
	 * @param logEncodingParameters - Whether or not the encoding parameters are logged
	 */
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Adds an overlay image
	 * 
	 * @param imageId - The id to associate the image with
	 * @param image - The image to add
	 */
	@Override
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame image)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(imageId),image);
		}
	}
	
	/**
	 * Returns a copy of the overlay images currently defined, or null if there are none
	 * 
	 * @return Map<Integer, TranscoderVideoOverlayFrame> 
	 * 			The overlay images with their ids.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> obj = null;
		
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				obj = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				obj.putAll(overlayImages);
			}
		}
		
		return obj;
	}
	
	/**
	 * Adds an overlay definition to this output.
	 * 
	 * @param overlayId The Id of the overlay to associate this frame with.
	 * @param frame The frame definition to associate with the overlay Id
	 */
	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId),frame);
		}
	}

	/**
	 * Clears this output's overlay with the overlay Id by setting a null frame.
	 * 
	 * @param overlayId The overlay id to clear
	 */
	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId),null);
		}
	}

	/**
	 * Returns true if overlays are pending
	 * 
	 * @return boolean 
	 * 			True if there are overlays pending
	 */
	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}
	
	/**
	 * Returns the pending overlays and clears them.
	 * 
	 * @returns Map<Integer, TranscoderVideoOverlayFrame> 
	 * 			Returns a map containing the pending overlays
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			pendingOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return pendingOverlays;
	}

	/**
	 * Adds the specified callback to this output's frame grab list.
	 * 
	 * @param result - The callback interface to be notified
	 * 
	 */
	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	/**
	 * Adds the specified callback to this output's frame grab list with the requested size.
	 * 
	 * @param result - The callback interface to be notified
	 * @param width - The requested width
	 * @param height - The requested height
	 * 
	 */
	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	/**
	 * Returns true if there are pending frame grabs
	 * 
	 * @return boolean
	 * 		Checks if there are any pending frame grabs
	 * 
	 */
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Returns the current set of frame grab requests queued against this output and then clears the queue
	 * 
	 * @return List<TranscoderFrameGrabHolder>
	 * 		A list of TranscoderFrameGrabHolder objects
	 * 
	 */
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> obj = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			obj.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return obj;
	}

	/**
	 * Gets the frame size index
	 * 
	 * @return long
	 * 		Returns the frame size index
	 */
	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}
	
	/**
	 * Sets the frame size index
	 * 
	 * @param frameSizeIndex - The frame size index
	 */

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	/**
	 * If true the CEA 608 captions are copied from the source stream
	 * 
	 * 
	 * @return boolean
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	/**
	 * Sets if the CEA 608 captions are copied from the source stream
	 * 
	 * @param copyCEA608CaptionsFromSourceStream - If true the captions are copied from the source stream
	 */
	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized(lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}

	/**
	 * Returns the scale mode for this destination.
	 * 
	 * @return the scale mode
	 */
	public long getScaleMode()
	{
		return scaleMode;
	}

	/**
	 * Sets the scale mode for this destination.
	 * 
	 * @param scaleMode - The scale mode to set.
	 */
	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}

}
