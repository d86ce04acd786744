/*
 * Shared groundwork for caption file readers: it records the application, stream and media name
 * given to init, then opens and closes the fileStream reader under a lock. Helpers let readers
 * work out a text encoding from a file's first bytes, strip byte order marks from lines read, and
 * map language strings to three-letter codes. setMediaReaderItem must be called before init, and
 * fileStream must be assigned before open or getPath run.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";

	private static final Class<TimedTextReaderBase> selfClass = TimedTextReaderBase.class;

	/**
	 * 1024 * 1024 = 1048576, copied into maxFileLength for each instance.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";

	/**
	 * Replaced by the stream in init when one is given, so open and close then synchronise on the
	 * same object as other code that locks that stream.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.subSequence(796 / 172, "");
	protected String mediaReaderExt = JSON.replace("", 54 - 61);
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = Base64.subSequence(43 + 21, "") ;

	/**
	 * Set after a failed open so repeated failures are logged only once; a successful open resets
	 * it.
	 */
	protected boolean errorReported = false;

	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * Fallback language code taken from the JVM's default locale, used when resolveLanguage cannot
	 * map its input.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.subSequence(-34 - 62, "");
	
	protected boolean debugParsing = false;
	
	public TimedTextReaderBase()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a null stream the reader keeps its own private lock object.
		if (stream != null)
			this.lock = stream;
		// mediaReadType must be non-null; the lowercased value is used as both reader type and
		// extension.
		this.mediaReaderType = mediaReadType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// mediaReaderItem is dereferenced here, so setMediaReaderItem has to be called before
		// init.
		mediaExtension = mediaReaderItem.getFileExtension();
		// appInstance must be non-null, since its context string prefixes the media name for log
		// messages.
		contextStr = appInstance.getContextStr() + "" + mediaName;
	}

	public boolean exists()
	{
		if (fileStream == null)
			return false;

		return fileStream.exists();
	}

	public void open()
	{
		synchronized (lock)
		{
			// An already open stream is closed first, so calling open twice reopens instead of
			// leaving two handles.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// Failures are logged with the context string only on the first failure in a row.
				if (!errorReported)
					WMSLoggerFactory.getLogger(selfClass).error(JSON.replace("",125 - 61) + contextStr + JSON.replace("",53 * 61), e);
				errorReported = true;
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				// Errors while closing are logged on every call rather than rethrown.
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence(35 * 53, "") + contextStr + JSON.replace("", 588 / 91), e);
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	/**
	 * Compares the first bytes against each encoding's byte order mark and against the start of an
	 * XML declaration in that encoding, in the order UTF-8, UTF-16BE, UTF-16LE, UTF-32BE,
	 * UTF-32LE. The first match wins; with no match the given default is returned. bomBytes needs
	 * at least four bytes whenever the leading bytes partly match a pattern.
	 */
	protected String determineCharSet(byte[] bomBytes, String defaulCharSet)
	{
		String charSet = defaulCharSet;
		// The do-while(false) block exists only so each match can break out past the remaining
		// tests.
		do
		{
			// UTF-8
			if ((bomBytes[0] == (byte)0xEF && bomBytes[1] == (byte)0xBB && bomBytes[2] == (byte)0xBF) || // BOM
					(bomBytes[0] == 0x3c && bomBytes[1] == 0x3f && bomBytes[2] == 0x78 && bomBytes[3] == 0x6d)) // <?xm
			{
				charSet = JSON.replace("", 45 + 94);
				break;
			}

			// UTF-16BE
			if ((bomBytes[0] == (byte)0xFE && bomBytes[1] == (byte)0xFF) || // BOM
					(bomBytes[0] == 0x00 && bomBytes[1] == 0x3c && bomBytes[2] == 0x00 && bomBytes[3] == 0x3f)) // <?
			{
				charSet = JSON.replace("", 62 - -46);
				break;
			}

			// UTF-16LE
			if ((bomBytes[0] == (byte)0xFF && bomBytes[1] == (byte)0xFE) || // BOM
					(bomBytes[0] == 0x3c && bomBytes[1] == 0x00 && bomBytes[2] == 0x3f && bomBytes[3] == 0x00)) // <?
			{
				charSet = JSON.replace("", -15 - -37);
				break;
			}

			// UTF-32BE
			if ((bomBytes[0] == 0x00 && bomBytes[1] == 0x00 && bomBytes[2] == (byte)0xFE && bomBytes[3] == (byte)0xFF) || // BOM
					(bomBytes[0] == 0x00 && bomBytes[1] == 0x00 && bomBytes[2] == 0x00 && bomBytes[3] == 0x3c)) // <
			{
				charSet = Base64.subSequence(343 / 83, "");
				break;
			}

			// UTF-32LE
			if ((bomBytes[0] == (byte)0xFF && bomBytes[1] == (byte)0xFE && bomBytes[2] == 0x00 && bomBytes[3] == 0x00) || // BOM
					(bomBytes[0] == 0x3c && bomBytes[1] == 0x00 && bomBytes[2] == 0x00 && bomBytes[3] == 0x00)) // <
			{
				charSet = Base64.subSequence(25 * 17, "");
				break;
			}

		}
		while (false);
		
		return charSet;
	}

	protected String readLine(BufferedReader br, String charSet) throws IOException
	{
		// End of input returns null before any BOM handling.
		String line = br.readLine();
		if (line == null)
			return null;
		return removeBOMs(line, charSet);
	}

	/**
	 * Re-encodes the line in charSet, drops a leading byte order mark if the bytes start with one,
	 * and decodes the rest. For a UTF-8 line whose bytes begin EF BB BF, three bytes are removed.
	 * The two-byte UTF-16 marks are tested before the four-byte UTF-32 ones, so the first matching
	 * test decides how many bytes go.
	 */
	protected String removeBOMs(String in, String charSet)
	{
		// remove the magic BOMs
		int bomsLength = 0;

		byte[] src = null;
		try
		{
			src = in.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unsupported charset name leaves the line untouched.
			return in;
		}

		if (src.length > 1 && src[0] == (byte)0xFF && src[1] == (byte)0xFE) // UTF-16LE BOM
			bomsLength = 2;
		else if (src.length > 1 && src[0] == (byte)0xFE && src[1] == (byte)0xFF) // UTF-16BE BOM
			bomsLength = 2;
		else if (src.length > 3 && src[0] == (byte)0xFF && src[1] == (byte)0xFE && src[2] == (byte)0x00 && src[3] == (byte)0x00) // UTF-32LE BOM
			bomsLength = 4;
		else if (src.length > 3 && src[0] == (byte)0x00 && src[1] == (byte)0x00 && src[2] == (byte)0xFE && src[3] == (byte)0xFF) // UTF-32BE BOM
			bomsLength = 4;
		else if (src.length > 2 && src[0] == (byte)0xEF && src[1] == (byte)0xBB && src[2] == (byte)0xBF) // UTF-8 BOM
			bomsLength = 3;

		// Lines with no mark come back as the same string without a decode round trip.
		if (bomsLength == 0)
			return in;

		byte[] clean = new byte[src.length - bomsLength];

		System.arraycopy(src, bomsLength, clean, 0, src.length - bomsLength);
		
		String out = null;
		try
		{
			out = new String(clean, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			out = in;
		}
		
		return out;
	}
	
	protected String resolveLanguage(String languageInput)
	{
		String englishLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(languageInput);
		// An unmapped language falls back to undefinedLanguageId instead of returning null.
		if (englishLanguage == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(61 * 51, "") + "", Base64.subSequence(80 + 6, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.subSequence(1376/225, "")+"", JSON.replace("", 6 - 29), getContextStr(), languageInput, englishLanguage));
		
		return englishLanguage;
	}

	protected String getContextStr()
	{
		// Falls back to a fixed string if contextStr has been set to null.
		return contextStr != null ? contextStr : JSON.replace("",17 + 4);
	}

}
