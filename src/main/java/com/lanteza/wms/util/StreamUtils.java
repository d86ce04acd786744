package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stream types (the vhost's stream type file, under hidden XPaths as MediaReaderUtils reads its file) and the
 * RTMP chunk output of media packets: a message is written as a chunk header (format 0 when the chunk stream
 * is new, changes stream or needs an absolute timecode, else format 1/2 with the timecode delta) and its body
 * cut into chunks of chunkSize with format 3 headers.
 */
public class StreamUtils
{
	/**
	 * Largest 24-bit value. In a header's timestamp field it marks that the real value follows as
	 * 32 bits.
	 */
	public static final long EXTENDED_TIMECODE = 0xFFFFFFL;

	/**
	 * Adds each item that has both a name and a base node to streamTypes under its name. Returns
	 * false on any error; items added before the error stay in streamTypes.
	 */
	public static boolean loadConfigFile(StreamList streamTypes, String url)
	{
		boolean success = false;
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entities are switched off, so the file cannot pull in other files or URLs.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(url);
			if (doc == null)
				return false;

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression itemsXPE = xPath.compile("");
			XPathExpression propertiesXPE = xPath.compile("");

			Element docElement = doc.getDocumentElement();
			XMLUtils.getVersion(docElement);

			NodeList items = (NodeList)itemsXPE.evaluate(docElement, XPathConstants.NODESET);
			if (items != null)
			{
				for (int i = 0; i < items.getLength(); i++)
				{
					Element item = (Element)items.item(i);
					Node nName = XMLUtils.getNodeByTagName(item, "");
					Node nBase = XMLUtils.getNodeByTagName(item, "");
					Node nPlay = XMLUtils.getNodeByTagName(item, "");
					if (nName == null || nBase == null)
						continue;

					String name = XMLUtils.getNodeValue(nName);
					StreamItem streamItem = new StreamItem(name, XMLUtils.getNodeValue(nBase), nPlay == null ? null : XMLUtils.getNodeValue(nPlay));
					Node nDescription = XMLUtils.getNodeByTagName(item, "");
					if (nDescription != null)
						streamItem.setDescription(XMLUtils.getNodeValue(nDescription));

					NodeList properties = (NodeList)propertiesXPE.evaluate(item, XPathConstants.NODESET);
					if (properties != null)
						XMLUtils.loadConfigProperies(properties, streamItem.getProperties());

					streamTypes.put(name, streamItem);
					WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
				}
			}
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: " + url, e);
		}
		return success;
	}

	/**
	 * Goes through the WOWZ session's wrapper when out reports protocol 4 and has a session;
	 * otherwise it writes directly. Returns len, or 0 when len is not positive.
	 */
	private static final int writeBytes(OutputStream out, byte[] buffer, int offset, int len) throws Exception
	{
		if (len <= 0)
			return 0;
		if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
		{
			WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
			if (wowzSession != null)
			{
				wowzSession.wrapWrite(out, buffer, offset, len);
				return len;
			}
		}
		out.write(buffer, offset, len);
		return len;
	}

	/**
	 * Ids below 64 share one byte with the format bits. Ids up to 319 add one byte of id-64.
	 * Larger ids add two little-endian bytes of id-64 after marker 1. Example: id 400 gives 336,
	 * written as 0x50, 0x01.
	 */
	private static final int putBasicHeader(byte[] buffer, int pos, int format, int chunkStreamId)
	{
		if (chunkStreamId < 64)
		{
			buffer[pos++] = (byte)((format << 6) | chunkStreamId);
		}
		else if (chunkStreamId < 320)
		{
			buffer[pos++] = (byte)(format << 6);
			buffer[pos++] = (byte)(chunkStreamId - 64);
		}
		else
		{
			buffer[pos++] = (byte)((format << 6) | 1);
			buffer[pos++] = (byte)((chunkStreamId - 64) & 0xff);
			buffer[pos++] = (byte)(((chunkStreamId - 64) >> 8) & 0xff);
		}
		return pos;
	}

	/**
	 * Big-endian low 24 bits; higher bits are dropped.
	 */
	private static final int put24(byte[] buffer, int pos, long value)
	{
		buffer[pos++] = (byte)((value >> 16) & 0xff);
		buffer[pos++] = (byte)((value >> 8) & 0xff);
		buffer[pos++] = (byte)(value & 0xff);
		return pos;
	}

	/**
	 * Big-endian low 32 bits.
	 */
	private static final int put32(byte[] buffer, int pos, long value)
	{
		buffer[pos++] = (byte)((value >> 24) & 0xff);
		buffer[pos++] = (byte)((value >> 16) & 0xff);
		buffer[pos++] = (byte)((value >> 8) & 0xff);
		buffer[pos++] = (byte)(value & 0xff);
		return pos;
	}

	/**
	 * Writes one RTMP message (header and body chunks) on the chunk stream of amfObj and updates the chunk
	 * stream's state; returns the number of bytes written.
	 */
	public static int writeMessage(OutputStream out, AMFObj amfObj, int type, int src, long absTimecode, boolean forceAbsolute, byte[] data, int offset, int size, int chunkSize)
	{
		int written = 0;
		try
		{
			// Falls back to 128, the RTMP default chunk size.
			if (chunkSize <= 0)
				chunkSize = 128;
			int chunkStreamId = amfObj.getId();
			// Timecodes wrap at 32 bits, so 0x100000005 becomes 5.
			absTimecode &= 0xffffffffL;

			int format = 0;
			long timeField = absTimecode;
			long delta = absTimecode - amfObj.getAbsTimecode();
			// A delta header is used only when this chunk stream has sent before with the same src
			// and time has not gone backwards. After a 32-bit wrap the delta is negative, so an
			// absolute header goes out. Format 2 also needs the same type and size. Example: last
			// 1000, now 1040, same type and size gives format 2 with 40.
			if (!forceAbsolute && !amfObj.isNew() && amfObj.getSrc() == src && delta >= 0)
			{
				timeField = delta;
				format = (amfObj.getType() == type && amfObj.getSize() == size) ? 2 : 1;
			}
			// At 0xFFFFFF or above, the 24-bit field holds 0xFFFFFF and the real value goes in an
			// extra 4-byte field.
			boolean extended = timeField >= EXTENDED_TIMECODE;

			// 18 bytes fits the largest header: 3 basic, 3 time, 3 size, 1 type, 4 src and 4
			// extended time.
			byte[] header = new byte[18];
			int pos = putBasicHeader(header, 0, format, chunkStreamId);
			pos = put24(header, pos, extended ? EXTENDED_TIMECODE : timeField);
			if (format <= 1)
			{
				pos = put24(header, pos, size);
				header[pos++] = (byte)type;
			}
			if (format == 0)
			{
				// The message stream id is written little-endian, unlike the other fields.
				header[pos++] = (byte)(src & 0xff);
				header[pos++] = (byte)((src >> 8) & 0xff);
				header[pos++] = (byte)((src >> 16) & 0xff);
				header[pos++] = (byte)((src >> 24) & 0xff);
			}
			if (extended)
				pos = put32(header, pos, timeField);
			written += writeBytes(out, header, 0, pos);

			// Continuation chunks repeat only the basic header, plus the extended timestamp when
			// the first header carried one.
			byte[] continuation = new byte[8];
			int contLen = putBasicHeader(continuation, 0, 3, chunkStreamId);
			if (extended)
				contLen = put32(continuation, contLen, timeField);

			// A size of 0 writes the header alone. Example: size 300 with chunkSize 128 gives body
			// chunks of 128, 128 and 44, with two continuation headers between them.
			int sent = 0;
			while (sent < size)
			{
				if (sent > 0)
					written += writeBytes(out, continuation, 0, contLen);
				int len = Math.min(chunkSize, size - sent);
				written += writeBytes(out, data, offset + sent, len);
				sent += len;
			}

			// Saved so the next message can use a delta header. The timecode stored is the value
			// as written, either delta or absolute.
			amfObj.setNew(false);
			amfObj.setSrc(src);
			amfObj.setType(type);
			amfObj.setSize(size);
			amfObj.setTimecode(timeField);
			amfObj.setLongTimecode(extended);
			amfObj.setAbsTimecodeLong(absTimecode);
		}
		catch (Exception e)
		{
			// After a write error the chunk stream state stays as before, and the bytes already
			// written are still returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.writeMessage", e);
		}
		return written;
	}

	/**
	 * Writes a message whose header values are {type, size, timecode}: the timecode is absolute when
	 * absoluteTimecode is set, else a delta to the last message on the chunk stream. data may be null for
	 * a zero length message.
	 */
	public static int directOutput(byte[] data, int[] headerValues, boolean absoluteTimecode, int src, OutputStream out, AMFObj amfObj, byte[] chunkBuffer, int chunkSize)
	{
		int type = headerValues[0];
		// headerValues needs at least three entries. The size is capped at data.length.
		int size = data == null ? 0 : Math.min(headerValues[1], data.length);
		long timecode = headerValues[2] & 0xffffffffL;
		// A relative timecode is added to the chunk stream's last absolute timecode. An absolute
		// one also forces a format 0 header.
		long absTimecode = absoluteTimecode ? timecode : amfObj.getAbsTimecode() + timecode;
		return writeMessage(out, amfObj, type, src, absTimecode, absoluteTimecode, data, 0, size, chunkSize);
	}

	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		return packetOutput(out, stream, packet, absTimecode, amfObj, workBuffer, chunkSize, true);
	}

	/**
	 * Writes nothing and returns 0 for a null packet or amfObj. A given stream's src takes
	 * precedence over the packet's.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		if (packet == null || amfObj == null)
			return 0;
		byte[] data = packet.getData();
		// Capped at the data length; null data gives a header-only message.
		int size = data == null ? 0 : Math.min(packet.getSize(), data.length);
		int src = stream == null ? packet.getSrc() : stream.getSrc();
		return writeMessage(out, amfObj, packet.getType(), src, absTimecode, false, data, 0, size, chunkSize);
	}
}
