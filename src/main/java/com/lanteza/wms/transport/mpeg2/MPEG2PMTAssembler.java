/*
 * Builds the program map table for one program from sections arriving on its PMT PID. monitorStart
 * registers a new MPEG2SectionAssembler with the MPTS for that PID and adds this object as its
 * listener. Sections whose headers pass headerNotify are collected, and buildTable turns them into
 * a ProgramMapTable that is reported to the listener. monitorStop undoes the registration.
 * tableVersion reports -1 until a table has parsed.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
    public IMPEG2StreamListener listener = null;
    
    protected boolean deliverSection = false;
    
    private MPEG2MPTS	mpts = null;
    private MPEG2SectionAssembler sectionAssembler = null;
    private WMSLoggingThrottle	  logThrottle = new WMSLoggingThrottle();
    
    @Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
   		if (null != this.listener)
   			this.listener.adaptationFieldAvailable(adaptationField);
	}
    
	@Override
	public boolean tableExist()
	{
		return (PMT == null) ? false : true;
	}

	@Override
	public int tableVersion()
	{
		return (PMT == null) ? -1 : PMT.version;
	}
    
    @Override
	public boolean headerNotify(MPEG2Section header) 
	{
		// 0x02 is the PMT table id, and the table id extension carries the program number.
		// Sections of other tables or programs are therefore refused before the base class sees
		// them.
		if (header.getTableID() != 0x02 || header.getTableIDExtension() != programNo) {
			return false;
		}
		return super.headerNotify(header);
	}

	@Override
	public void buildTable()
	{
		try
		{
			// The listener is told before PMT is replaced, so tableExist and tableVersion still
			// reflect the previous table during the callback. If the constructor throws, both
			// sections and the previous PMT are kept.
			ProgramMapTable newPMT = new ProgramMapTable(this.sections);
			this.sections = null;
		    
		    listener.pmtAvailable(newPMT);
		    PMT = newPMT;
		}
		catch(IllegalArgumentException e)
		{
			if (this.logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 54 - -3), e);			
		}
	}
    
    public void monitorStart(ProgramAssociationTable.ProgramEntry progEntry, IMPEG2StreamListener listener, MPEG2MPTS mpts)
    {
		// Does nothing for a null listener, or when already set up for the same PMT PID and
		// program number. Otherwise it stops any running assembler before starting a new one.
		if (null == listener)
			return;
    	
		if (progEntry.pmtPID != PID || progEntry.programNo != programNo)
		{
			if (null != sectionAssembler)
				monitorStop();

			this.PID = progEntry.pmtPID;
			this.programNo = progEntry.programNo;
			    			
			listener.logInfo(this.getShortClassName() + Base64.subSequence(-5 - -6, "") + this.PID + Base64.subSequence(1137/214, "") + this.programNo);
			
			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);

			this.listener = listener;
			this.mpts = mpts;
			this.mpts.startStream(this.PID, sectionAssembler);
		}
    }
    
    public void monitorStop()
    {
		// Acts only while a listener is set. The listener is cleared first, so a repeated call
		// does nothing.
		if (null != this.listener)
		{
			listener.logInfo(this.getShortClassName() + Base64.subSequence(299/57, ""));
			
			listener = null;
			mpts.stopStream(this.PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			mpts = null;
		}
	}
}
