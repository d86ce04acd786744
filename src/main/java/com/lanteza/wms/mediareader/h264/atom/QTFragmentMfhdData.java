package com.lanteza.wms.mediareader.h264.atom;

/**
 * A track's fragment header (tfhd) values inside one moof and where its runs start.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	/**
	 * Sample description indexes are 1 based, so the default is the first description.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
