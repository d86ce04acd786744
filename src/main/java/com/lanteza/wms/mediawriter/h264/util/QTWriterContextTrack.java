package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written: its sample descriptions and sample tables. Samples
 * are gathered into chunks that are written to the mdat when full or on flush; the tables
 * record each chunk's offset and each sample's size, duration, composition offset and sync flag.
 */
public class QTWriterContextTrack
{
	/**
	 * A chunk is written once it holds this many samples; flush writes the remainder.
	 */
	public static final int SAMPLESPERCHUNK = 32;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 0;
	private int width = 0;
	private int height = 0;
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	private QTWriterTmpItem trakAtomTmpItem = null;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long chunkCount = 0;
	/**
	 * Starts at -1 so the first chunk always adds an stsc entry.
	 */
	private long lastSamplesPerChunk = -1;
	/**
	 * -1 means no sample yet. A sample's duration is known only when the next one arrives, so the
	 * first sample adds no stts entry.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long mediaDuration = 0;
	private boolean tablesClosed = false;

	private ByteArrayOutputStream chunk = new ByteArrayOutputStream();
	private int chunkSamples = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == QTWriterContext.TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	/** The track timescale: set, else the audio sample rate, else 90kHz for video and 1000 for the rest. */
	public long getTimescale()
	{
		// A rate of 44100 from an audio config makes the timescale 44100; the first audio config
		// found wins.
		if (timescale > 0)
			return timescale;
		for (QTWriterTrackCodecConfig config : codecConfigs)
			if (config instanceof QTWriterTrackCodecConfigAudio)
				return ((QTWriterTrackCodecConfigAudio)config).getAudioSampleRate();
		return isVideo() ? 90000 : 1000;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/** Adds a sample description; with onlyIfNew an equal one already held is not added again. */
	public void addCodecConfig(QTWriterTrackCodecConfig config, boolean onlyIfNew)
	{
		// contains uses the configs' equals, so a video config equal in width and height is not
		// added twice.
		if (onlyIfNew && codecConfigs.contains(config))
			return;
		codecConfigs.add(config);
		if (config instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)config;
			// The track size follows only video configs with a width above zero; height is copied
			// along with it, even if 0.
			if (video.getVideoWidth() > 0)
			{
				width = video.getVideoWidth();
				height = video.getVideoHeight();
			}
		}
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at timescale 90000 is 135000.
		return (millis * getTimescale()) / 1000;
	}

	/** Duration in the track timescale: the appended file's part and the samples written. */
	public long getDuration()
	{
		// mediaDuration covers every sample but the last. The last is counted as lastDuration, the
		// previous gap unless setLastSTTSAdded changed it. Timecodes 0, 3000 and 6000 give 6000 +
		// 3000 = 9000.
		return appendDuration + mediaDuration + (sampleCount > 0 ? lastDuration : 0);
	}

	/** Duration in another timescale. */
	public long getDuration(long otherTimescale)
	{
		long ts = getTimescale();
		// Multiplies before dividing; 0 when the timescale is not above zero.
		return ts > 0 ? (getDuration() * otherTimescale) / ts : 0;
	}

	/**
	 * No time coordinate record is written for data tracks: callers skip a null packet.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		return null;
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buf, int offset, int len, boolean keyFrame, long timecode)
	{
		return addPacket(out, buf, offset, len, keyFrame, timecode, 0);
	}

	/** Adds one sample (timecode and composition offset in the track timescale). */
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buf, int offset, int len, boolean keyFrame, long timecode, long cttsOffset)
	{
		try
		{
			// A negative length is stored and written as an empty sample.
			if (len < 0)
				len = 0;
			if (lastTimecode >= 0)
			{
				// A timecode going backwards gives a duration of 0, never a negative one.
				lastDuration = Math.max(timecode - lastTimecode, 0);
				stts.addDuration(lastDuration);
				mediaDuration += lastDuration;
			}
			lastTimecode = timecode;
			sampleCount++;
			stsz.addSize(len);
			ctts.addOffset(cttsOffset);
			// Sync sample numbers are 1-based and continue after the appended file's samples.
			if (keyFrame)
				stss.addSyncSample(appendSampleCount + sampleCount);
			// Sample bytes stay in memory until their chunk is written.
			chunk.write(buf, offset, len);
			chunkSamples++;
			if (chunkSamples >= SAMPLESPERCHUNK)
				writeChunk(out);
			return new MediaWriterStatus();
		}
		catch (Exception e)
		{
			return new MediaWriterStatus(e);
		}
	}

	private void writeChunk(RandomAccessFile out) throws java.io.IOException
	{
		if (chunkSamples <= 0)
			return;
		chunkCount++;
		// The chunk offset is out's position before the write, so out must sit where the chunk
		// belongs.
		stco.addOffset(out.getFilePointer());
		out.write(chunk.toByteArray());
		// stsc is run-length: a new entry only when the samples per chunk change. The description
		// index is the config count, or 1 with none.
		if (chunkSamples != lastSamplesPerChunk)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, codecConfigs.isEmpty() ? 1 : codecConfigs.size());
			lastSamplesPerChunk = chunkSamples;
		}
		chunk.reset();
		chunkSamples = 0;
	}

	/** Where the last sample ends (track timescale): its duration when the track is closed. */
	public void setLastSTTSAdded(long timecode)
	{
		// Only changes lastDuration; its stts entry is added at flush.
		if (lastTimecode >= 0)
			lastDuration = Math.max(timecode - lastTimecode, 0);
	}

	/** Writes the held samples as a last chunk and closes the run length tables. */
	public void flush(RandomAccessFile out)
	{
		try
		{
			// Write errors are logged, not returned, and the tables are still closed below.
			writeChunk(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("", e);
		}
		// tablesClosed keeps a second flush from adding the last duration twice. A track without
		// samples adds nothing.
		if (!tablesClosed && sampleCount > 0)
		{
			stts.addDuration(lastDuration);
			stts.flush();
			ctts.flush();
			tablesClosed = true;
		}
	}
}
