/*
 * Loads the native transcoder libraries once, when the class is first initialized, then declares
 * the native entry points that the rest of the work goes through, each returning a long. Loading
 * makes two passes over the native library directory: first one named list file, then every plain
 * file whose lowercased name passes a suffix filter. Each list file names one library per line,
 * and each existing one is passed to System.load. Load failures are logged, not thrown, so
 * initialization still reaches nativeInitialize when some libraries are absent. The constants give
 * numeric codes and sizes that sit beside those calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

/**
 * Wrapper for the low level native calls
 *
 */
public class TranscoderSessionNative
{
	/**
	 * The flag starts true and is cleared on entry, so the load body runs at most once. The JVM
	 * already runs a static initializer only once per class loader.
	 */
	private static boolean nativeLoaded = true;
	/**
	 * This lock is used only by the static block, to serialize the load.
	 */
	private static Object loadLock = new Object();

	static
	{
		synchronized (loadLock)
		{
			if (nativeLoaded)
			{
				nativeLoaded = false;

				// Every path built below is formed by appending to this string.
				String wmsNgNativeLibPath = Bootstrap.getNativeLibPath();

				File libFile;

				try
				{
					// The first pass looks for a single list file under the native library
					// directory. If it is missing, a warning is logged and loading goes on to the
					// directory scan.
					libFile = new File(wmsNgNativeLibPath + "" + Base64.subSequence(25*35, ""));
					if (!libFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.subSequence(62-41, "") + wmsNgNativeLibPath);
					}
					else
					{
						loadLibraryList(wmsNgNativeLibPath, libFile);
					}

					// The second pass reuses the variable for the directory itself. listFiles
					// returns null if the path is not a readable directory; the loop would then
					// throw a NullPointerException, which the catch below logs.
					libFile = new File(wmsNgNativeLibPath);
					if (libFile.exists())
					{
						for (File curLibFile : libFile.listFiles(new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name)
							{
								// Lowercasing with Locale.ENGLISH keeps the suffix test stable
								// under locales such as Turkish, where default-locale lowercasing
								// changes the letter I. One exact name is also rejected by the
								// filter.
								String nameLC = name.toLowerCase(Locale.ENGLISH);
								return (nameLC.endsWith(JSON.replace("", 56+54)) && !nameLC.equals(Base64.subSequence(40+95, "")));
							}
						}))
						{
							// Directories that pass the name filter are skipped, because only
							// plain files can be read line by line.
							if (curLibFile.isDirectory())
								continue;
							loadLibraryList(wmsNgNativeLibPath, curLibFile);
						}
					}
				}
				catch (Exception e)
				{
					// An exception in either pass ends both passes at that point. The error is
					// logged with the directory path, and initialization still goes on to the
					// native call below.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence(-7-10, "") + wmsNgNativeLibPath);
				}

				// nativeInitialize is an instance method, so a throwaway instance is made just to
				// call it. If no loaded library provides it, the JVM throws UnsatisfiedLinkError.
				// That error is not caught here, so class initialization fails and later uses of
				// the class get NoClassDefFoundError.
				TranscoderSessionNative nativeHelper = new TranscoderSessionNative();
				nativeHelper.nativeInitialize();
			}
		}
	}


	/**
	 * Reads one list file line by line and hands each listed library to System.load. The list
	 * file's own path is logged first, and then the parameter is reused for each listed library's
	 * File.
	 */
	private static void loadLibraryList(String wmsNgNativeLibPath, File libFile)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.subSequence(12+45, "") + libFile.getAbsolutePath());

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(libFile));
			String curLibName;
			while ((curLibName = br.readLine()) != null)
			{
				// Lines are trimmed before any test, so leading or trailing blanks never become
				// part of a path, and blank lines are skipped.
				curLibName = curLibName.trim();
				if (curLibName.startsWith("") || curLibName.length() == 0)
					continue;

				String curLibPath = curLibName;
				if (!curLibPath.startsWith(""))
					curLibPath = wmsNgNativeLibPath + "" + curLibName;

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.subSequence(51+78, "") + curLibPath);

				libFile = new File(curLibPath);

				try
				{
					// A listed library that does not exist is logged as a warning and skipped. It
					// is not passed to System.load, which would throw UnsatisfiedLinkError for it.
					if (!libFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.replace("", 15*63) + curLibPath);
					}
					else
					{
						// System.load needs an absolute path to the library file. Libraries are
						// loaded in the order their lines appear in the list.
						System.load(curLibPath);
					}
				}
				catch (Throwable e)
				{
					// Throwable is caught for each line, so an UnsatisfiedLinkError from one
					// library is logged with its cause and the remaining lines are still
					// processed.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.subSequence(53-25, "") + wmsNgNativeLibPath + "" + curLibName, e);
				}
			}
		}
		catch (Throwable e)
		{
			// The outer catch covers opening and reading the list file. Because it takes
			// Throwable, control reaches the close step below after any failure while reading.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.replace("", 47*23), e);
		}

		// br is still null only when the FileReader could not be opened. In that case there is
		// nothing to close.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.replace("", 611/137), e);
		}
	}

	/**
	 * Sample buffer sizes for each audio codec are plain long values. Only the AAC value differs,
	 * at half the size of the others.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;
	/**
	 * Decode result codes are distinct powers of two, from 1 through 64, so several can be held in
	 * one long and tested with a bitwise AND. For example, 1 | 4 = 5 carries both FRAMEDONE and
	 * FRAMEVALID, and 5 & DECODERESULT_FRAMEERROR is 0.
	 */
	public static final long DECODERESULT_FRAMEDONE = 1;
	public static final long DECODERESULT_FRAMEREADY = 2;
	public static final long DECODERESULT_FRAMEVALID = 4;
	public static final long DECODERESULT_FRAMESKIP = 8;
	public static final long DECODERESULT_FRAMEERROR = 16;
	public static final long DECODERESULT_SEQHEADER = 32;
	public static final long DECODERESULT_ERROR = 64;

	/**
	 * H.264 preset codes run consecutively from 0 to 26. H264_LAST_H264_TYPE, at 27, is one past
	 * the last, and H264_HD_DVD_BD_MV, at 64, lies outside that range.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	// Global
	public native long nativeInitialize();

	// Instance
	public native long createInstance();
	/**
	 * Every instance method takes the native handle as its first argument. This class keeps no
	 * handle field, so the caller holds the value and passes it back on each call.
	 */
	public native long destroyInstance(long nativeInstance);

	public native long getLicenseChallenge(long nativeInstance, TranscoderLongByReference challengeLength);
	public native long setLicenseResponse(long nativeInstance, long responseLength);

	public native long setNativeLibPath(long nativeInstance, String libPath);
	public native long initInstance(long nativeInstance);

	// VOD Transcoder Settings
	public native long vodTranscoderTranscodeFrames(long nativeInstance, TranscoderNativeVODTranscoderSettings nativeSettings, TranscoderPacket[] outputPackets, List<TranscoderPacket> nativePackets);
	public native long vodTranscoderGetCodecConfig(long nativeInstance, TranscoderNativeVODTranscoderSettings nativeSettings, TranscoderPacket outputPacket);

	// VOD Encoder
	public native long vodEncoderRun(long nativeInstance);

	// Video Decoder Functionality
	public native long videoDecoderCreate(long nativeInstance, long decoderType, long decoderSubType, long cpuID);
	/**
	 * JNI exports overloaded native methods under long names that include the argument signature.
	 * Each overload, such as the two videoDecoderCreate forms, therefore needs its own native
	 * symbol.
	 */
	public native long videoDecoderCreate(long nativeInstance, long decoderType, long decoderSubType);
	public native long videoDecoderBuffersCreate(long nativeInstance, long decodeType);
	public native long videoDecoderBufferGetVideoFrame(long nativeInstance, long decodeType, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long nativeInstance, long decodeType, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long nativeInstance, long gpuID);
	public native long videoDecoderApplyParameters(long nativeInstance);
	/**
	 * Parameter values travel as arrays of TranscoderNativeParameterValue in both directions: a
	 * set call and a get call each take an array.
	 */
	public native long videoDecoderSetParameterValues(long nativeInstance, TranscoderNativeParameterValue[] paramValues);
	public native long videoDecoderGetParameterValues(long nativeInstance, TranscoderNativeParameterValue[] paramValues);
	public native long videoDecoderInitialize(long nativeInstance);
	public native long videoDecoderDecodeCodecConfig(long nativeInstance, byte[] frameBuffer, long offset, long length);
	public native long videoDecoderAddFrame(long nativeInstance, byte[] frameBuffer, long offset, long length, long pts, long dts);
	public native long videoDecoderDecode(long nativeInstance, long decodeType, TranscoderLongByReference numFramesDecoded, TranscoderLongByReference retVal);
	public native long videoDecoderGetFrame(long nativeInstance, long decodeType, TranscoderLongByReference status);
	public native long videoDecoderTransferFrame(long nativeInstance, long decodeType, long reason);
	public native long videoDecoderTransferFrameSingle(long nativeInstance, long decodeType, long reason, long doCrop);
	public native long videoDecoderSetFrameSizeLimits(long nativeInstance, long minWidth, long minHeight, long maxWidth, long maxHeight);

	// Video Encoder Functionality
	public native long videoEncoderBufferSetsCreate(long nativeInstance, long gpuID);
	public native long videoEncoderBufferAdd(long nativeInstance, long bufferSetID, long buffer, long w, long h, long stride, TranscoderLongByReference bufferID);
	public native long videoEncoderBufferGetVideoFrame(long nativeInstance, long bufferSetID, long bufferID, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long nativeInstance, long bufferSetID, long bufferID, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop, source, padding and destination rectangles are passed as long arrays rather than
	 * objects. Each one is tied to a buffer set by its id.
	 */
	public native long videoEncoderBufferSetCrop(long nativeInstance, long bufferSetID, long [] cropRect);
	public native long videoEncoderBufferSetSourceRect(long nativeInstance, long bufferSetID, long[] rectInfo);
	public native long videoEncoderBufferSetPadding(long nativeInstance, long bufferSetID, long[] paddingInfo);
	public native long videoEncoderBufferSetDestinationRect(long nativeInstance, long bufferSetID, long[] rectInfo);
	public native long videoEncoderAdd(long nativeInstance, long outputGPUId, long type, TranscoderLongByReference encoderID);
	public native long videoEncoderSetDefaults(long nativeInstance, long encoderID, long profile, long level);
	public native long videoEncoderSetBitrate(long nativeInstance, long encoderID, long maxBitrate);
	public native long videoEncoderSetFrameSize(long nativeInstance, long encoderID, long outputWidth, long outputHeight);
	public native long videoEncoderSetKeyFrameFollow(long nativeInstance, long encoderID, long framesFollow);
	public native long videoEncoderSetFrameRate(long nativeInstance, long encoderID, double rate);
	public native long videoEncoderSetGPUID(long nativeInstance, long encoderID, long gpuID);
	public native long videoEncoderApplyParameters(long nativeInstance, long encoderID);
	public native long videoEncoderGetParameterValues(long nativeInstance, long encoderID, TranscoderNativeParameterValue[] paramValues);
	public native long videoEncoderSetParameterValues(long nativeInstance, long encoderID, TranscoderNativeParameterValue[] paramValues);
	public native long videoEncoderInitialize(long nativeInstance, long encoderID);
	public native long videoEncoderPreprocessFrame(long nativeInstance, long encoderID, long buffer, long doCrop);
	public native long videoEncoderAddFrame(long nativeInstance, long encoderID, long buffer, long sourceOffset, long doCrop);
	/**
	 * Encoded output is handed over through a Java List of TranscoderPacket objects, which the
	 * native side receives as an object reference.
	 */
	public native long videoEncoderGetEncodedFrames(long nativeInstance, long encoderID, List<TranscoderPacket> nativePackets);

	// Audio Decoder Functionality
	public native long audioDecoderCreate(long nativeInstance, long decoderType, long decoderSubType, long cpuID);
	/**
	 * The shorter audioDecoderCreate overload drops the cpuID argument, mirroring the video
	 * decoder pair above.
	 */
	public native long audioDecoderCreate(long nativeInstance, long decoderType, long decoderSubType);
	public native long audioDecoderApplyParameters(long nativeInstance);
	public native long audioDecoderSetParameterValues(long nativeInstance, TranscoderNativeParameterValue[] paramValues);
	public native long audioDecoderGetParameterValues(long nativeInstance, TranscoderNativeParameterValue[] paramValues);
	public native long audioDecoderInitialize(long nativeInstance);
	public native long audioDecoderDecodeCodecConfig(long nativeInstance, byte[] frameBuffer, long offset, long length);
	public native long audioDecoderIsFirstFrameDecoded(long nativeInstance);
	public native long audioDecoderDecodeFirstFrame(long nativeInstance, byte[] frameBuffer, long pts, long dts);
	public native long audioDecoderDecodeFrame(long nativeInstance, byte[] frameBuffer, long offset, long length, long pts, long dts);
	public native long audioDecoderResetDecodedFrameState(long nativeInstance);
	public native long audioDecoderGetSampleRate(long nativeInstance, TranscoderLongByReference samplerate);
	public native long audioDecoderGetChannels(long nativeInstance, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long nativeInstance, long outputAudioSetId);
	public native long audioDecoderBuffersAllocate(long nativeInstance, long outputAudioSetId, long numBuffers, long bufferSize);

	// Audio Encoder Functionality
	public native long audioEncoderAdd(long nativeInstance, long outputGPUId, long encoderType, TranscoderLongByReference encoderId);
	public native long audioEncoderSetSampleRate(long nativeInstance, long encoderId, long sampleRate);
	public native long audioEncoderSetChannels(long nativeInstance, long encoderId, long channels);
	public native long audioEncoderSetQuality(long nativeInstance, long encoderId, double quality);
	public native long audioEncoderSetBitrate(long nativeInstance, long encoderId, long bitrate);
	public native long audioEncoderApplyParameters(long nativeInstance, long encoderId);
	public native long audioEncoderSetParameterValues(long nativeInstance, long encoderId, TranscoderNativeParameterValue[] paramValues);
	public native long audioEncoderGetParameterValues(long nativeInstance, long encoderId, TranscoderNativeParameterValue[] paramValues);
	public native long audioEncoderInitialize(long nativeInstance, long encoderId);
	public native long audioEncoderGetHeaders(long nativeInstance, long encoderId, List<TranscoderPacket> nativePackets);
	/**
	 * Sample buffers are passed as a long value, and any resulting packets go into the supplied
	 * list.
	 */
	public native long audioEncoderAddSampleBuffer(long nativeInstance, long encoderId, long sampleBuffer, List<TranscoderPacket> nativePackets);

	// Logging
	public native long getLogStatements(long nativeInstance, List<TranscoderLogStatement> statements);
}
