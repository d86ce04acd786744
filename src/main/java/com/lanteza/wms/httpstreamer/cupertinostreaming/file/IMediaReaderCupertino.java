package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	/**
	 * Builds the segment items that fillChunk later reads, so it must run first.
	 */
	void indexFile(IHTTPStreamerCupertinoIndex index);
	/**
	 * The H.264 reader narrows actualBitrate to int. Failures are reported through the chunk's
	 * fill-successful flag, not thrown.
	 */
	void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long actualBitrate, ID3Frames scte35Frames, ID3Frames scte35MapFrames, ICupertinoEncryptor encryptor, boolean isEncrypted);
	boolean isOnChunkStartResetCounter();
	void setOnChunkStartResetCounter(boolean onChunkStartResetCounter);
}
