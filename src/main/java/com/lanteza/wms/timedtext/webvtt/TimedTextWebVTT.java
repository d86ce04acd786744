/*
 * A WebVTT cue holding start, end and text, which serialize writes to a byte array and deserialize
 * rebuilds. The layout is a version byte of 1, the start and end as 8-byte longs, then a 4-byte
 * text length followed by the text bytes. A cue with text "Hi" therefore takes 1+8+8+4+2 = 23
 * bytes.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TimedTextWebVTT extends TimedTextEntry 
{
	
	
	
	private final static Class logClass = TimedTextWebVTT.class;
	
	
	public TimedTextWebVTT(long start, long end, String text)
	{
		super(start, end, text);
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.model.TimedTextEntry#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(17 * 35, ""), Long.valueOf(startTime), Long.valueOf(endTime), text);
	}


	public byte[] serialize() 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		writeFields(dos);
		return out.toByteArray();
	}


	/**
	 * Write errors are logged rather than thrown, so serialize can return a partly written array.
	 */
	private final void writeFields(DataOutputStream dos)
	{
		try
		{
			// Version number
			dos.writeByte(1);
			dos.writeLong(getStartTime());
			dos.writeLong(getEndTime());
			writeText(dos, getText());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(25 + 111, ""), e);
		}
	}

	
	private final void writeText(DataOutputStream dos, String outputString)
	{
		try
		{
			// Null and empty text both write length 0, and fromBuffer reads that back as null
			// text. writeBytes keeps only the low eight bits of each char, so the char count
			// written equals the number of bytes that follow.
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

	

	public static TimedTextWebVTT deserialize(byte[] b) 
	{
		return fromBuffer(ByteBuffer.wrap(b));
	}

	
	private static TimedTextWebVTT fromBuffer(ByteBuffer buffer)
	{
		String text = null;
		TimedTextWebVTT ttwv = null;
		try
		{
			// If the buffer is shorter than the header or the stated text length, the error is
			// logged and null is returned.
			buffer.get(); // version - currently not used
			long startTime = buffer.getLong();
			long endTime = buffer.getLong();
			int txtLen = buffer.getInt();
			if (txtLen>0)
			{
				byte[] strBytes = new byte[txtLen];
				buffer.get(strBytes, 0, txtLen);
				// The bytes are decoded with the platform default charset.
				text = new String(strBytes);
			}
			ttwv = new TimedTextWebVTT(startTime, endTime, text);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 55 - 14)+buffer.capacity()+""+buffer.position()+JSON.replace("", 61 * 29), e);
		}
		return ttwv;
	}
}
