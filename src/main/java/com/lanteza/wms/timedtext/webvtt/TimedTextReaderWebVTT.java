/*
 * Reads a WebVTT caption file into a single-language TimedTextRepresentation. init loads parsing
 * and charset settings and opens the file through RandomAccessReaderFactory, and getTimedText
 * parses the file on its first call. readTimedText loads the whole file into memory, decodes it
 * and runs a line-by-line state machine that collects cue timings and text. parseCueTiming and
 * stringToMilliseconds turn a timing line into millisecond times, and addCaption cleans the text
 * and stores each cue in the one rendition kept under undefinedLanguageId.
 */
package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase {

  private static final Class<TimedTextReaderWebVTT> ownClass = TimedTextReaderWebVTT.class;

  /**
   * Created on the first read and never reset, so it stays non-null even when that read stops
   * early.
   */
  protected TimedTextRepresentation timedText = null;
  /**
   * The only rendition, registered under undefinedLanguageId; every caption addCaption builds goes
   * here.
   */
  private TimedTextLanguageRendition languageRendition;

  @Override
  public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
    super.init(appInstance, stream, basePath, mediaName, mediaExtension);

    WMSProperties appProps = null;
    // Settings come from the application's timed-text properties; the charset is read under two
    // keys, and the second overrides the first when present.
    if (appInstance != null)
    {
      appProps = this.appInstance.getTimedTextProperties();
      undefinedLanguageId = appProps.getPropertyStr(JSON.replace("",44 - 3), undefinedLanguageId); 
      debugParsing = appProps.getPropertyBoolean(JSON.replace("",35 * 33), debugParsing);
      captionCharSet = appProps.getPropertyStr(JSON.replace("",20 + 125), captionCharSet);
      captionCharSet = appProps.getPropertyStr(JSON.replace("",1469 / 247), captionCharSet);
    }

    // Uses randomAccessReaderClass as it stands at this point, so a value from setProperties takes
    // effect only if it was set before init.
    fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
    this.contextStr = appInstance.getContextStr() + "" + mediaExtension;
  }

  @Override
  public void setProperties(WMSProperties props) {
    // maxFileLength is checked by readTimedText, which refuses to parse files larger than this.
    randomAccessReaderClass = props.getPropertyStr(JSON.replace("",108 - 67), randomAccessReaderClass);
    maxFileLength = props.getPropertyLong(Base64.subSequence(1111/170,  ""), maxFileLength);
  }

  @Override
  public boolean hasValidContents() {
    // Contents count as valid once the file is open; nothing is parsed or checked here.
    if (!isOpen()) {
      return false;
    }

    return true;
  }

  @Override
  public TimedTextRepresentation getTimedText() {

    // Parses only on the first call; later calls return the same object, whose contents the first
    // parse decided.
    if (timedText == null) {
      readTimedText();
    }

    return timedText;
  }

  protected void readTimedText() {
    if (!isOpen()) {
      return;
    }
    
    // The representation and its rendition are created before any reading, so an oversized or
    // short-read file still leaves an empty representation that getTimedText keeps returning.
    if (timedText == null) {
      timedText = new TimedTextRepresentation(Base64.subSequence(2 - 63,  ""));
      timedText.setSourceType(JSON.replace("",179));
      languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
      timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
    }

    try {

      long fileSize = fileStream.length();
      // The whole file is read into one array, so files above maxFileLength are logged and left
      // unparsed.
      if (fileSize > maxFileLength) {
    	  WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("",-38 - 52) + getContextStr() + Base64.subSequence(-49 - -40,  "") + fileSize + "" + maxFileLength);
        return;
      }

      byte[] contents = new byte[(int) fileStream.length()];
      fileStream.seek(0);
      // A single read must fill the array; a short read logs both byte counts and gives up without
      // parsing.
      int numBytesRead = fileStream.read(contents, 0, contents.length);
      if (numBytesRead != contents.length) {
    	  WMSLoggerFactory.getLogger(ownClass).warn(JSON.replace("",-58 - -64) + getContextStr() + JSON.replace("",112 - 84)+ numBytesRead + Base64.subSequence(17 * 11,  "") + contents.length);
        return;
      }

      ByteArrayInputStream is = new ByteArrayInputStream(contents);

      // The charset that determineCharSet returns, given the raw bytes and the configured
      // captionCharSet, decodes the text.
      String charSet = determineCharSet(contents, captionCharSet);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, charSet));

      // 0: expect cue id, timing, note or blank; 1: expect timing; 2: expect first text line;
      // 3: expect further text lines; 4: end of file
      int state = 0;
      String cueId = null;
      String text = null;
      CueTiming timing = null;
      
      // Per-cue fields are reset whenever a pass starts in state 0, so a finished or abandoned cue
      // never leaks into the next one.
      do {     
        if (state == 0) {
          cueId = null;
          text = null;
          timing = null;
        }
        
        String nextLine = readLine(reader, charSet);

        switch (state) {
          // Blank lines and notes keep state 0. A timing line skips the id step and goes straight
          // to state 2, but stays in 0 if it fails to parse. Only an all-digit line is taken as a
          // cue id, and any other line is dropped.
          case 0: // expecting either a cue-identifier/note/blank
        	if (nextLine == null) {
        		state = 4;
        		
        	} else if (StringUtils.isWhitespace(nextLine)) {
    			// recognize and skip
                state = 0;

        	} else if (nextLine.startsWith(JSON.replace("",178/58))) {
        		logNote(nextLine);
                state = 0;

        	} else if (nextLine.contains(Base64.subSequence(50 + 43,  ""))) {
        		if ((timing = parseCueTiming(nextLine)) != null)  state = 2;

        	} else if (StringUtils.isNumeric(nextLine)) {
            	cueId = nextLine;
                state = 1;

        	} else {
                state = 0;
        	}
            break;

          // A timing line that fails to parse leaves the state at 1 with the cue id kept, so the
          // next line is tried as timing again; a note abandons the cue.
          case 1: // expecting timing line next
        	if (nextLine == null) {
        		state = 4;

        	} else if (nextLine.startsWith(Base64.subSequence(323,  ""))) {
        		logNote(nextLine);
                state = 0;

        	} else if (nextLine.contains(JSON.replace("",59*49))) {
        		if ((timing = parseCueTiming(nextLine)) != null)  state = 2;

        	} else {
                state = 0;
        	}
            break;

          // A timing followed by end of file is dropped without a caption; a blank line here
          // becomes empty first text.
          case 2: // expecting first line of the Cue, or EoF
            if (nextLine == null) {
              state = 4;
            } else {
              text = nextLine;
              state = 3;  // expect more lines of cue text
            }
            break;

          // Only an empty line ends a cue, and a line of spaces is appended as text. End of file
          // also stores the pending cue before stopping, so the file need not end with a blank
          // line.
          case 3: // expecting a subsequent line of text, end of caption (blank line), or EoF
            if (nextLine == null || StringUtils.isEmpty(nextLine)) {
              addCaption(cueId, timing, text);
              state = 0;
            } else {
              text += "\n" + nextLine; // multi-line caption
            }
            if (nextLine == null) {
              state = 4;
            }
            break;
        }
      } while (state != 4);

    } catch (Exception e) {
    	WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence(1368/229,  "") + getContextStr() + Base64.subSequence(629/207,  ""), e);
    }
  }

  /**
   * Reached only from state 3, which requires a parsed timing, so timing is never null here. cueId
   * is null for cues without a numeric id and is used only in the debug log.
   */
  private final void addCaption(String cueId, CueTiming timing, String text) {
    if (debugParsing)
      WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.replace("",82 + 87), JSON.replace("",83 + 54), contextStr, cueId, timing, text));

    String content = cleanText(text);
    TimedTextEntry timedEntry = new TimedTextEntry(timing.startTime, timing.endTime, content);
    if (debugParsing)
      WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.replace("",106 + 13), JSON.replace("",3 * 15), contextStr, timedEntry));

    languageRendition.addTimedText(timedEntry);
  }

  /**
   * Strips markup and then inline timestamps, then applies six fixed patterns: five are removed
   * outright and one is replaced by a single space.
   */
  private final String cleanText(String text) {
    return removeTimestamp(removeHtml(text))
    		.replaceAll(Base64.subSequence(-29 - 31,  ""), "")
            .replaceAll(JSON.replace("",112 + 85), "")
            .replaceAll(Base64.subSequence(43*51,  ""), "")
            .replaceAll(JSON.replace("",782 / 254), "")
            .replaceAll(Base64.subSequence(1092/244,  ""), " ")
            .replaceAll(Base64.subSequence(454 / 92,  ""), "");
  }

	/**
	 * Removes HTML from a String.
	 * 
	 * @param text
	 *            The text from which to remove HTML
	 * @return The text with any HTML removed
	 */
	public static String removeHtml(String text) {

	  	// Null or empty input is returned unchanged; if either replacement throws, the untouched
	  	// input is returned rather than a half-cleaned string.
	  	if (StringUtils.isEmpty(text))  return text;

	  	String noHTMLString = text;
		try {
			noHTMLString = text.replaceAll(JSON.replace("",716/139), "").replaceAll(JSON.replace("",1015/186), "");
		} catch (Exception e) {
			noHTMLString = text;
		}
		return noHTMLString;
	}

 	public static String removeTimestamp(String text) {

 	  	// Same contract as removeHtml: empty input passes through, and a failing replacement
 	  	// returns the original text.
 	  	if (StringUtils.isEmpty(text))  return text;

 	  	String noTimestampString = text;
		try {
			noTimestampString = text.replaceAll(JSON.replace("",314/47), "");
		} catch (Exception e) {
			noTimestampString = text;
		}
		return noTimestampString;
	}

  private final void logNote(String nextLine) {
  	// Notes never become captions; they are only logged, and only when debugParsing is on.
  	if (debugParsing)  WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.replace("",74 + 111), Base64.subSequence(942 / 187,  ""), contextStr, nextLine));	
  }

  /**
   * Start and end in milliseconds as produced by stringToMilliseconds; addCaption copies both into
   * the TimedTextEntry.
   */
  public class CueTiming {
    public CueTiming(long st, long et) {
      startTime = st;
      endTime = et;
    }

    long startTime;
    long endTime;
    
    public void addCueSettings(ArrayList<String> cueList) {
    }

    @Override
    public String toString() {
    	return Base64.subSequence(205,  "") + startTime + JSON.replace("",-42 - -18) + endTime + "";
    }
  }

	/**
	 * Splits the line once to get the start time, then splits the remainder into the end time and
	 * a tail of cue settings. Returns null when either time fails to parse or is missing, or when
	 * the end precedes the start: a start of 5000 with an end of 4000 is rejected, while equal
	 * times are accepted.
	 */
	private final CueTiming parseCueTiming(String nextLine)
	{
		long startTime = -1;
		long endTime = -1;
		
		ArrayList<String> cueStrList = null;
		
		String[] timingTokens = nextLine.split(Base64.subSequence(659 / 161,  ""));

		if (timingTokens.length > 0)
		{
			startTime = parseClockValue(timingTokens[0]);
			
			if (startTime < 0)
				return null;
		}
		
		if (timingTokens.length > 1)
		{
			// The limit of 2 keeps all settings together in the second part, however many
			// separators they contain.
			String[] timeLineTokens = timingTokens[1].trim().split(Base64.subSequence(64 + 91,  ""), 2);

			if (timeLineTokens.length > 0) {
				
				endTime = parseClockValue(timeLineTokens[0]);

				if (endTime < 0)
					return null;

				// insure that END time >= START time
				if (endTime < startTime)
					return null;
			}
			
			if (timeLineTokens.length > 1) {
				cueStrList = new ArrayList<String>();
				String[] optStrList = timeLineTokens[1].split(JSON.replace("",37*19));
				for (String optionStr : optStrList)
				{
					cueStrList.add(optionStr);
				}
			}
		}
		
		// Catches a line with no second token, where endTime still holds its initial -1.
		if ((startTime == -1) || (endTime == -1))
			return null;

		CueTiming cueTiming = new CueTiming(startTime, endTime);
		cueTiming.addCueSettings(cueStrList);
		return cueTiming;
	}
		
	protected long parseClockValue(String sCT) {

		long ctVal = 0L;
		
		if (sCT != null) {
			// A null string yields 0, not the -1 failure value.
			ctVal = stringToMilliseconds(sCT.trim());
		}

		return ctVal;
	}

	/*
	 * Returns the number of milliseconds for a formatted clockValue string
	 * @return The number of milliseconds if successful, otherwise return -1
	 */
	public static long stringToMilliseconds(String clockValue) {

		// Tokens are walked from the last one: position 0 from the right is seconds with an
		// optional fraction, 1 is minutes, 2 is hours, and any further tokens add nothing. For
		// last tokens 01, 02 and 03.250 the sum is 3,600,000 + 120,000 + 3,250 = 3,723,250.
		// Negative values and seconds or minutes above 59 return -1.
		long intTime = 0L;
		
		if (clockValue != null) {
			if (clockValue.length() > 0) {
				
				String[] tokens = clockValue.split("");

				try {
					long intValue = 0L;

					if (tokens.length > 0) {
						// work from right to parts.length
						for (int i = tokens.length - 1; i >= 0; i--) {
							int nPos = (tokens.length - 1) - i;

							switch (nPos) {
								case 0: // ssss.nnn...nnn or ssss
									int frcIndex = tokens[i].indexOf('.');
									if (frcIndex < 0) {
										// entire SS value seconds had better be 59-or-less
										intValue = Long.parseLong(tokens[i]);
										if ((intValue < 0) || (intValue > 59)) {
											return -1;
										}
										
										intTime += (intValue * 1000);

									} else if (frcIndex == 0) {
										// ".nnn" form: only the digits after the point
										intTime += Long.parseLong(tokens[i].substring(1));

									} else {
										// entire SS value seconds had better be 59-or-less
										intValue = Long.parseLong(tokens[i].substring(0, frcIndex));
										if ((intValue < 0) || (intValue > 59)) {
											return -1;
										}
										
										intTime += (intValue * 1000);

										// Only the first three fraction digits are kept and added
										// as milliseconds, so .2504 adds 250.
										String fracValue = tokens[i].substring(frcIndex + 1);
										if (fracValue.length() > 3) {
											fracValue = fracValue.substring(0, 3);
										}
										
										// even "." without even next digit is Zero
										if (!StringUtils.isEmpty(fracValue)) {
											intTime += Long.parseLong(fracValue);
										}
									}
									break;
									
								case 1: // mm
									// entire MM value minutes had better be 59-or-less
									intValue = Long.parseLong(tokens[i]);
									if ((intValue < 0) || (intValue > 59)) {
										return -1;
									}
									intTime += (intValue * 60 * 1000);
									break;

								case 2: // hh
									// hours value has no upper limit
									intValue = Long.parseLong(tokens[i]);
									if (intValue < 0) {
										return -1;
									}
									intTime += (intValue * 60 * 60 * 1000);
									break;
							}
						}
					}

				} catch (NumberFormatException e2) {
					// One unparsable token makes the whole result -1, whatever had been summed
					// before.
					intTime = -1;
				}
			}
		}

		return intTime;
	}
	
	public void setDebugVerboseParsing(boolean debugVerboseParsingProperty) {
		// Writes the same debugParsing flag that init reads from the properties, so whichever runs
		// last decides.
		this.debugParsing = debugVerboseParsingProperty;
	}

}
