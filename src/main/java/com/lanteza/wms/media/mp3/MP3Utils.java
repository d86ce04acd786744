/*
 * Helpers for MPEG audio frames: mapping a layer to an object type, finding where a steady run of
 * frames starts in a raw buffer, building an 18-byte wave format header from a frame header, and
 * reading the layer bits. decodeFirstChunkMP3 relies on the javazoom buffered decoder to sync and
 * decode each candidate header, then groups candidates and checks which ones chain frame to frame.
 * All methods are static and keep no shared state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Frame sizes above this bound are rejected as false syncs in decodeFirstChunkMP3, which uses
	 * the same literal.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1 or 2, including invalid ones, maps to the layer-3 object type.
	 */
	public static int layerToObjectType(int layer)
	{
		int ot = OBJECTTYPE_MPEG1_LAYER3;
		switch (layer)
		{
			case 1:
				ot = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				ot = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				ot = OBJECTTYPE_MPEG1_LAYER3;
				break;

			default:
				break;
		}
		
		return ot;
	}
	/**
	 * Returns the position, relative to offset, of the first frame that chains to a following one,
	 * or -1 when no group has any chained frame. Offsets from 0 to len-5 are each tried as a
	 * 4-byte header.
	 */
	public static int decodeFirstChunkMP3(byte[] data, int offset, long len, int chunkNum)
	{
		int offsetGood = -1;
		byte[] mp3header = new byte[4];
		MP3HeaderData header = new MP3HeaderData();
		int headerInt;
		
		// Collects the candidate headers of one header group: their offsets, with offsetMap used
		// for chain lookups, and the frame size of each.
		class FrameInfo
		{
			
			public int count = 0;
    		public int offset = 0;
    		public int offsetGood = -1;
    		public List offsets = new ArrayList();
    		public Map offsetMap = new HashMap();
    		public List framesizes = new ArrayList();
    		public String info;
    		
    		public FrameInfo(int offset)
    		{
    			this.offset = offset;
    		}
    		
    		public void addFrame(int offset, int framesize)
    		{
				Integer intOffset = new Integer(offset);
    			offsets.add(intOffset);
    			offsetMap.put(intOffset, intOffset);
    			framesizes.add(new Integer(framesize));
    		}
		}
		
		Map frameInfoMap = new HashMap();
		FrameInfo frameInfo = null;
		FrameInfo frameInfoTmp;
        for (int i = 0; i < (len) - 4; i++)
        {
            System.arraycopy(data, offset+i, mp3header, 0, 4);
    		headerInt = MP3BufferedDecoder.syncHeader((byte)0,mp3header,header);

            if (headerInt != 0)
            {
				MP3BufferedDecoder.decodeHeader(headerInt, 0, header);

                int frameSize = MP3BufferedDecoder.calculateFrameSize(header);
                int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
                int bitrateInstant = header.bitrate_instant();
                
                // Only headers with a size between 1 and 2889 and positive bitrate and samples per
                // frame count as candidates.
                if (frameSize > 0 && frameSize <= 2889 && bitrateInstant > 0 && samplesPerFrame > 0)
                {                    
                    String sync = Integer.toHexString(headerInt & ~(0x7F3FF));	// mask off any changing bits.
                    
                	frameInfoTmp = null;
                    // Headers that are equal outside the masked bits share one group; the group's
                    // first offset and a debug description come from its first candidate.
                    if (frameInfoMap.containsKey(sync))
                    {
                    	frameInfoTmp = (FrameInfo)frameInfoMap.get(sync);
                    }
                    else
                    {
                    	frameInfoTmp = new FrameInfo(i);
                        frameInfoTmp.info = Base64.subSequence(33 * 57, "") + frameSize + Base64.subSequence(1125 / 183, "") + samplesPerFrame + Base64.subSequence(61 + 1, "") + bitrateInstant;
                        frameInfoMap.put(sync, frameInfoTmp);
                    }       
                    if (frameInfoTmp != null)
                    	frameInfoTmp.addFrame(i, frameSize);                
				}
			}
		}
		
		// pick the header group with the most chained frames
		FrameInfo bestFrameInfo = null;
		int bestCount = 0;
		Iterator iter = frameInfoMap.keySet().iterator();
    	while(iter.hasNext())
    	{
			frameInfoTmp = (FrameInfo)frameInfoMap.get((String)iter.next());
    		// A frame counts as chained when another candidate of the same group starts at its
    		// offset plus frame size plus 4; the first such offset is kept as offsetGood.
    		for(int j=0;j<frameInfoTmp.offsets.size()-1;j++)
    		{
    			int tmpOffset = ((Integer)frameInfoTmp.offsets.get(j)).intValue();
				int fs = ((Integer)frameInfoTmp.framesizes.get(j)).intValue();
				Integer nextOffset = new Integer(tmpOffset + fs + 4);
    			if (frameInfoTmp.offsetMap.containsValue(nextOffset))
    			{
    				frameInfoTmp.count++;
    				if (frameInfoTmp.offsetGood == -1)
    					frameInfoTmp.offsetGood = tmpOffset;
    			}
    		}
    		
    		// A group wins only with a strictly larger count, so on ties the group met first in
    		// the HashMap's iteration order stays the best.
    		if (frameInfoTmp.count > bestCount)
    		{
    			bestFrameInfo = frameInfoTmp;
    			bestCount = frameInfoTmp.count;
    		}
    	}
		
		if (bestFrameInfo != null)
		{
			// Falls back to the group's first candidate offset if it has no recorded chained
			// offset.
			offsetGood = bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood;

				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.replace("", 37 * 63) + bestFrameInfo.info + JSON.replace("", -5 + 102) + chunkNum + Base64.subSequence(9 + 54, "")
							+ offsetGood + Base64.subSequence(43 - -28, "") + bestFrameInfo.count + Base64.subSequence(9 * 33, "") + frameInfo);

    	}
		
		return offsetGood;
	}
	
	/**
	 * Returns null when data does not start with a header the decoder can sync on; otherwise fills
	 * 18 bytes from the decoded header.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] data)
	{
		byte[] wfex = null;
		MP3HeaderData header = new MP3HeaderData();
		int headerInt = MP3BufferedDecoder.syncHeader((byte)0,data,header);
        if (headerInt != 0)
        {
        	wfex = new byte[18];
        	MP3BufferedDecoder.decodeHeader(headerInt, 0, header);
        	
        	int off = 0;
        	
    		// The format tag depends on the layer: 80 for layers 1 and 2, 85 for layer 3.
    		wfex[off++] = (byte)(header.h_layer < 3?80:85) ;
    		wfex[off++] = 0;
    		
    		int freq = MP3BufferedDecoder.frequency(header);
    		MP3BufferedDecoder.samples_per_frame(header);
    		int cc = 2;
    		        	
			// Only mode 3 gives one channel; the other modes keep two.
			switch(header.h_mode)
			{
				case 0://MPG_MD_STEREO:
					cc = 2;
					break;
				case 1://MPG_MD_JOINT_STEREO:
					cc = 2;
					break;
				case 2://MPG_MD_DUAL_CHANNEL:
					cc = 2;
					break;
				case 3://MPG_MD_MONO
					cc = 1;
					break;
			}

			BufferUtils.intToByteArray(cc,wfex,off,2,true);
			off+=2;
			
			BufferUtils.intToByteArray(freq,wfex,off,4,true);
			off+=4;

			// The average byte rate field is left at 0, and the following fields get a block align
			// of 1 and zero for the last two fields.
			BufferUtils.intToByteArray(0,wfex,off,4,true);
			off+=4;

    		wfex[off++] = 1;
    		wfex[off++] = 0;

    		wfex[off++] = 0;
    		wfex[off++] = 0;

    		BufferUtils.intToByteArray(0,wfex,off,2,true);
    		off+=2;
        }
		
		return wfex;
	}
	
	/**
	 * Reads bits 1 and 2 of the second header byte, so 0xFB gives (0xFB>>1)&3 = 1 and layer 3; a
	 * field value of 0 gives 4. Returns -1 when fewer than two bytes are available.
	 */
	public static int getLayer(byte[] data, int offset, int length)
	{
		int layer = -1;
		if (length >= 2)
		{
			layer = 4 - ((data[offset+1]>>1)&3);
		}
		return layer;
	}
}
