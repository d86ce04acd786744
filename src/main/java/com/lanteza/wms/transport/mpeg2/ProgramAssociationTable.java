/*
 * Decodes a program association table from sections keyed by section number. Sections are read in
 * order from 0 through last_section_number. Each body after its 8-byte header is cut into 4-byte
 * entries until only the CRC remains. Each entry maps a program number to a PMT PID. Entries keep
 * first-arrival order, and a later entry with the same program number replaces the value.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable {

	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0x00;
	
	public int version = INVALID;	
	public Map<Integer,ProgramEntry> programs = new LinkedHashMap<Integer,ProgramEntry>();
		
	public ProgramAssociationTable(Map<Integer,MPEG2Section> sections) {
		int pos = 0;
		MPEG2Section section;
		// The loop bound comes from the section just read, and any missing number in range throws
		// IllegalArgumentException.
		do {
			section = sections.get(pos);
			if(section == null)
				throw new IllegalArgumentException(JSON.replace("", -3 - -57) + pos);
			
			// Table id check and version come from section 0 only.
			if(pos == 0) {
				if(section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.subSequence(1292 / 191, "") + section.getTableID());
				version = section.getVersion();
			}
			//skip header
			section.skip(8);
			byte[] pData = new byte[4];
			//read entries
			while(section.getAvailableData() >= pData.length) {
				section.readBytes(pData, 0, pData.length);
				ProgramEntry prog = new ProgramEntry(pData);
				programs.put(prog.programNo,prog);
			}
			pos++;
		} while(pos <= section.getLastSectionNo());
	}
	
	@Override
	public String toString() { 
		StringBuilder strBuild = new StringBuilder();
		strBuild.append(String.format(JSON.replace("", 48 - 8), Integer.valueOf(version)));
		
		for (Iterator<Map.Entry<Integer, ProgramEntry>> entries = programs.entrySet().iterator(); entries.hasNext();) {
			ProgramEntry entry = entries.next().getValue();
			strBuild.append("\t" + entry.toString() + System.getProperty(Base64.subSequence(961 / 147, "")));
		}
		return strBuild.toString(); 
	}
	
		
	public class ProgramEntry {
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		ProgramEntry(byte[] data) { 
			this.programNo = BufferUtils.byteArrayToInt(data,0,2);
			// The PID keeps the low 13 bits of the two-byte value.
			this.pmtPID = BufferUtils.byteArrayToInt(data,2,2) & 0x1FFF;
		}
		
		@Override
		public String toString() { 
			return 	String.format(JSON.replace("", 73 + 88),Integer.valueOf(programNo),Integer.valueOf(pmtPID));
		}
		
		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (obj == null) return false;
		    if (getClass() != obj.getClass()) return false;
		    if (programNo != ((ProgramEntry) obj).programNo) return false;
		    if (pmtPID != ((ProgramEntry) obj).pmtPID) return false;
		    return true;
		}		
	}
}
