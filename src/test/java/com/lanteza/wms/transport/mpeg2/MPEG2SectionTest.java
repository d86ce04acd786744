package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * PSI sections as MPEG-TS in rebuilds them: a section written in pieces takes only its own bytes,
 * its header is read as soon as it is in, and a PAT is read off the complete section.
 */
public class MPEG2SectionTest
{
	static byte[] patSection(int version, int[][] programs)
	{
		int sectionLength = 5 + 4 * programs.length + 4;
		byte[] s = new byte[3 + sectionLength];
		s[0] = 0;
		s[1] = (byte)(0xb0 | (sectionLength >> 8));
		s[2] = (byte)sectionLength;
		s[3] = 0;
		s[4] = 1;
		s[5] = (byte)(0xc1 | (version << 1));
		s[6] = 0;
		s[7] = 0;
		for (int i = 0; i < programs.length; i++)
		{
			s[8 + 4 * i] = (byte)(programs[i][0] >> 8);
			s[9 + 4 * i] = (byte)programs[i][0];
			s[10 + 4 * i] = (byte)(0xe0 | (programs[i][1] >> 8));
			s[11 + 4 * i] = (byte)programs[i][1];
		}
		return s;
	}

	@Test
	public void sectionWrittenInPiecesThenReadAsPAT() throws Exception
	{
		byte[] pat = patSection(3, new int[][]{{1, 0x1000}, {2, 0x1100}});
		byte[] more = new byte[pat.length + 10];
		System.arraycopy(pat, 0, more, 0, pat.length);

		MPEG2Section section = new MPEG2Section();
		byte[] first = new byte[2];
		System.arraycopy(more, 0, first, 0, 2);
		assertEquals(2, section.write(first));
		assertEquals(-1, section.getSectionLength());

		byte[] rest = new byte[more.length - 2];
		System.arraycopy(more, 2, rest, 0, rest.length);
		// only the bytes of this section are taken, not the 10 after it
		assertEquals(pat.length - 2, section.write(rest));
		assertEquals(pat.length, section.bytesWritten());
		assertEquals(0, section.getTableID());
		assertEquals(pat.length - 3, section.getSectionLength());
		assertEquals(1, section.getTableIDExtension());
		assertEquals(3, section.getVersion());
		assertTrue(section.isCurrent());
		assertEquals(0, section.getLastSectionNo());

		Map<Integer, MPEG2Section> sections = new HashMap<Integer, MPEG2Section>();
		sections.put(0, section);
		ProgramAssociationTable table = new ProgramAssociationTable(sections);
		assertEquals(3, table.version);
		assertEquals(2, table.programs.size());
		assertEquals(0x1000, table.programs.get(1).pmtPID);
		assertEquals(0x1100, table.programs.get(2).pmtPID);
	}

	@Test
	public void patOfAnotherTableIsRefused() throws Exception
	{
		byte[] pmtLike = patSection(0, new int[][]{{1, 0x1000}});
		pmtLike[0] = 2;
		MPEG2Section section = new MPEG2Section();
		section.write(pmtLike);
		Map<Integer, MPEG2Section> sections = new HashMap<Integer, MPEG2Section>();
		sections.put(0, section);
		boolean refused = false;
		try
		{
			new ProgramAssociationTable(sections);
		}
		catch (IllegalArgumentException e)
		{
			refused = true;
		}
		assertTrue(refused);
	}
}
