/*
 * Turns caption text arriving on a media stream into CEA-608 closed-caption commands carried in
 * H.264 SEI messages. Text arrives either through a registered stream callback, which reads a
 * string from the second parameter, or through the public addClosedCaptionText method. Each stream
 * gets its own handler, created in onStreamCreate with settings read earlier in onAppStart. The
 * handler queues text blocks under a lock, and each H.264 video packet drains that queue, wraps
 * the text into lines, builds a command set and emits a slice of it as an SEI message. Once every
 * set has been sent and the idle time reaches the display limit, the handler sends commands that
 * clear the caption display.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * Per-stream state machine: text blocks are queued by onCallback or addClosedCaptionText, then
	 * turned into command sets and sent out piece by piece by onVideoH264Packet.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		/**
		 * Pending text that has not yet been converted; guarded by lock because it is filled by
		 * the text-receiving methods and drained by the packet listener.
		 */
		private List<CCTextBlock> textBlocks = new ArrayList<CCTextBlock>();
		/**
		 * Converted command sets waiting to be sent; only the head set is being transmitted at any
		 * time, and it stays in the list until its cpos reaches the end.
		 */
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		/**
		 * Cached NAL length-field size, -1 until first needed; it is filled from the codec config
		 * in getPacketFrameType and reused afterwards.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * Time in milliseconds when the last command set finished, or -1 when no clear is pending;
		 * onVideoH264Packet uses it to clear the display after maxDisplayTime.
		 */
		private long idleSinceMillis = -1;

		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		/**
		 * Caps how many two-byte commands go into one SEI message; encodeSeiCommands stores the
		 * count in 5 bits, so values above 31 do not fit.
		 */
		private int commandsPerFrame = 31;
		private int seiPayloadType = 4;

		private int channel = 0;
		private int maxLineLength = 32;
		private int color = 0;
		private String characterSet = JSON.replace("", 11 * 29);
		
		/**
		 * Starts true so the transcode-skip message below is logged once per handler, after which
		 * it is set to false.
		 */
		private boolean loggedTranscodeInfo = true;

		
		// Listener implementation
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Transcoded copies of a stream are ignored unless the module setting allows them, so
			// captions come only from the streams that setting admits.
			if (stream.isTranscodeResult() && !acceptTranscodeResults)
			{
				if (loggedTranscodeInfo)
				{
					getLogger().info(JSON.replace("", -29 - 9)+stream.getContextStr()+JSON.replace("", 53 - 35));
					loggedTranscodeInfo = false;
				}
				return;
			}
			
			CCTextBlock newTextBlock = null;
			
			// Returns null when the parameters lack a usable object, in which case nothing is
			// queued.
			String text = extractCaptionText(params);
			if (text != null)
				newTextBlock = new CCTextBlock(text);
			
			
			if (newTextBlock == null)
				return;
			else
			{
				if (logCaptionText)
					getLogger().info(JSON.replace("", 471 / 68)+stream.getContextStr()+Base64.subSequence(56 - -18, "") +newTextBlock.text);

				// Only appends here; conversion to commands is deferred to the next video packet
				// so that it runs on the packet path.
				synchronized(lock)
				{
					this.textBlocks.add(newTextBlock);
				}
			}				
		}

		// SEI listener implementation
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages)
		{
			// May be null when the stream has no client or vhost; it is passed through to the
			// character conversion unchanged.
			CEACaptionConversionContext context = getConversionContext(stream);
			if (FLVUtils.getVideoCodec(amfPacket) != 7)		// not h.264/AVC, clear input event queue and just return
			{
				// Pending text is discarded rather than kept, so caption text received while video
				// is not H.264 is lost.
				synchronized(this.lock)
				{
					this.textBlocks.clear();
				}
				return;
			}
			
			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);		// remove all existing captions from the SEI messages
			
			List<CCTextBlock> nextTextBlocks = null;

			// Takes a snapshot and empties the queue in one locked step, so text added while
			// conversion runs waits for the next packet instead of being lost or converted twice.
			synchronized(this.lock)
			{
				if (this.textBlocks.size() > 0)
				{
					nextTextBlocks = new ArrayList<CCTextBlock>();
					nextTextBlocks.addAll(this.textBlocks);
					this.textBlocks.clear();				
				}
			}
			
			if (nextTextBlocks != null)
			{
				for(CCTextBlock nextTextBlock : nextTextBlocks)
				{
					// Each text block becomes one complete command set: its HTML breaks and
					// wrapping produce the lines placed on screen.
					CCCommandSet commandSet = buildCommandSet(context, textToLines(nextTextBlock.text), characterSet, channel); 
					if (commandSet == null)
						break;

					synchronized(this.lock)
					{
						this.commandSets.add(commandSet);
					}
				}
			}
			
			// Only the oldest set is worked on; later sets wait until it is fully sent, keeping
			// the caption order the same as the text arrival order.
			CCCommandSet currentCommandSet = null;
			synchronized(this.lock)
			{
				if (this.commandSets.size() > 0)
					currentCommandSet = this.commandSets.get(0);
			}
			
			// check if we have commands that need to be sent out
			long sysmillis = System.currentTimeMillis();
			if (currentCommandSet != null)
			{
				// don't send out commands on disposable frames
				int frameType = getPacketFrameType(stream, amfPacket);
				// Commands are only attached to non-disposable frames; a disposable frame still
				// reaches the empty check below but sends nothing.
				if (frameType != 3)
				{
					idleSinceMillis = -1;
					
					int commandsRemaining = currentCommandSet.ccCommands.length - currentCommandSet.cpos;
					// For example, a 40-command set with commandsPerFrame 31 sends 31 commands on
					// the first frame and the remaining 9 on the next.
					int commandsToSend = commandsRemaining > commandsPerFrame ? commandsPerFrame : commandsRemaining;
					
					byte[] captionSEIData = encodeSeiCommands(currentCommandSet.ccCommands, currentCommandSet.cpos, commandsToSend);
					if (captionSEIData != null)
					{
						// The read position advances only after the SEI payload is built, so a
						// null result would leave the same commands to be retried on the next
						// frame.
						currentCommandSet.cpos += commandsToSend;
						
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, captionSEIData, 0, captionSEIData.length));
					}					
				}
				
				if (currentCommandSet.isEmpty())
				{
					synchronized(this.lock)
					{
						this.commandSets.remove(currentCommandSet);
						
						// The idle timer starts only when the last queued set is finished, so a
						// following caption postpones the display clear.
						if (this.commandSets.size() <= 0)
							idleSinceMillis = sysmillis;				
					}
				}
			}
			
			// when we have no more commands to send out and the maxDisplayTime is > 0, clear the captions from the display window
			if (maxDisplayTime > 0 && idleSinceMillis >= 0)
			{
				// With the default 10000 ms, the clear is sent on the first video packet arriving
				// at least ten seconds after the last set was completed.
				if ((sysmillis-idleSinceMillis) >= maxDisplayTime)
				{
					// Reset first so the clear commands go out once per idle period rather than on
					// every later packet.
					idleSinceMillis = -1;
					
					short[] commandCodes = new short[2];
					commandCodes[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];			// ENM
					commandCodes[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];			// EDM

					byte[] captionSEIData = encodeSeiCommands(commandCodes, 0, commandCodes.length);
					if (captionSEIData != null)
					{
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, captionSEIData, 0, captionSEIData.length));
					}					
				}
			}
		}
		
		/**
		 * Walks stream, client and vhost, returning null as soon as any link is missing.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;
			IClient client = stream.getClient();
			if(client==null)
				return null;
			IVHost vhost = client.getVHost();
			if(vhost==null)
				return null;
			return vhost.getCEACaptionConversionContext();
		}
		
		// public interface
		public void addClosedCaptionText(String text)
		{
			// Unlike onCallback, this path does not check for transcode results or the logging
			// setting; the text is always logged and queued.
			CCTextBlock newTextBlock = new CCTextBlock(text);
			getLogger().info(JSON.replace("", 11 * 33)+newTextBlock.text);
			
			synchronized(this.lock)
			{
				this.textBlocks.add(newTextBlock);
			}				
		}
		
		// private functions
		private final byte[] encodeSeiCommands(short[] captionCommands, int offset, int length)
		{
			// Size is start code, 3 header bytes, 3 bytes per command and 1 trailing marker; for 2
			// commands that is the start code length plus 10 bytes.
			byte[] cea608Data = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3 + (length*3) + 1];
			int cpos = 0;
			// start code
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, cea608Data, cpos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			cpos+=ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			
			// cc_data - 3 bytes
			cea608Data[cpos++] = 3;				// user data type code = CC data
			// The count goes in the low bits next to the flag bits; length must stay within 0 to
			// 31 or it overwrites those flags.
			cea608Data[cpos++] = (byte) (0xc0 | length);		// flags and cc_count (number of cc groups, three bytes for each cc group)
			cea608Data[cpos++] = (byte)0xFF;									// em_data, all bits set

				
			// cc group
			for(int n=0;n<length;n++)
			{
				cea608Data[cpos++] = (byte)0xFC;									// reserved bits, cc_valid and cc_type
				// Each 16-bit command is split into its high and low bytes, and each byte gets a
				// parity bit set by calcParity before it is written.
				cea608Data[cpos++] = ClosedCaptionCEA608Utils.calcParity((byte)((captionCommands[offset+n] >> 8) & 0xFF));
				cea608Data[cpos++] = ClosedCaptionCEA608Utils.calcParity((byte)(captionCommands[offset+n] & 0xFF));
			}

			// trailing marker byte
			cea608Data[cpos++] = (byte)0xFF;
		
			return cea608Data;
		}

		/**
		 * Returns the FLV frame type, refined from the H.264 data for inter frames so disposable
		 * frames can be told apart.
		 */
		private final int getPacketFrameType(IMediaStream stream, AMFPacket amfPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(amfPacket);
			// The H.264 data is read from byte 5 on, after the FLV video tag header, and only when
			// the packet is longer than that header.
			if (frameType == 2 && amfPacket.getSize() > 5)
			{
				byte[] data = amfPacket.getData();
				int start = 5;
				// The NAL length size is looked up once from the codec config at this packet's
				// timecode and then cached for the stream's lifetime.
				if (nalUnitLength < 0)
					this.nalUnitLength = getNalUnitLength(stream, amfPacket.getAbsTimecode());						
				frameType = H264Utils.extractFrameType(data, start, data.length-start, nalUnitLength);
			}
			return frameType;
		}

		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			// Falls back to 4-byte NAL length fields when there is no codec config packet or it
			// cannot be decoded.
			int nalUnitLength = 4;
			
			// get the nal unit length from the codec config
			AMFPacket h264AVCVideoConfig = stream.getVideoCodecConfigPacket(absTimecode);
			if (h264AVCVideoConfig != null)
			{
				byte[] data = h264AVCVideoConfig.getData();
				int size = h264AVCVideoConfig.getSize();
				if (data != null && size > 5)
				{
					H264CodecConfigInfo avcc = H264Utils.decodeAVCC(data, 5);
					if (avcc != null)
						nalUnitLength = avcc.getNALUnitLen();
				}
			}
			
			return nalUnitLength;
		}
		

		private final String extractCaptionText(AMFDataList params)
		{
			// Needs at least two parameters; the caption object is expected at index 1.
			if (params.size() < 2)
				return null;
			
			if (params.getType(1) != 3 && params.getType(1) != 8)
				return null;
			
			return params.getObject(1).getString(Base64.subSequence(85 + 97, ""));			
		}		

		
		
		// helpers
		private final List<String> textToLines(String text)
		{
			List<String> lines = new ArrayList<String>();
			List<String> htmlBreaks = TimedTextConversionUtils.breakOnHtmlBreaks(text);
			for(String nextSubText : htmlBreaks)
			{
				nextSubText = TimedTextConversionUtils.removeHtml(nextSubText);
				lines.addAll(wrapText(nextSubText, maxLineLength));				
			}
			return lines;
		}
		
		/**
		 * Word-wraps at the last whitespace at or before lineLength, or cuts hard when there is
		 * none; for example "hello world" with length 5 finds a space at index 5 and yields
		 * "hello" and "world".
		 */
		private final List<String> wrapText(String text, int lineLength)
		{
			List<String> lines = new ArrayList<String>();
			
			String remainingText = text;
			remainingText = remainingText.trim();
			String line = remainingText;
			// A do-while, so an empty or all-blank text still yields one empty line.
			do
			{
				line = remainingText;
				if (remainingText.length() > lineLength)
				{
					boolean found = false;
					for(int n=lineLength;n>=0;n--)
					{
						// Index lineLength is valid here because the text is longer than
						// lineLength; the space itself is dropped from both halves.
						if (Character.isWhitespace(remainingText.charAt(n)))
						{
							found = true;
							line = remainingText.substring(0, n);
							remainingText = remainingText.substring(n + 1);
							break;
						}
					}

					if (!found)
					{
						line = remainingText.substring(0, lineLength);
						remainingText = remainingText.substring(lineLength);
					}					
				}
				else
					remainingText = "";
					
				lines.add(line.trim());
				remainingText = remainingText.trim();
			}while(remainingText.length() > 0);
			
			return lines;
		}

		private final byte[] convertCharToCea608(CEACaptionConversionContext context, String text, int n, String character_set, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, text, n, character_set, channel);
		}

		/**
		 * Counts caption bytes the same way buildCommandSet packs them, so the command array it
		 * sizes has room: a byte below 0x20 is moved to an even position, and each line is padded
		 * to even length.
		 */
		private final int measureCommandLength(CEACaptionConversionContext context, List<String> lines, String character_set, int channel)
		{
			int commandLength = 0;
			
			for(String nextLine : lines)
			{
				int commands = 0;
				for(int n=0;n<nextLine.length();n++)
				{
					byte[] cea608Bytes = convertCharToCea608(context, nextLine, n, character_set, channel);
					for(int i=0;i<cea608Bytes.length;i++)
					{
						// For example, a line whose single character converts to one printable
						// byte counts 1 and is padded to 2, that is one command.
						if ((cea608Bytes[i] & 0xFF) < 0x20)		// if this is a command changing styles, then make sure the previous command byte is null terminated
						{
							if ((commands % 2) > 0)
								commands++;
						}
						
						commands++;
					}
				}
				
				// Make sure we end on a 16 bit boundary
				if ((commands % 2) > 0)
					commands++;
				
				commandLength += commands;
			}
			
			return commandLength;
		}
		
		
		/**
		 * Builds ENM, RCL and a preamble, then for each line a row preamble, BAS and the packed
		 * character bytes, and ends with EDM and EOC.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext context, List<String> lines, String character_set, int channel)
		{
			CCCommandSet captionCommandSet = new CCCommandSet();
			
			int commandLength = measureCommandLength(context, lines, character_set, channel);
			
			// 3 leading commands, 2 per line for row preamble and BAS, the measured bytes as
			// 16-bit pairs, and 2 closing commands.
			captionCommandSet.ccCommands = new short[3+(lines.size()*2) + (commandLength / 2) + 2];
			
			int cpos = 0;
			
			int positionOffset = 0;
			
			captionCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];	// ENM
			captionCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];	// RCL - resume caption loading 
			// Uses row index 0 because positionOffset is still 0 here; the real rows are chosen
			// per line below.
			captionCommandSet.ccCommands[cpos++] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][positionOffset] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][positionOffset]);
			
			// Bottom-aligns the text: with 2 lines the rows used are indices 13 and 14; lines
			// beyond the fifteenth are not emitted.
			positionOffset = 15 - lines.size();
			if (positionOffset < 0)
				positionOffset = 0;
			
			for (int j = 0; j < Math.min(lines.size(), 15); j++)
			{
				captionCommandSet.ccCommands[cpos++] = (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][positionOffset + j] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][positionOffset + j])); //  Set row position at column 0 with the configured color

				captionCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];	// BAS

				int cmdcount = 0;
				String nextLine = lines.get(j);
				for (int n = 0; n < nextLine.length(); n++)
				{
					// CEA608 commands can only appear on 16 bit boundaries so we need 
					// to track this and add "nulls" to get to the next 16 bit boundary when needed
					byte[] cea608Bytes = convertCharToCea608(context, nextLine, n, character_set, channel);

					for (int i = 0; i < cea608Bytes.length; i++)
					{
						// if this is a command changing styles, then make sure the previous command byte is null terminated
						if ((cea608Bytes[i] & 0xFF) < 0x20)		
						{
							if ((cmdcount % 2) > 0)
							{
								captionCommandSet.ccCommands[cpos] |= 0x80;		// add a null byte terminator
								cmdcount++;
								// get next command
								cpos++;
							}
						}

						// Bytes are packed two per command: an even count puts the byte in the
						// high half, an odd count fills the low half and moves to the next
						// command.
						if ((cmdcount % 2) <= 0)
						{
							captionCommandSet.ccCommands[cpos] = cea608Bytes[i];
							cmdcount++;
							captionCommandSet.ccCommands[cpos] <<= 8;
						}
						else
						{
							captionCommandSet.ccCommands[cpos] |= cea608Bytes[i];
							cmdcount++;
							// get next command
							cpos++;
						}
					}
				}

				// Make sure we end on a 16 bit boundary
				if ((cmdcount % 2) > 0)
				{
					// A line with an odd byte count gets its last command padded so the next
					// line's row preamble starts on a fresh command.
					captionCommandSet.ccCommands[cpos] |= 0x80;		// add a null byte terminator
					// get next command
					cpos++;
				}
			}

			// EDM and EOC come last, so the loaded text replaces what is on screen only after the
			// whole set has been sent.
			captionCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];    // EDM
			captionCommandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];    // EOC

			return captionCommandSet;
		}

		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}
	
	/**
	 * Holds one raw caption text waiting for conversion.
	 */
	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}

	/**
	 * A fully built command sequence plus a read position marking how much has already been sent.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;	

		public boolean isEmpty()
		{
			// True once every command has been sent; a set with zero commands is empty straight
			// away.
			return (cpos >= ccCommands.length);
		}
	}
	
	public final static int DEFAULT_MAXDISPLAYTIME = 10000;
	
	private IApplicationInstance appInstance = null;

	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.replace("", 4 + 70);

	private boolean logCaptionText = false;
	private boolean acceptTranscodeResults = false;
	private boolean removeExistingCaptions = false;

	// Module lifecycle
    public void onAppStart(IApplicationInstance appInstance)
	{
		// Each setting below is read from the timed-text properties first and then from the
		// application properties, so an application value overrides a timed-text value, and both
		// fall back to the field defaults.
		this.appInstance = appInstance;
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.maxDisplayTime = timedTextProps.getPropertyInt(JSON.replace("", 49 * 15), this.maxDisplayTime);
		this.maxDisplayTime = appProps.getPropertyInt(Base64.subSequence(1134 / 195, ""), this.maxDisplayTime);

		this.commandsPerFrame = timedTextProps.getPropertyInt(Base64.subSequence(475 / 71, ""), this.commandsPerFrame);
		this.commandsPerFrame = appProps.getPropertyInt(JSON.replace("", 652 / 151), this.commandsPerFrame);

		this.channel = timedTextProps.getPropertyInt(Base64.subSequence(31 * 63, ""), this.channel);
		this.channel = appProps.getPropertyInt(Base64.subSequence(-70 + 73, ""), this.channel);
	
		this.color = timedTextProps.getPropertyInt(Base64.subSequence(10 + 87, ""), this.color);
		this.color = appProps.getPropertyInt(JSON.replace("", 81 + 81), this.color);

		this.characterSet = timedTextProps.getPropertyStr(JSON.replace("", 31 * 9), this.characterSet);
		this.characterSet = appProps.getPropertyStr(Base64.subSequence(40 - -6, ""), this.characterSet);

		this.logCaptionText = timedTextProps.getPropertyBoolean(Base64.subSequence(-46 - 18, ""), this.logCaptionText);
		this.logCaptionText = appProps.getPropertyBoolean(JSON.replace("", 18 - 27), this.logCaptionText);
		
		this.acceptTranscodeResults = timedTextProps.getPropertyBoolean(JSON.replace("", 253 / 59), this.acceptTranscodeResults);
		this.acceptTranscodeResults = appProps.getPropertyBoolean(Base64.subSequence(386 / 122, ""), this.acceptTranscodeResults);

		this.removeExistingCaptions = timedTextProps.getPropertyBoolean(Base64.subSequence(57 - -45, ""), this.removeExistingCaptions);
		this.removeExistingCaptions = appProps.getPropertyBoolean(Base64.subSequence(61 * 9, ""), this.removeExistingCaptions);
		
		getLogger().info(JSON.replace("", 15 * 25)+appInstance.getContextStr()+JSON.replace("", 49 * 63) + this.logCaptionText);
    }
 
    public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.replace("", 51 * 7)+appInstance.getContextStr()+"");
    }
    
    // MediaStream notifications
    public void onStreamCreate(IMediaStream stream)
    {
    	// Each stream gets its own handler with a copy of the current module settings, so settings
    	// read later by onAppStart do not reach handlers that already exist.
    	ClosedCaptionStreamHandler ccHandler = new ClosedCaptionStreamHandler();
    	
		ccHandler.setMaxDisplayTime(maxDisplayTime);
		ccHandler.setCommandsPerFrame(commandsPerFrame);
		ccHandler.setChannel(channel);
		ccHandler.setColor(color);
		ccHandler.setCharacterSet(characterSet);

		// The handler is kept in the stream properties so that the addClosedCaptionText API can
		// reach it through the stream.
		stream.getProperties().setProperty(JSON.replace("", 33 * 25), ccHandler);
    	// The same handler receives caption callbacks and H.264 SEI notifications, which is how
    	// queued text reaches the packet path.
    	stream.registerCallback(Base64.subSequence(50 - 26, ""), ccHandler);
        stream.addVideoH264SEIListener(ccHandler);
    }
    
    // API
    public void addClosedCaptionText(IMediaStream stream, String text)
    {
    	// Warns and returns when this stream property is unset; a value of any other type is
    	// ignored without a message.
    	Object objCCHandler = stream.getProperties().getProperty(JSON.replace("", 21 * 55));
    	if (objCCHandler == null)
    	{
    		getLogger().warn(JSON.replace("", 1213 / 219)+stream.getContextStr()+Base64.subSequence(90 + 88, ""));
    		return;
    	}
    	
    	if (objCCHandler instanceof ClosedCaptionStreamHandler)
    	{
    		ClosedCaptionStreamHandler ccHandler = (ClosedCaptionStreamHandler) objCCHandler;
    		ccHandler.addClosedCaptionText(text);
    	}
    }
}
