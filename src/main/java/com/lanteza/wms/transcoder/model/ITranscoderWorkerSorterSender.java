package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	/**
	 * Passes a packet holder on to the sorter.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder);
}
