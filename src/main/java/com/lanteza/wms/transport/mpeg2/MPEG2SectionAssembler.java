package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the PSI sections (PAT, PMT, SCTE-35 ...) carried on one PID from its transport packets
 * (ISO/IEC 13818-1 2.4.4): the pointer field of a packet that starts a section tells where the
 * previous section ends; a section may span several packets and a packet may hold several sections.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * At least 3 bytes: table_id plus the two bytes holding the 12-bit section_length, the least
	 * needed to know a section's size.
	 */
	private int headerLengthMin = 3;
	private MPEG2Section currentSection = null;
	private List<IMPEG2SectionListener> currentListeners = null;
	private boolean headerDelivered = false;
	/**
	 * -1 until the first packet with payload; gaps are checked only from then on.
	 */
	private int continuityCounter = -1;
	private boolean adaptationHeadersEnabled = true;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = Math.max(3, headerLengthMin);
	}

	public int getHeaderLengthMin()
	{
		return headerLengthMin;
	}

	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeaderEnabled)
	{
		this.adaptationHeadersEnabled = adaptationHeaderEnabled;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		// The counter goes up by one modulo 16, e.g. 15 is followed by 0, and is stored only for
		// packets with payload. An adaptation-only packet repeats the counter and is flagged here,
		// but it returns before the flag is used.
		boolean discontinuity = continuityCounter >= 0 && packet.continuityCounter != ((continuityCounter + 1) & 0x0f);
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) != 0)
			continuityCounter = packet.continuityCounter;

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeadersEnabled)
			{
				// Peek at the length byte, then rewind so adaptationFieldRead parses the field
				// from its length byte.
				packet.payloadMark();
				int afLen = packet.payloadRead();
				packet.payloadReset();
				// A zero-length field is still its length byte, which the else branch consumes.
				if (afLen > 0)
				{
					AdaptationField adaptationField = packet.adaptationFieldRead();
					if (adaptationField != null)
					{
						// Iterates a copy so a listener may add or remove listeners while being
						// called.
						for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
							listener.adaptationHeader(adaptationField);
					}
				}
				else
					packet.payloadRead();
			}
			else
			{
				// When fields are not reported, the length byte and the field are consumed so the
				// next read starts at the payload.
				int afLen = packet.payloadRead();
				if (afLen > 0)
					packet.payloadSkip(afLen);
			}
		}

		// A packet without payload, or one whose adaptation field fills it, carries no section
		// bytes.
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0 || packet.payloadAvailable() <= 0)
			return;

		// After a lost packet the partial section cannot be completed; listeners that took its
		// header get it with isReset.
		if (discontinuity && currentSection != null)
			resetSection();

		// Without PUSI the bytes continue the current section; with no section in progress they
		// are dropped until a packet with PUSI arrives.
		if (packet.PUSI)
		{
			// The pointer field counts the bytes that still belong to the previous section; e.g.
			// pointer 5 means 5 tail bytes, then the next section's table_id.
			int pointer = packet.payloadRead();
			// A pointer past the end of the payload is corrupt: the partial section is dropped and
			// the rest of the packet is ignored.
			if (pointer > packet.payloadAvailable())
			{
				resetSection();
				return;
			}
			// With no section in progress, the tail belongs to a section already dropped and is
			// skipped.
			if (currentSection != null)
			{
				if (pointer > 0)
				{
					byte[] tail = new byte[pointer];
					packet.payloadRead(tail, 0, pointer);
					append(tail, 0, tail.length);
				}
				// If the tail did not complete the section, it is reported as cut off before the
				// new one starts.
				if (currentSection != null)
					resetSection();
			}
			else if (pointer > 0)
				packet.payloadSkip(pointer);

			byte[] data = new byte[packet.payloadAvailable()];
			packet.payloadRead(data, 0, data.length);
			int pos = 0;
			while (pos < data.length)
			{
				// 0xff where a table_id would be is stuffing; the rest of the packet is padding.
				if ((data[pos] & 0xff) == 0xff)
					break;
				currentSection = new MPEG2Section();
				currentListeners = null;
				headerDelivered = false;
				// Several sections may follow one another in a packet; the loop goes on only while
				// each one completes. An unfinished section stays current and waits for the next
				// packets.
				pos += append(data, pos, data.length - pos);
				if (currentSection != null)
					break;
			}
		}
		else if (currentSection != null)
		{
			byte[] data = new byte[packet.payloadAvailable()];
			packet.payloadRead(data, 0, data.length);
			append(data, 0, data.length);
		}
		else
			packet.payloadSkip(packet.payloadAvailable());
	}

	/**
	 * Writes bytes to the current section; returns how many it took. Delivers the section when it is complete.
	 */
	private int append(byte[] data, int offset, int len) throws IOException
	{
		int used = 0;
		while (currentSection != null && used < len)
		{
			// write may take fewer bytes than offered; the loop stops when it takes none or the
			// section completes.
			byte[] chunk = new byte[len - used];
			System.arraycopy(data, offset + used, chunk, 0, chunk.length);
			int n = currentSection.write(chunk);
			if (n <= 0)
				break;
			used += n;

			// Listeners are asked once per section, as soon as headerLengthMin bytes are in; only
			// those that answer true get the finished or reset section.
			if (!headerDelivered && currentSection.bytesWritten() >= headerLengthMin)
			{
				headerDelivered = true;
				currentListeners = new ArrayList<IMPEG2SectionListener>();
				for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
				{
					if (listener.headerNotify(currentSection))
						currentListeners.add(listener);
				}
			}

			int sectionLength = currentSection.getSectionLength();
			// section_length counts the bytes after the first 3, so a section is complete at
			// section_length + 3 bytes; e.g. 13 gives a 16-byte section. Only a non-negative
			// length is taken as known.
			if (sectionLength >= 0 && currentSection.bytesWritten() >= sectionLength + 3)
			{
				MPEG2Section section = currentSection;
				List<IMPEG2SectionListener> targets = currentListeners;
				// When headerLengthMin is larger than the whole section, the header check has not
				// run yet, so listeners are asked here.
				if (!headerDelivered)
				{
					targets = new ArrayList<IMPEG2SectionListener>();
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
					{
						if (listener.headerNotify(section))
							targets.add(listener);
					}
				}
				// State is cleared before notifying, so listeners see no section in progress; the
				// returned count lets the caller start the next section at the following byte.
				currentSection = null;
				currentListeners = null;
				headerDelivered = false;
				for (IMPEG2SectionListener listener : targets)
					listener.sectionNotify(section, false);
			}
		}
		return used;
	}

	private void resetSection()
	{
		MPEG2Section section = currentSection;
		List<IMPEG2SectionListener> targets = currentListeners;
		currentSection = null;
		currentListeners = null;
		headerDelivered = false;
		// Only a section whose header went out is reported as reset; listeners never heard of an
		// earlier one.
		if (section != null && targets != null)
		{
			for (IMPEG2SectionListener listener : targets)
				listener.sectionNotify(section, true);
		}
	}
}
