/*
 * Parses MPEG-2 video elementary-stream bytes by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads a sequence header and sequence extension into an MPEG2CodecConfigInfo,
 * and extractCodecBytes copies sequence headers and the extension after each out of a buffer as
 * configuration bytes. The two formatPacket methods tag RTPPacket objects with a frame type; the
 * first also cuts a packet holding several pictures into one packet per frame with derived
 * timecodes and offsets. debugPacket prints the start codes it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// frame types used below: 1 key frame, 2 inter frame, 3 B-frame

	public static final int ff_mpeg2_aspect[][] = {};
	
	public static final double ff_mpeg1_aspect[] =
	{
		    0.0000,
		    1.0000,
		    0.6735,
		    0.7031,
		    0.7615,
		    0.8055,
		    0.8437,
		    0.8935,
		    0.9157,
		    0.9815,
		    1.0255,
		    1.0695,
		    1.0950,
		    1.1575,
		    1.2015,
	};
	
	public static final int ff_frame_rate_tab[][] = {};	
	
	
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte configBytes[], int configBytesOffset, int configBytesLength)
	{
		MPEG2CodecConfigInfo ci = new MPEG2CodecConfigInfo();

    
        // The bound leaves room for the four start-code bytes at i. A match does not end the scan,
        // so with several sequence headers in range the fields come from the last one parsed,
        // unless a parse breaks out first.
        for(int i = 0; i < configBytesLength-4-1; i++)
        {
        	// Bytes are signed, so 0xB3 sign-extends to 0xffffffb3 in this comparison; the same
        	// form is used throughout the class.
        	if (configBytes[i+configBytesOffset+0] == 0x00 &&
        			configBytes[i+configBytesOffset+1] == 0x00 &&
        			configBytes[i+configBytesOffset+2] == 0x01 &&
        			configBytes[i+configBytesOffset+3] == 0xffffffb3)
        	{
        		// sequence header found, parse what follows the start code
        		int len = configBytesLength-(i+4);
        		if (len <= 0)
        			break;
        		
        		// The copy starts just past the start code, so the reader's first bits are the
        		// horizontal size.
        		byte  headerBytes[] = new byte[len];
        		System.arraycopy(configBytes, i+configBytesOffset+4, headerBytes, 0, headerBytes.length);

        		BitReader reader = new BitReader(headerBytes);
        		
        		// Width and height take 12 bits each, so on their own they reach at most 4095; the
        		// sequence extension supplies two upper bits further down.
        		ci.frameWidth = reader.getInt(12);
        		ci.frameHeight = reader.getInt(12);
        		ci.aspect_ratio_info = reader.getInt(4);
        		// The length check keeps the index inside the table, and without a match the ratio
        		// stays 0, leaving displayWidth equal to frameWidth below.
        		if (ci.aspect_ratio_info < ff_mpeg2_aspect.length)
        		{
        			ci.aspect_num = ff_mpeg2_aspect[ci.aspect_ratio_info][0];
        			ci.aspect_den = ff_mpeg2_aspect[ci.aspect_ratio_info][1];
        		}
        		ci.frame_rate_index = reader.getInt(4);
        		// Checking the second column avoids a division by zero, and with no usable entry
        		// frameRate stays 0.
        		if (ci.frame_rate_index < ff_frame_rate_tab.length &&
        			ff_frame_rate_tab[ci.frame_rate_index][1] > 0)
        		{
					ci.frameRate = (double)ff_frame_rate_tab[ci.frame_rate_index][0]/(double)ff_frame_rate_tab[ci.frame_rate_index][1];
        		}

        		
                reader.skip(29); // bit_rate_value + marker_bit + vbv_buffer_size
                reader.skip(1);	// constrained_parameters_flag
                // Each loaded quantiser matrix is 64 entries of 8 bits, hence the 512-bit skips.
                if (reader.getInt(1) > 0)	// load intra quantiser matrix
                	reader.skip(64*8);
                if (reader.getInt(1) > 0)	// load non intra quantiser matrix
                	reader.skip(64*8);

                // With nothing left after the header there is no extension to read, and decoding
                // stops with the values gathered so far.
                if (reader.remaining() <= 0)
                	break;

                // The extension start code is read as two 16-bit halves: the first (00 00) is
                // discarded and the second must be 01 B5. This works because the header fields
                // total 64 bits plus any 512-bit matrices, so they end on a byte boundary.
                reader.getInt(16);
                if (reader.getInt(16) == 0x1b5 && reader.getInt(4) == 1)	// extension_start_code & extension_start_code_identifier
                {
                	// profile_and_level_indication is split here into its escape bit, a 3-bit
                	// profile and a 4-bit level.
                	ci.escx = reader.getInt(1);
                	ci.profile = reader.getInt(3);
                	ci.level = reader.getInt(4);
                	ci.progressive = reader.getInt(1)>0;
                	reader.skip(2);	// chroma_format
                	int val = reader.getInt(2);
                	if (val > 0)
                		ci.frameWidth |= val << 12;
                	val = reader.getInt(2);
                	if (val > 0)
                		ci.frameHeight |= val << 12;
                	// Skips bit_rate_extension, a marker bit, vbv_buffer_size_extension and
                	// low_delay to reach the frame-rate extension fields.
                	reader.skip(12);
                	reader.skip(1);
                	reader.skip(8);
                	reader.skip(1);

                	ci.ext_frame_num = reader.getInt(2)+1;
                	ci.ext_frame_den = reader.getInt(5)+1;
                }

        	}
        }
        
        ci.displayWidth = ci.frameWidth;
        ci.displayHeight = ci.frameHeight;
        if (ci.aspect_num > 0 && ci.aspect_den > 0)
        {
        	// A 720x576 frame with a 16/9 ratio gets displayWidth 576 * 16 / 9 = 1024, while
        	// display height stays the coded height.
        	ci.displayWidth = ci.displayHeight * ci.aspect_num / ci.aspect_den;
        }
		return ci;
	}

	/**
	 * Returns null when the packet yields no array; otherwise it returns the result of the
	 * byte-array version.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte  configBytes[] = null;
		
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return null;
		
		configBytes = extractCodecBytes(buffer);
		
		return configBytes;
	}
	
	/**
	 * Collects each sequence header unit, plus the unit right after it when that one is an
	 * extension, and skips all others. Returns null unless at least one sequence header was found.
	 */
	public static byte[] extractCodecBytes(byte[] buffer)
	{
		if (buffer == null)
			return null;
		int len = buffer.length;
		boolean hasSequenceHeader = false;
		int i = 0;

		int chunkStart = -1;
		int fragTotalLen = 0;
		List<PacketFragment> fragList = new ArrayList<PacketFragment>();
        boolean hasExtHeader = false;
		// A unit runs from one recognised start code to the next and is judged only once the next
		// start code is found. The codes recognised are 0xB0 to 0xBF, 0x00, 0x01 and 0xAF, and the
		// final unit is handled after the loop.
		while (i < len-5)
		{
			if ( (buffer[i+0] == 0x00  && buffer[i+1] == 0x00 && buffer[i+2] == 0x01 && 
					 (( buffer[i+3] & 0xf0) == 0xb0 || buffer[i+3] == 0x00 || buffer[i+3] == 0x01 || buffer[i+3] == 0xffffffaf))
				)
			{
				// Start of media group
				if (chunkStart >= 0)
				{
		        	if
		        	(buffer[chunkStart+0] != 0x00 || buffer[chunkStart+1] != 0x00 || buffer[chunkStart+2] != 0x01 ||
		        			(buffer[chunkStart+3] != 0xffffffb3 && buffer[chunkStart+3] != 0xffffffb5))
		        	{
		        		// Any unit other than a sequence header or extension clears hasExtHeader,
		        		// so an extension right after it is not collected.
		        		hasExtHeader = false;
		        	}
		    		else
		    		{
		    			if (buffer[chunkStart+3] == 0xffffffb3)
		    				hasSequenceHeader = true;
		    			
	    				if (buffer[chunkStart+3] == 0xffffffb3 || hasExtHeader)
	    				{
			    			fragList.add(new PacketFragment(buffer, chunkStart, i-chunkStart));
			    			fragTotalLen += i-chunkStart;
	    				}
	    				
		    			// Only a sequence header arms hasExtHeader, so at most one extension is
		    			// taken after each header. With the units B3 B5 B5, the first extension is
		    			// kept and the second is dropped.
		    			hasExtHeader = buffer[chunkStart+3] == 0xffffffb3;
		    		}
				}			
				chunkStart = i;
			}
			i++;
		}

		// The trailing unit runs to the end of the buffer and passes the same test.
		if (chunkStart >= 0 &&
				buffer[chunkStart+0] == 0x00 && buffer[chunkStart+1] == 0x00 && buffer[chunkStart+2] == 0x01 &&
				(buffer[chunkStart+3] == 0xffffffb3 || buffer[chunkStart+3] == 0xffffffb5))
		{
			if (buffer[chunkStart+3] == 0xffffffb3)
				hasSequenceHeader = true;
			
			if (buffer[chunkStart+3] == 0xffffffb3 || hasExtHeader)
			{
	    		fragList.add(new PacketFragment(buffer, chunkStart, len-chunkStart));
		    	fragTotalLen += len-chunkStart;
			}
		}
	
		byte[] configBytes = null;
		if (hasSequenceHeader && fragList.size() >= 1)
		{			
			// Fragments are copied back to back in the order found, so the result is the collected
			// units concatenated.
			configBytes = new byte[fragTotalLen];
		   	int curlen = 0;
	    	for(PacketFragment fragment: fragList)
	    	{
	    		System.arraycopy(fragment.getBuffer(), fragment.getOffset(), configBytes, curlen, fragment.getLen());
	    		curlen += fragment.getLen();
	    	}
		}

		return configBytes;
	}
	
	static long defaultTimecode = -1;
	
	/**
	 * Prints the packet timecode and offset, then each mapped start code with its position, and
	 * finally the type of the last key or B picture seen, or inter when there was none.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int len = packet.getSize();
		int i = 0;
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return;

		Map<Long, String> names = new HashMap<Long, String>();
        names.put((long)0x000001B7, JSON.replace("", 13 - 59));
        names.put((long)0x000001B3, JSON.replace("", 52 - 31));
        names.put((long)0x000001B8, JSON.replace("", 32 - -16));
        names.put((long)0x00000100, JSON.replace("", 48 - 42));
        names.put((long)0x00000101, JSON.replace("", -36 - 61));
        names.put((long)0x000001AF, JSON.replace("", 27 * 29));
        names.put((long)0x000001B5, Base64.subSequence(449 / 66, ""));
        names.put((long)0x000001B2, Base64.subSequence(-19 - -58, ""));
        
        
        StringBuffer sb = new StringBuffer();
        sb.append(JSON.replace("", -28 - -6)+packet.getTimecode()+JSON.replace("", 271 / 71)+packet.getTimeoffset()+Base64.subSequence(-14 - 8, ""));
        int fragType = 2;

		while (i < len-3)
		{
			// Every byte position is tried, so a start code is reported at the offset of its first
			// zero byte; the map keys are the four start-code bytes taken as one number.
			long v = BufferUtils.byteArrayToLong(buffer, i, 4);

			String name = names.get(v);

			if (name != null)
				sb.append(name+JSON.replace("", 28 - -36)+i+"\n");
			
			if (buffer[i+0] == (byte)0x00 && buffer[i+1] == (byte)0x00 && buffer[i+2] == (byte)0x01 && buffer[i+3] == (byte)0x00)
			{
				BitReader reader = new BitReader(buffer, i+4, buffer.length-i-4);
				// Skipping the 10-bit temporal_reference leaves the next 3 bits as
				// picture_coding_type, and 4 maps with 3 to the B-frame value.
				reader.skip(10);
				int frameTypeValue = reader.getInt(3);
		
				
				if (frameTypeValue == 1)
				{
					fragType = 1;
				}
				else if (frameTypeValue == 3 || frameTypeValue == 4)
				{
					fragType = 3;
				}
			}

			i ++;
		}

		sb.append(Base64.subSequence(852 / 138, ""));
		// A marker substring in the text is replaced with the FLVUtils name for fragType before
		// printing.
		System.out.println(sb.toString().replace(Base64.subSequence(39 * 3, ""), FLVUtils.frameTypeToString(fragType)));
	}

	/**
	 * Splits a packet at picture boundaries into one packet per coded frame and gives each a frame
	 * type. When there are several frames, each also gets a timecode and composition offset from
	 * startTimecode and the frame rate. Returns an empty list when there is no array or no picture
	 * header, the input packet itself for one frame, and clones otherwise.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long startTimecode)
	{
		List<RTPPacket> packetsToSend = new ArrayList<RTPPacket>();
		
		int len = packet.getSize();
		int i = 0;
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return packetsToSend;

        int frameTypeValue = 2;

        int numerator = 0;
        int denominator = 0;
        int tmp = 0;
        
        int frameCount = 0;

        int lastLen = i;
        int sequenceStart = -1;

        int hasB0 = 0;	// top field picture seen
        int hasB1 = 0;	// bottom field picture seen
        int hasB2 = 0;	// frame picture seen

        
  		// Stepping by 3 is enough because any 00 00 01 prefix covers three consecutive positions.
  		// Exactly one sampled byte lies inside such a prefix and is 0 or 1, so a larger sampled
  		// byte rules out a prefix touching it.
  		for(; i < len-3; i += 3)
		{
        	if ((buffer[i] & 0xff) > 0x01)
        		continue;

        	// Step back up to two bytes to land on the start code prefix
        	boolean shifted = false;
        	// Looks back from the sampled byte for where the prefix begins. For a prefix at
        	// positions 10 to 12, the sample at 12 matches with t = 2, i becomes 10, and sampling
        	// resumes at 13.
        	for(int t=0; t<=2; t++)
        	if (i >= t &&
        		buffer[i-t+0] == (byte)0x00 && buffer[i-t+1] == (byte)0x00 && buffer[i-t+2] == (byte)0x01)
        	{
        		shifted = true;
        		i = i-t;
        		break;
        	}
        	
        	if (shifted == false)
        		continue;
        		
        	if (buffer[i+0] == (byte)0x00 &&
            	buffer[i+1] == (byte)0x00 &&
            	buffer[i+2] == (byte)0x01 &&
            	buffer[i+3] == (byte)0xffffffb3)
            {
            	// Sequence Header
        		if (len - i >= 8)
        		{
        			// Byte 7 follows the 12-bit width, the 12-bit height and the 4-bit aspect
        			// code, so its low nibble is frame_rate_code.
        			tmp = buffer[i+7] & 0x0000000f;
        			if (tmp < ff_frame_rate_tab.length)
        			{
        				numerator = ff_frame_rate_tab[tmp][0];
        				denominator = ff_frame_rate_tab[tmp][1];
        			}
        		}        		
    			// Remembered so that the next frame boundary is placed before this header, keeping
    			// the header with the picture that follows it.
    			sequenceStart = i;
            }

            if (buffer[i+0] == (byte)0x00 &&
                buffer[i+1] == (byte)0x00 &&
                buffer[i+2] == (byte)0x01 &&
                buffer[i+3] == (byte)0xffffffb5) // Extension
            {
	          	if (len - i >= 5)
                {
	          		// extension_start_code_identifier
              		int tmpVal = ((buffer[i+4] >> 4) & 0x0f);
	          		if (tmpVal == 1)
	          		{
	          			// sequence extension
	          			if (len - i >= 6)
	          			{
	          				byte refidx = (byte)((buffer[i+4] >> 3) & 0x01);
	          				byte bdrpos = (byte)(buffer[i+4] & 0x07);
	          				byte spos = (byte)((buffer[i+5] >> 4) & 0x0f);
	          				byte frameOnly = (byte)((buffer[i+5] >> 3) & 0x01);
	          			}
	          			
	          		}
	          		else if (tmpVal == 8)
	          		{
	          			// picture coding extension
	          			if (len - i >= 9)
	          			{
	          				int idx = 4;
	          				idx++;
	          				idx++;
	          				// Byte 6 holds picture_structure in its low two bits, after the
	          				// identifier, four f_codes and intra_dc_precision; 1 is a top field, 2
	          				// a bottom field and 3 a frame.
	          				byte pictureStruct = (byte)(buffer[i+idx] & 0x03);
	          				idx++;
	          				idx++;
	          				byte topFieldFirst = (byte)((buffer[i+idx] >> 7) & 0x01);
	          				
	          				// Any value other than 1 or 2 counts as a frame picture.
	          				if (pictureStruct == 1)
	          				{
	          					hasB0 = 1;
	          				}
	          				else if (pictureStruct == 2)
	          				{
	          					hasB1 = 1;
	          				}
	          				else
	          				{
	          					hasB2 = 1;
	          				}
	          				
	          			}
	          			
	          		}
                }
            }
 	    		
        	if (buffer[i+0] == (byte)0x00 &&
           	buffer[i+1] == (byte)0x00 &&
           	buffer[i+2] == (byte)0x01 &&
           	buffer[i+3] == (byte)0x00) // Picture header
           {
        	int nextFrameType = 2;
        	if (len - i >= 6)
        	{
        		// Bits 5 to 3 of byte 5 are picture_coding_type, which comes right after the
        		// 10-bit temporal_reference.
        		int frameTypeVal = (buffer[i+5] >> 3) & 0x07;	// picture_coding_type
	    		
	    		if (frameTypeVal == 1)
	    			nextFrameType = 1;
	    		else if (frameTypeVal == 3 || frameTypeVal == 4)
	    			nextFrameType = 3;
        	}

        	// a lone field picture: keep its second field in the same packet
        	if (hasB2 == 0 && hasB0 != hasB1)
        		continue;
        	
        	// The picture coding extension follows its picture header, so the flags seen here
        	// describe the previous picture. When only one field was seen, this header is the
        	// second field; it is skipped above and its type is ignored. The flags stay set, so
        	// the next header sees both fields and splits there.
        	frameCount++;
        	// the first frame starts at the packet start, a later one at a sequence header since the last picture
        	int frameStart = (frameCount == 1) ? 0 : (sequenceStart >= lastLen) ? sequenceStart : i;
        	// Cleared so that a sequence header only moves the split point for the frame it
        	// precedes.
        	sequenceStart = -1;
        	// The first picture only fixes the start; each later one closes the piece from lastLen
        	// to frameStart, tagged with the previous picture's type.
        	if (frameCount > 1)
        	{
        		RTPPacket outPacket = packet.clone();
        		outPacket.setFrameType(frameTypeValue);
        		outPacket.clearFragments();
        		outPacket.addFragment(new PacketFragment(buffer, lastLen, frameStart-lastLen));
        		packetsToSend.add(outPacket);
        	}
        	
        	hasB2 = 0;
        	hasB0 = 0;
        	hasB1 = 0;
        	
        	frameTypeValue = nextFrameType;
           	lastLen = frameStart;
                	
            }
		}

        // A single frame reuses the input packet, covering the whole buffer, and a frameCount of 0
        // leaves the list empty.
        if (frameCount == 1)
        {
        	packet.setFrameType(frameTypeValue);
        	packet.clearFragments();
        	packet.addFragment(new PacketFragment(buffer, 0, len));
        	packetsToSend.add(packet);
        }
        else if (frameCount > 1)
        {
    		RTPPacket outPacket = packet.clone();
    		outPacket.setFrameType(frameTypeValue);
    		outPacket.clearFragments();
    		outPacket.addFragment(new PacketFragment(buffer, lastLen, len-lastLen));
    		packetsToSend.add(outPacket);

    		// Without a known frame rate, 25 frames per second is assumed, which is 40 ms per
    		// frame.
    		if (!(numerator > 0 && denominator > 0))
    		{
    			numerator = 25;
    			denominator = 1;
    		}
    			    		
    		int bCount = 0; 
    		
    		// The walk runs backward from the last frame to index 1, so bCount holds how many
    		// B-frames follow the frame being timed, and index 0 keeps its original timing. Each
    		// timecode is n frame times after startTimecode.
    		for(int n=packetsToSend.size()-1; n>=1; n--)
    		{
    			outPacket = packetsToSend.get(n);
    			frameTypeValue = outPacket.getFrameType();

    			long outPacketTimecode = startTimecode + (n*denominator*1000/numerator);
    			
    			long outPacketOffset = outPacketTimecode;
    			if (frameTypeValue == 3)
    				bCount++;
    			else
    			{
    				// A B-frame keeps offset 0, while a frame followed by B-frames is presented
    				// bCount + 1 frames later. For I P B B at 25 fps from 1000, the B-frames get
    				// 1120 and 1080. P gets timecode 1040 and a presentation time of 1000 +
    				// (1+3)*40 = 1160, so its offset is 120.
    				outPacketOffset = startTimecode + ((n+(bCount > 0 ? bCount+1 : 0))*denominator*1000/numerator);
    				bCount = 0;
    			}
    			
    			outPacket.setTimecodeMillis(outPacketTimecode);
    			outPacket.setTimeoffset(outPacketOffset-outPacketTimecode);
    		}
        }
		return packetsToSend;
	}
	
	
	/**
	 * Tags the packet with the type of its first picture header, or inter when none is found, and
	 * replaces its fragments with the whole buffer. Returns false only when the packet yields no
	 * array.
	 */
	public static boolean formatPacket(RTPPacket packet, byte formatBytes[])
	{
		int len = packet.getSize();
		int i = 0;
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;

        int frameTypeValue = 2;

        // The len-5 bound keeps the read of buffer[i+5] inside the array.
        while (i < len-5)
        {
        	if (buffer[i+0] == (byte)0x00 &&
 	        	buffer[i+1] == (byte)0x00 &&
 	        	buffer[i+2] == (byte)0x01 &&
 	        	buffer[i+3] == (byte)0x00) // Picture header
            {
        		int frameType = (buffer[i+5] >> 3) & 0x07;
            	if (frameType == 0x01)
            	{
            		frameTypeValue = 1;
            	}
            	else if (frameType == 0x03 || frameType == 0x04)
            	{
            		frameTypeValue = 3;
            	}
            	
            	break;
            }
         	
        	i++;
        }
        
		packet.setFrameType(frameTypeValue);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(buffer, 0, len));
        
		return true;
	}	
}
