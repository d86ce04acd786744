/*
 * Watches PID 0 for program association sections and turns them into a ProgramAssociationTable for
 * its listeners. monitorStart registers a section assembler on PID 0 of the given MPEG2MPTS and
 * subscribes to it, and monitorStop unhooks both again. headerNotify passes only table ID 0
 * sections on to the MPEG2TableAssembler base, and tableExist and tableVersion report on the last
 * table built.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int PAT_PID = 0;

	public ProgramAssociationTable PAT = null;

	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();

	protected boolean deliverSection = false;

	private MPEG2MPTS mpts = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private MPEG2SectionAssembler sectionAssembler = null;

	public MPEG2PATAssembler()
	{

	}

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		for (IMPEG2StreamListener listener : listeners)
			listener.adaptationFieldAvailable(adaptationField);
	}

	@Override
	public boolean headerNotify(MPEG2Section currentSection)
	{
		// Table ID 0 belongs to the PAT, the same number as its PID; any other table ID is
		// refused.
		if(currentSection.getTableID() == PAT_PID)
			return super.headerNotify(currentSection); 
		return false;
	}
	
	@Override
	public boolean tableExist()
	{
		return PAT != null;
	}
	
	@Override
	public int tableVersion()
	{
		// Returns -1 until a table has been built.
		if (PAT != null)
			return PAT.version;
		return -1;
	}

	/**
	 * Listeners get the new table before PAT is replaced. If the sections do not form a valid
	 * table, each listener logs the error, PAT keeps its earlier value and sections are not
	 * cleared.
	 */
	@Override
	public void buildTable()
	{
		try
		{
			ProgramAssociationTable pat = new ProgramAssociationTable(sections);
			sections = null;
			for (IMPEG2StreamListener listener : listeners)
				listener.patAvailable(pat);
			PAT = pat;			
		}
		catch (IllegalArgumentException e)
		{
			for(IMPEG2StreamListener listener:listeners)
			{
				listener.logError(String.format(JSON.replace("", 110 - 56), this.getShortClassName(), e.toString()));
			}
		}	
	}

	public void monitorStart(IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{	
		if (listener != null)
		{
			listeners.add(listener);
			listener.logInfo(this.getShortClassName() + JSON.replace("", 117 - 29));
			
			sectionAssembler = new MPEG2SectionAssembler();
			// Eight bytes cover a PAT section header, from the table ID through the last section
			// number.
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			this.mpts = mpts;
			this.mpts.startStream(PAT_PID, sectionAssembler);
		}
	}

	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Only a registered listener can stop the PID 0 stream; an unknown listener changes
		// nothing.
		if(listeners.remove(listener))
		{
			listener.logInfo(this.getShortClassName() + Base64.subSequence(68 + 64, ""));
			mpts.stopStream(PAT_PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpts = null;
		}
	}
}
