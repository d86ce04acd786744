/*
 * Collects the bytes of one PSI section in a 4096-byte buffer and then hands them back for
 * parsing. The buffer has two modes, tracked by writing. While writing, position counts the stored
 * bytes. The first read-style call (read, readBytes, readInt, skip) flips the buffer, so position
 * becomes the read cursor and limit becomes the stored length. A later write compacts the buffer
 * back into writing mode. Header fields are parsed on demand from the first eight bytes by
 * parseHeader whenever a getter finds its field still -1, and are cached after that.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section {
	private ByteBuffer buffer = null;
	/**
	 * True while the buffer is being filled (position = bytes stored). False after a flip for
	 * reading (limit = bytes stored, position = read cursor).
	 */
	private boolean writing = true;
	
	protected int continuityCounter = -1;

	/**
	 * Byte offsets and masks for the 8-byte section header. The length keeps only the low two bits
	 * of byte 1, hence the 0x03 mask, plus all of byte 2.
	 */
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = 0x03;
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = 0x3E;
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = 0x01;
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;

	/**
	 * Header values cached by parseHeader. A value of -1 means not parsed yet, or too few bytes
	 * were stored to reach that field.
	 */
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	
	private int crcValid = -1;

	/**
	 * Reads up to eight bytes from offset 0 without disturbing the caller's state. In writing mode
	 * the flip exposes bytes 0..n. Afterwards, rewind plus compact copies them back to the start,
	 * resets position to n and limit to capacity. Then the saved position is put back.
	 */
	private final void parseHeader() {
		int pos = buffer.position();
		if(writing)
			buffer.flip();
		else
			buffer.position(0);
		
		// The array holds min(limit, 8) bytes, and the switch enters at that count and falls to
		// the lower fields. With 3 bytes stored, only sectionLength and tableId get set. With 0
		// bytes, nothing is set.
		byte[] sectionHeader = new byte[buffer.limit() > 8 ? 8 : buffer.limit()];
		buffer.get(sectionHeader, 0,sectionHeader.length);
		//switch to fall through in case of incomplete data
		switch(sectionHeader.length) {
			case 8:
				lastSectionNo = sectionHeader[LAST_SECTION_OFFSET] & 0xFF;
			case 7:
				sectionNo = sectionHeader[SECTION_OFFSET] & 0xFF;
			case 6:
				// Version is bits 1–5 of byte 5 and current is bit 0. For example, byte 0xC3 gives
				// version (0xC3 & 0x3E) >> 1 = 1 and current 1.
				version = (sectionHeader[VERSION_OFFSET] & VERSION_MASK) >> 1;
				current = sectionHeader[CURNEXT_OFFSET] & CURNEXT_MASK;
			case 5:
				tableIdExtension = (sectionHeader[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
				tableIdExtension += sectionHeader[TABLE_ID_EXT_OFFSET+1] & 0xFF;
			case 3:
			case 4:
				// Example: bytes 0xB0 0x0D give ((0xB0 & 0x03) << 8) + 0x0D = 13 bytes following
				// the length field.
				sectionLength = (sectionHeader[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
				sectionLength += sectionHeader[LENGTH_OFFSET+1] & 0xFF;
			case 1:
			case 2:
				tableId = sectionHeader[0] & 0xFF;	
		}
		if(writing) {
			buffer.rewind();
			buffer.compact();
		}
		buffer.position(pos);
	}
	
	/**
	 * Takes only the bytes that belong to this section and returns how many it took, so the caller
	 * can pass the rest on. The first call stores 3 bytes so that the length can be parsed, then
	 * fills up to sectionLength + 3. For example, with length 13 and a 184-byte array, it stores 3
	 * + 13 bytes and returns 16.
	 */
	public int write(byte[] data) throws IOException {
		int read = 0;
		if(buffer == null) {
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		// Back from reading: compact moves the unread bytes to the front and drops those already
		// read.
		if(!writing) {
			buffer.compact();
			writing = true;
		}
		if(getSectionLength() == -1) {
			if(data.length >= 3)
				read = 3;					//need to read at least first 3 bytes to determine section length
			else
				read = data.length;
			buffer.put(data, 0, read);
		}
		int available = getSectionLength();         //only read this section
		int required = available + 3;				//data required for this section
		// Once the whole section is stored, further calls take nothing and return 0.
		if(buffer.position() < required) {
			int can_read = required - buffer.position();
			if(can_read > data.length - read)
				can_read = data.length - read;		//limit to the data supplied
			buffer.put(data,read,can_read);
			read += can_read;
		}
		return read;
	}
	
	/**
	 * Needs a prior write, since the buffer is allocated there.
	 */
	public int bytesWritten() { return writing ? buffer.position() : buffer.limit(); }
	/**
	 * A field left at -1 because too few bytes are stored makes its getter reparse on every call.
	 */
	public int getTableID() { if(tableId == -1) parseHeader();  return tableId; }
	public int getSectionLength() { if(sectionLength == -1) parseHeader();  return sectionLength; }
	public int getTableIDExtension() { if(tableIdExtension == -1) parseHeader();  return tableIdExtension; }
	public int getVersion() { if(version == -1) parseHeader();  return version; }
	public boolean isCurrent() { if(current == -1) parseHeader();  return current == 1; }
	public int getSectionNo() { if(sectionNo == -1) parseHeader();  return sectionNo; }
	public int getLastSectionNo() { if(lastSectionNo == -1) parseHeader();  return lastSectionNo; }
	/**
	 * Subtracts the trailing 4-byte CRC. For example, in reading mode with limit 16 and position
	 * 8, this gives 4.
	 */
	public int getAvailableData() { return writing ? buffer.position() - 4 : buffer.limit() - buffer.position() - 4 ; }
	
	public boolean CRCIsValid() {
		//CRC is not checked
		crcValid = 0;
		return true;   
	}
	
	/**
	 * Only moves the read cursor to 0. In writing mode it does nothing, so no stored bytes are
	 * lost.
	 */
	public void rewind() {
		if(!writing)
			buffer.rewind();
	}
	
	/**
	 * Past the end, the underflow is caught and 0 is returned, the same value as a real zero byte.
	 */
	public int read() {
		try {
			if(writing) {
				buffer.flip();
				writing = false;
			}
			return buffer.get() & 0xFF;
		}
		catch(Exception e) {
			return 0;
		}
	}

	/**
	 * ByteBuffer.get copies nothing if fewer than len bytes remain. The call then returns 0 and
	 * the cursor stays where it was.
	 */
	public int readBytes(byte[] data,int offset,int len) {
		try {
			if(writing) {
				buffer.flip();
				writing = false;
			}
			buffer.get(data,offset,len);
			return len;
		}
		catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Big-endian read of size bytes, then masked. For example, 0xE1 0x00 with mask 0x1FFF gives
	 * 0x0100. On underflow it returns 0, but bytes read before the failure stay consumed.
	 */
	public int readInt(int size,int mask) {
		try {
			if(writing) {
				buffer.flip();
				writing = false;
			}
			int ret = 0;
			for(int i=0;i<size;i++) {
				if(i>0)
					ret <<= 8;
				ret |= buffer.get() & 0xFF;
			}
			return (ret & mask);
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * A target beyond the limit throws IllegalArgumentException, which is swallowed, so the
	 * position is unchanged.
	 */
	public void skip(int offset) {
		try {
			if(writing) {
				buffer.flip();
				writing = false;
			}
			buffer.position(buffer.position()+offset);
		}
		catch(Exception e) {
		}
	}

	@Override
	public String toString() {
		// Reads the cached fields directly, so any header value not parsed yet prints as -1.
		return String.format(JSON.replace("", 12 - 5), Integer.valueOf(tableId))
				+ String.format(JSON.replace("", 11 * 9), Integer.valueOf(sectionLength))
				+ String.format(Base64.subSequence(29 * 9, ""), Integer.valueOf(version))
				+ String.format(Base64.subSequence(516 / 82, ""), Integer.valueOf(sectionNo))
				+ String.format(Base64.subSequence(124 - 111, ""), Integer.valueOf(lastSectionNo));
	}		
	
	/**
	 * Dumps sectionLength bytes from offset 0, sixteen per line with padding in front, reading
	 * them through read(). It uses the field itself, so a never-parsed length of -1 gives no byte
	 * lines. Afterwards only the position is restored.
	 */
	public String dumpSection(String padding) {
		int pos = buffer.position();
		StringBuilder dumpString = new StringBuilder();
	    
		dumpString.append(padding + JSON.replace("", 537 / 150));	
		try {
			buffer.position(0);
		    int p = 0;
		    while (p<sectionLength) {
		    	dumpString.append(padding + Base64.subSequence(59 * 27, ""));	    		
		    	for(int i=0;i<16;i++) {		    			
		    		dumpString.append(String.format(Base64.subSequence(930 / 140, ""),Integer.valueOf(read())));
					p++;
		    		if(p>=sectionLength)
		    			break;
				}
		    	dumpString.append("\n");
		    }	    	
		}
		catch(Exception e){	}
		
		dumpString.append("\n");	
		buffer.position(pos);
		
		return dumpString.toString();
	}
}
