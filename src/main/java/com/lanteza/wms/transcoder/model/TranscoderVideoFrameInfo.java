package com.lanteza.wms.transcoder.model;

import java.util.List;
import java.util.Map;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

/**
 * What a decoded frame carries over to its encoded frames: the SEI NAL units and the packet's extra data.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame frame = null;
	private List<IPacketFragment> seiNALUnits = null;
	/**
	 * Held as a raw map because the packet's cloned extra data is a Map<Object,Object>.
	 * getExtraData casts unchecked, so wrong key or value types fail only when used.
	 */
	private Map extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame frame)
	{
		this.frame = frame;
	}

	public TranscoderDecodedFrame getFrame()
	{
		return frame;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setExtraData(Map extraData)
	{
		this.extraData = extraData;
	}

	@SuppressWarnings("unchecked")
	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return (Map<String, IAMFPacketExtraData>)extraData;
	}
}
