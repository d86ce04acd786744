/*
 * Feeds audio, video and data packets from server-side code into a stream taken clientless from an
 * application instance's stream map, and publishes or unpublishes that stream under a name. A
 * Publisher comes only from the createInstance factories, which register it with the instance
 * while holding the virtual host's application write lock. publish then creates the stream lazily
 * and sets or clears its name, the add and start methods push packets, and close removes the
 * stream and deregisters. The private lock object guards the stream reference, the packet calls
 * and the timecode counters. Data packets can also be passed to data callbacks, either whole or
 * gathered from incremental pieces.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher {
	/**
	 * Replaced on each named publish by the extension decoded from the stream name, so it becomes
	 * the default for the next publish.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	private String streamType = JSON.replace("", 58 - 50);
	private IApplicationInstance appInstance = null;
	/**
	 * Guards stream, its packet calls and the timecode fields below; the data buffer fields are
	 * touched outside it.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode seen across audio, video and data together; the per-kind fields below start
	 * at -1 until a packet of that kind arrives.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * When true, data packets are also handed to the stream's data callbacks through sendData.
	 */
	private boolean publishDataEvents = true;

	// incremental data packet collected for delivery to data callbacks
	private int dataBufferPos = 0;
	/**
	 * State for a data packet that startDataData announced and addDataDataInc fills piece by piece
	 * before it is passed to the callbacks.
	 */
	private int dataType = 0x12;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;

	/**
	 * Same as the three-argument factory, using a fixed default instance name.
	 */
	public static Publisher createInstance(IVHost vhost, String appName) {
		return createInstance(vhost, appName, Base64.subSequence(5 - 57, ""));
	}

	/**
	 * Returns null when the application is not found or yields no instance; lookup and
	 * addPublisher run under the vhost application write lock, and exceptions are logged rather
	 * than thrown.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName) {
		Publisher p = null;
		IApplication app = null;
		IApplicationInstance ai = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			app = vhost.getApplication(appName);
			if (app != null)
				ai = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(33 * 7, "") + appName + Base64.subSequence(63 * 19, ""));

			if (ai != null) {
				p = new Publisher();
				p.appInstance = ai;
				ai.addPublisher(p);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 39 - -55), e);
		} finally {
			applicationLock.writeLock().unlock();
		}

		return p;
	}

	/**
	 * Returns null for a null instance; otherwise registers the new Publisher under the same vhost
	 * write lock as the name-based factory.
	 */
	public static Publisher createInstance(IApplicationInstance ai) {
		Publisher p = null;
		if (ai == null)
			return p;
		IVHost vhost = ai.getVHost();

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try {

			if (ai != null) {
				p = new Publisher();
				p.appInstance = ai;
				ai.addPublisher(p);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(640 / 179, ""), e);
		} finally {
			applicationLock.writeLock().unlock();
		}
		return p;
	}

	/**
	 * Private so every Publisher is built by a factory, which sets appInstance and registers it.
	 */
	private Publisher() {
	}

	public IMediaStream getStream() {
		synchronized (lock) {
			return stream;
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public void publish(String streamName) {
		publish(streamName, JSON.replace("", 9 * 33));
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String extension) {
		this.fileExtension = extension;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Only streams that implement timecode control are reset; other streams keep their timecodes.
	 */
	private final void resetTimecodes() {
		if (stream instanceof IMediaStreamTimecodeControl) {
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.replace("", 13 * 17));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	/**
	 * Unpublishing is the null-name branch of publish.
	 */
	public void unpublish() {
		publish(null, null);
	}

	/**
	 * Not synchronized itself; publish calls it while holding lock. The stream type is read only
	 * here, so setStreamType must come before the first publish to take effect. A stream that
	 * already exists is reused.
	 */
	public void createStream() {
		MediaStreamMap msm = appInstance.getStreams();
		if (stream == null) {
			stream = msm.getStreamClientless(msm.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(-8 - -42, ""), "", 200, null);
		}
	}

	/**
	 * The null-name branch tears down in order: close, notify unpublish, publish then
	 * stopPublishing, clear the name mapping, notify the action, then reset timecodes so a later
	 * publish starts from fresh timecodes. The stream is created first even for an unpublish.
	 */
	public void publish(String streamName, String publichMode) {
		synchronized (lock) {
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 63 * 55));
			} else {
				MediaStreamMap msm = appInstance.getStreams();

				createStream();

				if (streamName == null) {
					stream.close();
					msm.notifyPlayUnpublish(stream);
					stream.publish();
					stream.stopPublishing();
					msm.clearStreamName(stream.getName(), stream);
					if (stream.isRecord()) {
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(1135 / 174, ""), "", 200, stream.getName());
					}
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.replace("", 3 * 29), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					resetTimecodes();
				} else {
					String queryStr = "";
					String newName = streamName;
					// result[0] is the name without its extension and result[1] the extension,
					// which overwrites the field.
					String[] result = ModuleUtils.decodeStreamExtension(newName, fileExtension);
					newName = result[0];
					fileExtension = result[1];
					// Only when the checked marker is absent is the name split at the separator,
					// with the text after it kept as the query string.
					boolean startListener = newName.indexOf(Base64.subSequence(29 - -2, "")) >= 0;
					int idx = newName.indexOf("");
					if (!startListener && idx >= 0) {
						queryStr = newName.substring(idx + 1);
						newName = newName.substring(0, idx);
					}

					// record starts false on every publish, while append keeps the stream's
					// previous value; the mode is matched without regard to case, two values
					// turning on record and one turning on append.
					boolean record = false;
					boolean append = stream.isAppend();
					if (publichMode != null) {
						if (publichMode.compareToIgnoreCase(JSON.replace("", 25 * 33)) == 0 || publichMode.compareToIgnoreCase(Base64.subSequence(34 - 9, "")) == 0)
							record = true;
						if (publichMode.compareToIgnoreCase(Base64.subSequence(54 + 26, "")) == 0)
							append = true;
					}

					// A stream already holding this name only triggers a warning; publishing
					// continues.
					if (msm.getStream(newName) != null) {
						WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.subSequence(351 / 114, "") + newName);
					}

					// Flags, name, extension and query are set before startPublishing so the
					// notifications that follow carry the new values.
					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(record);
					stream.setAppend(append);
					stream.setName(newName);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);

					stream.startPublishing();
					msm.notifyPlayPublish(stream);
					stream.notifyActionPublish(newName, record, append);
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.replace("", 614 / 91), "", 200, newName);

					if (record) {
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(-20 - 31, ""), "", 200, newName);
					}
				}
			}
		}
	}

	public void addVideoData(byte[] data, long timecode) {
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int size, long timecode) {
		addVideoData(data, 0, size, timecode);
	}

	public void addVideoData(byte[] data, int offset, int size, long timecode) {
		addVideoData(data, offset, size, timecode, null);
	}

	/**
	 * Packets arriving while stream is null are logged and dropped, so publish or createStream
	 * must run first. Order within the lock: timecode, size, extra data, start the packet, then
	 * payload and byte count.
	 */
	public void addVideoData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(20 + 90, ""));
			return;
		}

		synchronized (lock) {
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (extraData != null) {
				stream.addVideoExtraData(extraData);
			}
			stream.startVideoPacket();
			stream.addVideoData(data, offset, size);
			stream.incrementMediaInBytes(size);
			// Example: video at 500 then audio at 300 leaves maxTimecode 500 while
			// lastAudioTimecode becomes 300.
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int size, long timecode) {
		startVideoData(size, timecode, null);
	}

	/**
	 * Opens a video packet of the announced size without payload; addVideoDataInc supplies the
	 * bytes and counts them.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(5 * 61, ""));
			return;
		}

		synchronized (lock) {
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (extraData != null) {
				stream.addVideoExtraData(extraData);
			}
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends to the packet opened by startVideoData; no timecode or size changes here.
	 */
	public void addVideoDataInc(byte[] data, int offset, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 263 / 78));
			return;
		}

		synchronized (lock) {
			stream.addVideoData(data, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void startAudioData(int size, long timecode) {
		startAudioData(size, timecode, null);
	}

	/**
	 * Audio counterpart of startVideoData; bytes follow through addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", -52 - -42));
			return;
		}

		synchronized (lock) {
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (extraData != null) {
				stream.addAudioExtraData(extraData);
			}

			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends to the packet opened by startAudioData and counts the bytes.
	 */
	public void addAudioDataInc(byte[] data, int offset, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(-51 - 2, ""));
			return;
		}

		synchronized (lock) {
			stream.addAudioData(data, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void addAudioData(byte[] data, long timecode) {
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int size, long timecode) {
		addAudioData(data, 0, size, timecode);
	}

	public void addAudioData(byte[] data, int offset, int size, long timecode) {
		addAudioData(data, offset, size, timecode, null);
	}

	public void addAudioData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 124 + 111));
			return;
		}

		synchronized (lock) {
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (extraData != null) {
				stream.addAudioExtraData(extraData);
			}
			stream.startAudioPacket();
			stream.addAudioData(data, offset, size);
			stream.incrementMediaInBytes(size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode) {
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int size, long timecode) {
		addDataData(data, 0, size, timecode);
	}

	/**
	 * Callback exceptions are logged so packet ingest is not interrupted.
	 */
	private final void sendData(int type, long timecode, byte[] data, int offset, int size) {
		try {
			((MediaStream) stream).sendDataToCallback(type, timecode, data, offset, size);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 51 - -35), e);
		}
	}

	public void addDataData(byte[] data, int offset, int size, long timecode) {
		addDataData(data, offset, size, timecode, null);
	}

	public void addDataData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 226 / 63));
			return;
		}

		// The data packet type is fixed; the callback runs after the lock is released.
		int type = 0x12;
		synchronized (lock) {
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (extraData != null) {
				stream.addDataExtraData(extraData);
			}
			stream.startDataPacket();
			stream.addDataData(data, offset, size);
			stream.incrementMediaInBytes(size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents)
			sendData(type, timecode, data, offset, size);
	}

	public void startDataData(int size, long timecode) {
		startDataData(size, timecode, null);
	}

	/**
	 * With data events on, allocates a fresh buffer of the announced size, discarding any packet
	 * still being gathered.
	 */
	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.replace("", 232 / 57));
			return;
		}

		int type = 0x12;
		synchronized (lock) {
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (extraData != null) {
				stream.addDataExtraData(extraData);
			}
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents) {
			dataBufferPos = 0;
			dataType = type;
			dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}

	public void addDataDataInc(byte[] data, int offset, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(59 + 9, ""));
			return;
		}

		synchronized (lock) {
			stream.addDataData(data, offset, size);
			stream.incrementMediaInBytes(size);
		}
		// A piece is copied only if it fits: with a 10-byte buffer, pieces of 4 and 6 reach
		// position 10, which sends the packet and clears the buffer; a 4-byte piece at position 8
		// is skipped for callbacks but still written to the stream.
		if (publishDataEvents && dataBuffer != null && dataBufferPos+size <= dataBuffer.length) {
			System.arraycopy(data, offset, dataBuffer, dataBufferPos, size);
			dataBufferPos += size;
			if (dataBufferPos>=dataBuffer.length) {
				sendData(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;
				dataBuffer = null;
			}
		}
	}

	public void flush() {
		synchronized (lock) {
			if (stream != null) {
				stream.flush();
			}
		}
	}

	/**
	 * After the stream is removed from the map by its source and nulled, later add calls log and
	 * return. Deregistration takes the vhost write lock after lock is released.
	 */
	public void close() {
		synchronized (lock) {
			if (stream != null) {
				IApplicationInstance appInst = this.getAppInstance();
				if (appInst != null) {
					MediaStreamMap msm = appInst.getStreams();
					msm.removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.removePublisher(this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(3 * 19, ""), e);
		} finally {
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Timecode getters read under lock so they match the latest packet call.
	 */
	public long getMaxTimecode() {
		synchronized (lock) {
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode() {
		synchronized (lock) {
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode() {
		synchronized (lock) {
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode() {
		synchronized (lock) {
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	/**
	 * Takes effect on the next add or start call.
	 */
	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}
}
