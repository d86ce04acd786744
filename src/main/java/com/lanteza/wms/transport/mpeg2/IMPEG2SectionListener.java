package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	/**
	 * Called once the first bytes of a section are in; true to receive the whole section.
	 */
	public boolean headerNotify(MPEG2Section section);

	/**
	 * Called with a complete section, or with isReset set when the section was cut off.
	 */
	public void sectionNotify(MPEG2Section section, boolean isReset);

	/**
	 * Receives each parsed adaptation field on the PID, whether or not a section is in progress.
	 */
	public void adaptationHeader(AdaptationField adaptationField);
}
