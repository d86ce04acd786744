package com.lanteza.wms.transport.mpeg2;

/**
 * The adaptation field of one MPEG-2 transport stream packet (ISO/IEC 13818-1 2.4.3.4).
 */
public class AdaptationField
{
	/**
	 * One field per flag bit of the adaptation field's flag byte, in order from the most
	 * significant bit.
	 */
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * -1 marks a clock value that has not been filled in.
	 */
	public long pcrClock90 = -1;
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;

	/**
	 * Fields of the adaptation field extension; meaningful only when extension is set.
	 */
	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
