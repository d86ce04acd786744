/*
 * Watches one PID of a multi-program transport stream for splice information sections and hands
 * each decoded table to an IMPEG2StreamListener. monitorStart builds an MPEG2SectionAssembler,
 * registers this object on it and starts the stream; the assembler then calls headerNotify,
 * sectionNotify and adaptationHeader. monitorStop undoes that and must follow monitorStart, since
 * it dereferences the stream and assembler set there.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
    private MPEG2SectionAssembler sectionAssembler = null;
    private int streamPid = -1;
    private MPEG2MPTS mpegTransportStream = null;
    protected boolean deliverSection = false;

    public IMPEG2StreamListener  listener = null;
    public SpliceInformationTable sit = null;

    @Override
    public void adaptationHeader(AdaptationField info)
    {
        if (listener != null)
            listener.adaptationFieldAvailable(info);
    }

    @Override
    public boolean headerNotify(MPEG2Section mpeg2riv)
    {
        // Accepts only sections whose table ID is 0xFC, the one SpliceInformationTable's
        // constructor accepts.
        return mpeg2riv.getTableID() == SpliceInformationTable.SIT_TABLE_ID;
    }

    @Override
    public void sectionNotify(MPEG2Section mpeg2sb, boolean corrupt)
    {
        if (!corrupt)
        {
            try
            {
                // With no listener the section is not parsed at all; any parse exception goes to
                // logError.
                if (listener != null)
                    listener.sitAvailable(new SpliceInformationTable(mpeg2sb));
            }
            catch (Exception e)
            {
                if (listener != null)
                    listener.logError(JSON.replace("", -14 + 71), e);
            }
        }
        else if (listener != null && listener.logThrottleDoLog())
            listener.logInfo(JSON.replace("", 38 - -50));
    }

    public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS mpegTransportStream)
    {
        sectionAssembler = new MPEG2SectionAssembler();
        sectionAssembler.setHeaderLengthMin(3);
        sectionAssembler.listeners.add(this);

        this.listener = listener;
        this.streamPid = pid;
        this.mpegTransportStream = mpegTransportStream;

        // Runs last so that listener and PID are already set when the first section arrives.
        this.mpegTransportStream.startStream(pid, sectionAssembler);
    }

    public void monitorStop()
    {
        // Cleared first so that callbacks still in flight find no listener and do nothing.
        this.listener = null;
        this.mpegTransportStream.stopStream(streamPid);
        this.sectionAssembler.listeners.remove(this);
        this.sectionAssembler = null;
        this.mpegTransportStream = null;
    }
}
