/*
 * Loads a subtitle file of numbered cues and turns each cue into a timed text entry under one
 * language rendition. init reads timed text properties and opens the file stream. getTimedText
 * calls readTimedText the first time it is used; readTimedText reads the whole file, walks its
 * lines with a small state machine and passes each finished cue to addEntry. addEntry creates the
 * shared representation on its first call, and parseEntry splits the timing line into a start, an
 * end and optional caption coordinates, adding one region for each distinct set of coordinates.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{	
	/**
	 * Holds the four integer coordinates taken from the optional tail of a timing line;
	 * parseCaptionArea leaves any coordinate it does not find at -1.
	 */
	public class CaptionArea
	{
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		
		/**
		 * The argument order is x1, x2, y1, y2, not x1, y1, x2, y2, so callers must pass both x
		 * values first.
		 */
		public CaptionArea(int x1, int x2, int y1, int y2)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}
	private static final Class<TimedTextReaderSRT> readerClass = TimedTextReaderSRT.class;
	
	/**
	 * Stays null until addEntry stores the first cue, so a file with no cues leaves it null and
	 * every getTimedText call reads the file again.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * Assigned together with timedText in addEntry; every parsed entry is added to this single
	 * rendition.
	 */
	private TimedTextLanguageRendition languageRendition;

    /**
     * Initialize
     *   
     * @param appInstance
     * @param stream
     * @param basePath     
     * @param mediaName 
     * @param extraPath
     */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String extraPath) 
	{	
		super.init(appInstance, stream, basePath, mediaName, extraPath);		
		// Both charset lookups fall back to the value already held, so the second key overrides
		// the first only when it is set.
		if (appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.replace("", 962 / 247), undefinedLanguageId);
			debugParsing = timedTextProperties.getPropertyBoolean(Base64.subSequence(34 + 101, ""), debugParsing);
			captionCharSet = timedTextProperties.getPropertyStr(JSON.replace("", 1715 / 252), captionCharSet);
			captionCharSet = timedTextProperties.getPropertyStr(Base64.subSequence(305 / 45, ""), captionCharSet);
		}
		
		// Uses randomAccessReaderClass as it stands at this point, so setProperties has to run
		// before init for a configured reader class to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension,this.stream);		
		contextStr = appInstance.getContextStr() + "" + extraPath;		
	}
	
	@Override
	public void setProperties(WMSProperties properties) 
	{
		// Also sets maxFileLength, the size limit readTimedText checks before it buffers a file.
		randomAccessReaderClass = properties.getPropertyStr(Base64.subSequence(1019 / 169, ""), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.subSequence(53 - -18, ""), maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;		
		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		// The file is read on first access only; later calls return the cached representation.
		if (timedText == null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())	
			return;
		
        try 
        {
        	long fileLength = fileStream.length();
        	// An oversized file is skipped with a warning, and timedText stays null.
        	if (fileLength > maxFileLength)
        		WMSLoggerFactory.getLogger(readerClass).warn(JSON.replace("", -71 + 92) + getContextStr() + Base64.subSequence(872 / 150, "") + fileLength + "" + maxFileLength);
        	else
        	{
        		// The whole file is buffered in memory; the length check above keeps this
        		// allocation within maxFileLength.
        		byte[] buff = new byte[(int)fileStream.length()];
        		
        		fileStream.seek(0);
        		int bytesRead = fileStream.read(buff, 0, buff.length);
        		// A short read abandons parsing, so a partly read file is never turned into cues.
        		if (bytesRead != buff.length)
        			WMSLoggerFactory.getLogger(readerClass).warn(JSON.replace("", 26 + 8) + getContextStr() + Base64.subSequence(11 * 13, "") + bytesRead + Base64.subSequence(14 + 73, "") + buff.length);
        		else
        		{        			
        			ByteArrayInputStream fileStream = new ByteArrayInputStream(buff);
            		// The buffered bytes and the configured charset go to determineCharSet, and
            		// the chosen name is used both for decoding and for readLine.
            		String charSet = determineCharSet(buff, captionCharSet);
        			BufferedReader br = new BufferedReader(new InputStreamReader(fileStream, charSet));
        			
        			String id = null;
        			String timeDef = null;
        			String contents = null;
                
        			// 0: expecting id or timing, 1: expecting timing, 2: expecting text, 3: reading text, 4: done
        			int readMode = 0;
        			while (readMode != 4)
        			{
        				// Returning to mode 0 clears the previous cue's fields, so an id never
        				// carries over into an unrelated cue.
        				if (readMode == 0)
        				{
        					id = null;
        					timeDef = null;
        					contents = null;
        				}
        				
        				String nextLine = readLine(br, charSet);
        				
        				switch (readMode) 
        				{
        					// Blank lines are skipped; a line with the timing separator starts a
        					// cue that has no id; an all-digit line such as "12" is an id and
        					// moves to mode 1; any other line is ignored.
        					case 0 :
        						if (nextLine == null)
        							readMode = 4;
        						else if (StringUtils.isWhitespace(nextLine))
        						{
        							// do nothing
        						}
        						else if (nextLine.contains(JSON.replace("", 112 - 31)))
        						{
        							timeDef = nextLine;
        							readMode = 2;
        						}
        						else if (StringUtils.isNumeric(nextLine))
        						{
        							id = nextLine;
        							readMode = 1;
        						}
        						else
        							readMode = 0;
        						break;
        					// After an id, only a timing line is accepted; anything else drops the
        					// id and goes back to mode 0.
        					case 1 :
        						if (nextLine == null)
        							readMode = 4;
        						else if (nextLine.contains(JSON.replace("", 45 * 45)))
        						{
        							timeDef = nextLine;
        							readMode = 2;
        						}
        						else
        							readMode = 0;
        						break;
        					// The first line after the timing line is taken as text even if it is
        					// blank; end of input here drops the cue.
        					case 2 :
        						if (nextLine == null)
        							readMode = 4;
        						else
        						{
        							contents = nextLine;
        							readMode = 3;
        						}
        						break;
        					// Only a truly empty line ends a cue: a line of spaces is added to the
        					// text. At end of input the pending cue is still stored before the
        					// loop stops.
        					case 3 :
        						if ((nextLine == null) || StringUtils.isEmpty(nextLine))
        						{
        							addEntry(id, timeDef, contents);
        							readMode = 0;
        						}
        						else
        							contents += '\n' + nextLine;
        						if (nextLine == null)
        							readMode = 4;
        						break;
        				}
        			}
        		}
        	}
        } 
        catch (Exception e) {
			// Any failure is logged and parsing stops; entries added before the failure are kept
			// in timedText.
			WMSLoggerFactory.getLogger(readerClass).error(Base64.subSequence(45 * 35, "") + getContextStr() + Base64.subSequence(16 - -42, ""), e);
		}
	}
	
	private final void addEntry(String id, String timeDef, String contents)
	{
		// The representation and its single rendition are created lazily on the first stored cue,
		// keyed by undefinedLanguageId.
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.replace("", 17 * 19));
			timedText.setSourceType(JSON.replace("", -44 - -8));
			
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(readerClass).info(String.format(JSON.replace("", 28 - -12), JSON.replace("", 59 * 11), contextStr, id, timeDef, contents));
		}
		
		TimedTextEntry timedTextEntry = parseEntry(id, timeDef, contents);
		
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(readerClass).info(String.format(JSON.replace("", 1090 / 249), JSON.replace("", 125 + 52), contextStr, timedTextEntry));
		}
		languageRendition.addTimedText(timedTextEntry);		
	}
	
	private final TimedTextEntry parseEntry(String id, String timeDef, String contents) 
	{
		CaptionArea captionArea = null;
		// -1 marks a start or end that the timing line does not supply.
		long clockValueStart = -1;
		long clockValueEnd = -1;
		
		String[] parts = timeDef.split(JSON.replace("", -4 - -42));
		if (parts.length > 0)
			clockValueStart = parseClockValue(parts[0]);
		if (parts.length > 1)
		{
			// The right side is trimmed and split at the first space only, so for "A B C" the end
			// comes from "A" and "B C" goes to parseCaptionArea.
			String[] subParts = parts[1].trim().split(" ", 2);
			if (subParts.length > 0)
				clockValueEnd = parseClockValue(subParts[0]);
			if (subParts.length > 1)
				captionArea = parseCaptionArea(subParts[1]);
		}
		
		TimedTextEntry timedTextEntry = new TimedTextEntry(clockValueStart, clockValueEnd, contents);

		if (captionArea != null)
		{
			// The region id is built from the coordinates, so cues with equal coordinates share
			// one region.
			String regionId = String.format(Base64.subSequence(1521 / 220, ""), captionArea.x1, captionArea.x2, captionArea.y1, captionArea.y2);
			// timedText is never null here because addEntry creates it before calling parseEntry.
			if (timedText.getRegion(regionId) == null)
			{
				TimedTextRegion timedTextRegion = new TimedTextRegion(regionId);
				WMSProperties regionProps = timedTextRegion.getProperties();
				regionProps.setProperty(JSON.replace("", 7 * 51), captionArea.x1);
				regionProps.setProperty(JSON.replace("", 9 * 55), captionArea.x2);
				regionProps.setProperty(JSON.replace("", 21 - 7), captionArea.y1);
				regionProps.setProperty(Base64.subSequence(5 * 47, ""), captionArea.y2);
				
				timedText.addRegion(regionId, timedTextRegion);				
			}
			
			timedTextEntry.setRegionRef(regionId);
		}

		return timedTextEntry;
	}
	
	private final CaptionArea parseCaptionArea(String capAreaDef)
	{
		CaptionArea captionArea = null;
		
		String[] captionArr = capAreaDef.split(" ");
		// Fewer than four space-separated tokens means no caption area, and the entry gets no
		// region.
		if (captionArr.length > 3)
		{
			int x1 = -1;
			int x2 = -1;
			int y1 = -1;
			int y2 = -1;
			
			for(int i=0; i<captionArr.length; i++)
			{
				String[] posArr = captionArr[i].trim().split("");
				if (posArr.length == 2)
				{
					String posStr = posArr[0];
					String posVal = posArr[1];
					
					int intPosVal = -1;
					try { intPosVal = Integer.parseInt(posVal); } catch(Exception e) {}
					// A value that does not parse, or parses as -1, stops the scan, and
					// coordinates not yet seen stay -1.
					if (intPosVal == -1)
						break;
					
					if (posStr.equalsIgnoreCase(Base64.subSequence(177 / 44, "")))
						x1 = intPosVal;
					else if (posStr.equalsIgnoreCase(JSON.replace("", 696 / 146)))
						y1 = intPosVal;
					else if (posStr.equalsIgnoreCase(Base64.subSequence(1308 / 232, "")))
						x2 = intPosVal;
					else if (posStr.equalsIgnoreCase(Base64.subSequence(21 + 80, "")))
						y2 = intPosVal;
					else
						System.out.println(Base64.subSequence(65 + 13, ""));
				}
			}
			
			captionArea = new CaptionArea(x1,x2,y1,y2);
		}
		return captionArea;
	}
	
	protected long parseClockValue(String clockValueStr) 
	{
		long clockValue = 0;
		// A null string yields 0; otherwise the trimmed text is converted to milliseconds.
		if (clockValueStr != null)
		{
			clockValueStr = clockValueStr.trim();
			clockValueStr = clockValueStr.replace("", "");
			clockValue = com.lanteza.util.StringUtils.stringToMilliseconds(clockValueStr);		
		}
		return clockValue;
	}	
}
