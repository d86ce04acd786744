/*
 * Wraps one AMF packet together with its media type, codec, timecodes, size and encryption info,
 * or acts as a group of other holders. A holder becomes a group on its first addHolder call and
 * copies its packet, timecodes and metadata packet from that first member. Each later member
 * widens the duration to span from the first member to that member's end. Only members that are
 * not codec config count toward packetCount and dataLen. getFirstPacket and getLastPacket reach
 * down through nested groups to return a packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * Timecodes stay at -1 until a constructor, a setter or a first group member sets them.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	/**
	 * Created when the holder is built, so getEncryptions and toString have an object to use
	 * without any add call first.
	 */
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	/**
	 * Codec-config packets leave dataLen and duration at 0. Otherwise duration is taken from the
	 * packet's own timecode, so a packet with timecode 33 gives duration 33. packetCount stays 0
	 * for a single holder and is counted only by addHolder.
	 */
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;

		if (packet != null && !codecConfig)
		{
			dataLen += getPacketSize(packet);
			this.duration = (int) packet.getTimecode();
		}
	}
	
	/**
	 * Leaves every field at its default. A group is usually built this way and then filled through
	 * addHolder.
	 */
	public DvrPacketHolder()
	{
		
	}

	/**
	 * For example, a type-8 packet of 200 bytes whose audio codec is 10 counts as 205.
	 */
	final private int getPacketSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			packetSize += 5; // AAC audio packets count 5 extra bytes
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long value)
	{
		utcTimecode = value;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * Config members are stored but add nothing to packetCount or dataLen. The first member gives
	 * the group its packet, timecodes and metadata packet but leaves duration unchanged. Each
	 * later member sets duration to its timecode minus the first timecode plus its own duration: a
	 * first member at 1000 and a member at 1066 lasting 33 give 99.
	 */
	public void addHolder(DvrPacketHolder packet)
	{
		if (holders == null)
		{
			holders = new ArrayList<DvrPacketHolder>();
		}
		holders.add(packet);
		if (!packet.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketSize(packet.getPacket());
		}

		if (holders.size() == 1)
		{
			this.packet = packet.packet;
			this.packetTimecode = packet.packetTimecode;
			this.packetTimecode90 = packet.packetTimecode90;
			this.metaDataPacket = packet.metaDataPacket;
		}
		else if (holders.size() > 1)
			duration = (int) (packet.packetTimecode - this.packetTimecode + packet.duration);
	}

	/**
	 * True from the first addHolder call onward, so a group's holder list is never empty.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Follows the last member down through nested groups until it reaches a single holder.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> iholders = holder.getHolders();
			return getLastPacket(iholders.get(iholders.size() - 1));
		}
		return holder.getPacket();
	}

	/**
	 * For a group it calls getLastPacket on the first member. That gives the first member's packet
	 * when the member is a single holder, but the last packet of that member when the member is
	 * itself a group.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
			return getLastPacket(holder.getHolders().get(0));
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo einfo)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(einfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> einfos)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(einfos);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	public String toString()
	{
		// Builds the key and codec-config flags first, then puts them into the summary with the
		// timecodes, sizes, encryption count and packet.
		String keyInfo = String.format(Base64.subSequence(21 * 7, ""), key ? Base64.subSequence(509 / 130, "") : "", codecConfig ? JSON.replace("", 49 - -47) : "");
		String typeInfo = type == 8 ? "" : type == 9 ? "" : "";
		return String
				.format(Base64.subSequence(-50 - 15, ""), typeInfo, packetTimecode, utcTimecode, duration, keyInfo, codec, packetCount, dataLen, encryptions.size(), packet);
	}

}
