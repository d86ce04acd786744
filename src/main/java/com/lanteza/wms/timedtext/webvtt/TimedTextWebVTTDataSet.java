/*
 * Groups WebVTT cues for one language in a map sorted by start time and converts the whole set to
 * and from bytes. serialize writes a version byte, the language id, a cue count and then each cue
 * as a length-prefixed block produced by TimedTextWebVTT.serialize. deserialize reads the same
 * layout back, rebuilding each cue through TimedTextWebVTT.deserialize and add. Mutators and
 * accessors synchronize on the instance.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private static final Object header = Base64.subSequence(51 - 12, "");

	private final static Class logClass = TimedTextWebVTTDataSet.class;

	/**
	 * Keyed by start time, so a cue with the same start as an existing one replaces it, and
	 * iteration yields cues in ascending start order.
	 */
	private SortedMap<Long,TimedTextWebVTT> cues = new TreeMap<Long,TimedTextWebVTT>();
	
	private String languageId = null;
	
	public TimedTextWebVTTDataSet(String languageId, List<TimedTextWebVTT> cues)
	{
		synchronized(this)
		{
			this.languageId = languageId;
			if (cues !=null)
			{
				for (TimedTextWebVTT cue : cues)
				{
					this.cues.put(cue.getStartTime(), cue);
				}
			}
		}
	}
	
	public String getLanguageID()
	{
		return languageId;
	}

	
	
	public synchronized void add(TimedTextWebVTT cue)
	{
		this.cues.put(cue.getStartTime(), cue);
	}
	/**
	 * Returns the live map, not a copy, so callers that iterate it while others may add should
	 * hold the instance lock.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return cues;
	}
	public synchronized boolean isEmpty()
	{
		if (cues == null)
			return true;
		else
			return cues.isEmpty();
	}
	/* (non-Javadoc)
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.replace("", -26 - -22), header, languageId, cues);
	}
	
	
	
	
	public byte[] serialize() 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		writeFields(dos);
		return out.toByteArray();
	}


	private final void writeFields(DataOutputStream dos)
	{
		try
		{
			// Version number
			dos.writeByte(1);
			writeText(dos, getLanguageID());
			
			// Cues are written in ascending start order, so after a round trip the keys and order
			// are the same.
			Collection<TimedTextWebVTT> cuesValues = getTimedTextMap().values();
			dos.writeInt(cuesValues.size());

			for (TimedTextWebVTT cue : cuesValues)
			{
				byte[] b = cue.serialize();
				
				//BYTE ARRAY LENGTH
				dos.writeInt(b.length);

				//BYTE ARRAY
				if (b.length >0)
				{
					dos.write(b);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(header+JSON.replace("", 60 + 55), e);
		}
	}

	
	private final void writeText(DataOutputStream dos, String outputString)
	{
		try
		{
			// As in TimedTextWebVTT, a null or empty id writes length 0 and is read back as null.
			if (outputString !=null && !outputString.isEmpty())
			{
				dos.writeInt(outputString.length());
				dos.writeBytes(outputString);
			}
			else
			{
				dos.writeInt(0);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	

	public static TimedTextWebVTTDataSet deserialize(byte[] b) 
	{
		return fromBuffer(ByteBuffer.wrap(b));
	}

	
	private static TimedTextWebVTTDataSet fromBuffer(ByteBuffer buffer)
	{
		TimedTextWebVTTDataSet ttds = null;
		try
		{			
			buffer.get(); // version - currently not used
			// With language "en" and one cue with text "Hi", the bytes are 1 for the version, 4+2
			// for the id, 4 for the count and 4+23 for the cue, 38 in all.
			int txtLen = buffer.getInt();
			String languageId = null;
			if (txtLen>0)
			{
				byte[] strBytes = new byte[txtLen];
				buffer.get(strBytes, 0, txtLen);
				languageId = new String(strBytes);
			}
			

			ttds = new TimedTextWebVTTDataSet(languageId, null);

			int cueCount = buffer.getInt();
			
			// A failed read, including a truncated buffer or a cue that decodes to null and then
			// fails in add, is logged. The set built so far is then returned, or null if the
			// failure came before the set was created.
			for (int i=0;i<cueCount; i++)
			{
				int cueLen = buffer.getInt();
				byte[] cueData = new byte[cueLen];
				buffer.get(cueData, 0, cueLen);
				TimedTextWebVTT ttwvTimedText = TimedTextWebVTT.deserialize(cueData);
				ttds.add(ttwvTimedText);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(header+JSON.replace("", -64 - 44)+buffer.capacity()+""+buffer.position()+Base64.subSequence(57 * 21, ""), e);
		}
		return ttds;
	}

}
