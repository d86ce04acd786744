/*
 * Turns timed-text entries into CEA-608 caption command sequences. Each entry's text is split into
 * display lines, encoded character by character through ClosedCaptionCEA608Utils, and packed into
 * two-byte commands between header and trailer control codes. convertTextCaptionsToCEA608 walks
 * the entries in order and adds a clear caption wherever one entry ends before the next starts,
 * plus one after the last entry. init reads color, line width and character set from properties,
 * so it should run before converting. countCommandBytes and buildCommands must pack by the same
 * rules, because the first sizes the array the second fills.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> ownerClass = TimedTextToCEA608Converter.class;
	
	public static final int DEFAULT_COLOR = 0;
	
	/**
	 * Selects the row of every per-channel control-code table, so it must lie within their bounds;
	 * init never changes it, only setChannel does.
	 */
	protected int channel = 0;
	/**
	 * Width passed to the line wrapper in splitIntoLines; init may replace the default of 31 from
	 * properties.
	 */
	protected int charsPerLine = 31;
	protected int color = DEFAULT_COLOR;
	protected String characterSet = Base64.subSequence(23 * 23, "");
	/**
	 * Used for each conversion to reach the virtual host's conversion context; when it is null,
	 * encoding receives a null context.
	 */
	protected ITimedTextContext timedTextReaderContext;

	/**
	 * Stores the context even when it is null, then overrides color, charsPerLine and characterSet
	 * from the timed-text properties, each falling back to its current value; an exception is
	 * logged and keeps any values already read.
	 */
	@Override
	public void init(ITimedTextContext timedTextReaderContext) 
	{
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			if(timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties timedTextProperties = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				color = timedTextProperties.getPropertyInt(JSON.replace("", 39 * 7), color);
				charsPerLine = timedTextProperties.getPropertyInt(Base64.subSequence(88 + 60, ""), charsPerLine);
				characterSet = timedTextProperties.getPropertyStr(JSON.replace("", -53 - -22), characterSet);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(-66 - -29, ""), Base64.subSequence(33 - -45, ""), e.getMessage()), e);
		}
	}
	
	/**
	 * Gets the CEA608 channel index.
	 * 
	 * @return the channel
	 */
	public int getChannel()
	{
		return channel;
	}

	/**
	 * Sets the CEA608 channel index.
	 * 
	 * @param channel the channel to set
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	/**
	 * Gets the maximum number of characters per line in the text captions.
	 * 
	 * @return the charsPerLine
	 */
	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	/**
	 * Sets the maximum number of characters per line in the text captions.
	 * Default is 31.
	 * 
	 * @param charsPerLine the charsPerLine to set
	 */
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	/**
	 * Gets the color of the text captions.
	 * 
	 * @return the color
	 */
	public int getColor()
	{
		return color;
	}

	/**
	 * Sets the color of the text captions.
	 * @see ClosedCaptionCEA608Utils 
	 * 
	 * @param color the color to set
	 */
	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Gets the character set for the converted captions.
	 * 
	 * @return the character set
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * Sets the character set for the converted captions.
	 * 
	 * @param characterSet the charset to set
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/**
	 * Returns an empty list for null or empty input. Entries 0-2000 and 3000-5000 give caption at
	 * 0, clear at 2000, caption at 3000, clear at 5000; entries that touch or overlap get no clear
	 * between them, since lastTime is not below the next start.
	 */
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String mediaName, List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> list = new ArrayList<TimedTextCEA608>();
		if(entries == null || entries.isEmpty())
			return list;
		
		long lastTime = -1;
		for(TimedTextEntry entry : entries)
		{
			if(lastTime != -1 && lastTime < entry.getStartTime())
			{
				list.add(createClearCaption(lastTime));
			}
			
			list.add(convertEntry(getConversionContext(timedTextReaderContext), entry));

			lastTime = entry.getEndTime();
		}
		
		list.add(createClearCaption(lastTime));
		return list;
	}

    /**
     * Walks context, application instance and virtual host, returning null as soon as any link is
     * missing.
     */
    private final CEACaptionConversionContext getConversionContext(ITimedTextContext context)
    {
        if (context == null)
        {
            return null;
        }
        
        IApplicationInstance appInstance = context.getAppInstance();
        if (appInstance == null)
        {
            return null;
        }

        IVHost vHost = appInstance.getVHost();
        if (vHost == null)
        {
            return null;
        }
        
        return vHost.getCEACaptionConversionContext();
    }
	
	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext context, TimedTextEntry entry)
	{
		// split into max number of characters per line
		List<String> lines = splitIntoLines(entry.getText());

		CEA608Command[] commands = buildCommands(context, lines, characterSet, channel, (short)0);
	
		if(ArrayUtils.isEmpty(commands))
			return null;
		
		TimedTextCEA608 timedTextCEA708 = new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
		return timedTextCEA708;
	}

	/**
	 * Splits on HTML breaks first, strips tags from each piece, then wraps each piece to
	 * charsPerLine, so explicit breaks and wrapping both yield lines, kept in order.
	 */
	private final List<String> splitIntoLines(String str)
	{
		List<String> list = new ArrayList<String>();
		List<String> htmlBreakList = TimedTextConversionUtils.breakOnHtmlBreaks(str);
		for(String s : htmlBreakList)
		{
    		s = TimedTextConversionUtils.removeHtml(s);
    		list.addAll(TimedTextConversionUtils.breakTextIntoLines(s, charsPerLine));
		}
		return list;
	}

	/**
	 * Zero-length caption at startTime holding the ENM and EDM codes for the current channel, used
	 * after an entry ends.
	 */
	private final TimedTextCEA608 createClearCaption(long startTime)
	{
		CEA608Command[] commands = new CEA608Command[]
		{
				new CEA608Command((short) 0x00, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]),
				new CEA608Command((short) 0x00, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]),
		};
		return new TimedTextCEA608(startTime, startTime, commands);
	}
	
	/**
	 * Layout: ENM, RCL and a row-0 position code carrying the color; then per line a position
	 * code, a BAS code and the packed character bytes; then EDM and EOC.
	 */
	private final CEA608Command[] buildCommands(CEACaptionConversionContext context, List<String> lines, String characterSet, int channel, short outputType)
	{
		int headerCount = 3;
		int perLineCount = 2;
		int trailerCount = 2;
		int byteCount = countCommandBytes(context, lines, characterSet, channel);
		// Each line adds two positioning commands plus its byte count over two; countCommandBytes
		// rounds each line to an even count, so the division is exact.
		CEA608Command[] commands = new CEA608Command[headerCount + perLineCount * lines.size() + byteCount / 2 + trailerCount];
		int cmdIdx = 0;
		commands[(cmdIdx++)] = new CEA608Command(outputType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[(cmdIdx++)] = new CEA608Command(outputType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[(cmdIdx++)] = new CEA608Command(outputType, ((short)(short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0])));
		int topRowMax = 15;
		// Lines sit at the bottom: two lines give topRow 13, so rows 13 and 14; sixteen or more
		// lines clamp topRow to 0.
		int topRow = topRowMax - lines.size();
		if (topRow < 0) {
			topRow = 0;
		}
		for (int lineIdx = 0; lineIdx < Math.min(lines.size(), 15); lineIdx++)
		{
			// The row code ORs the channel's high-byte table with the color's low-byte table at
			// the same row, masked to 16 bits.
			commands[(cmdIdx++)] = new CEA608Command(outputType, ((short)(0xFFFF & ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][(topRow + lineIdx)] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][(topRow + lineIdx)])));
			commands[(cmdIdx++)] = new CEA608Command(outputType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			
			String line = lines.get(lineIdx);
			int cmdType = 0;
			// two bytes per command: first byte goes to the high byte; a control byte
			// never starts in the low byte, so a half-filled command is padded with 0x80
			for (int i = 0; i < line.length(); i++)
			{
				byte[] charBytes = encodeChar(context, line, i, characterSet, channel);
				for (int j = 0; j < charBytes.length; j++)
				{
					// Example: bytes a, c, d with c below 32 give [a 0x80] then [c d]; bytes a, b,
					// c give [a b] then [c 0x80] after the line-end padding below.
					if ((charBytes[j] & 0xFF) < 32) {
						if (cmdType % 2 > 0)
						{
							commands[cmdIdx].command |= 0x80;
							cmdType++;
							cmdIdx++;
						}
					}
					if (cmdType % 2 <= 0)
					{
						commands[cmdIdx] = new CEA608Command((short) 0x00, (short)charBytes[j]);
						cmdType++;
						commands[cmdIdx].command <<= 8;
					}
					else
					{
						commands[cmdIdx].command |= charBytes[j];
						cmdType++;
						cmdIdx++;
					}
				}
			}
			// Pads a line whose last command holds only a high byte, so the next line starts on a
			// fresh command.
			if (cmdType % 2 > 0)
			{
				commands[cmdIdx].command |= 0x80;
				cmdIdx++;
			}
		}
		commands[(cmdIdx++)] = new CEA608Command(outputType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[(cmdIdx++)] = new CEA608Command(outputType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		return commands;
	}

	/**
	 * Encodes the character at index start with the context, character set and channel; callers
	 * handle the result as any number of bytes.
	 */
	private final byte[] encodeChar(CEACaptionConversionContext conversionContext, String line, int start, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, line, start, characterSet, channel);
	}

	/**
	 * Counts bytes with the same padding rules buildCommands uses when packing. Bytes a, c, d with
	 * c below 32 count 1, then 3 (pad plus c), then 4; a line of a, b, e counts 3, rounded up to
	 * 4.
	 */
	private final int countCommandBytes(CEACaptionConversionContext context, List<String> lines, String characterSet, int channel)
	{
		int cmdByteCount = 0;
		for (String line : lines)
		{
			int lineByteCount = 0;
			for (int charIdx = 0; charIdx < line.length(); charIdx++)
			{
				byte[] charBytes = encodeChar(context, line, charIdx, characterSet, channel);
				for (int byteIdx = 0; byteIdx < charBytes.length; byteIdx++)
				{
					if ((charBytes[byteIdx] & 0xFF) < 32) {
						if (lineByteCount % 2 > 0)
						{
							lineByteCount++;
						}
					}
					lineByteCount++;
				}
			}
			if (lineByteCount % 2 > 0) {
				lineByteCount++;
			}
			cmdByteCount += lineByteCount;
		}
		return cmdByteCount;
	}
}
