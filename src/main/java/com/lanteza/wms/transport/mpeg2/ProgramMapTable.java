/*
 * Models a program map table: program number, PCR PID, program descriptors, and one StreamInfo per
 * elementary stream. The section-map constructor decodes section 0 only. After the 8-byte header
 * it reads the PCR PID and program-info length, decodes that many descriptor bytes, then reads
 * stream entries while at least 5 bytes precede the CRC. StreamInfo classifies streams by
 * stream_type and, for type 6, by its descriptors. toBin writes a single-section header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable {

	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x1FFFF;
	
	public int programNo = INVALID;
	public int version = INVALID;	
	public int PCR_PID = INVALID;	
	
	/**
	 * Keyed by descriptor tag. get(tag) yields every descriptor with that tag, as the loops below
	 * rely on.
	 */
	public MultiMap<Integer,Descriptor> programDescriptors = new MultiMap<Integer,Descriptor>();
	/**
	 * Keyed by PID in table order; a repeated PID replaces the earlier value.
	 */
	public Map<Integer,StreamInfo> streams = new LinkedHashMap<Integer,StreamInfo>();
	
	/**
	 * Empty table with program number and version 0, for building output.
	 */
	public ProgramMapTable() {
		this.programNo = 0;
		this.version = 0;
	}
	
	public ProgramMapTable(Map<Integer,MPEG2Section> sections) {
		MPEG2Section section = sections.get(0);
		if(section == null)
			throw new IllegalArgumentException(Base64.subSequence(43 * 33, ""));
		
		if(section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(JSON.replace("", -44 - 56) + section.getTableID());
		
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		
		section.skip(8);
		// Masks keep 13 bits for the PCR PID and 12 bits for the program-info length.
		PCR_PID = section.readInt(2,0x1FFF);
		int programDescriptorsLength = section.readInt(2,0xFFF);
		if(programDescriptorsLength > 0) {
			byte[] programDescriptorsData = new byte[programDescriptorsLength];						
			section.readBytes(programDescriptorsData, 0, programDescriptorsData.length);
			ByteBuffer programDescriptorsBuffer = ByteBuffer.wrap(programDescriptorsData);
			// Ends only when decoding has used up all programDescriptorsLength bytes.
			while(programDescriptorsBuffer.hasRemaining()) {
				Descriptor desc = Descriptor.decodeDescriptor(programDescriptorsBuffer);
				programDescriptors.put(desc.tag,desc);
			}
		}
		// 5 is the fixed part of each entry: type (1), PID (2) and info length (2).
		while(section.getAvailableData() >= 5) {
			StreamInfo streamInfo = new StreamInfo(section);
			streams.put(streamInfo.PID,streamInfo);
		}
	}
	
	/**
	 * Writes 10 bytes: table id, two length bytes, program number, version byte, section number 0,
	 * last section number 0, and PCR PID. Byte 1 sets 0x80 and carries bits 8–9 of the length. The
	 * version byte always sets the current bit, so version 3 gives 0x07.
	 */
	public void toBin(ByteBuffer buffer) {
		buffer.put((byte)PMT_TABLE_ID);
		
		int length = binarySize()-2;				//length excludes length bytes
		buffer.put((byte)(0x80 | (((length & 0x300) >> 8) & 0xFF)));
		buffer.put((byte)(length & 0xFF));
		buffer.put((byte)((programNo & 0xFF00)>>8));
		buffer.put((byte)(programNo & 0xFF));
		buffer.put((byte)(0x01 | ((version & 0x1f)<<1)));
		buffer.put((byte)0x00);		//section_number
		buffer.put((byte)0x00);		//last_section_number
		buffer.put((byte)((PCR_PID & 0x1F00) >> 8));		
		buffer.put((byte)(PCR_PID & 0xFF));		
	}

	public int binarySize() {
		return 5;
	}

	@Override
	public String toString() { 
		StringBuilder strBuild = new StringBuilder();
		// Version and PCR PID first, then each stream in map order.
		strBuild.append(String.format(JSON.replace("", 59 * 17), Integer.valueOf(version), Integer.valueOf(PCR_PID)));

		for (Iterator<Map.Entry<Integer, StreamInfo>> entries = streams.entrySet().iterator(); entries.hasNext();) {
			StreamInfo stream = entries.next().getValue();
			strBuild.append("\t" + stream.toString());
		}
		
		return strBuild.toString(); 
	}
		
	public class StreamInfo {
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer,Descriptor> descriptors = new MultiMap<Integer,Descriptor>();
		
		public StreamInfo() {
		}

		public StreamInfo(MPEG2Section section) {
			// Reads in wire order: type byte, 13-bit PID, 12-bit descriptor length, then that many
			// descriptor bytes. Null descriptors are dropped.
			streamType = section.read();
			PID = section.readInt(2,0x1FFF);
			int descriptorsLength = section.readInt(2,0xFFF);
			if(descriptorsLength > 0) {
				byte[] descriptorsdata = new byte[descriptorsLength];						
				section.readBytes(descriptorsdata, 0, descriptorsdata.length);
				
				ByteBuffer descriptorsBuffer = ByteBuffer.wrap(descriptorsdata);
				while(descriptorsBuffer.position() < descriptorsBuffer.capacity()) {
					Descriptor desc = Descriptor.decodeDescriptor(descriptorsBuffer);
					if(desc != null)
						descriptors.put(desc.tag,desc);
				}
			}
		}
		
		private final boolean hasAc3Descriptor() {
			if(descriptors.containsKey(106) || descriptors.containsKey(122))
				return true;
			
			return false;
		}
		
		/**
		 * Types 3, 4, 15, 17, 129 and 135 are audio outright. Type 6 counts only with tag 106 or
		 * 122. All other types give false.
		 */
		public boolean isAudioStreamType() {
			boolean result = false;
			switch (streamType) {
			case 3:
			case 4:
			case 15:
			case 17:
			case 129:
			case 135: {
				result = true;
				break;
			}
			case 6: {
				result = hasAc3Descriptor();
				break;
			}
			}

			return result;
		}
		/**
		 * 3/4 → 2, 15/17 → 10, 129/135 and qualifying 6 → 1. Type 6 without tag 106 or 122, and
		 * any other type, stay -1.
		 */
		public int getAudioCodec() {
			int audioCodec = -1;
			switch (streamType) {
			case 3: {
				audioCodec = 2; 
				break;
			}
			case 4: {
				audioCodec = 2; 
				break;
			}
			case 15: {
				audioCodec = 10;
				break;
			}
			case 17: {
				audioCodec = 10;
				break;
			}
			case 6: {
				if(hasAc3Descriptor())
					audioCodec = 1;
				break;
			}
			case 129: {
				audioCodec = 1;
				break;
			}
			case 135: {
				audioCodec = 1;
				break;
			}
			}
			return audioCodec;
		}

		private final boolean hasHevcRegistration() {
			if(descriptors.containsKey(5)) {
				for (Iterator<Descriptor> i = descriptors.get(5).iterator(); i.hasNext();) {
					// Casts each tag-5 entry to RegistrationDescriptor and stops at the first
					// whose identifier equals REG_IDENTIFICATION_HEVC.
					RegistrationDescriptor regDescriptor = (RegistrationDescriptor)i.next();
					if(regDescriptor.formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
						return true;
				}
			}

			return false;
		}

		
		/**
		 * Types 2, 16, 27, 36 and 128 are video. Type 6 counts only with a matching registration
		 * descriptor.
		 */
		public boolean isVideoStreamType() {
			boolean result = false;
			switch(streamType) {
				case 2:
				case 16:
				case 27:
				case 36:
				case 128: {
					result = true;
					break;
				}
				case 6: {
					result = hasHevcRegistration();
					break;
				}				
			}

			return result;
		}
		
		/**
		 * 2 and 128 → 11, 16 → 10, 27 → 7, 36 and registered type 6 → 12, otherwise -1.
		 */
		public int getVideoCodec() {
			int videoCodec = -1;
			switch(streamType) {
				case 2: {
					videoCodec = 11;
					break;
				}
				case 16: {
					videoCodec = 10;
					break;
				}
				case 27: {
					videoCodec = 7;
					break;
				}
				case 36: {
					videoCodec = 12;
					break;
				}
				case 128: {
					videoCodec = 11;
					break;
				}
				case 6: {
					if(hasHevcRegistration())
						videoCodec = 12;					
				}				
			}
				
			return videoCodec;
		}		
		
		@Override
		public String toString() {
			StringBuilder strBuild = new StringBuilder();
			Iterator<Integer> i = descriptors.keySet().iterator();	
			// The video label is checked first, then audio; otherwise the label is empty.
			strBuild.append(String.format(Base64.subSequence(36 - -25, ""),
						Integer.valueOf(streamType),
						Integer.valueOf(PID),
						isVideoStreamType() ? JSON.replace("", 62 + 8) : (isAudioStreamType() ? Base64.subSequence(59 - -49, "") : ""),
						System.getProperty(Base64.subSequence(46 - 36, ""))));
			while (i.hasNext()) {					
				int tag = i.next();
				for (Iterator<Descriptor> j = descriptors.get(tag).iterator(); j.hasNext();) {
					strBuild.append(Base64.subSequence(31 * 27, "") + j.next().toString());
				}
			}
			return strBuild.toString(); 
		}
		
		/**
		 * 5 fixed bytes plus each descriptor's own binarySize, counting repeated tags one by one.
		 */
		public int binarySize() {
			int dlength = 5;
			Iterator<Integer> i = descriptors.keySet().iterator();	
			while (i.hasNext()) {					
				int tag = i.next();
				for (Iterator<Descriptor> j = descriptors.get(tag).iterator(); j.hasNext();) {
					Descriptor descriptor = j.next();
					dlength += descriptor.binarySize();
				}
			}	
			return dlength;
		}
	}	
}
