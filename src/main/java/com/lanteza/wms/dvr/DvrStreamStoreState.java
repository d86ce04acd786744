/*
 * Holds five flags of a DVR stream store and converts them to and from two bytes: a version byte
 * of 1, then a bit mask. In the mask, recording is 1, paused 2, live 4, canRecord 8 and canPlay
 * 16. deserialize skips the version byte without checking it and rebuilds the flags from the mask.
 * Errors in either direction are logged, not thrown. isCanRecord and canRecord read the same
 * field, as do isCanPlay and canPlay.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	// serializes the current state into a byte array
	public byte[] serialize()
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		// DataOutputStream writes each byte straight to bytesOut, so toByteArray sees both bytes
		// without a flush.
		serialize(out);

		return bytesOut.toByteArray();
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1); // version
			// Each flag is a distinct power of two, so the sum equals a bitwise OR; the largest
			// value, 31, fits in a byte. For example, recording and canPlay give 1 + 16 = 17.
			out.writeByte(
					(byte) (
					(recording ? 1 : 0) +
					(recordingPaused ? 2 : 0) +
					(live ? 4 : 0) +
					(canRecord ? 8 : 0) +
					(canPlay ? 16 : 0)
					)
					);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(33 * 53, ""), e);
		}
	}

	// deserialize the state from a byte array
	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		// wrap starts at position 0, so the array must begin with the version byte.
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		return deserialize(buff);
	}

	public static DvrStreamStoreState deserialize(ByteBuffer buff)
	{
		try
		{
			// The version byte is read only to advance the buffer, and its value is ignored.
			buff.get();
			byte stateParts = buff.get();

			DvrStreamStoreState streamStoreState = new DvrStreamStoreState(
					(stateParts & 1) != 0, // recording
					(stateParts & 2) != 0, // recordingPaused
					(stateParts & 4) != 0, // live
					(stateParts & 8) != 0, // canRecord
					(stateParts & 16) != 0 // canPlay
					);

			return streamStoreState;
		}
		catch (Exception e)
		{
			// A buffer with fewer than two remaining bytes throws an underflow exception, which is
			// logged here, and null is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(638 / 172, ""), e);
		}

		return null;
	}

	public String toString()
	{
		return String.format(Base64.subSequence(43 * 33, ""),
				recording, recordingPaused, live, canRecord, canPlay);
	}
}
