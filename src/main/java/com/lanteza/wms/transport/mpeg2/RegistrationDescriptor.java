/*
 * Registration descriptor with tag 5: a 32-bit format identifier followed by optional extra
 * identification bytes. Decoding reads the identifier and, when length exceeds 4, the remaining
 * length - 4 bytes. Encoding writes tag, length, identifier and extras, with the size taken from
 * binarySize.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor {

	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549;
	public static final int REG_IDENTIFICATION_HEVC = 0x48455643;

	public int		formatIdentifier = 0;
	public byte[]	additionalIdentificationData = null;
	
	/**
	 * Fields for a descriptor built in code rather than decoded.
	 */
	public RegistrationDescriptor() {
		tag = 5;
		length = 6;
	}

	public RegistrationDescriptor(ByteBuffer buffer) {
		super(buffer);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer buffer) {
		// Read in the buffer's byte order, big-endian unless changed. For example, length 6 leaves
		// 2 extra bytes.
		formatIdentifier = buffer.getInt();
		if(length > 4) {
			additionalIdentificationData = new byte[length-4];
			buffer.get(additionalIdentificationData,0,length-4);
		}
	}
	
	@Override
	public void toBin(ByteBuffer buffer) {
		buffer.put((byte)5);
		// binarySize includes the tag and length bytes, so with no extras this writes 6 - 2 = 4.
		buffer.put((byte)(binarySize()-2));		//length excludes first 2 bytes
		buffer.putInt(formatIdentifier);
		if(additionalIdentificationData != null)
			buffer.put(additionalIdentificationData);		
	}

	@Override
	public int binarySize() {
		int size = 6;
		if(additionalIdentificationData != null)
			size += additionalIdentificationData.length;
		return size;
	}
	
	@Override
	public String toString() {
		StringBuilder strBuild = new StringBuilder();
		strBuild.append(String.format(JSON.replace("", 29 * 3),getShortClassName(),Integer.valueOf(tag)));
		
	    try {
	    	// Shows the identifier's four bytes as text in the platform charset; the catch falls
	    	// back to hex.
	    	strBuild.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
	    }
	    catch(Exception e) {
	    	strBuild.append(JSON.replace("", 102 + 68) + Integer.toHexString(formatIdentifier));
	    }
	    
	    if(additionalIdentificationData != null)
	    	strBuild.append(DebugUtils.formatBytes(data,0,data.length));
	    
	    strBuild.append(System.getProperty(JSON.replace("", 124 - 13)));
		return strBuild.toString();
	}	
}
