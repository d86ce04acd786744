/*
 * Holds what a track's sample table yields once parsed: codec type strings, video and audio
 * dimensions and rates, codec configuration records, and the index buffers (time-to-sample, sync
 * samples, sample sizes, chunk offsets, sample-to-chunk, composition offsets) that other code
 * fills through the setters. addDataType and setSinfAtom sort each type string into video, audio
 * or data flags by matching substrings in lowercase, and setSinfAtom can replace the recorded
 * types with the protected track's codec id. Codec records sit in one list per kind, and their
 * indexed getters fall back to the nearest lower non-null entry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom {
	
	/**
	 * Values returned by getDataTrackType; only the data-format branch of addDataType moves it off
	 * UNKNOWN.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	/**
	 * Field positions within one time-to-sample entry.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	/**
	 * Field positions within one sample-to-chunk entry: first chunk, samples per chunk, sample
	 * description index.
	 */
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	/**
	 * Field positions within one composition offset entry.
	 */
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Every string passed to addDataType, in arrival order with duplicates kept; setSinfAtom may
	 * replace the whole list with a single codec id.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0.0;
	
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	/**
	 * Entries are appended in parse order and may be null; the indexed getters skip null entries.
	 */
	List<AVCCData> avccList = new ArrayList<AVCCData>();
	List<HVCCData> hvccList = new ArrayList<HVCCData>();
	List<ESDSData> esdsList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Audio object type reported until setAacAOT overrides it.
	 */
	int aacAOT = 2;

	/**
	 * Set to true by addDataType or setSinfAtom and never reset to false by this class.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	/**
	 * Each table stays null until its setter is called, so its getter can return null.
	 */
	IFastIntBuffer timeToSample = null;
    IFastLongBuffer syncSamples = null;
    IFastIntBuffer sampleSizes = null;
    IFastLongBuffer chunkOffsets = null;
    IFastIntBuffer sampleToChunk = null;
    IFastIntBuffer cttsValues = null;
    long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String type, long param1, long param2, long param3) {
		super(type, param1, param2, param3);
	}

	public QTAtomstbl(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * True when the lowercased type contains any one of five fixed substrings; a null argument
	 * throws NullPointerException from toLowerCase.
	 */
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.replace("", -44 - 37)) >= 0 || dataType.toLowerCase().indexOf(JSON.replace("", 518 / 126)) >= 0 || dataType.toLowerCase().indexOf(Base64.subSequence(63 - -59, "")) >= 0 || dataType.toLowerCase().indexOf(JSON.replace("", 23 - 9)) >= 0 || dataType.toLowerCase().indexOf(Base64.subSequence(429 / 79, "")) >= 0);
	}

	/**
	 * True when the lowercased type contains any one of three fixed substrings.
	 */
	private final boolean isVideoType(String dataType2)
	{
		if (dataType2.toLowerCase().indexOf(JSON.replace("", 33 * 39)) >= 0 || dataType2.toLowerCase().indexOf(JSON.replace("", 1008 / 145)) >= 0 || dataType2.toLowerCase().indexOf(JSON.replace("", 51 * 47)) >= 0)
			return true;
		
		return false;
	}

	/**
	 * Matches three fixed substrings; only a match here lets addDataType change dataTrackType.
	 */
	private final boolean isDataFormatType(String dataType2)
	{
		if (dataType2.toLowerCase().indexOf(Base64.subSequence(467 / 108, "")) >= 0 || dataType2.toLowerCase().indexOf(Base64.subSequence(49 * 3, "")) >= 0 || dataType2.toLowerCase().indexOf(Base64.subSequence(1114 / 226, "")) >= 0)
			return true;
		
		return false;
	}
	
	private final boolean isAmfType(String dataType) {
		return dataType.toLowerCase().indexOf(Base64.subSequence(11 + 107, "")) >= 0 || dataType.toLowerCase().indexOf(Base64.subSequence(25 * 5, "")) >= 0;
	}

	private final boolean isTextType(String dataType) {
		return dataType.toLowerCase().indexOf(Base64.subSequence(-11 - -20, "")) >= 0;
	}

	/**
	 * Classification is not exclusive: a string that matches several groups sets each matching
	 * flag. dataTrackType changes only inside the data-format branch, with AMF tested before text,
	 * so a later data type overwrites an earlier one, and a data type matching neither keeps the
	 * previous value. The string is appended even when nothing matched.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		
		if (isVideoType(dataType))
			validVideoFormat = true;
		
		if (isDataFormatType(dataType))
		{
			validDataFormat = true;
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Exact, case-sensitive equality, unlike the substring matching used to classify types.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	/**
	 * Builds a one-line description of offset, size, frame size and frames per sample, ending with
	 * the first recorded type or a fixed fallback when none was added.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence(853 / 239, ""));
		sb.append(type);
		sb.append(Base64.subSequence(-21 - 26, ""));
		sb.append(offset);
		sb.append(Base64.subSequence(61 * 57, ""));
		sb.append(size);
		
		sb.append(Base64.subSequence(58 - -1, ""));
		sb.append(frameWidth);
		sb.append(Base64.subSequence(33 * 21, ""));
		sb.append(frameHeight);
		sb.append(Base64.subSequence(33 - 29, ""));
		sb.append(framesPerSample);
		
		sb.append(JSON.replace("", 693 / 212));
		sb.append(dataTypes.size()>0?dataTypes.get(0):JSON.replace("", 730 / 118));
		
		sb.append("");
		
		return sb.toString();
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}
	
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
    public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidVideoFormat() {
		return validVideoFormat;
    }

	public boolean isValidAudioFormat() {
		return validAudioFormat;
    }
	
	public boolean isValidDataFormat() {
		return validDataFormat;
	}
	
	public void addAVCCData(AVCCData avccData) {
		avccList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks down from index to 0 and returns the first non-null entry at or below it, skipping
	 * positions past the end. Example: with entries [a, null, c], index 1 gives a and index 5
	 * gives c. A negative index, or only nulls at or below index, gives null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;
		for (int i = index;i >= 0; i--)
		{
			if (i >= avccList.size())
				continue;
			
			avccData = avccList.get(i);
			if (avccData != null)
				break;
		}
		
		return avccData;
	}
	
	/**
	 * AVC records take precedence: once any exist, HEVC records are not consulted even if the AVC
	 * lookup yields null. ESDS records are never considered here, and null comes back when both
	 * lists are empty.
	 */
	public IQTCodecData getCodecSpecificData(int descIndex) {
		 if (avccList.size() > 0)
	        	return getAVCCData(descIndex);
	        else if (hvccList.size() > 0)
	        	return getHVCCData(descIndex);
		 
		 return null;
	}

	public void addHVCCData(HVCCData hvccData) {
		hvccList.add(hvccData);		
	}
	
	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	/**
	 * Same downward fallback as getAVCCData(int), over the HEVC list.
	 */
	public HVCCData getHVCCData(int index)
	{
		HVCCData hvccData = null;
		for (int i = index;i >= 0; i--)
		{
			if (i >= hvccList.size())
				continue;
			
			hvccData = hvccList.get(i);
			if (hvccData != null)
				break;
		}
		
		return hvccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Same downward fallback as getAVCCData(int), over the ESDS list.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		for (int i = index;i >= 0; i--)
		{
			if (i >= esdsList.size())
				continue;
			
			esdsData = esdsList.get(i);
			if (esdsData != null)
				break;
		}
		
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList() {
		return avccList;
	}
	
	public List<HVCCData> getHVCCDataList() {
		return hvccList;
	}

	public List<ESDSData> getESDSDataList() {
		return esdsList;
	}

	/**
	 * Largest of the three list sizes, not their sum; example: 2 AVC and 1 ESDS entries give 2.
	 */
	public long getSampleDescriptionCount() {
		return Math.max(Math.max(avccList.size(), esdsList.size()),hvccList.size());
	}

	/**
	 * Null when no sinf atom is set or when it carries no protection info.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo() {
		PlayReadyTrackInfo playreadyTrackInfo = null;
		if (sinfAtom != null)
			playreadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();

		return playreadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected() {
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}

	/**
	 * Besides storing the atom, reads the protected track's codec id; if it counts as audio
	 * (tested first) or video, sets that flag and replaces every previously added type with that
	 * single id. A codec id matching neither group leaves dataTypes and the flags untouched, and
	 * passing null only stores null.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo prti = sinfAtom.getPlayReadyTrackInfo();
			if (prti != null)
			{
				String codecId = prti.getDataType();
				
				boolean validType = false;
				if (isAudioType(codecId))
				{
					validAudioFormat = true;
					validType = true;
				}
				else if (isVideoType(codecId))
				{
					validVideoFormat = true;
					validType = true;
				}
				
				if (validType)
				{
					dataTypes.clear();
					dataTypes.add(codecId);
				}
			}
		}
	}
	
	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Stays DATATRACKTYPE_UNKNOWN unless addDataType has seen an AMF or text data type.
	 */
	public int getDataTrackType() {
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	/**
	 * The array is stored and returned by reference, without copying, so changes made by a caller
	 * are visible here.
	 */
	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data) {
		this.dec3Data = dec3Data;
	}

}
