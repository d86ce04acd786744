package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * MPEG-TS in: PAT, then PMT, then the PES packets of the video PID, as RTPDePacketizerMPEGTS drives MPEG2MPTS.
 */
public class MPEG2MPTSTest
{
	static final int PMT_PID = 0x1000;
	static final int VIDEO_PID = 0x100;

	static class Listener implements IMPEG2StreamListener
	{
		MPEG2MPTS mpts;
		ProgramAssociationTable pat;
		ProgramMapTable pmt;
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		List<Long> pts = new ArrayList<Long>();
		int patCount = 0;

		public void patAvailable(ProgramAssociationTable PAT)
		{
			pat = PAT;
			patCount++;
			for (ProgramAssociationTable.ProgramEntry e : PAT.programs.values())
				mpts.startStreamPMT(e);
		}

		public void pmtAvailable(ProgramMapTable PMT)
		{
			pmt = PMT;
			for (Integer pid : PMT.streams.keySet())
				mpts.startStreamVideo(pid, 7);
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField) {}
		public void sitAvailable(SpliceInformationTable sit) {}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header)
		{
			byte[] b = new byte[payloadLength];
			packet.payloadRead(b, 0, payloadLength);
			video.write(b, 0, b.length);
			if (header != null)
				pts.add(header.PTS);
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader header) {}
		public boolean logThrottleDoLog() { return false; }
		public void logFatal(String message) {}
		public void logError(String message) {}
		public void logError(String message, Exception e) {}
		public void logWarn(String message) {}
		public void logInfo(String message) {}
		public void logDebug(String message) {}
	}

	static byte[] tsPacket(int pid, boolean pusi, int cc, byte[] payload, int offset, int len)
	{
		byte[] p = new byte[188];
		Arrays.fill(p, (byte)0xff);
		p[0] = 0x47;
		p[1] = (byte)((pusi ? 0x40 : 0) | ((pid >> 8) & 0x1f));
		p[2] = (byte)(pid & 0xff);
		int stuffing = 184 - len;
		if (stuffing > 0)
		{
			// adaptation field carries the stuffing
			p[3] = (byte)(0x30 | (cc & 0x0f));
			p[4] = (byte)(stuffing - 1);
			if (stuffing > 1)
				p[5] = 0;
			System.arraycopy(payload, offset, p, 4 + stuffing, len);
		}
		else
		{
			p[3] = (byte)(0x10 | (cc & 0x0f));
			System.arraycopy(payload, offset, p, 4, len);
		}
		return p;
	}

	static byte[] section(int tableId, int idExt, byte[] body)
	{
		int sectionLength = 5 + body.length + 4;
		byte[] s = new byte[1 + 3 + sectionLength];
		s[0] = 0; // pointer field
		s[1] = (byte)tableId;
		s[2] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		s[3] = (byte)(sectionLength & 0xff);
		s[4] = (byte)(idExt >> 8);
		s[5] = (byte)idExt;
		s[6] = (byte)0xc1; // version 0, current
		s[7] = 0;
		s[8] = 0;
		System.arraycopy(body, 0, s, 9, body.length);
		return s; // CRC left zero: it is not checked
	}

	static byte[] pes(long pts, byte[] es)
	{
		byte[] h = new byte[14];
		h[2] = 1;
		h[3] = (byte)0xe0;
		h[6] = (byte)0x80;
		h[7] = (byte)0x80;
		h[8] = 5;
		h[9] = (byte)(0x21 | ((pts >> 29) & 0x0e));
		h[10] = (byte)(pts >> 22);
		h[11] = (byte)(0x01 | ((pts >> 14) & 0xfe));
		h[12] = (byte)(pts >> 7);
		h[13] = (byte)(0x01 | ((pts << 1) & 0xfe));
		byte[] out = new byte[h.length + es.length];
		System.arraycopy(h, 0, out, 0, h.length);
		System.arraycopy(es, 0, out, h.length, es.length);
		return out;
	}

	@Test
	public void patPmtAndVideoPesAreTakenIn() throws Exception
	{
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		byte[] pat = section(0, 1, new byte[]{0, 1, (byte)(0xe0 | (PMT_PID >> 8)), (byte)PMT_PID});
		ts.write(tsPacket(0, true, 0, pat, 0, pat.length));
		byte[] pmt = section(2, 1, new byte[]{(byte)(0xe0 | (VIDEO_PID >> 8)), (byte)VIDEO_PID, (byte)0xf0, 0,
				0x1b, (byte)(0xe0 | (VIDEO_PID >> 8)), (byte)VIDEO_PID, (byte)0xf0, 0});
		ts.write(tsPacket(PMT_PID, true, 0, pmt, 0, pmt.length));

		byte[] es = new byte[300];
		for (int i = 0; i < es.length; i++)
			es[i] = (byte)i;
		byte[] pes = pes(900000L, es);
		ts.write(tsPacket(VIDEO_PID, true, 0, pes, 0, 184));
		ts.write(tsPacket(VIDEO_PID, false, 1, pes, 184, pes.length - 184));

		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		listener.mpts = mpts;
		mpts.listen(listener);
		mpts.startStreamPAT();
		byte[] data = ts.toByteArray();
		mpts.processNewBuffer(data, 0, data.length);

		assertNotNull(listener.pat);
		assertEquals(PMT_PID, listener.pat.programs.get(1).pmtPID);
		assertNotNull(listener.pmt);
		assertEquals(VIDEO_PID, listener.pmt.PCR_PID);
		assertTrue(listener.pmt.streams.containsKey(VIDEO_PID));
		assertEquals(Arrays.asList(900000L), listener.pts);
		assertArrayEquals(es, listener.video.toByteArray());
	}

	@Test
	public void sectionSpanningPacketsAndRepeatedPatAreHandledOnce() throws Exception
	{
		// a PAT with many programs does not fit one packet
		byte[] body = new byte[4 * 60];
		for (int i = 0; i < 60; i++)
		{
			body[4 * i + 1] = (byte)(i + 1);
			body[4 * i + 2] = (byte)0xe1;
			body[4 * i + 3] = (byte)i;
		}
		byte[] pat = section(0, 1, body);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		ts.write(tsPacket(0, true, 0, pat, 0, 184));
		ts.write(tsPacket(0, false, 1, pat, 184, pat.length - 184));
		// the same version again: no second table
		ts.write(tsPacket(0, true, 2, pat, 0, 184));
		ts.write(tsPacket(0, false, 3, pat, 184, pat.length - 184));

		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		listener.mpts = new MPEG2MPTS();
		listener.mpts.listen(listener);
		mpts.listen(listener);
		mpts.startStreamPAT();
		byte[] data = ts.toByteArray();
		mpts.processNewBuffer(data, 0, data.length);

		assertEquals(1, listener.patCount);
		assertEquals(60, listener.pat.programs.size());
		assertEquals(0x100 + 59, listener.pat.programs.get(60).pmtPID);
	}

	@Test
	public void continuityGapDropsTheCutSection() throws Exception
	{
		byte[] body = new byte[4 * 60];
		byte[] pat = section(0, 1, body);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		ts.write(tsPacket(0, true, 0, pat, 0, 184));
		ts.write(tsPacket(0, false, 5, pat, 184, pat.length - 184));

		MPEG2MPTS mpts = new MPEG2MPTS();
		Listener listener = new Listener();
		listener.mpts = mpts;
		mpts.listen(listener);
		mpts.startStreamPAT();
		byte[] data = ts.toByteArray();
		mpts.processNewBuffer(data, 0, data.length);

		assertEquals(0, listener.patCount);
	}
}
