package com.lanteza.wms.transcoder.model;

import java.util.Map;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

/**
 * An encoded packet waiting in the packet sorter for its turn (by timecode) to be sent to its destination's sort adder.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	/**
	 * Creates a holder with no extra data.
	 */
	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this(sorterSender, packetType, packetTimecode, null);
	}

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		// The submit timecode starts as the packet timecode, so a holder never adjusted sorts by
		// its own timecode.
		this.submitTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	/**
	 * With no sorter sender this does nothing. Otherwise it hands this holder itself, not a copy,
	 * to the sender.
	 */
	public void send()
	{
		if (sorterSender != null)
			sorterSender.addSorterPacket(this);
	}
}
