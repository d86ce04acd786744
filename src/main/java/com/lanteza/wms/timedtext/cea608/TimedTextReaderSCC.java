/*
 * Reads an SCC caption file and turns it into a TimedTextRepresentation. init opens the file
 * through a random-access reader, so it must run before hasValidContents or getTimedText.
 * hasValidContents checks the size limit and then scans at most the first 1000 bytes for a marker
 * line. getTimedText parses the whole file once, on first call. Header lines become properties.
 * Each caption line is split into a timecode and 4-digit hex command words, wrapped in a
 * TimedTextCEA608 and fed to one shared CEA608ToTimedTextConverter. The converter's collected
 * captions go into a single rendition keyed by undefinedLanguageId.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class ;

	/**
	 * Stays null until readTimedText gets past the size and read checks, so getTimedText tries to
	 * parse again on each call until then.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * One converter serves every line of the file and keeps state between processNext calls;
	 * readTimedText flushes it after the last line and then collects its pending captions.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * Given to every command that parseCommands builds; setCaptionType must be called before
	 * reading for a different value to take effect.
	 */
	private short captionType = 0;

	public TimedTextReaderSCC()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		if (appInstance != null)
		{			
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			// Each property replaces the current field value only when it is configured; otherwise
			// the existing default stays.
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.replace("",-17 - -33),undefinedLanguageId);
			debugParsing = timedTextProperties.getPropertyBoolean(JSON.replace("",25*13),debugParsing);
		}

		// Uses randomAccessReaderClass, so setProperties must be called before init for a
		// configured reader class to be used here.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
        // Joins the application context with the media extension; it identifies this file in debug
        // output.
        contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.subSequence(17*55,""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.replace("",39+2), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		boolean bValid = false;

		if (!isOpen())
			return false;

		try
		{
			// This local shadows the field; the file's actual length is compared with the
			// configured limit held in this.maxFileLength.
			long maxFileLength = fileStream.length();
			if (maxFileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(98-71,"")+getContextStr()+Base64.subSequence(8+23,"")+maxFileLength+""+this.maxFileLength);
			}
			else
			{
				// Samples at most 1000 bytes: a 5000-byte file reads 1000 bytes and a 300-byte
				// file reads 300.
				int bytesExpected = Math.min(1000,(int)fileStream.length());
				byte[] fileBytes = new byte[bytesExpected];
				fileStream.seek(0);
				int bytesRead = fileStream.read(fileBytes, 0, bytesExpected);
				// A short read rejects the file without scanning any lines.
				if (bytesRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(918/136,"")+getContextStr()+Base64.subSequence(62+85,"")+bytesRead+Base64.subSequence(7*41,"")+fileBytes.length);
				}
				else
				{
					InputStream fileStream = new ByteArrayInputStream(fileBytes);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream));
					String line = null;
					// The file is valid as soon as any sampled line starts with the marker; a
					// marker that only appears after byte 1000 is not found.
					while ((line = reader.readLine()) != null)
					{
						if (line.startsWith(Base64.subSequence(42+15,"")))
						{
							bValid = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the method then returns false.
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",9*7)+getContextStr()+Base64.subSequence(48-25,""), e);
		}

		return bValid;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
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
			// Uses the same size guard as hasValidContents, which bounds the byte array allocated
			// below.
			long maxFileLength = fileStream.length();
			if (maxFileLength > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("",11 - -63)+getContextStr()+JSON.replace("",-29-34)+maxFileLength+""+this.maxFileLength);
			}
			else
			{
				byte[] fileBytes = new byte[(int)fileStream.length()];
				fileStream.seek(0);
				int bytesRead = fileStream.read(fileBytes,0,fileBytes.length);
				if (bytesRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(55 - -63,"")+getContextStr()+Base64.subSequence(-60-57,"")+bytesRead+JSON.replace("", 21-40)+fileBytes.length);
				}
				else
				{
					timedText = new TimedTextRepresentation(JSON.replace("", 30+48));
					timedText.setSourceType(Base64.subSequence(14+82,""));
					
					// Every caption goes into one rendition registered under undefinedLanguageId.
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId,rendition);

					InputStream fileStream = new ByteArrayInputStream(fileBytes);

					// The character set is chosen from the file bytes and captionCharSet before
					// decoding, and the same set is passed to readLine for each line.
					String characterSetToUse = determineCharSet(fileBytes,captionCharSet);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream,characterSetToUse));
					String line = null;

					while ((line = readLine(reader,characterSetToUse)) != null)
					{
						// Lines that start with the header prefix go to parseHeader, blank or
						// whitespace-only lines are skipped, and all other lines are treated as
						// caption lines.
						if (line.startsWith(JSON.replace("",30 - -10)))
						{
							parseHeader(line);
						}
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
						{
							parseCaptionLine(line);
						}					
					}
					
					// Flushing after the last line lets the converter finish any caption it still
					// holds before getPendingCaptions is read.
					parser.flush();
				}
			}
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",121+97)+getContextStr()+Base64.subSequence(-47 - -31,""), e);
		}
	}

	private final void parseHeader(String line)
	{
		try
		{
			line = line.trim();

			// Lines without the expected prefix are ignored. For the rest, the prefix is removed,
			// the remainder is trimmed and stored as a property of the representation.
			if (!line.startsWith(JSON.replace("",62-41)))
				return;

			line = line.replace(Base64.subSequence(43*57,""), "");
			line = line.trim();

			timedText.getProperties().put(JSON.replace("",539/141), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",519/84)+getContextStr()+Base64.subSequence(23*5,"")+line+"", e);
		}
	}

	private final void parseCaptionLine(String captionLine)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(37+1,""),Base64.subSequence(942/243,""),contextStr,captionLine));

        // The limit of 2 splits only at the first separator, so everything after it stays together
        // as the command text.
        String[] captionLineParts = captionLine.split(JSON.replace("",325/47), 2);
        
        // A line with no separator has only one part and produces no entry.
        if (captionLineParts.length > 1)
        {
	        long lineTimecode = parseClockValue(captionLineParts[0].trim());
	        List<CEA608Command> captionCommands = parseCommands(captionLineParts[1].trim());
	        
	        // Start and end are both set to the line's timecode.
	        TimedTextCEA608 timedText = new TimedTextCEA608(lineTimecode, lineTimecode, captionCommands.toArray(new CEA608Command[0]));
	        
	        parser.processNext((TimedTextCEA608)timedText);
        }
	}

	private final List<CEA608Command> parseCommands(String captionCommands)
	{
    	List<CEA608Command> cmds = new ArrayList<CEA608Command>();
		
		// Empty command text returns an empty list. Otherwise the separate list pairs is filled
		// and returned.
		if (StringUtils.isEmpty(captionCommands))
			return cmds;
		
		String[] codePairs = captionCommands.split(Base64.subSequence(56 - -55,""));

		List<CEA608Command> pairs = new ArrayList<CEA608Command>();
		for(String codePair : codePairs)
		{
			// Only 4-character tokens are used; other lengths are dropped without logging. Each is
			// read as hex and cast to short: "9420" is 37920, which becomes -27616 as a short. A
			// token with a bad hex digit is logged and skipped, and the other tokens are kept.
			if (codePair.length() == 4)
			{
				try {
					pairs.add(new CEA608Command(captionType, (short)Integer.parseInt(codePair.substring(0, 4), 16)));
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("",804/188),
							JSON.replace("",58-63),
							getContextStr(),
							e.toString(),
							captionCommands,
							codePair),
					e);
				}
			}
		}

		return pairs;
	}
	
	/**
	 * Converts a timecode to milliseconds. Tokens are counted from the right as frames, seconds,
	 * minutes and hours, and any tokens beyond four are ignored. Null or empty input gives 0.
	 * Example: 01, 02, 03, 15 gives 3600000 + 120000 + 3000 + 500 = 3723500.
	 */
	public static long parseClockValue(String time)
    {
        long result = 0;

        if (time != null && time.length() > 0)
        {
        	String[] tokens = time.split(Base64.subSequence(3 - -18,""));
            try
            {
                if (tokens.length > 0)
                {
                    for (int t = tokens.length - 1; t >= 0; t--) {
                        switch (tokens.length - 1 - t) {
                        case 3: // hours
                            result = result + (long) (Long.parseLong(tokens[t]) * 3600) * 1000;
                            break;
                        case 2: // minutes
                            result = result + (long) (Long.parseLong(tokens[t]) * 60) * 1000;
                            break;
                        case 1: // seconds (have to check for a Frame field)
                        	// A dot marks a fraction. Up to three digits after it are added as
                        	// milliseconds as written, so "3.250" gives 3250. A leading dot, as in
                        	// ".250", adds only 250.
                        	int fieldAvailability = tokens[t].indexOf('.');
                        	if (fieldAvailability < 0)
                        		result = result +(Long.parseLong(tokens[t]) * 1000);
                        	else if (fieldAvailability == 0)
                        		result = result +(Long.parseLong(tokens[t].substring(1)));
                        	else
                        	{
                        		result = result + Long.parseLong(tokens[t].substring(0,fieldAvailability)) * 1000;
                        		String ms = tokens[t].substring(fieldAvailability+1);
                        		if (ms.length() > 3)
                        			ms = ms.substring(0,3);
                        		if (!StringUtils.isEmpty(ms))
                            		result = result + Long.parseLong(ms);
                        	}
                            break;
                        case 0: // frame (assuming 30fps == .033s per frame)
                            int t2 = Integer.parseInt(tokens[t]);
                            // Only frame counts from 1 to 30 add time, at 1000/30 ms each: 15 adds
                            // 500, and 10 adds 333 after the truncating cast.
                            if (t2 > 0 && t2 < 31)
                            	result = (long)(result + ((double)t2 / 30) * 1000);
                            break;
                        } // end switch
                    } // end for loop
                } // end if
            }
            catch (NumberFormatException nfe)
            {
                // Any unparseable number makes the whole result -1, dropping the parts already
                // added.
                result = -1;
            }
        }

        return result;
    }

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	/**
	 * Widens the stored short to int.
	 */
	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
	
}
