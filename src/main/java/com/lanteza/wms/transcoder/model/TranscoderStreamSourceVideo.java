package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The video side of a transcoder's source: decoder settings, the overlays drawn on the decoded frame,
 * frame grabs of it, and what each decoded frame carries over to its encoded frames.
 */
public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * trimFrameInfo keeps at most this many frame infos and drops those with the lowest timecodes
	 * first.
	 */
	public static final int FRAMEINFO_MAX = 256;

	private int fourcc = 0;
	private int gpuID = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	/**
	 * This one lock guards the overlays, overlay images, frame grabs and frame infos. The decoder
	 * setting fields are not guarded by it.
	 */
	private Object lock = new Object();
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	/**
	 * A deinterlace parameter already in the map wins over the deinterlace flag. The flag only
	 * adds "true" when the key is absent.
	 */
	@Override
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		if (deinterlace && !encodingParameters.containsKey(TranscoderNativeParameterInfo.DECODE_VIDEO_PARAMETER_DEINTERLACE))
			encodingParameters.put(TranscoderNativeParameterInfo.DECODE_VIDEO_PARAMETER_DEINTERLACE, "true");
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public void setGPUID(int gpuID)
	{
		this.gpuID = gpuID;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	/**
	 * True when the decoder deinterlaces to one frame per field (the double rate decoding parameter is set).
	 */
	public boolean isDeinterlaceDoubleRate()
	{
		// Double rate needs both the deinterlace flag and the double rate parameter equal to
		// "true", ignoring case.
		return deinterlace && "true".equalsIgnoreCase(encodingParameters.get(TranscoderNativeParameterInfo.DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE));
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			frameInfos.put(timecode, frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized (lock)
		{
			return frameInfos.get(timecode);
		}
	}

	/**
	 * Drops the oldest frame infos beyond FRAMEINFO_MAX.
	 */
	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			// The map is ordered by timecode, so pollFirstEntry always removes the oldest entry.
			while (frameInfos.size() > FRAMEINFO_MAX)
				frameInfos.pollFirstEntry();
		}
	}

	@Override
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame image)
	{
		synchronized (lock)
		{
			overlayImages.put(imageId, image);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized (lock)
		{
			// Returns a copy so callers can iterate outside the lock. When there are no images it
			// returns null, not an empty map.
			return overlayImages.size() > 0 ? new HashMap<Integer, TranscoderVideoOverlayFrame>(overlayImages) : null;
		}
	}

	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
	{
		synchronized (lock)
		{
			overlays.put(overlayId, frame);
		}
	}

	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			// The entry is stored as null rather than removed. A clear is then itself a pending
			// change: isOverlayAvailable reports it and getAndClearPendingOverlays hands it over.
			overlays.put(overlayId, null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return overlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		synchronized (lock)
		{
			// Copy and clear happen under one lock hold, so an overlay added meanwhile is neither
			// lost nor handed over twice.
			Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>(overlays);
			overlays.clear();
			return pendingOverlays;
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		synchronized (lock)
		{
			// Copy and clear happen under one lock hold, so each grab request is handed over
			// exactly once, in the order it was made.
			List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>(frameGrabs);
			frameGrabs.clear();
			return ret;
		}
	}
}
