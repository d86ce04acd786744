/*
 * RTPPacket holds one depacketized media frame as an ordered list of byte fragments whose total
 * length is tracked in size, and writes it into a media stream behind a tag-style header. For
 * H.264 video it walks the 4-byte-length-prefixed NAL units, optionally repairs payloads that
 * still carry start codes, derives frameType from IDR units, access unit delimiters and slice
 * headers, can drop units by type, and collects SPS/PPS to refresh the track's codec config. For
 * codec 12 it reads H.265 NAL types only to set frameType. getH264CodecConfigInfo and
 * getH265CodecConfigInfo run the same walk just to extract parameter sets, and
 * h264StartCodesToLengths turns Annex B start-code payloads into the length-prefixed form those
 * walks expect. Stream properties are copied into fields on the first write with a non-null
 * stream, and the fragment list and size stay consistent only when changed through addFragment and
 * clearFragments.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Fragments concatenated in order form the packet body; write may assign a new list here, so a
	 * list obtained earlier from getFragments can then be stale.
	 */
	protected List<IPacketFragment>	fragments							= new ArrayList<IPacketFragment>();
	protected long					seq									= 0;																// sequence
																											// number
	protected long					timecode							= 0;																// timecode
	protected long					timecodeMillis						= 0;
	protected long					timeoffset							= 0;
	/**
	 * Total byte length of the fragments; addFragment and clearFragments keep it in step, while
	 * setSize and incSize change it without touching the list.
	 */
	protected int					size								= 0;
	// 8 - audio
	// 9 - video
	// 15, 18 - data
	protected int					type								= 9;
	/**
	 * Placed in a nibble of the first header byte; the default 7 selects the H.264 NAL walk in
	 * write.
	 */
	protected int					codec								= 7;
	/**
	 * For video, write sets 1 for key frames, 2 by default and 3 for slice types 1 or 6; for audio
	 * it fills the low nibble of the header byte.
	 */
	protected int					frameType							= 0;
	protected boolean				debugLog							= false;
	protected boolean				isRTPPacketDebug					= false;

	/**
	 * Filtering is on only when positive; the default -1 and the property default 0 both leave
	 * packets unfiltered.
	 */
	protected int					nalUnitFilter						= -1;
	protected boolean				isISliceKey							= true;
	protected boolean				isAllISliceKey						= false;
	/**
	 * True until loadStreamProperties has copied the stream settings; clone copies it, so a clone
	 * of a written packet keeps the loaded values without reading them again.
	 */
	protected boolean				getProperties						= true;
	/**
	 * When true, each NAL walk first runs repairWrappedNalUnits and rebuilds its reader.
	 */
	protected boolean				fixH264WrappingProblems				= true;

	/**
	 * Lets write send a changed codec config to the stream rather than only storing it on the
	 * track; a first config is sent regardless.
	 */
	protected boolean				sendCodecConfigChanges				= false;

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket()
	{
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return (IPacketFragment) fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int len = fragments.size();
		if (len > 0)
			return (IPacketFragment) fragments.get(len - 1);
		return null;
	}

	/**
	 * Copies the first min(length, size) bytes across fragments in order, returning null when that
	 * is zero or less; for fragments of 3 and 5 bytes and length 6 it takes 3 bytes, then 3.
	 */
	public byte[] getBytes(int length)
	{
		byte[] bodyBuf = null;
		length = Math.min(length, size);
		if (length > 0)
		{
			bodyBuf = new byte[length];
			int bodyBufOffset = 0;
			for (IPacketFragment frag : fragments)
			{
				int fragSize = length - bodyBufOffset;
				if (fragSize > frag.getLen())
					fragSize = frag.getLen();
				System.arraycopy(frag.getBuffer(), frag.getOffset(), bodyBuf, bodyBufOffset, fragSize);
				bodyBufOffset += fragSize;
				if (bodyBufOffset >= length)
					break;
			}
		}
		return bodyBuf;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int i)
	{
		size += i;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Adds the fragment's length to size, so adding the same fragment twice counts it twice.
	 */
	public void addFragment(PacketFragment pktFrag)
	{
		fragments.add(pktFrag);
		size += pktFrag.getLen();
	}

	public void addFragment(int i, PacketFragment pktFrag)
	{
		fragments.add(i, pktFrag);
		size += pktFrag.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	@Override
	public RTPPacket clone()
	{
		// Shallow copy: the new list holds the same fragment objects, so rewriting a shared buffer
		// affects both packets.
		RTPPacket clonePkt = new RTPPacket();
		clonePkt.seq = seq;
		clonePkt.timecode = timecode;
		clonePkt.timecodeMillis = timecodeMillis;
		clonePkt.timeoffset = timeoffset;
		clonePkt.size = size;

		clonePkt.type = type;
		clonePkt.codec = codec;
		clonePkt.frameType = frameType;

		clonePkt.debugLog = debugLog;
		clonePkt.isRTPPacketDebug = isRTPPacketDebug;
		clonePkt.nalUnitFilter = nalUnitFilter;
		clonePkt.isISliceKey = isISliceKey;
		clonePkt.isAllISliceKey = isAllISliceKey;
		clonePkt.getProperties = getProperties;
		clonePkt.fixH264WrappingProblems = fixH264WrappingProblems;

		clonePkt.fragments.addAll(fragments);
		return clonePkt;

	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long streamTime)
	{
		write(rtpTrack, streamTime, false);
	}

	/**
	 * Flattens the fragments into one array of size bytes, or returns null when the list is empty.
	 */
	public byte[] toArray()
	{
		int fragmentCnt = fragments.size();
		if (fragmentCnt <= 0)
			return null;
		byte[] bbuf = null;

		// A single fragment that covers its whole buffer is returned without copying, so writes
		// into the result change that fragment's bytes.
		if (fragmentCnt == 1)
		{
			IPacketFragment packetFragment = fragments.get(0);
			if (packetFragment.getOffset() == 0 && packetFragment.getLen() == packetFragment.getBuffer().length)
				bbuf = packetFragment.getBuffer();
		}

		if (bbuf == null)
		{
			// Relies on size matching the fragment lengths; a larger size leaves trailing zeros
			// and a smaller one makes arraycopy throw.
			bbuf = new byte[size];
			int bbufptr = 0;
			for (IPacketFragment packetFragment : fragments)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), bbuf, bbufptr, packetFragment.getLen());
				bbufptr += packetFragment.getLen();
			}
		}

		return bbuf;
	}

	// Rewrites start codes found inside a length-prefixed packet into NAL unit lengths
	private final boolean repairWrappedNalUnits(RTPTrack rtpTrack, PacketFragmentListReader reader)
	{
		// Returns true only when one of the two rewrites replaced the fragment list; any exception
		// is swallowed and the value reached so far is returned.
		boolean repairedLen = false;
		int i, bbufptr;
		byte[] bbuf, hbuf = new byte[5];
		int pktSize = getSize();
		int len;
		try
		{
			// Needs more than 8 bytes, the outer 4-byte length plus four more. The reader advances
			// 8 bytes here, which is why every caller builds a fresh reader afterwards.
			if (reader.remaining() > 8)
			{
				reader.get(hbuf, 0, 4);
				len = BufferUtils.byteArrayToInt(hbuf, 0, 4);
				reader.get(hbuf, 0, 4);
				// First case: one length prefix covering the rest of the packet, followed by a
				// 4-byte start code, means start-code data was wrapped as a single unit.
				if (len == pktSize - 4 && hbuf[0] == (byte) 0x00 && hbuf[1] == (byte) 0x00 && hbuf[2] == (byte) 0x00 && hbuf[3] == (byte) 0x01)
				{
					// The rewrite is done in place, so when toArray returns a fragment's own array
					// that buffer changes too.
					bbuf = toArray();
					bbufptr = -1;
					// Each 4-byte start code after the prefix becomes the length of the unit it
					// opens; in a 20-byte buffer with start codes at 4 and 12, bytes 4..7 get 4
					// and, after the loop, bytes 12..15 get 20-12-4=4. A start code in the last
					// four bytes is not matched.
					for (i = 4; i < bbuf.length - 4; i++)
					{
						if (bbuf[i] == 0 && bbuf[i + 1] == 0 && bbuf[i + 2] == 0 && bbuf[i + 3] == 1)
						{
							if (bbufptr >= 0)
								BufferUtils.intToByteArray(i - bbufptr - 4, bbuf, bbufptr, 4);
							bbufptr = i;
						}
					}
					if (bbufptr >= 0)
						BufferUtils.intToByteArray(bbuf.length - bbufptr - 4, bbuf, bbufptr, 4);
					fragments.clear();
					// Offset 4 drops the outer prefix, leaving only the rebuilt length-prefixed
					// units.
					fragments.add(new PacketFragment(bbuf, 4, bbuf.length - 4));
					size = bbuf.length - 4;
					repairedLen = true;
				}
				// hbuf now holds bytes 4..7, so this is the NAL type of the first byte after the
				// outer prefix; after the first rewrite it is 0.
				int type = 0xff & (hbuf[0] & 0x1f);
				String spropParameterSets = "";
				// The second rewrite below only runs when this track lookup gives null or an empty
				// value.
				String str = rtpTrack.getTrackInfo(Base64.subSequence(337 / 69, ""));
				if (str != null)
					spropParameterSets = str;
				// Second case: a whole-packet prefix over a unit that is not a slice (types 1 and
				// 5), with start codes embedded further into the payload.
				if (!repairedLen && spropParameterSets.equals("") && (len == pktSize - 4) && type != 1 && type != 5)
				{
					bbuf = toArray();
					// Starting bbufptr at 0 makes the first start code found rewrite the outer
					// prefix itself; with 20 bytes and a start code at 10, bytes 0..3 get
					// 10-0-4=6, bytes 10..13 get 6, and the full buffer is kept.
					bbufptr = 0;
					for (i = 4; i < bbuf.length - 4; i++)
					{
						if (bbuf[i] == 0 && bbuf[i + 1] == 0 && bbuf[i + 2] == 0 && bbuf[i + 3] == 1)
						{
							if (bbufptr >= 0)
								BufferUtils.intToByteArray(i - bbufptr - 4, bbuf, bbufptr, 4);
							bbufptr = i;
						}
					}
					if (bbufptr >= 0)
						BufferUtils.intToByteArray(bbuf.length - bbufptr - 4, bbuf, bbufptr, 4);
					fragments.clear();
					fragments.add(new PacketFragment(bbuf, 0, bbuf.length));
					size = bbuf.length;
					repairedLen = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return repairedLen;
	}

	/**
	 * Walks the NAL units only to collect H.264 parameter sets and writes nothing, though it may
	 * repair the fragments and set frameType to 1 when a delimiter reveals a key frame. Returns
	 * null unless an SPS and at least one PPS are found here or supplied by the track.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfig = null;

		int len = 0, type = 0;
		int bsptr;
		byte[] hbuf = new byte[5];

		len = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, len);

		if (fixH264WrappingProblems)
		{
			repairWrappedNalUnits(rtpTrack, reader);
			len = getSize();
			reader = new PacketFragmentListReader(fragments, len);
		}

		while (reader.remaining() >= 5)
		{
			// Each step reads the 4-byte length and the unit's first byte, whose low five bits are
			// the NAL type.
			reader.get(hbuf);
			len = BufferUtils.byteArrayToInt(hbuf, 0, 4);
			type = 0xff & (hbuf[4] & 0x1f);
			bsptr = 0;

			if (len > 1 && (type == 7 || type == 8))
			{
				if (reader.remaining() >= len - 1 - bsptr)
				{
					// The copy includes the header byte, so each stored SPS or PPS is len bytes
					// long.
					byte[] nalUnit = new byte[len];
					nalUnit[0] = hbuf[4];
					// bsptr counts body bytes already read past the header byte, so skipping
					// len-1-bsptr lands on the next length prefix whether or not the unit was
					// copied.
					bsptr = len - 1;
					reader.get(nalUnit, 1, bsptr);

					if (codecConfig == null)
						codecConfig = new RTPPacketCodecConfigInfo();

					if (type == 7)
					{
						codecConfig.sps = nalUnit;
					}
					else if (type == 8)
					{
						if (codecConfig.ppss == null)
							codecConfig.ppss = new ArrayList<byte[]>();
						codecConfig.ppss.add(nalUnit);
					}
				}
			}
			else if (len > 1 && (type == 9))
			{
				if (reader.remaining() >= len - 1 - bsptr)
				{
					byte[] nalUnit = new byte[len];
					nalUnit[0] = hbuf[4];
					bsptr += (len - 1);
					reader.get(nalUnit, 1, bsptr);

					// Scans the delimiter payload from byte 3 for 3-byte start codes; a config
					// found there replaces everything gathered so far.
					AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfig = audDecode.codecConfigInfo;
				}
			}

			// A unit longer than what remains ends the walk with whatever was collected.
			if (reader.remaining() < len - 1 - bsptr)
				break;
			reader.skip(len - 1 - bsptr);
			if (reader.remaining() == 0)
				break;
		}

		// Missing pieces fall back to the track's stored VPS, SPS, multi-SPS and PPS, but the
		// result is dropped unless SPS and PPS end up non-null.
		if (codecConfig != null)
		{
			if (codecConfig.vps == null && rtpTrack != null)
				codecConfig.vps = rtpTrack.getVPS();
			if (codecConfig.sps == null && rtpTrack != null)
				codecConfig.sps = rtpTrack.getSPS();
			if (codecConfig.psps == null && rtpTrack != null)
				codecConfig.psps = rtpTrack.getSPSMulti();
			if (codecConfig.ppss == null && rtpTrack != null)
				codecConfig.ppss = rtpTrack.getPPS();
			if (codecConfig.sps == null || codecConfig.ppss == null)
				codecConfig = null;
		}

		return codecConfig;
	}

	/**
	 * Same walk and fallback as the H.264 version, using H.265 types: 32 is stored as vps, 33 as
	 * sps, 34 is added to ppss and 35 is decoded as a delimiter.
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfig = null;

		int len = 0, type = 0;
		int bsptr;
		byte[] hbuf = new byte[5];

		len = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, len);

		if (fixH264WrappingProblems)
		{
			repairWrappedNalUnits(rtpTrack, reader);
			len = getSize();
			reader = new PacketFragmentListReader(fragments, len);
		}

		while (reader.remaining() >= 6)
		{
			reader.get(hbuf);
			len = BufferUtils.byteArrayToInt(hbuf, 0, 4);

			// Shift binds before &, so this is (0xff & (b >> 1)) & 0x3f, which the 0x3f mask makes
			// equal to (b >> 1) & 0x3f: 0x40 gives 32, 0x42 gives 33, 0x44 gives 34, 0x46 gives
			// 35.
			type = (0xff & (hbuf[4]) >> 1) & 0x3f;
			bsptr = 0;

			if (len > 1 && (type == 33 || type == 34 || type == 32))
			{
				if (reader.remaining() >= len - 1 - bsptr)
				{
					byte[] nalUnit = new byte[len];
					nalUnit[0] = hbuf[4];
					bsptr = len - 1;
					reader.get(nalUnit, 1, bsptr);

					if (codecConfig == null)
						codecConfig = new RTPPacketCodecConfigInfo();

					if (type == 33)
						codecConfig.sps = nalUnit;
					else if (type == 34)
					{
						if (codecConfig.ppss == null)
							codecConfig.ppss = new ArrayList<byte[]>();
						codecConfig.ppss.add(nalUnit);
					}
					else if (type == 32)
					{
						codecConfig.vps = nalUnit;
					}
				}
			}
			else if (len > 1 && (type == 35))
			{
				if (reader.remaining() >= len - 1 - bsptr)
				{
					byte[] nalUnit = new byte[len];
					nalUnit[0] = hbuf[4];
					bsptr += (len - 1);
					reader.get(nalUnit, 1, bsptr);

					AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfig = audDecode.codecConfigInfo;
				}
			}

			if (reader.remaining() < len - 1 - bsptr)
				break;
			reader.skip(len - 1 - bsptr);
			if (reader.remaining() == 0)
				break;
		}

		if (codecConfig != null)
		{
			if (codecConfig.vps == null && rtpTrack != null)
				codecConfig.vps = rtpTrack.getVPS();
			if (codecConfig.sps == null && rtpTrack != null)
				codecConfig.sps = rtpTrack.getSPS();
			if (codecConfig.psps == null && rtpTrack != null)
				codecConfig.psps = rtpTrack.getSPSMulti();
			if (codecConfig.ppss == null && rtpTrack != null)
				codecConfig.ppss = rtpTrack.getPPS();
			if (codecConfig.sps == null || codecConfig.ppss == null)
				codecConfig = null;
		}

		return codecConfig;
	}



	/**
	 * Result holder that decodeAudNALUnit fills across all units found in one delimiter payload.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Classifies one start-code-delimited unit by its H.264 type: 5 marks a key frame, 7 and 8 are
	 * copied into codecConfigInfo (created on first use), and 1 has its slice header parsed. Empty
	 * units are ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecodeResult, byte[] bs, int offset, int len)
	{
		if (len < 1)
			return;
		int type = 0xff & (bs[offset] & 0x1f);
		if (type == 5)
		{
			audDecodeResult.isKeyFrame = true;
		}
		else if (type == 7 || type == 8)
		{
			if (audDecodeResult.codecConfigInfo == null)
				audDecodeResult.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte[] nalUnit = new byte[len];
			System.arraycopy(bs, offset, nalUnit, 0, len);

			if (type == 7)
			{
				audDecodeResult.codecConfigInfo.sps = nalUnit;
			}
			else if (type == 8)
			{
				if (audDecodeResult.codecConfigInfo.ppss == null)
					audDecodeResult.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecodeResult.codecConfigInfo.ppss.add(nalUnit);
			}
		}
		else if (type == 0x1)
		{
			// Copies at most 20 bytes after the header byte, dropping each 0x03 that follows two
			// zero bytes in the source, enough to read the two leading Exp-Golomb fields.
			byte[] nalUnitRBSP = new byte[20];
			int nalUnitRBSPLen = 0;
			for (int i = 1; i < nalUnitRBSP.length + 1 && i < len; i++)
			{
				if (i >= 2 && (bs[offset + i] == 0x3 && bs[offset + i - 1] == 0 && bs[offset + i - 2] == 0))
					continue;
				nalUnitRBSPLen++;
				nalUnitRBSP[nalUnitRBSPLen - 1] = bs[offset + i];
			}

			BitReader br = new BitReader(nalUnitRBSP, nalUnitRBSPLen);

			// skip first_mb_in_slice
			br.readExpGolomb();
			int slice_type = br.readExpGolomb();
			if (slice_type == 2 || slice_type == 7)
				audDecodeResult.isKeyFrame = true;
		}
	}

	/**
	 * Splits bs[offset, offset+len) at 3-byte start codes 00 00 01 and decodes each unit between
	 * them; a unit ends where the next start code begins, so the leading zero of a 4-byte start
	 * code stays at the end of the previous unit. For 00 00 01 67 .. 00 00 01 68 .., the first
	 * unit starts at index 3 and runs to the second start code.
	 */
	public AudDecode decodeAud(byte[] bs, int offset, int len)
	{
		int bsptr;
		int nalUnitCount = 0;
		int nalUnitStart = -1;
		AudDecode audDecodeResult = new AudDecode();
		// Stops 3 bytes before the end, so a start code in the final bytes is not recognized.
		for (bsptr = 0; bsptr < len - 3; bsptr++)
		{
			if (bs[offset + bsptr] == 0 && bs[offset + bsptr + 1] == 0 && bs[offset + bsptr + 2] == 1)
			{
				if (nalUnitStart >= 0)
				{
					nalUnitCount++;
					decodeAudNALUnit(audDecodeResult, bs, offset + nalUnitStart, bsptr - nalUnitStart);
				}
				nalUnitStart = bsptr + 3;
			}
		}
		// The last unit runs to the end of the range; it is skipped only when no start code was
		// seen.
		if (nalUnitStart > 0)
		{
			nalUnitCount++;
			decodeAudNALUnit(audDecodeResult, bs, offset + nalUnitStart, len - nalUnitStart);
		}

		return audDecodeResult;
	}

	/**
	 * Copies stream property values into the filter, key-frame and debug fields once, using the
	 * current field values as defaults except nalUnitFilter, which defaults to 0; turning on
	 * isRTPPacketDebug also turns on debugLog. A null stream leaves getProperties true for a later
	 * call.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.subSequence(19 - -27, ""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(JSON.replace("", 62 - 15), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.replace("", 1711 / 253), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.replace("", 385 / 76), sendCodecConfigChanges);

			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.replace("", 70 + 72), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;

			getProperties = false;
		}
	}

	/**
	 * Delegating works because the conversion only looks at start codes, never at NAL headers.
	 */
	public void h265StartCodesToLengths()
	{
		h264StartCodesToLengths();
	}

	/**
	 * Converts a start-code payload into 4-byte length prefixes; when the flattened body does not
	 * begin with a start code, the packet is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int i, bbufptr;
		byte[] bbuf;

		// Always flattens first, even when nothing ends up rewritten.
		bbuf = new byte[getSize()];
		bbufptr = 0;
		for (IPacketFragment packetFragment : fragments)
		{
			System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), bbuf, bbufptr, packetFragment.getLen());
			bbufptr += packetFragment.getLen();
		}
		if (bbuf.length >= 4)
		{
			// A 4-byte start code can be overwritten in place: in 00 00 00 01 [6 bytes] 00 00 00
			// 01 [4 bytes] (18 bytes), bytes 0..3 get 6 and bytes 10..13 get 18-10-4=4. Only
			// 4-byte start codes are recognized after the first.
			if (bbuf[0] == 0 && bbuf[1] == 0 && bbuf[2] == 0 && bbuf[3] == 1)
			{
				bbufptr = 0;
				for (i = 4; i < bbuf.length - 4; i++)
				{
					if (bbuf[i] == 0 && bbuf[i + 1] == 0 && bbuf[i + 2] == 0 && bbuf[i + 3] == 1)
					{
						if (bbufptr >= 0)
							BufferUtils.intToByteArray(i - bbufptr - 4, bbuf, bbufptr, 4);
						bbufptr = i;
					}
				}
				if (bbufptr >= 0)
					BufferUtils.intToByteArray(bbuf.length - bbufptr - 4, bbuf, bbufptr, 4);
				fragments.clear();
				fragments.add(new PacketFragment(bbuf, 0, bbuf.length));
				size = bbuf.length;
			}
			else if (bbuf[0] == 0 && bbuf[1] == 0 && bbuf[2] == 1)
			{
				// A 3-byte start code has no room for a 4-byte length, so the list is rebuilt from
				// new 4-byte length buffers alternating with slices of bbuf. For 00 00 01 [5
				// bytes] 00 00 01 [4 bytes] (15 bytes), the units are bbuf[3..8) and bbuf[11..15),
				// and size becomes 4+5+4+4=17.
				fragments.clear();
				size = 0;
				bbufptr = 0;
				for (i = 3; i < bbuf.length - 3; i++)
				{
					if (bbuf[i] == 0 && bbuf[i + 1] == 0 && bbuf[i + 2] == 1)
					{
						if (bbufptr >= 0)
						{
							int nalUnitLength = i - bbufptr - 3;
							byte[] nalUnitLengthBuf = BufferUtils.intToByteArray(nalUnitLength, 4);
							fragments.add(new PacketFragment(nalUnitLengthBuf, 0, nalUnitLengthBuf.length));
							fragments.add(new PacketFragment(bbuf, bbufptr + 3, nalUnitLength));
							size = size + nalUnitLengthBuf.length + nalUnitLength;
						}
						bbufptr = i;
					}
				}
				if (bbufptr >= 0)
				{
					int nalUnitLength = bbuf.length - bbufptr - 3;
					byte[] nalUnitLengthBuf = BufferUtils.intToByteArray(nalUnitLength, 4);
					fragments.add(new PacketFragment(nalUnitLengthBuf, 0, nalUnitLengthBuf.length));
					fragments.add(new PacketFragment(bbuf, bbufptr + 3, nalUnitLength));
					size = size + nalUnitLengthBuf.length + nalUnitLength;
				}
			}
		}
	}

	/**
	 * Sends the packet to the track's stream: for video it first scans NAL units to set frameType,
	 * filter units and refresh codec config, then builds the header and, if keepPacket holds,
	 * writes header and fragments. Nothing happens when discard is true, and any exception is
	 * logged rather than thrown.
	 */
	public void write(RTPTrack rtpTrack, long streamTime, boolean discard)
	{
		if (discard)
			return;

		try
		{
			byte[] pktHeader = null;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();

			// Stays true for audio, data and codec 12; the codec 7 path clears it, and only units
			// carrying picture data set it again.
			boolean keepPacket = true;
			loadStreamProperties(stream);

			if (type == 9)
			{
				if (codec == 7)
				{
					// Frames are 2 unless a unit found below marks them otherwise.
					frameType = 2;

					int len = 0, type = 0;
					int bsptr, bbufptr, nalUnitStart;
					byte[] bbuf, hbuf = new byte[5], sliceHeader = new byte[20], rbspBody = new byte[20];

					len = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, len);

					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(rtpTrack, reader);
						len = getSize();
						reader = new PacketFragmentListReader(fragments, len);
					}

					// Only IDR units, delimiters, type 1 and other types up to 6 set keepPacket
					// again, so a packet holding only parameter sets or other types updates config
					// but is not written.
					keepPacket = false;
					RTPPacketCodecConfigInfo codecConfig = null;

					// NAL units with a type below nalUnitFilter are kept, the rest are dropped
					List<IPacketFragment> filteredFragments = null;
					boolean doFiltering = false;
					boolean nalUnitsRemoved = false;
					if (nalUnitFilter > 0)
					{
						filteredFragments = new ArrayList<IPacketFragment>();
						doFiltering = true;
					}

					int bbuflen = 0;
					while (true)
					{
						// Reached with 1 to 4 trailing bytes or a body under 5 bytes: the
						// fragments are trimmed to the bytes already consumed, dropping the tail,
						// and a warning is logged.
						if (reader.remaining() < 5)
						{
							len = reader.count();
							if (len < 0)
								len = 0;
							if (len > 0)
								PacketFragmentListReader.trim(fragments, len);
							size = len;
							if (!discard)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.replace("", -65 - -40));
							break;
						}

						// Offset of this unit's length prefix in the flattened body, used as the
						// fragment offset when filtering.
						nalUnitStart = reader.count();
						reader.get(hbuf);
						len = BufferUtils.byteArrayToInt(hbuf, 0, 4);
						type = 0xff & (hbuf[4] & 0x1f);

						// A declared length beyond the remaining bytes ends the scan and leaves
						// the fragments as they are.
						if ((len - 1) > reader.remaining() || len < 0)
							break;
						// Prefix plus unit, so a kept filtered fragment spans the whole
						// length-prefixed unit.
						bbuflen = len + 4;

						// Traces header byte, length, packet size and type name, at info level
						// when isRTPPacketDebug is set and debug otherwise.
						if (debugLog)
						{
							String log = JSON.replace("", -2 - -48) + Integer.toHexString(hbuf[4] & 0xff) + Base64.subSequence(-22 - -1, "") + len + "" + getSize() + Base64.subSequence(507 / 93, "") + H264Utils.nalUnitTypeToStr(type);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(log);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(log);
						}

						bsptr = 0;
						boolean nalUnitValidated = false;

						if (type == 12)
							nalUnitValidated = true;

						if (type == 5)
						{
							frameType = 1;
							keepPacket = true;
						}
						else if (type == 9)
						{
							// A delimiter always keeps the packet; a key frame or parameter sets
							// found in its payload update frameType and replace codecConfig.
							AudDecode audDecode = null;
							keepPacket = true;
							if (reader.remaining() >= len - 1 - bsptr)
							{
								byte[] nalUnit = new byte[len];
								nalUnit[0] = hbuf[4];
								bsptr += (len - 1);
								reader.get(nalUnit, 1, bsptr);

								audDecode = decodeAud(nalUnit, 3, nalUnit.length - 3);
								if (audDecode.isKeyFrame)
									frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfig = audDecode.codecConfigInfo;
							}
						}
						else if (type == 7 || type == 8)
						{
							if (reader.remaining() >= len - 1 - bsptr)
							{
								byte[] nalUnit = new byte[len];
								nalUnit[0] = hbuf[4];
								bsptr += (len - 1);
								reader.get(nalUnit, 1, bsptr);
								if (codecConfig == null)
									codecConfig = new RTPPacketCodecConfigInfo();
								if (type == 7)
								{
									codecConfig.sps = nalUnit;
									nalUnitValidated = true;
								}
								else if (type == 8)
								{
									if (codecConfig.ppss == null)
										codecConfig.ppss = new ArrayList<byte[]>();
									codecConfig.ppss.add(nalUnit);
									nalUnitValidated = true;
								}
							}
						}
						else if (type == 1)
						{
							keepPacket = true;
							// Reads at most 20 slice-header bytes, bounded by what remains and by
							// the unit length, strips emulation-prevention bytes and takes
							// slice_type as the second Exp-Golomb value.
							bsptr = sliceHeader.length;
							if (bsptr > reader.remaining())
								bsptr = reader.remaining();
							if (bsptr > len - 1)
								bsptr = len - 1;
							reader.get(sliceHeader, 0, bsptr);
							int rbspBodyLen = 0;
							for (int i = 0; i < bsptr; i++)
							{
								if (i >= 2 && (sliceHeader[i] == 0x3 && sliceHeader[i - 1] == 0 && sliceHeader[i - 2] == 0))
									continue;
								rbspBody[rbspBodyLen++] = sliceHeader[i];
							}
							BitReader br = new BitReader(rbspBody, rbspBodyLen);
							// skip first_mb_in_slice
							br.readExpGolomb();
							int slice_type = br.readExpGolomb();

							if (slice_type == 2 || slice_type == 7)
							{
								frameType = isISliceKey ? 1 : 2;
							}
							else if (slice_type == 1 || slice_type == 6)
								frameType = 3;

							if (isAllISliceKey)
								frameType = 1;

							if (debugLog)
							{
								String log = Base64.subSequence(5 + 53, "") + slice_type + JSON.replace("", 111 - 32) + (frameType) + "" + FLVUtils.frameTypeToString(frameType) + Base64.subSequence(41 * 19, "") + isISliceKey + JSON.replace("", 407 / 83) + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(log);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(log);
							}
						}
						else if (type <= 6)
						{
							keepPacket = true;
						}

						// Fragments created here have no buffer yet; they are offsets into the
						// flattened body and receive it after the scan.
						if (doFiltering)
						{
							if (type < nalUnitFilter)
								filteredFragments.add(new PacketFragment(null, nalUnitStart, bbuflen));
							else
								nalUnitsRemoved = true;
						}

						if (reader.remaining() < len - 1 - bsptr)
						{
							// count minus the 5 header bytes and the bsptr body bytes read is this
							// unit's start, so trimming to it drops the incomplete unit.
							len = (reader.count() - 5) - bsptr;
							if (len < 0)
								len = 0;
							if (len > 0)
								PacketFragmentListReader.trim(fragments, len);
							size = len;
							if (!discard)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.replace("", -16 - 58));
							break;
						}
						// Moves past the unread rest of the unit to the next length prefix.
						reader.skip(len - 1 - bsptr);
						if (reader.remaining() == 0)
							break;
					}

					if (doFiltering)
					{
						// The list is swapped only when a unit was removed; the flattened copy
						// must be built from the old fragments before they are replaced.
						if (nalUnitsRemoved && filteredFragments != null && getSize() >= 0)
						{
							bbuf = new byte[getSize()];
							bbufptr = 0;
							for (IPacketFragment frag : fragments)
							{
								int fragSize = frag.getLen();
								System.arraycopy(frag.getBuffer(), frag.getOffset(), bbuf, bbufptr, fragSize);
								bbufptr += fragSize;
							}
							size = 0;
							for (IPacketFragment frag : filteredFragments)
							{
								frag.setBuffer(bbuf);
								size += frag.getLen();
							}
							fragments = filteredFragments;
						}
					}

					if (codecConfig != null)
					{
						boolean doStore = false;
						boolean doSend = false;
						byte[] newCodecConfig = null;

						// A config is formatted only from a complete SPS/PPS pair found in this
						// packet; a partial set changes nothing on the track.
						if (codecConfig.sps != null && codecConfig.ppss != null)
						{
							byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
							newCodecConfig = RTPUtils.formatH264CodecConfig(codecConfig.sps, codecConfig.ppss, profileLevelId);

							if (newCodecConfig != null)
							{
								byte[] currentCodecConfig = rtpTrack.getCodecConfig();
								// A first config is both stored and sent; later ones are stored
								// when they differ byte for byte and sent only when
								// sendCodecConfigChanges is also set.
								if (currentCodecConfig == null)
								{
									doStore = true;
									doSend = true;
								}
								else
								{
									// Debug-only dump: the decoded config, the new config's
									// getProfileLevelIdStr and getSpropParameterSetsStr values,
									// and hex of the SPS and first PPS.
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfig));
										H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(newCodecConfig, 0, newCodecConfig.length);

										String str = "";
										if (codecConfigParts != null)
										{
											String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
											if (profileLevelIdStr.length() > 0)
												str += JSON.replace("", 42 - -45) + profileLevelIdStr.toUpperCase();

											String spropParameterSetsStr = codecConfigParts.getSpropParameterSetsStr();
											if (spropParameterSetsStr.length() > 0)
												str += Base64.subSequence(55 * 37, "") + spropParameterSetsStr;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.replace("", 49 * 59) + str);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.replace("", 642 / 178) + BufferUtils.encodeHexString(codecConfig.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.replace("", 94 + 56) + BufferUtils.encodeHexString(codecConfig.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.replace("", 5 + 2) + codecConfigInfo.toString());

									}

									if (!Arrays.equals(currentCodecConfig, newCodecConfig))
										doStore = true;
									if (sendCodecConfigChanges && !Arrays.equals(currentCodecConfig, newCodecConfig))
										doSend = true;
								}
							}
						}
						if (doStore)
							rtpTrack.setCodecConfig(newCodecConfig);
						// Sent before this packet's own data reaches the stream, so the new config
						// precedes the frame that carried it.
						if (doSend)
							RTPUtils.writeCodecConfig(rtpTrack, streamTime, newCodecConfig);
					}
				}
				else if (codec == 12)
				{
					// Codec 12 path: no repair, no filtering, keepPacket stays true; it only sets
					// frameType.
					frameType = 2;

					int len = 0, type = 0;
					int bsptr;
					byte[] hbuf = new byte[5], sliceHeader = new byte[20], rbspBody = new byte[20];

					len = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, len);

					while (reader.remaining() >= 5)
					{
						reader.get(hbuf);
						len = BufferUtils.byteArrayToInt(hbuf, 0, 4);

						// Same extraction as in getH265CodecConfigInfo: 0x26 gives 19, 0x28 gives
						// 20.
						type = (0xff & (hbuf[4]) >> 1) & 0x3f;

						if ((len - 1) > reader.remaining() || len < 0)
							break;

						bsptr = 0;

						switch (type)
						{
							case 19:
							case 20:
								frameType = 1;
								break;
							// For a delimiter of at least 3 bytes, byte 2, the first after the
							// two-byte header, decides: 16 gives 1, 80 gives 3, other values leave
							// frameType at 2.
							case 35:
								if (len >= 3 && (reader.remaining() >= len - 1 - bsptr))
								{
									byte[] nalUnitRbsp = new byte[len];
									nalUnitRbsp[0] = hbuf[4];
									bsptr += len - 1;
									reader.get(nalUnitRbsp, 1, bsptr);
									if (nalUnitRbsp[2] == 16)
									{
										frameType = 1;
									}
									else if (nalUnitRbsp[2] == 80)
									{
										frameType = 3;
									}
								}
						}

						if (reader.remaining() < len - 1 - bsptr)
							break;
						reader.skip(len - 1 - bsptr);
						if (reader.remaining() == 0)
							break;
					}
				}


				// Codecs 7, 8, 10, 11 and 12 get a 5-byte header: frameType in the high nibble and
				// codec in the low one, then 1, then timeoffset as 24 bits, most significant
				// first. frameType 1, codec 7 and timeoffset 0x012345 give 17 01 01 23 45; higher
				// bits of timeoffset are dropped.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						pktHeader = new byte[5];
						pktHeader[0] = (byte) ((frameType << 4) + codec);
						pktHeader[1] = 1;	// NALU
						pktHeader[2] = (byte) ((timeoffset >> 16) & 0xFF);	// compensation
																			// time
						pktHeader[3] = (byte) ((timeoffset >> 8) & 0xFF);	// compensation
																			// time
						pktHeader[4] = (byte) ((timeoffset) & 0xFF);		// compensation
																			// time
						break;
					default:
						pktHeader = new byte[1];
						pktHeader[0] = (byte) ((frameType << 4) + codec);
						break;
				}
			}
			else if (type == 8)
			{
				// Audio reverses the nibbles, codec high and frameType low, and codec 10 adds a
				// second byte of 1. Data types 15 and 18 get no header.
				switch (codec)
				{
					case 10:
						pktHeader = new byte[2];
						pktHeader[0] = (byte) ((codec << 4) + frameType);
						pktHeader[1] = 1;	// RAW
						break;
					default:
						pktHeader = new byte[1];
						pktHeader[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}

			if (keepPacket && stream != null)
			{
				// Header plus every positive fragment length; the write loop skips empty fragments
				// the same way, so the stream receives exactly packetSize bytes.
				int packetSize = pktHeader == null ? 0 : pktHeader.length;
				if (fragments != null)
				{
					for (IPacketFragment frag : fragments)
					{
						int fragSize = frag.getLen();
						if (fragSize <= 0)
							continue;
						packetSize += fragSize;
					}
				}

				if (packetSize > 0)
				{
					// Called before the packet starts so pending metadata goes out first; this
					// also runs for types other than 8, 9, 15 and 18, which then add nothing to
					// the stream.
					rtpTrack.checkSendMetadata(streamTime);

					if (debugLog)
					{
						// Logs kind, size, stream time, timecode, wall clock and timeoffset, plus
						// the key-frame flag for video.
						String log = JSON.replace("", 57 * 13) + (type == 9 ? Base64.subSequence(-36 - 37, "") : JSON.replace("", 36 - 20)) + Base64.subSequence(-8 - -30, "") + packetSize + Base64.subSequence(63 + 103, "") + streamTime + "" + timecode + "" + System.currentTimeMillis() + "" + timeoffset + (type == 9 ? JSON.replace("", 76 + 9) + (frameType == 1) : "");
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(log);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(log);
					}

					if (type == 9)
					{
						// Every kind follows the same order: timecode, size, start, then header
						// and body bytes.
						stream.setVideoTC(streamTime, true);
						stream.setVideoSize(packetSize);
						stream.startVideoPacket();
						if (pktHeader != null)
							stream.addVideoData(pktHeader, 0, pktHeader.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(streamTime, true);
						stream.setAudioSize(packetSize);
						stream.startAudioPacket();
						if (pktHeader != null)
							stream.addAudioData(pktHeader, 0, pktHeader.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(streamTime, true);
						stream.setDataSize(packetSize);
						stream.startDataPacket();
						if (pktHeader != null)
							stream.addDataData(pktHeader, 0, pktHeader.length);
					}

					if (fragments != null)
					{
						for (IPacketFragment frag : fragments)
						{
							int fragSize = frag.getLen();
							if (fragSize <= 0)
								continue;
							if (type == 9)
								stream.addVideoData(frag.getBuffer(), frag.getOffset(), frag.getLen());
							else if (type == 8)
								stream.addAudioData(frag.getBuffer(), frag.getOffset(), frag.getLen());
							else if (type == 18 || type == 15)
								stream.addDataData(frag.getBuffer(), frag.getOffset(), frag.getLen());
						}
					}



				}
			}


		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.subSequence(599 / 113, ""), e);
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
