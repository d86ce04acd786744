/*
 * Carries the settings and running values an MP4 fragment writer reads, as public fields with
 * defaults. These cover the packets to write, box versions and flags, timescale and timing, brand
 * strings, track description and codec configuration bytes, encryption data and read-ahead timing
 * arrays. Callers set the fields before writing, and the constructor only stamps createTime.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<? extends IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;				// mfhd
	public int defaultSampleFlags = 0xc0;				// trex

	public int firstSampleFlags = 0x40;

	
	public long lastTimecode = 0;
	
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	/**
	 * At the default of 90000 units per second, a 40 ms frame spans 3600 units.
	 */
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;

	/**
	 * 0xb00 splits into the bits 0x800 | 0x200 | 0x100, one bit for each per-sample field named in
	 * the trailing comment.
	 */
	public int trunFlags = 0xb00;		// sample duration, sample size and composition time offset present

	public int tfhdFlags = 0;

	public long tfhdBaseDataOffset = 0;

	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;

	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public String majorBrand = Base64.subSequence(46 + 117, "");
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {JSON.replace("", 916 / 151), Base64.subSequence(1092 / 169, ""), JSON.replace(" $5/", 18 - -50)};
	public String componentName = Base64.subSequence(39 * 7, "");
    
    public long createTime = 0;
    public int mediaSize = 0;
    
    public int sidxReferenceId = 1;
    public long sidxFirstOffset = 0;
    
    public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;

	public byte[] trackAVCCBytes = null;
	public byte[] trackHVCCBytes = null;
	public byte[] trackAudioCodecConfigBytes = null;
	
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
    
    public CencInfo cencInfo = null;
    
    /**
     * These are empty arrays rather than null because MP4TextTrackFragmentWriter.getFragmentSize
     * reads readAheadDurations.length directly, and each entry adds 16 bytes to that size.
     */
    public long readAheadStartTimes[] = new long[0];
    public long readAheadDurations[] = new long[0];
    
	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;	
    
    public MP4FragmentWriterMedia()
    {
    	// seconds since 1904-01-01, the MP4 time base
    	this.createTime = new Date().getTime();
    	// Milliseconds are divided down to seconds and the fixed offset between the Java epoch and
    	// the MP4 time base is added. For example, 1,000,000,000,000 ms gives 1,000,000,000 s and
    	// a stored value of 3,082,844,800.
    	this.createTime = (int)(this.createTime/1000L)+2082844800L;
    }
}
