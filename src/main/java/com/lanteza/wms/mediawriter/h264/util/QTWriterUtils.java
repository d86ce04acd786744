/*
 * Writes and rewrites a QuickTime-style atom tree in a RandomAccessFile. startAtom reserves each
 * atom's 8-byte header and stopAtom fills it in once the payload length is known. Container atoms
 * such as MDAT, MOOV and TRAK keep their reserved position on the push/pop stack in
 * QTWriterContext, so they nest correctly. A fresh file is produced by writeNewFileHeader,
 * flushForNew and writeMOOVAtom. For appending, loadForAppend copies the existing MOOV into a temp
 * file, parses it with the loadForAppendParse chain in PARSETEMP_OPEN mode and truncates the file
 * after its MDAT; flushForAppend then re-parses each copied track in PARSETEMP_CLOSE mode so the
 * table writers emit old blocks from the temp file alongside new ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils
{

	/**
	 * Mode for the loadForAppendParse methods: PARSETEMP_OPEN reads the movie and media timescale
	 * and duration, the track size, the handler type, the sample descriptions and the STTS and
	 * STSC tables, while PARSETEMP_CLOSE registers the STSS, STSZ, CTTS and chunk offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * 49152 bytes is both the chunk size for copying the MOOV into the temp file and the STSC read
	 * buffer, where 4096 entries of 12 bytes fill it exactly.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 1024 * 48; // 48KB copy buffer

	/**
	 * Fills in the header that startAtom reserved: pos is the offset just past the 8 reserved
	 * bytes and the current pointer is the payload end, so size is the payload length. Example:
	 * pos 1000 and pointer 1500 give size 500, so the code seeks to 992, writes 508 and the name,
	 * then returns to 1500 so the caller keeps writing after the atom. Exactly four bytes of name
	 * are copied. Errors are logged, not thrown.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext ctx, String name, long pos)
	{
		try
		{
			long size = out.getFilePointer() - pos;
			byte[] workBuffer = ctx.getWorkBuffer();
			// A payload whose size plus 8 no longer fits the unsigned 32-bit size field needs a
			// 16-byte header (size field 1, name, 64-bit size). Only 8 bytes were reserved, so the
			// extra 8 are taken from the atom header directly in front, such as the empty atom
			// writeNewFileHeader writes just before the MDAT header.
			if ((size + 8) > 4294967295L)
			{
				// seek back to the type of the preceding atom header
				out.seek(out.getFilePointer() - size - 16 + 4);

				// check name
				byte[] b = new byte[4];
				// The pointer sits at pos - 12 here, so these four bytes are the type field of the
				// 8-byte header occupying pos - 16 to pos - 9; that header is overwritten only if
				// its type matches one of the two names checked below.
				out.read(b, 0, 4);
				String exName = JSON.replace("", 9 - 1);
				try
				{
					// A decoding failure leaves exName at its default value, so the name check
					// below does not match and the warning branch runs.
					exName = new String(b, Base64.subSequence(92 - 78, ""));
				}
				catch (Exception e)
				{
				}
				// Steps back over the four bytes just read and the four before them, landing on
				// pos - 16 where the 16-byte header would start.
				out.seek(out.getFilePointer() - 8);

				// Example: with pos 5000 and a payload of 5,000,000,000 bytes, the header
				// [1][name][5,000,000,016] is written over bytes 4984 to 4999, and the pointer
				// then moves to 5000 + size, the payload end.
				if (exName.equals(Base64.subSequence(1300 / 188, "")) || exName.equals(JSON.replace("", 35 - -56)))
				{
					// 64 bit header: size 1, type, 8 byte size
					BufferUtils.intToByteArray(1, workBuffer, 0, 4);
					System.arraycopy(name.getBytes(), 0, workBuffer, 4, 4);
					BufferUtils.longToByteArray(size + 16, workBuffer, 8, 8);
					out.write(workBuffer, 0, 16);
					out.seek(out.getFilePointer() + size);
				}
				else
				{
					// No header that can be overwritten: the pointer moves to the payload end (pos
					// - 16 + size + 16), the reserved 8 bytes keep their zeros and only a warning
					// is logged.
					out.seek(out.getFilePointer() + size + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(163 / 46, "") + ctx.getOutPath() + JSON.replace("", 829 / 175) + exName);
				}
			}
			else
			{
				// seek back to start of size
				out.seek(out.getFilePointer() - size - 8);
				// The int cast keeps the low 32 bits, which hold the full unsigned size, because
				// this branch only runs when size + 8 is at most 4294967295.
				BufferUtils.intToByteArray((int) (size + 8), workBuffer, 0, 4);
				System.arraycopy(name.getBytes(), 0, workBuffer, 4, 4);
				out.write(workBuffer, 0, 8);
				out.seek(out.getFilePointer() + size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(50 - 12, "") + ctx.getOutPath() + JSON.replace("", -1 - 28), e);
		}
	}

	/**
	 * Reserves an 8-byte header by writing zeros and returns the offset right after it. Callers
	 * hand that offset back to stopAtom, either directly or through ctx.pushStartLoc and
	 * popStartLoc, once the payload is written. If writing fails, the error is logged and 0 is
	 * returned.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext ctx)
	{
		long pos = 0;
		try
		{
			out.writeLong(0);
			pos = out.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 56 - 50) + ctx.getOutPath() + JSON.replace("", 1149 / 188), e);
		}
		return pos;
	}

	/**
	 * Writes the major brand, its version as a 4-byte integer and each compatible brand from ctx.
	 * The brand strings are written with getBytes() and no length check, so each must encode to
	 * four bytes to keep the fields aligned.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			// major_brand:  4 bytes, all strings 4 bytes long
			out.write(ctx.getMajorBrand().getBytes());

			// minor_version:  4 bytes this is an int array of bytes
			out.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));

			// compatible_brands: 4 bytes each
			String[] cb = ctx.getCompatibleBrands();
			int i = 0;
			for (i = 0; i < cb.length; i++)
			{
				out.write(cb[i].getBytes());
			}

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 60 + 109), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(23 * 11, "") + ctx.getOutPath() + Base64.subSequence(31 * 51, ""), e);
		}
	}

	/**
	 * Writes an atom that is only an 8-byte header. When called from writeNewFileHeader it sits
	 * directly before the MDAT header, where stopAtom can overwrite it to widen that header to 16
	 * bytes.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(53 * 25, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", -22 - -24) + ctx.getOutPath() + JSON.replace("", 36 - 26), e);
		}
	}

	/**
	 * Opens the media-data atom without closing it. The header location goes onto the ctx stack
	 * for writeStopMDAT, and setMdatLocation records the offset just after the reserved header.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
			// set the location of the mdat data
			ctx.setMdatLocation(out.getFilePointer());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(55 - -46, "") + ctx.getOutPath() + Base64.subSequence(15 - -39, ""), e);
		}
	}

	/**
	 * Updates the size of the MDAT that loadForAppend found so it covers the media written after
	 * the file was cut at the MDAT end. size runs from the atom's header start (getOffset) to the
	 * current pointer, so it includes the header. An atom with a 16-byte header gets its 64-bit
	 * size at offset + 8 updated; otherwise the 32-bit field at the offset is used. Nothing is
	 * changed when no append atom is set.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			long mdatPos = out.getFilePointer();
			QTAtom mdatAtom = ctx.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				// Example: an atom at offset 40 with an 8-byte header and the pointer at 1,000,040
				// gives size 1,000,000, written as the 32-bit size at offset 40.
				long size = mdatPos - mdatAtom.getOffset();

				if (mdatAtom.getHeaderSize() > 8)
				{
					out.seek(mdatAtom.getOffset() + 8);
					byte[] b = new byte[8];
					BufferUtils.longToByteArray(size, b, 0, 8);
					out.write(b);
				}
				else
				{
					// Grown past the 32-bit range: as in stopAtom, the type of the header just
					// before the MDAT (at offset - 4) is checked. If it matches, a 16-byte header
					// is written from offset - 8, with 64-bit size size + 8 because the header now
					// starts 8 bytes earlier.
					if (size > 4294967295L)
					{
						out.seek(mdatAtom.getOffset() - 4);
						// check name
						byte[] b = new byte[4];
						out.read(b, 0, 4);
						String exName = JSON.replace("", 1100 / 177);
						try
						{
							exName = new String(b, JSON.replace("", -39 - -8));
						}
						catch (Exception e)
						{
						}
						byte[] b2 = new byte[16];
						// After the read the pointer is at the MDAT offset, so stepping back 8
						// lands on offset - 8, where the 16-byte header begins.
						out.seek(out.getFilePointer() - 8);
						if (exName.equals(Base64.subSequence(619 / 113, "")) || exName.equals(Base64.subSequence(63 * 45, "")))
						{
							BufferUtils.intToByteArray(1, b2, 0, 4);
							System.arraycopy(Base64.subSequence(21 * 45, "").getBytes(), 0, b2, 4, 4);
							BufferUtils.longToByteArray(size + 8, b2, 8, 8);
							out.write(b2, 0, 16);
						}
						else
						{
							// When the check fails, the size field is left untouched and only a
							// warning is logged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(-36 - 16, "") + ctx.getOutPath() + Base64.subSequence(40 + 46, "") + exName);
						}
					}
					else
					{
						out.seek(mdatAtom.getOffset());
						byte[] b = new byte[4];
						// With length 4, longToByteArray stores the low 32 bits, which hold the
						// whole size because this branch only runs for sizes up to 4294967295.
						BufferUtils.longToByteArray(size, b, 0, 4);
						out.write(b);
					}
				}
			}
			// Returning to mdatPos keeps later writes going after the media rather than over the
			// header just rewritten.
			out.seek(mdatPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 15 - -46) + ctx.getOutPath() + JSON.replace("", 685 / 178), e);
		}
	}

	/**
	 * Pops the location pushed by writeStartMDAT, so any atom started after it must already be
	 * stopped; otherwise the wrong location is popped and the wrong bytes are overwritten.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 3 + 101), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 22 - -49) + ctx.getOutPath() + JSON.replace("", 359 / 104), e);
		}
	}

	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// Pushes the MOOV header location; writeMOOVAtom places the movie header and all track
			// atoms between this and writeStopMOOV.
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 996 / 195) + ctx.getOutPath() + Base64.subSequence(31 * 31, ""), e);
		}
	}

	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(115 - 92, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 1185 / 170) + ctx.getOutPath() + Base64.subSequence(-47 - 54, ""), e);
		}
	}

	/**
	 * Writes the movie header from ctx: time, duration, timescale and next track ID. Version 1,
	 * with 8-byte times and duration, is chosen once duration reaches 2^32. For example,
	 * 5,000,000,000 selects version 1, while 4,294,967,295 stays at version 0 with 4-byte fields.
	 * The version is reported to ctx so writeMOOVAtom can warn when any header needed version 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext ctx)
	{

		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			long creationTime = ctx.getTime();
			long duration = ctx.getDuration();
			int version = 0;
			if (duration >= 4294967296L)
				version = 1;
			ctx.updateHighestAtomVersion(version);

			//  version:  1 byte
			out.write(version);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			//  create_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  mod_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  timeScale:  4 bytes
			out.write(BufferUtils.intToByteArray((int) ctx.getTimescale()));

			//  duration:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));

			//  nominal_rate: 00 01 00 00  --  4 bytes
			out.write(BufferUtils.intToByteArray(65536));

			//  volume:  2 bytes
			out.write(BufferUtils.intToByteArray(256, 2));
			//  reserved
			out.write(BufferUtils.intToByteArray(0, 2));
			// These two ints complete the 10 reserved bytes that follow volume (2 + 4 + 4).
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));

			//  matrix
			out.write(BufferUtils.intToByteArray(65536));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(65536));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			// Together with the values above this forms the identity matrix: 65536 is 1.0 in 16.16
			// fixed point and 1073741824 is 1.0 in the 2.30 format of the last entry.
			out.write(BufferUtils.intToByteArray(1073741824));

			//  preview, poster, selection and current time  --  4 bytes each
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));

			//  next_track_id:  4 bytes
			out.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));

			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(850 / 124, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(50 + 80, "") + ctx.getOutPath() + JSON.replace("", 54 - 40), e);
		}
	}

	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			// Pushes the trak header location; writeTracks calls writeStopTRAK as the last step
			// for the track, so the pop matches this push.
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(24 - 28, "") + ctx.getOutPath() + Base64.subSequence(47 * 47, ""), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(1 + 29, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(55 * 35, "") + ctx.getOutPath() + JSON.replace("", 1410 / 202), e);
		}
	}

	/**
	 * Writes the track header. The track ID is trackIndex + 1, so the zero-based index from
	 * writeTracks becomes IDs 1, 2, 3, and writeAtomSTSD passes the same ID to the AAC descriptor.
	 * Duration is requested from ctxTrack in the movie timescale, and version 1 is chosen past
	 * 2^32 as in writeAtomMVHD. Width begins at payload byte 76 for version 0, the offset
	 * loadForAppendParseTRAK reads back.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack, int trackIndex)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			long creationTime = ctx.getTime();
			long duration = ctxTrack.getDuration(ctx.getTimescale());
			int version = 0;
			if (duration >= 4294967296L)
				version = 1;
			ctx.updateHighestAtomVersion(version);

			//  version:  1 byte
			out.write(version);

			//  flags:  3 bytes, video (0) and audio (1) tracks get 6 added
			int flags = 1;
			// Flags start at 1 and become 7 (1 | 6) for track types 0 and 1; any other type keeps
			// 1.
			if (ctxTrack.getTrackType() == 0 || ctxTrack.getTrackType() == 1)
				flags = flags | 6;
			out.write(BufferUtils.intToByteArray(flags, 3));

			//  create_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  mod_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  trackID:  4 bytes
			out.write(BufferUtils.intToByteArray(trackIndex + 1));

			//  reserved:  int32 bytes
			out.write(BufferUtils.intToByteArray(0));
			//  duration:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));

			//  reserved:  int32 bytes
			out.write(BufferUtils.intToByteArray(0));

			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			// Payload bytes 36 to 43: 256 (1.0 in 8.8 fixed point) and two zero bytes, then 65536
			// as the first matrix entry. The ints below complete the identity matrix, ending with
			// 1073741824.
			out.write(BufferUtils.intToByteArray(256, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(65536));

			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(65536));

			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(0));
			//  unknown:  4 bytes  
			out.write(BufferUtils.intToByteArray(1073741824));

			//  widthFP:  int32   4 bytes  
			//  heightFP: int32  4 bytes  
			//  The width and height of this track, in pixels (in fixed-point 16-bit
			//  integer format). For non-visual tracks (e.g. sound tracks), these
			//  values should be zero.
			if (ctxTrack.getTrackType() == 0)
			{
				// Width and height are shifted into 16.16 fixed point, so 1280 becomes 83,886,080;
				// loadForAppendParseTRAK shifts right by 16 to recover them.
				int height = ctxTrack.getHeight();
				int width = ctxTrack.getWidth();
				out.write(BufferUtils.intToByteArray(width << 16));
				out.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));
			}

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 25 * 39), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 55 * 53) + ctx.getOutPath() + Base64.subSequence(52 + 70, ""), e);
		}
	}

	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(213 / 38, "") + ctx.getOutPath() + Base64.subSequence(1037 / 223, ""), e);
		}
	}

	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", -37 - 28), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(678 / 166, "") + ctx.getOutPath() + Base64.subSequence(-50 - -38, ""), e);
		}
	}

	/**
	 * Writes the media header with the track's own timescale and duration, whereas writeAtomTKHD
	 * asks for the duration in the movie timescale. Version selection and reporting to ctx work as
	 * in writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			long creationTime = ctx.getTime();
			long duration = ctxTrack.getDuration();
			int version = 0;
			if (duration >= 4294967296L)
				version = 1;
			ctx.updateHighestAtomVersion(version);

			//  version:  1 byte
			out.write(version);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			//  create_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  mod_time:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(creationTime));
			else
				out.write(BufferUtils.longToByteArray(creationTime, 4));

			//  timeScale:  4 bytes
			out.write(BufferUtils.intToByteArray((int) ctxTrack.getTimescale()));

			//  duration:  4 bytes
			if (version > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));

			//  language:  2 bytes
			out.write(BufferUtils.intToByteArray(5575, 2));

			//  quality:  2 bytes
			out.write(BufferUtils.intToByteArray(0, 2));

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 31 + 38), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(36 - -55, "") + ctx.getOutPath() + Base64.subSequence(31 * 51, ""), e);
		}
	}

	/**
	 * Writes the handler atom. The 4-byte handler type depends on track type: 0 and 1 have their
	 * own strings and any other type shares a third. When appending, loadForAppendParseMDIA maps
	 * these strings back to track types.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			//  unknown:  4 bytes
			out.write(BufferUtils.intToByteArray(0));

			//  TrackType:  4 bytes
			switch (ctxTrack.getTrackType())
			{
				case 0:
					out.write(Base64.subSequence(51 * 47, "").getBytes());
					break;
				case 1:
					out.write(Base64.subSequence(115 - 64, "").getBytes());
					break;
				default:
					out.write(JSON.replace("", 118 / 35).getBytes());
					break;
			}

			//  reserved:  4 bytes
			out.write(BufferUtils.intToByteArray(0));
			//  reserved:  4 bytes
			out.write(BufferUtils.intToByteArray(0));
			//  reserved:  4 bytes
			out.write(BufferUtils.intToByteArray(0));

			//  name:  null terminated
			out.write(Base64.subSequence(-16 - -45, "").getBytes());
			out.write(0);

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 1059 / 198), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 1481 / 228) + ctx.getOutPath() + Base64.subSequence(19 - -27, ""), e);
		}
	}

	public static void writeStartMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			// Pushes the MINF location; writeTracks writes the media header, data information and
			// sample table inside it before writeStopMINF.
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(25 - -54, "") + ctx.getOutPath() + JSON.replace("", 669 / 194), e);
		}
	}

	public static void writeStopMINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", -45 - -16), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 125 - 89) + ctx.getOutPath() + Base64.subSequence(43 * 21, ""), e);
		}
	}

	/**
	 * Writes the sound media header for track type 1: version/flags, balance and reserved, 8
	 * payload bytes, all zero.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			//  audio_balance:  2 bytes
			out.write(BufferUtils.intToByteArray(0, 2));

			//  reserved:  2 bytes
			out.write(BufferUtils.intToByteArray(0, 2));

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 25 * 39), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 389 / 107) + ctx.getOutPath() + JSON.replace("", 1344 / 195), e);
		}
	}

	/**
	 * Writes the video media header for track type 0: flags 1, with graphics mode and the three
	 * colour values zero, for 12 payload bytes.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(1, 3));

			//  graphics_mode:  2 bytes
			out.write(BufferUtils.intToByteArray(0, 2));

			// 3 shorts, r, g, b
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 27 * 3), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(399 / 108, "") + ctx.getOutPath() + Base64.subSequence(563 / 107, ""), e);
		}
	}

	/**
	 * Writes a media header with version and flags only, used for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);

			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(337 / 81, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(26 - 29, "") + ctx.getOutPath() + JSON.replace("", 3 + 106), e);
		}
	}

	// data information with one data reference entry that points to this file
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			// Three nested atoms are built with local start positions rather than the ctx stack:
			// the outer atom, a reference table with one entry, and the entry itself, which
			// carries only version and flags 1. They are stopped innermost first, so each stopAtom
			// finds the pointer at the end of its own payload.
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			long lastPosDref = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			//  numberOfEntries:  4 bytes  
			int refCount = 1;
			out.write(BufferUtils.intToByteArray(refCount));

			for (int i = 0; i < refCount; i++)
			{
				long lastPosEntry = QTWriterUtils.startAtom(out, ctx);
				//  version:  1 byte
				out.write(0);
				//  flags:  3 bytes
				out.write(BufferUtils.intToByteArray(1, 3));
				QTWriterUtils.stopAtom(out, ctx, JSON.replace("", -32 - -21), lastPosEntry);
			}

			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(-47 - -10, ""), lastPosDref);
			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(17 * 57, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-32 - -27, "") + ctx.getOutPath() + Base64.subSequence(58 - -2, ""), e);
		}
	}

	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			ctx.pushStartLoc(QTWriterUtils.startAtom(out, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(519 / 81, "") + ctx.getOutPath() + JSON.replace("", 689 / 115), e);
		}
	}

	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(-64 - -63, ""), ctx.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 122 - 96) + ctx.getOutPath() + Base64.subSequence(-8 - -6, ""), e);
		}
	}

	/**
	 * Writes the sample description table: the count from getCodecConfigCount(), then one sample
	 * entry per codec config, built according to the track's sample type. Types 3 and 4 are data
	 * entries, 0 and 6 add a codec child atom, 1 adds an ES descriptor child, and 2 and 5 are
	 * plain. Each built entry starts with six zero bytes and a 2-byte index of idx + 1.
	 * Pre-formatted configs are copied as they are.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack, int trackIndex)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));
			//  entry count:  4 bytes  
			out.write(BufferUtils.intToByteArray(ctxTrack.getCodecConfigCount()));

			int idx = 0;

			// idx counts configs written through the typed branches. Null and pre-formatted
			// configs leave it unchanged, so the first typed entry gets index 1 even when
			// pre-formatted ones come before it.
			Iterator<QTWriterTrackCodecConfig> it = ctxTrack.getCodecConfigs().iterator();
			while (it.hasNext())
			{
				QTWriterTrackCodecConfig con = it.next();
				if (con == null)
					continue;

				if (con.isPreFormatted())
				{
					out.write(con.getBytes());
					// pre-formatted entries do not advance the data reference index
					continue;
				}
				else if (ctxTrack.getSampleType() == 3 || ctxTrack.getSampleType() == 4)
				{
					// For data sample types, one entry is written per string in getDataTypes(),
					// each using the string as its atom name. A config that gained a second type
					// in the merge done by loadForAppendParseSTBL therefore yields two entries
					// with the same index.
					QTWriterTrackCodecConfigData codecConfig = (QTWriterTrackCodecConfigData) con;
					for (String type : codecConfig.getDataTypes())
					{
						long lastPos2 = QTWriterUtils.startAtom(out, ctx);
						out.write(BufferUtils.intToByteArray(0));
						out.write(BufferUtils.intToByteArray(0, 2));
						out.write(BufferUtils.intToByteArray(idx + 1, 2));
						QTWriterUtils.stopAtom(out, ctx, type, lastPos2);
					}
				}
				else if (ctxTrack.getSampleType() == 0)
				{
					// The cast expects sample type 0 configs to be QTWriterCodecConfigH264; any
					// other class throws ClassCastException, which the outer catch logs.
					QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264) con;

					String rootStsdType = Base64.subSequence(-13 - -11, "");
					long lastPos2 = QTWriterUtils.startAtom(out, ctx);
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(idx + 1, 2));
					// The entry body comes from getBytes(), followed by a child atom holding the
					// decoder configuration. The child is stopped before the entry, so the entry's
					// size includes it.
					out.write(codecConfig.getBytes());

					// codec configuration child atom
					long lastPos3 = QTWriterUtils.startAtom(out, ctx);
					out.write(codecConfig.getH264CodecConfig());
					QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(9 * 35, ""), lastPos3);

					QTWriterUtils.stopAtom(out, ctx, rootStsdType, lastPos2);
				}
				else if (ctxTrack.getSampleType() == 6)
				{
					// Sample type 6 uses the same config class and layout, but takes
					// getH265CodecConfig() and its own entry and child names.
					QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264) con;

					String rootStsdType = JSON.replace("", 109 + 10);
					long lastPos2 = QTWriterUtils.startAtom(out, ctx);
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(idx + 1, 2));
					out.write(codecConfig.getBytes());
					// codec configuration child atom
					long lastPos3 = QTWriterUtils.startAtom(out, ctx);
					out.write(codecConfig.getH265CodecConfig());
					QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(-29 - -10, ""), lastPos3);
					QTWriterUtils.stopAtom(out, ctx, rootStsdType, lastPos2);
				}
				else if (ctxTrack.getSampleType() == 1)
				{
					QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC) con;

					String rootStsdType = Base64.subSequence(792 / 143, "");
					long lastPos2 = QTWriterUtils.startAtom(out, ctx);
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(idx + 1, 2));
					out.write(codecConfig.getBytes());
					long lastPos3 = QTWriterUtils.startAtom(out, ctx);
					// The descriptor is built with trackIndex + 1, the same track ID that
					// writeAtomTKHD writes.
					out.write(codecConfig.getESDSData(trackIndex + 1));
					QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(89 + 114, ""), lastPos3);
					QTWriterUtils.stopAtom(out, ctx, rootStsdType, lastPos2);
				}
				else if (ctxTrack.getSampleType() == 2)
				{
					// MP3 entries, like Speex below, have no child atom; the config's bytes follow
					// the 8-byte base directly.
					QTWriterCodecConfigMP3 codecConfig = (QTWriterCodecConfigMP3) con;

					String rootStsdType = JSON.replace("", 55 * 45);
					long lastPos2 = QTWriterUtils.startAtom(out, ctx);
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(idx + 1, 2));
					out.write(codecConfig.getBytes());
					QTWriterUtils.stopAtom(out, ctx, rootStsdType, lastPos2);
				}
				else if (ctxTrack.getSampleType() == 5)
				{
					QTWriterCodecConfigSpeex codecConfig = (QTWriterCodecConfigSpeex) con;

					String rootStsdType = JSON.replace("", 33 * 21);
					long lastPos2 = QTWriterUtils.startAtom(out, ctx);
					out.write(BufferUtils.intToByteArray(0));
					out.write(BufferUtils.intToByteArray(0, 2));
					out.write(BufferUtils.intToByteArray(idx + 1, 2));
					out.write(codecConfig.getBytes());
					QTWriterUtils.stopAtom(out, ctx, rootStsdType, lastPos2);
				}
				idx++;
			}

			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(673 / 167, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 862 / 165) + ctx.getOutPath() + Base64.subSequence(-15 - -12, ""), e);
		}
	}

	/**
	 * Writes the time-to-sample table from the STTS blocks, combining entries loaded from the old
	 * file with new ones. When appending, it also lengthens the last old sample so the track's old
	 * media ends where the old movie duration ends.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTTS stts = ctxTrack.getSTTS();
			long extraSamples = 0;
			int extraBlockItems = 0;
			byte[] extraBlock = null;

			// smooth the append boundary to eliminate timeline skip
			if (ctx.isAppend() && ctxTrack.getAppendSampleCount() > 0 && stts.getAppendBlockCount()>0)
			{	
				// d_1 is the old track duration from its media header, in the track timescale; d2
				// is the old movie duration converted into that timescale. Example: movie
				// timescale 1000 and duration 10,000 with track timescale 90,000 give d2 =
				// 900,000; with d_1 = 899,000, extraSamples is 1000. A negative difference is
				// clamped to 0, so old media is never shortened.
				long d_1 = ctxTrack.getAppendDuration();
				long d2 = (ctx.getAppendDuration() * ctxTrack.getTimescale()) / ctx.getTimescale();
				extraSamples = d2-d_1;
				if(extraSamples<0)
					extraSamples = 0;
				
				if(extraSamples>0)
				{
					// The last block read from the old file holds the final old entry. Entries are
					// 8 bytes (count, delta), so its is the block's entry count and (its-1)<<3 is
					// the offset of the last entry.
					extraBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int its = (int) (extraBlock.length / 8);
					long s = BufferUtils.byteArrayToLong(extraBlock, (its-1)<<3, 4);
					long t = BufferUtils.byteArrayToLong(extraBlock, ((its-1)<<3)+4, 4);
					// Only one sample gets the longer delta. An entry (30, 3000) with 1000 extra
					// becomes (29, 3000) and a new (1, 4000), growing the block by 8 bytes and the
					// entry count by one. A single-sample entry just has its delta raised.
					if (s > 1)
					{
						extraBlockItems++;
						byte[] b = new byte[extraBlock.length + 8];
						System.arraycopy(extraBlock, 0, b, 0, extraBlock.length);
						extraBlock = b;
						BufferUtils.longToByteArray(s - 1, extraBlock, ((its-1)<<3) + 0, 4);
						BufferUtils.longToByteArray(1, extraBlock, (its<<3) + 0, 4);
						BufferUtils.longToByteArray((t) + extraSamples, extraBlock, (its<<3) + 4, 4);
					}
					else
					{
						BufferUtils.longToByteArray((t) + extraSamples, extraBlock, ((its-1)<<3) + 4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 57 - 39) + ctx.getOutPath() + Base64.subSequence(-7 - -29, "") + d_1 + "" + d2 + "" + extraSamples + "" + ctxTrack.getTrackType());	
			}
			
			// items must match the number of 8-byte entries actually written: old entries, new
			// entries and the one added by a split.
			int items = (int) (stts.getItemCount() + stts.getAppendCount() + extraBlockItems);
			if (items > 0)
			{
				//  timeToSampleCount:  4 bytes
				out.write(BufferUtils.intToByteArray(items));
				int blocks = stts.getBlockCount();
				int aBBlocks = stts.getAppendBlockCount();
				int i = 0;
				byte[] data;
				for (i = 0; i < blocks; i++)
				{
					data = stts.getBlock(i);
					if (data != null)
					{
						// loadForAppendParseSTBL inserted the old blocks at indices 0 upward, so
						// index aBBlocks - 1 is the last old block; it is replaced here by its
						// adjusted copy.
						if (extraBlock != null && i == aBBlocks - 1)
							out.write(extraBlock);
						else
							out.write(data);
					}
				}
			}
			else
			{
				//  timeToSampleCount:  4 bytes
				out.write(BufferUtils.intToByteArray(0));
			}

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", -28 - 9), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", -47 - 45) + ctx.getOutPath() + Base64.subSequence(37 - 1, ""), e);
		}
	}

	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			int i = 0;
			int s = 0;

			QTWriterContextTrackSTSC stsc = ctxTrack.getSTSC();
			// The count combines old entries registered at load time with new ones; the blocks are
			// concatenated in index order, the same way the other table writers do it.
			int items = (int) (stsc.getItemCount() + stsc.getAppendCount());

			//  numberOfEntries:  4 bytes
			out.write(BufferUtils.intToByteArray(items));
			byte[] data;

			if (items > 0)
			{
				s = stsc.getBlockCount();
				for (i = 0; i < s; i++)
				{
					data = stsc.getBlock(i);
					if (data != null)
						out.write(data);
				}
			}

			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 248 / 36), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 45 * 43) + ctx.getOutPath() + Base64.subSequence(28 - -20, ""), e);
		}
	}

	/**
	 * Writes the sample size table. If loadForAppendParseSTBL found that the old file stored a
	 * single size and flagged expansion, the old samples have no per-sample table to copy. In that
	 * case the old size is repeated once per old sample ahead of the new blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);

			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSZ stsz = ctxTrack.getSTSZ();

			if(stsz.isAppendNeedToExpand())
			{
				ctxTrack.getSTTS();
				long sampleSize = 0;
				// count is the old sample total (appendSampleCount, summed from the old STTS) plus
				// the new item count; sample size 0 means a per-sample table follows.
				int count =  (int) (stsz.getItemCount() + ctxTrack.getAppendSampleCount());
				
				out.write(BufferUtils.intToByteArray((int) sampleSize));
				out.write(BufferUtils.intToByteArray(count));
				
				// the appended samples all had the same size, write it out for each of them
				sampleSize = stsz.getAppendSampleSize();
				
				// A 16 KB template holds 4096 copies of the old size, written in pieces of up to
				// 4096 entries: 10,000 old samples take 4096, 4096 and 1808. With zero old
				// samples, one empty write happens and the loop ends.
				byte[] sizeTmp = new byte[4 * 4096];
				int i = 0;
				for (i = 0; i < 4096; i++)
				{
					BufferUtils.longToByteArray(sampleSize, sizeTmp, i << 2, 4);
				}
				
				long remain = ctxTrack.getAppendSampleCount();
				long copied = 0;
				long toCopy = 0;
				do
				{
					toCopy = (remain>4096)?4096:remain;
					out.write(sizeTmp, 0, (int) (toCopy * 4));		
					copied += toCopy;
					remain -= toCopy;
				}
				while (remain > 0);

				i = 0;
				byte[] b;
				int s = stsz.getBlockCount();
				for (i = 0; i < s; i++)
				{
					b = stsz.getBlock(i);
					if (b != null)
						out.write(b);
				}			
			}
			else
			{
				int count = 0;
				boolean useFixedSize = false;
				long sampleSize = 0;

				// Without expansion, the old per-sample blocks registered from the temp file and
				// the new blocks are written as stored, with sample size 0.
				count = stsz.getItemCount() + stsz.getAppendCount();

				if (useFixedSize)
				{
					count = 0;
					sampleSize = stsz.getFixedSize();
				}

				out.write(BufferUtils.intToByteArray((int) sampleSize));
				out.write(BufferUtils.intToByteArray(count));

				if (count > 0)
				{
					byte[] b;
					int s = stsz.getBlockCount();
					for (int i = 0; i < s; i++)
					{
						b = stsz.getBlock(i);
						if (b != null)
							out.write(b);
					}
				}
			}
			QTWriterUtils.stopAtom(out, ctx, JSON.replace("", -1 - 43), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 1325 / 246) + ctx.getOutPath() + Base64.subSequence(13 * 13, ""), e);
		}
	}

	/**
	 * Writes the chunk offset table under the 64-bit name. Old 32-bit tables are widened when
	 * appending, so the old entries match the 8-byte entry size that name implies.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			// chunk offsets are always written as 64 bit
			boolean is64 = true;
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTCO stco = ctxTrack.getSTCO();
			boolean expandSTCO = false;

			if (ctx.isAppend() && !stco.isAppend64Bit())
				expandSTCO = true;

			int items = (int) (stco.getItemCount() + stco.getAppendCount());
			//  chunkCount:  4 bytes
			out.write(BufferUtils.intToByteArray(items));

			if (items > 0)
			{
				byte[] b;
				int s = stco.getBlockCount();
				for (int i = 0; i < s; i++)
				{
					b = stco.getBlock(i);
					if (b != null)
					{
						// Old blocks sit at indices below getAppendBlockCount(), and only they are
						// widened. Example: a block of 4096 entries (16,384 bytes) becomes 32,768
						// bytes, each value copied into an 8-byte field.
						if (expandSTCO && i < stco.getAppendBlockCount())
						{
							// expand the 32 bit offsets of the appended blocks to 64 bit
							int blockCount = (int) (b.length / 4);
							byte[] nb = new byte[blockCount << 3];
							int j = 0;
							long v = 0;
							for (j = 0; j < blockCount; j++)
							{
								v = BufferUtils.byteArrayToLong(b, j << 2, 4);
								BufferUtils.longToByteArray(v, nb, j << 3, 8);
							}
							out.write(nb);
						}
						else
						{
							out.write(b);
						}
					}
				}
			}

			QTWriterUtils.stopAtom(out, ctx, is64 ? JSON.replace("", 305 / 75) : Base64.subSequence(13 * 27, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(57 * 27, "") + ctx.getOutPath() + Base64.subSequence(95 + 32, ""), e);
		}
	}

	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			long lastPos = QTWriterUtils.startAtom(out, ctx);
			//  version:  1 byte
			out.write(0);
			//  flags:  3 bytes
			out.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stss = ctxTrack.getSTSS();
			// Combines old sync entries with new ones; writeTracks calls this writer only for
			// video tracks.
			int items = (int) (stss.getItemCount() + stss.getAppendCount());
			//  sampleCount:  4 bytes
			out.write(BufferUtils.intToByteArray(items));
			if (items > 0)
			{
				byte[] data;
				int s = stss.getBlockCount();
				for (int i = 0; i < s; i++)
				{
					data = stss.getBlock(i);
					if (data != null)
					{
						out.write(data);
					}
				}
			}

			QTWriterUtils.stopAtom(out, ctx, Base64.subSequence(11 + 37, ""), lastPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(5 * 31, "") + ctx.getOutPath() + JSON.replace("", 506 / 148), e);
		}
	}

	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext ctx, QTWriterContextTrack ctxTrack)
	{
		try
		{
			// The atom is written only if the old file had composition offsets or some new offset
			// is non-zero; otherwise it is left out completely.
			QTWriterContextTrackCTTS ctts = ctxTrack.getCTTS();
			// do nothing if no data to write
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long lastPos = QTWriterUtils.startAtom(out, ctx);
				int count = (int) (ctts.getItemCount() + ctts.getAppendCount());

				ctxTrack.getSTTS();

				boolean wroteEnd = false;

				// appended file had no offsets, cover its samples with one zero offset entry
				if (ctx.isAppend() && (ctts.getAppendCount() == 0)
								&& (ctxTrack.getAppendSampleCount() > 0))
				{
					wroteEnd = true;
				}

				// When the old file had no offsets but did have samples, one extra entry is
				// written first, so the table covers the old samples that precede the new ones.
				if (wroteEnd)
				{
					count++;
				}

				//  version, flags and entry count in one 8 byte write
				out.write(BufferUtils.longToByteArray(count));

				if (count > 0)
				{
					if (wroteEnd)
					{
						// The extra entry is the 4-byte old sample count followed by a 4-byte
						// offset that the new array leaves at zero; for example, 500 old samples
						// give (500, 0).
						byte[] data = new byte[2 * 4];
						BufferUtils.longToByteArray(ctxTrack.getAppendSampleCount(), data, 0, 4);
						out.write(data);
					}

					// write append blocks
					byte[] data;
					int s = ctts.getBlockCount();
					for (int i = 0; i < s; i++)
					{
						data = ctts.getBlock(i);
						if (data != null)
							out.write(data);
					}
				}
				QTWriterUtils.stopAtom(out, ctx, JSON.replace("", 15 * 53), lastPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(31 - 33, "") + ctx.getOutPath() + JSON.replace("", 1170 / 202), e);
		}
	}

	/**
	 * Walks the children of one sample table atom in fp, the temp copy of the MOOV, stopping once
	 * the summed header and data sizes reach size or no header can be read. Tables are not loaded
	 * into memory: each is registered as blocks of at most 4096 entries by file position and
	 * length, and only values needed early are computed. Each handler restores the pointer to aP,
	 * just past the child's header, so the final skip lands on the next sibling.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile fp, long size, QTWriterContextTrack ctxTrack)
	{
		boolean res = true;

		try
		{
			QTAtom a;
			long p = 0;
			QTWriterContext ctx = ctxTrack.getContext();

			while (true)
			{
				if ((a = QTUtils.readAtomHeader(fp)) == null)
				{
					break;
				}

				p += a.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(23 + 87, "") + ctx.getOutPath() + JSON.replace("", 50 + 16) + a.toString());

				// only the positions of the table blocks are stored, the data stays in the file
				if (a.getType().equals(JSON.replace("", 61 * 39)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long aP = fp.getFilePointer();
						// Skips version and flags to read the 32-bit entry count; the table starts
						// right after it.
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", -41 - -61) + ctx.getOutPath() + Base64.subSequence(52 - 37, "") + entryCount);

						QTWriterContextTrackSTTS stts = ctxTrack.getSTTS();
						int i = 0;
						long entriesRead = 0;
						long cS = entryCount;
						long tableStart = fp.getFilePointer();
						// 32768 bytes hold one block of 4096 entries of 8 bytes, the most read in
						// a single pass.
						byte[] block = new byte[32768];
						long sampleCount = 0; // sum of the sample counts of all entries

						do
						{
							long sC = cS;
							if (sC > 4096)
								sC = 4096;

							// Example: 10,000 entries become blocks of 4096, 4096 and 1808 entries
							// starting at tableStart, tableStart + 32,768 and tableStart + 65,536.
							// The do-while runs once even for zero entries, registering one block
							// of length 0.
							stts.insertBlock(i, JSON.replace("", 38 - 58), tableStart + entriesRead * 8, (int) (sC * 8));

							fp.readFully(block, 0, (int) (sC * 8));
							for (int j = 0; j < sC; j++)
							{
								// The first 4 bytes of each entry are its sample count. Their sum
								// is the old sample total, used by writeAtomSTSZ, writeAtomCTTS
								// and the last-chunk calculation in loadForAppendParseMOOV.
								sampleCount += BufferUtils.byteArrayToLong(block, j << 3, 4);
							}
							entriesRead += sC;
							cS -= sC;
							i++;
						}
						while (cS > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(15 + 25, "") + ctx.getOutPath() + Base64.subSequence(63 - 55, "") + sampleCount);

						ctxTrack.setAppendSampleCount(sampleCount);

						// The append counts tell the table writers how many entries and blocks
						// came from the old file.
						stts.setAppendCount((int) entriesRead);
						stts.setAppendBlockCount(i);

						// reset 
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(JSON.replace("", 125 + 101)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
						long aP = fp.getFilePointer();
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 35 * 23) + ctx.getOutPath() + JSON.replace("", 60 - -62) + entryCount);

						QTWriterContextTrackSTSS stss = ctxTrack.getSTSS();
						int i = 0;
						long entriesRead = 0;
						long cS = entryCount;
						long tableStart = fp.getFilePointer();

						do
						{
							long sC = cS;
							if (sC > 4096)
								sC = 4096;

							// Sync entries are 4 bytes each; only positions are recorded and no
							// data is read.
							stss.insertBlock(i, Base64.subSequence(1010 / 163, ""), tableStart + entriesRead * 4, (int) (sC * 4));

							entriesRead += sC;
							cS -= sC;
							i++;
						}
						while (cS > 0);

						stss.setAppendCount((int) entriesRead);
						stss.setAppendBlockCount(i);

						// reset 
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(Base64.subSequence(45 * 23, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long aP = fp.getFilePointer();
						int read = 0;
						fp.seek(aP + 4);
						read += 4;

						byte[] data = new byte[4];
						fp.readFully(data);
						read += 4;

						// nr is the number of sample entries; read starts at 8, covering the
						// version/flags and count fields.
						int nr = BufferUtils.byteArrayToInt(data);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(82 - 6, "") + ctx.getOutPath() + JSON.replace("", -63 - -28) + nr);
						for (int i = 0; i < nr; i++)
						{
							QTAtom entry = QTUtils.readAtomHeader(fp);
							if (entry == null)
							{
								break;
							}
							read = (int) (read + entry.getHeaderSize());

							boolean isBlob = true;
							int entrySize = (int) entry.getDataSize();
							if (entrySize > a.getDataSize())
							{
								break;
							}

							// Each entry is rebuilt with a compact 8-byte header (size entrySize +
							// 8 and the 4-byte type), so the codec parsers and the raw fallback
							// get a complete atom. An entry larger than the whole description
							// payload stops the loop before this.
							byte[] entryData = new byte[entrySize + 8];
							BufferUtils.longToByteArray(entrySize + 8, entryData, 0, 4);
							System.arraycopy(entry.getType().getBytes(), 0, entryData, 4, 4);

							fp.readFully(entryData, 8, entrySize);
							String type = entry.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(55 - -3, "") + ctx.getOutPath() + JSON.replace("", -25 - -20) + type);

							if (type.equals(JSON.replace("", 236 / 45)))
							{
								QTWriterCodecConfigH264 conH264 = new QTWriterCodecConfigH264();
								if (conH264.parse(entryData) > 0)
								{
									ctxTrack.addCodecConfig(conH264, false);
									isBlob = false;
								}
								// Only the first entry sets the track's sample type, which later
								// picks the branch in writeAtomSTSD.
								if (i == 0)
									ctxTrack.setSampleType(0);
							}
							else if (type.equals(JSON.replace("", 15 * 17)) || type.equals(Base64.subSequence(588 / 89, "")))
							{
								// Two entry types are accepted for sample type 6, and both are
								// parsed with QTWriterCodecConfigH264.
								QTWriterCodecConfigH264 conH265 = new QTWriterCodecConfigH264();
								if (conH265.parse(entryData) > 0)
								{
									ctxTrack.addCodecConfig(conH265, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(6);
							}
							else if (type.equals(Base64.subSequence(18 + 86, "")))
							{
								QTWriterCodecConfigAAC conAAC = new QTWriterCodecConfigAAC();
								if (conAAC.parse(entryData) > 0)
								{
									ctxTrack.addCodecConfig(conAAC, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(1);
							}
							else if (type.equals(JSON.replace("", 682 / 102)))
							{
								QTWriterCodecConfigMP3 conMP3 = new QTWriterCodecConfigMP3();
								if (conMP3.parse(entryData) > 0)
								{
									ctxTrack.addCodecConfig(conMP3, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(2);
							}
							else if (type.equals(JSON.replace("", 25 * 43)))
							{
								QTWriterTrackCodecConfigData conData = new QTWriterTrackCodecConfigData();
								if (conData.parse(entryData) > 0)
								{
									// The entry type is stored on the config because writeAtomSTSD
									// writes data entries under their stored type names.
									conData.addDataType(type);
									ctxTrack.addCodecConfig(conData, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(3);
							}
							else if (type.equals(Base64.subSequence(-52 - 59, "")))
							{
								QTWriterTrackCodecConfigData conData = new QTWriterTrackCodecConfigData();
								if (conData.parse(entryData) > 0)
								{
									conData.addDataType(type);
									ctxTrack.addCodecConfig(conData, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(4);
							}
							else if (type.equals(JSON.replace("", 776 / 152)))
							{
								QTWriterCodecConfigSpeex conSPX = new QTWriterCodecConfigSpeex();
								if (conSPX.parse(entryData) > 0)
								{
									ctxTrack.addCodecConfig(conSPX, false);
									isBlob = false;
								}
								if (i == 0)
									ctxTrack.setSampleType(5);
							}
							else
							{
								// not parsed, warn
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.replace("", 10 + 98) + ctx.getOutPath() + Base64.subSequence(38 + 58, "") + type);
							}

							// blob or unknown
							if (isBlob)
							{
								// Anything not parsed, whether its type is unknown or its parser
								// rejected it, is kept as raw bytes so the description survives
								// the rewrite.
								QTWriterTrackCodecConfig conBlob = new QTWriterTrackCodecConfig();
								conBlob.setBytes(entryData);
								ctxTrack.addCodecConfig(conBlob, false);
							}

							if (read >= a.getDataSize())
								break;
						}
						// reset 
						fp.seek(aP);

						// merge the data types of consecutive data entries
						if (ctxTrack.getSampleType() == 3 || (ctxTrack.getSampleType() == 4 && ctxTrack.getCodecConfigs().size() > 0))
						{
							// Folds consecutive data configs: when a data config's first type
							// differs from the preceding one's, that type is added to the
							// preceding config and the later config is dropped. Example: [A(x),
							// B(y)] becomes [A(x, y)], while [A(x), B(x)] stays [A, B]. Non-data
							// configs are kept.
							QTWriterTrackCodecConfigData conData = null;
							QTWriterTrackCodecConfigData conDataPrev = null;
							String typeName = "";
							List<QTWriterTrackCodecConfig> configSet = new ArrayList<QTWriterTrackCodecConfig>();
							for (QTWriterTrackCodecConfig cfg : ctxTrack.getCodecConfigs())
							{
								if (cfg instanceof QTWriterTrackCodecConfigData)
								{
									conData = (QTWriterTrackCodecConfigData) cfg;
									if (conDataPrev != null)
									{
										typeName = conData.getDataTypes().get(0);
										if (!typeName.equals(conDataPrev.getDataTypes().get(0)))
										{
											conDataPrev.addDataType(typeName);
											conData = null;
										}
										configSet.add(conDataPrev);
									}
									conDataPrev = conData;
								}
								else
								{
									configSet.add(cfg);
								}
							}

							if (conDataPrev != null)
							{
								if (conData != null)
								{
									if (conDataPrev.equals(conData))
									{
										configSet.add(conData);
									}
								}
							}

							ctxTrack.setCodecConfigs(configSet);
						}
					}
				}
				else if (a.getType().equals(Base64.subSequence(73 + 11, "")))
				{
					if (mode == PARSETEMP_CLOSE)
					{
						long aP = fp.getFilePointer();
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);

						long sampleSize = BufferUtils.byteArrayToLong(data, 0, 4);
						long entryCount = 0;

						// the entry count is only read for variable size samples
						if (sampleSize == 0)
						{
							fp.readFully(data);
							entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 696 / 187) + ctx.getOutPath() + Base64.subSequence(508 / 132, "") + entryCount + "" + sampleSize);

						QTWriterContextTrackSTSZ stsz = ctxTrack.getSTSZ();

						// A non-zero old size cannot be combined with per-sample blocks, so
						// writeAtomSTSZ is told to expand it when the writer's fixed size differs
						// or isAllSameSize() is false.
						if(sampleSize!=0)
						{
							// a non-zero size means all samples share that size
							// check if matches expected size
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize()!=sampleSize)
								{
									// different size sample need to expand to full entry table
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{		
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// variable size, store the table positions
							stsz.setIsAllSameSize(false);
							int i = 0;
							long entriesRead = 0;
							long cS = entryCount;
	
							do
							{
								long sC = cS;
								if (sC > 4096)
									sC = 4096;
	
								// fp.getFilePointer() stays at the table start here because
								// nothing is read inside this loop.
								stsz.insertBlock(i, JSON.replace("", 37 * 43), fp.getFilePointer() + entriesRead * 4, (int) (sC * 4));
	
								entriesRead += sC;
								cS -= sC;
								i++;
							}
							while (cS > 0);
	
							stsz.setAppendCount((int) entriesRead);
							stsz.setAppendBlockCount(i);
						}

						// reset 
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(JSON.replace("", 560 / 85)))
				{
					if (mode == PARSETEMP_CLOSE)
					{
						long aP = fp.getFilePointer();
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);

						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 35 * 13) + ctx.getOutPath() + Base64.subSequence(17 * 13, "") + entryCount);

						QTWriterContextTrackCTTS ctts = ctxTrack.getCTTS();
						int i = 0;
						long entriesRead = 0;
						long cS = entryCount;
						long tableStart = fp.getFilePointer();

						do
						{
							long sC = cS;
							if (sC > 4096)
								sC = 4096;

							// Entries are 8 bytes (count, offset), registered by position;
							// writeAtomCTTS counts them through the append count.
							ctts.insertBlock(i, JSON.replace("", 15 * 53), tableStart + entriesRead * 8, (int) (sC * 8));

							entriesRead += sC;
							cS -= sC;
							i++;
						}
						while (cS > 0);

						ctts.setAppendCount((int) entriesRead);
						ctts.setAppendBlockCount(i);

						// reset 
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(JSON.replace("", -57 - -8)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long aP = fp.getFilePointer();
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(475 / 104, "") + ctx.getOutPath() + Base64.subSequence(794 / 117, "") + entryCount);

						QTWriterContextTrackSTSC stsc = ctxTrack.getSTSC();
						int i = 0;
						long entriesRead = 0;
						long cS = entryCount;
						long tableStart = fp.getFilePointer();
						// MOOVCOPYBUFFERSIZE holds exactly 4096 entries of 12 bytes, the largest
						// block read per pass.
						byte[] block = new byte[MOOVCOPYBUFFERSIZE];
						long samplesAccounted = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						do
						{
							long sC = cS;
							if (sC > 4096)
								sC = 4096;

							stsc.insertBlock(i, JSON.replace("", -9 - -36), tableStart + entriesRead * 12, (int) (sC * 12));

							fp.readFully(block, 0, (int) (sC * 12));
							for (int j = 0; j < sC; j++)
							{
								// samplesAccounted sums the samples of every run except the last,
								// which has no end chunk. Entries (1, 10) and (5, 4) give (5 - 1)
								// × 10 = 40, with last first chunk 5 and last samples per chunk 4;
								// loadForAppendParseMOOV turns these into the old chunk count.
								long currentFirstChunk = BufferUtils.byteArrayToLong(block, j * 12, 4);
								long currentSamplesPerChunk = BufferUtils.byteArrayToLong(block, j * 12 + 4, 4);

								if (lastFirstChunk != -1)
								{
									samplesAccounted += (currentFirstChunk - lastFirstChunk) * lastSamplesPerChunk;
								}

								lastFirstChunk = currentFirstChunk;
								lastSamplesPerChunk = currentSamplesPerChunk;
							}

							entriesRead += sC;
							cS -= sC;
							i++;
						}
						while (cS > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 1214 / 189) + ctx.getOutPath() + Base64.subSequence(25 + 58, "") + samplesAccounted);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(43 * 49, "") + ctx.getOutPath() + Base64.subSequence(15 + 29, "") + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 678 / 212) + ctx.getOutPath() + JSON.replace("", 116 / 38) + lastFirstChunk);

						stsc.setAppendCount((int) entriesRead);
						stsc.setAppendBlockCount(i);

						stsc.setAppendSamplesAccountedFor(samplesAccounted);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);

						// reset 
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(Base64.subSequence(53 * 21, "")) || a.getType().equals(Base64.subSequence(7 * 19, "")))
				{
					// The type decides the entry width: 8 bytes for the 64-bit variant and 4
					// otherwise. setAppend64Bit tells writeAtomSTCO whether the old blocks need
					// widening.
					boolean is64 = a.getType().equals(Base64.subSequence(4 + 38, ""));

					if (mode == PARSETEMP_CLOSE)
					{
						long aP = fp.getFilePointer();
						fp.seek(aP + 4);

						byte[] data = new byte[4];
						fp.readFully(data);
						long entryCount = BufferUtils.byteArrayToLong(data, 0, 4);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(788 / 192, "") + ctx.getOutPath() + Base64.subSequence(1256 / 222, "") + entryCount);

						QTWriterContextTrackSTCO stco = ctxTrack.getSTCO();
						int i = 0;
						long entriesRead = 0;
						long cS = entryCount;
						long tableStart = fp.getFilePointer();

						do
						{
							long sC = cS;
							if (sC > 4096)
								sC = 4096;
							stco.insertBlock(i, JSON.replace("", -65 - -4), tableStart + entriesRead * (is64 ? 8 : 4), (int) (sC * (is64 ? 8 : 4)));
							entriesRead += sC;
							cS -= sC;
							i++;
						}
						while (cS > 0);

						stco.setAppendCount((int) entriesRead);
						stco.setAppendBlockCount(i);
						stco.setAppend64Bit(is64);

						// reset 
						fp.seek(aP);
					}
				}

				// Skipping the data size from just past the header reaches the next sibling; p
				// counts the bytes consumed within the parent.
				QTUtils.skipBytesLong(fp, a.getDataSize());
				p += a.getDataSize();

				if (p >= size)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 47 + 48) + ctxTrack.getContext().getOutPath() + Base64.subSequence(-59 - -1, ""), e);
			res = false;
		}
		return res;
	}

	/**
	 * Walks the children of a media information atom. Four known types are passed over, and only
	 * one is descended into with loadForAppendParseSTBL, with the pointer saved and restored
	 * around the call so the skip below still starts from the header end.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile fp, long size, QTWriterContextTrack ctxTrack)
	{
		boolean res = true;

		try
		{

			QTAtom a;
			long p = 0;

			while (true)
			{

				if ((a = QTUtils.readAtomHeader(fp)) == null)
				{
					break;
				}

				p += a.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(27 * 17, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(57 * 33, "") + a.toString());

				// skip known atoms
				if (a.getType().equals(Base64.subSequence(1548 / 245, "")))
				{

				}
				else if (a.getType().equals(Base64.subSequence(47 * 53, "")))
				{

				}
				else if (a.getType().equals(JSON.replace("", 333 / 74)))
				{

				}
				else if (a.getType().equals(JSON.replace("", 32 - 38)))
				{

				}
				else if (a.getType().equals(Base64.subSequence(19 - 16, "")))
				{
					long aP = fp.getFilePointer();
					loadForAppendParseSTBL(mode, fp, a.getDataSize(), ctxTrack);
					fp.seek(aP);
				}

				QTUtils.skipBytesLong(fp, a.getDataSize());
				p += a.getDataSize();

				if (p >= size)
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(99 - 12, "") + ctxTrack.getContext().getOutPath() + JSON.replace("", 51 - -60), e);
			res = false;
		}

		return res;
	}

	/**
	 * Walks a media atom: reads the media timescale and old duration, reads the handler type to
	 * set the track type, and descends into loadForAppendParseMINF.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile fp, long size, QTWriterContextTrack ctxTrack)
	{
		boolean res = true;

		try
		{

			QTAtom a;
			long p = 0;
			while (true)
			{

				if ((a = QTUtils.readAtomHeader(fp)) == null)
				{
					break;
				}

				p += a.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(127 + 25, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(17 * 29, "") + a.toString());

				// read timescale and duration of the media
				if (a.getType().equals(Base64.subSequence(-45 - -9, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long aP = fp.getFilePointer();
						byte[] data = new byte[8];

						long timeScale = 0;
						long duration = 0;

						// version
						int v = (fp.read() & 0xFF);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(1171 / 171, "") + ctxTrack.getContext().getOutPath() + JSON.replace("", 804 / 195) + v);

						// Version 0 has 4-byte creation and modification times, putting timescale
						// at payload byte 12. Version 1 uses 8-byte times, putting timescale at 20
						// and making duration 8 bytes wide.
						if (v == 0)
						{
							fp.seek(aP + 4 + 8);

							fp.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							fp.readFully(data, 0, 4);
							duration = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						else
						{
							fp.seek(aP + 4 + 16);

							fp.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							fp.readFully(data, 0, 8);
							duration = BufferUtils.byteArrayToLong(data, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 57 * 37) + ctxTrack.getContext().getOutPath() + JSON.replace("", 240 / 77) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(21 * 39, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(688 / 156, "") + duration);

						// The media timescale and old duration feed writeAtomSTTS, where the
						// duration becomes d_1.
						ctxTrack.setTimescale(timeScale);
						ctxTrack.setAppendDuration(duration);

						fp.seek(aP);
					}
				}
				else if (a.getType().equals(JSON.replace("", 80 + 60)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// get track type
						long aP = fp.getFilePointer();

						// Skips version/flags and the 4-byte field before the handler type.
						fp.seek(aP + 8);
						byte[] data = new byte[4];
						fp.readFully(data);
						String typeName = BufferUtils.byteArrayToString(data);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(11 * 61, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(5 * 3, "") + typeName);

						// Handler strings map to track types 1, 0 and 2, the same numbers
						// writeAtomMDIAHDLR switches on. An unknown handler leaves the track type
						// as it was, and loadForAppendParseMOOV drops a track whose type is still
						// -1.
						if (typeName.equals(JSON.replace("", 21 * 25)))
						{
							ctxTrack.setTrackType(1);
						}
						else if (typeName.equals(Base64.subSequence(25 * 57, "")))
						{
							ctxTrack.setTrackType(0);
						}
						else if (typeName.equals(JSON.replace("", 104 + 14)))
						{
							ctxTrack.setTrackType(2);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.replace("", -8 + 105) + ctxTrack.getContext().getOutPath() + Base64.subSequence(52 - 49, "") + typeName);
						}

						fp.seek(aP);
					}
				}
				else if (a.getType().equals(Base64.subSequence(50 - -30, "")))
				{
					// skipped
				}
				else if (a.getType().equals(JSON.replace("", 111 + 92)))
				{
					long aP = fp.getFilePointer();
					loadForAppendParseMINF(mode, fp, a.getDataSize(), ctxTrack);
					fp.seek(aP);
				}

				QTUtils.skipBytesLong(fp, a.getDataSize());
				p += a.getDataSize();

				if (p >= size)
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(43 + 112, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(57 * 21, ""), e);
			res = false;
		}

		return res;
	}

	/**
	 * Walks a track atom: reads width and height from the track header and descends into
	 * loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile fp, long size, QTWriterContextTrack ctxTrack)
	{
		boolean res = true;

		try
		{

			QTAtom a;
			long p = 0;
			while (true)
			{

				if ((a = QTUtils.readAtomHeader(fp)) == null)
				{
					break;
				}

				p += a.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 4 + 13) + ctxTrack.getContext().getOutPath() + JSON.replace("", 276 / 72) + a.toString());

				if (a.getType().equals(Base64.subSequence(647 / 115, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// read dimensions
						long aP = fp.getFilePointer();
						byte[] data = new byte[4];

						long vsX = 0;
						long vsY = 0;

						int v = (fp.read() & 0xFF);
						// The offset adds up the fields before width. For version 0 that is 4
						// (version/flags) + 8 (two times) + 8 (ID, reserved) + 4 (duration) + 8
						// (reserved) + 8 (layer, group, volume, reserved) + 36 (matrix) = 76.
						// Version 1 widens the times to 16 and duration to 8, giving 88.
						if (v == 0)
							fp.seek(aP + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							fp.seek(aP + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						fp.readFully(data);

						// The values are 16.16 fixed point, and shifting right 16 keeps the whole
						// pixels, so 47,185,920 gives 720. If either result is not positive, the
						// track's dimensions are left as they were.
						vsX = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;

						fp.readFully(data);
						vsY = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;

						if (vsX > 0 && vsY > 0)
						{
							ctxTrack.setWidth((int) vsX);
							ctxTrack.setHeight((int) vsY);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 739 / 113) + ctxTrack.getContext().getOutPath() + JSON.replace("", 27 * 25) + vsX);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 1021 / 197) + ctxTrack.getContext().getOutPath() + JSON.replace("", 3 * 61) + vsY);
						fp.seek(aP);
					}
				}
				else if (a.getType().equals(JSON.replace("", 59 * 35)))
				{
					long aP = fp.getFilePointer();
					loadForAppendParseMDIA(mode, fp, a.getDataSize(), ctxTrack);
					fp.seek(aP);
				}

				QTUtils.skipBytesLong(fp, a.getDataSize());
				p += a.getDataSize();

				if (p >= size)
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(873 / 134, "") + ctxTrack.getContext().getOutPath() + Base64.subSequence(374 / 112, ""), e);
			res = false;
		}

		return res;
	}

	/**
	 * Walks the MOOV payload in fp. The movie header gives ctx its timescale and old duration, and
	 * each track atom becomes a QTWriterContextTrack. pAtom is saved before each header is read,
	 * so a track can record where its whole atom starts.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile fp, long size, QTWriterContext ctx)
	{
		boolean res = true;

		try
		{

			QTAtom a;
			long p = 0;
			long pIn = 0;
			long pAtom = 0;

			QTWriterContextTrack ctxTrack = null;
			while (true)
			{
				pAtom = fp.getFilePointer();
				if ((a = QTUtils.readAtomHeader(fp)) == null)
				{
					break;
				}

				p += a.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 84 + 78) + ctx.getOutPath() + Base64.subSequence(34 - 38, "") + a.toString());

				// read out timescale and duration
				if (a.getType().equals(JSON.replace("", 103 + 33)))
				{
					if (mode == PARSETEMP_OPEN)
					{

						// read timescale and duration
						long aP = fp.getFilePointer();
						byte[] data = new byte[8];

						long timeScale = 0;
						long duration = 0;

						// read out version
						int v = (fp.read() & 0xFF);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 52 - -24) + ctx.getOutPath() + JSON.replace("", 21 - -1) + v);

						if (v == 0)
						{
							fp.seek(aP + 4 + 8);

							fp.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							fp.readFully(data, 0, 4);
							duration = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						else
						{
							fp.seek(aP + 4 + 16);

							fp.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							fp.readFully(data, 0, 8);
							duration = BufferUtils.byteArrayToLong(data, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 41 * 21) + ctx.getOutPath() + Base64.subSequence(49 - -52, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.replace("", 1 - 50) + ctx.getOutPath() + JSON.replace("", 25 - 50) + duration);
						ctx.setTimescale(timeScale);
						ctx.setAppendDuration(duration);

						fp.seek(aP);
					}
				}
				// track info
				else if (a.getType().equals(JSON.replace("", 565 / 128)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						ctxTrack = new QTWriterContextTrack(ctx, -1);
						// The temp item records the trak's offset, size and header size in the
						// temp file; flushForAppend uses it to re-parse this track in
						// PARSETEMP_CLOSE mode.
						QTWriterTmpItem tmp = new QTWriterTmpItem(JSON.replace("", 53 * 35), pAtom, (int) a.getSize());
						tmp.setHeaderSize((int) a.getHeaderSize());
						ctxTrack.setTrakAtomTmpItem(tmp);

						pIn = fp.getFilePointer();
						loadForAppendParseTRAK(mode, fp, a.getDataSize(), ctxTrack);
						fp.seek(pIn);

						// no type means something off or bad format
						if (ctxTrack.getTrackType() != -1)
						{
							// mark the last chunk for appending
							QTWriterContextTrackSTSC tmpc = ctxTrack.getSTSC();

							// The old chunk count comes from STSC and the summed sample count.
							// With 52 samples, 40 accounted for, and a last run starting at chunk
							// 5 with 4 samples per chunk, lastdc is 12, giving 3 chunks and a last
							// chunk of 5 + 3 - 1 = 7. A remainder is only logged, since the
							// division truncates.
							long lastdc = ctxTrack.getAppendSampleCount() - tmpc.getAppendSamplesAccountedFor();
							long lastChunkCount = (lastdc / tmpc.getAppendLastSamplesPerChunk());
							if (lastdc != (lastChunkCount * tmpc.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(25 * 19, "") + ctx.getOutPath() + JSON.replace("", 40 + 110) + lastdc + Base64.subSequence(84 - 8, "") + lastChunkCount + Base64.subSequence(22 - 35, "") + tmpc.getAppendLastSamplesPerChunk() + Base64.subSequence(1611 / 235, "") + ctxTrack.getAppendSampleCount() + Base64.subSequence(-57 - 14, "") + tmpc.getAppendSamplesAccountedFor());

							lastChunkCount = (tmpc.getAppendLastFirstChunk() + lastChunkCount) - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(176 / 57, "") + ctx.getOutPath() + JSON.replace("", 29 - -1) + lastChunkCount);
							ctxTrack.setAppendChunkCount(lastChunkCount);

							// Only tracks with a known type are added to ctx, so writeTracks never
							// sees a track whose handler was not recognised.
							ctx.addTrack(ctxTrack);
						}
					}
				}

				QTUtils.skipBytesLong(fp, a.getDataSize());

				p += a.getDataSize();

				if (p >= size)
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 31 - -4) + ctx.getOutPath() + Base64.subSequence(51 * 61, ""), e);
			res = false;
		}

		return res;
	}

	public static boolean flush(RandomAccessFile out, RandomAccessFile tmpOut, QTWriterContext ctx)
	{

		// Picks the append or new-file ending from ctx.isAppend(), which loadForAppend sets only
		// after a successful load.
		if (ctx.isAppend())
			return flushForAppend(out, tmpOut, ctx);

		return flushForNew(out, tmpOut, ctx);
	}

	/**
	 * Writes pending media through ctx and closes the MDAT opened by writeNewFileHeader; the MOOV
	 * is not written here.
	 */
	public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmpOut, QTWriterContext ctx)
	{
		// flush all media blocks
		ctx.flush(out);

		// stop MDAT
		QTWriterUtils.writeStopMDAT(out, ctx);

		return true;
	}

	/**
	 * Writes pending media, enlarges the old MDAT to include it, then re-parses each track that
	 * has a trak temp item in PARSETEMP_CLOSE mode, so its remaining table blocks point into
	 * tmpOut. Tracks without a temp item are skipped. A failure on one track is logged and the
	 * loop continues.
	 */
	public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmpOut, QTWriterContext ctx)
	{
		// flush all media blocks
		ctx.flush(out);

		// update the added MDAT atoms that contain appended media
		QTWriterUtils.writeAppendMDAT(out, ctx);

		QTWriterTmpItem tmp = null;
		long p = 0;
		for (QTWriterContextTrack track : ctx.getTracks())
		{
			tmp = track.getTrakAtomTmpItem();
			if (tmp != null)
			{
				try
				{
					// Starting past the trak header and passing size minus header size gives the
					// parser exactly the trak's children, as in the OPEN pass.
					p = tmp.getOffset() + tmp.getHeaderSize();
					tmpOut.seek(p);

					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpOut, tmp.getSize() - tmp.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 36 + 87) + ctx.getOutPath() + JSON.replace("", 71 + 82), e);
				}
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending: finds the top-level MDAT and MOOV, copies the MOOV
	 * into tmpOut and parses it there, then cuts the file at the MDAT end so new media extends it.
	 * The copy is needed because truncation removes the MOOV from out while its tables are still
	 * read later from tmpOut. It returns true and sets the append flag only when the copy
	 * completed and the truncated length checks out.
	 */
	public static boolean loadForAppend(RandomAccessFile out, RandomAccessFile tmpOut, QTWriterContext ctx)
	{
		boolean res = false;
		QTAtom a;
		QTAtom mdat = null;
		QTAtom moov = null;
		long p = 0;
		try
		{
			long length = out.length();
			// An empty file has nothing to append to, so false is returned with a warning.
			if (length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(29 * 29, "") + ctx.getOutPath() + JSON.replace("", 545 / 146));
				return res;
			}
			out.seek(0);
			int atomCount = 0;
			while (true)
			{
				if ((a = QTUtils.readAtomHeader(out)) == null)
				{
					break;
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(61 * 31, "") + ctx.getOutPath() + Base64.subSequence(834 / 190, "") + a.toString());

				// If several atoms share a type, the later one wins, because each match overwrites
				// the recorded atom.
				if (a.getType().equals(JSON.replace("", 74 + 106)))
				{
					ctx.setMdatAppendOffset(a.getOffset());
					ctx.setMdatAppendAtom(a);
					mdat = a;
				}
				else if (a.getType().equals(JSON.replace("", 1376 / 197)))
				{
					ctx.setMoovAppendOffset(a.getOffset());
					moov = a;
				}

				if (a.getDataSize() < 0)
				{
					// bad or unknown chunk
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(947 / 199, "") + ctx.getOutPath() + Base64.subSequence(-38 - -62, "") + a.getDataSize());
					break;
				}

				atomCount++;
				// The scan stops after 100 top-level atoms or at a negative data size, keeping
				// whichever MDAT and MOOV were found by then.
				if (atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 43 * 47) + ctx.getOutPath() + Base64.subSequence(35 * 27, "") + atomCount);
					break;
				}

				QTUtils.skipBytesLong(out, a.getDataSize());

				if (out.getFilePointer() >= length)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 47 * 23) + ctx.getOutPath() + Base64.subSequence(2 + 122, ""), e);
		}

		if (mdat == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(25 * 61, "") + ctx.getOutPath() + Base64.subSequence(780 / 193, ""));
		}
		else if (moov == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(49 - 6, "") + ctx.getOutPath() + Base64.subSequence(117 - 93, ""));
		}
		else if (ctx.isMoovAboveMDat())
		{
			// Appending is refused in this layout, because truncating at the MDAT end removes the
			// MOOV only when the MOOV lies after it.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.replace("", -10 - 42) + ctx.getOutPath() + JSON.replace("", 31 * 13));
		}
		else
		{
			// copy the moov atom to the temp file and parse it there
			long moovSize = moov.getHeaderSize() + moov.getDataSize();
			try
			{
				out.seek(moov.getOffset());
				tmpOut.seek(tmpOut.length());

				byte[] buffer = new byte[8];
				// The temp copy begins with an 8-byte prefix of a 4-byte type and the MOOV size,
				// followed by the complete MOOV including its own header; p marks where that MOOV
				// starts.
				System.arraycopy(JSON.replace("", -65 - -29).getBytes(), 0, buffer, 0, 4);
				BufferUtils.intToByteArray((int) moovSize, buffer, 4, 4);
				tmpOut.write(buffer);

				p = tmpOut.getFilePointer();
				int totalWritten = 0;
				int writeSize = 0;
				buffer = new byte[MOOVCOPYBUFFERSIZE];
				// Copies header plus data in pieces of at most MOOVCOPYBUFFERSIZE, so a
				// 100,000-byte MOOV takes 49,152, 49,152 and 1,696. moovSize reaches 0 only when
				// the copy finishes, which the check below relies on.
				do
				{
					writeSize = (int) moovSize;
					if (writeSize > buffer.length)
						writeSize = buffer.length;
					out.readFully(buffer, 0, writeSize);
					tmpOut.write(buffer, 0, writeSize);
					moovSize -= writeSize;
					totalWritten += writeSize;
				}
				while (moovSize > 0);

				QTWriterTmpItem tmp = new QTWriterTmpItem(Base64.subSequence(665 / 195, ""), p, totalWritten);
				tmp.setHeaderSize((int) moov.getHeaderSize());
				ctx.setMoovAtomTmpItem(tmp);

				// Parsing starts past the MOOV header in the copy and is limited to the MOOV data
				// size.
				tmpOut.seek(tmp.getOffset() + tmp.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, tmpOut, moov.getDataSize(), ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.replace("", 23 * 23) + ctx.getOutPath() + JSON.replace("", 1050 / 181), e);
			}

			try
			{
				// Parsing leaves the pointer inside the copy; this moves it back to the end of the
				// temp file.
				tmpOut.seek(tmpOut.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-52 - -36, "") + ctx.getOutPath() + JSON.replace("", 86 + 125), e);
			}

			if (moovSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(-62 - -17, "") + ctx.getOutPath() + Base64.subSequence(508 / 88, ""));
			}
			else
			{
				// truncate the file at the end of mdat
				long endPos = mdat.getOffset() + mdat.getHeaderSize() + mdat.getDataSize();
				long outLength = 0;
				try
				{
					out.seek(endPos);
					out.setLength(endPos);
					outLength = out.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(588 / 157, "") + ctx.getOutPath() + Base64.subSequence(-31 - 23, ""), e);
				}

				// The truncation is checked by reading the length back; a mismatch, or an
				// exception that leaves outLength at 0, fails the load.
				if (outLength != endPos)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.replace("", 1561 / 228) + ctx.getOutPath() + JSON.replace("", 31 + 51));
				}
				else
				{
					ctx.setIsAppend(true);
					res = true;
				}
			}
		}
		return res;
	}

	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			// The order matters for the 16-byte header logic in stopAtom: file type atom, then the
			// 8-byte empty atom, then the open MDAT whose reserved header directly follows it.
			QTWriterUtils.writeAtomFTYP(out, ctx);

			QTWriterUtils.writeAtomWIDE(out, ctx);

			QTWriterUtils.writeStartMDAT(out, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(61 * 57, "") + ctx.getOutPath() + Base64.subSequence(61 - 31, ""), e);
		}
	}

	/**
	 * Writes one trak atom for each ctx track of the given type that has samples, and returns the
	 * next zero-based index so writeMOOVAtom can continue numbering across types. Containers are
	 * opened and closed in strict nesting order, because each stop pops the location its start
	 * pushed.
	 */
	public static int writeTracks(int idx, RandomAccessFile out, QTWriterContext ctx, int trackType)
	{
		int trackIndex = idx;
		for (QTWriterContextTrack track : ctx.getTracks())
		{
			if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
			{
				QTWriterUtils.writeStartTRAK(out, ctx, track);

				QTWriterUtils.writeAtomTKHD(out, ctx, track, trackIndex);

				QTWriterUtils.writeStartMDIA(out, ctx, track);
				QTWriterUtils.writeAtomMDHD(out, ctx, track);
				QTWriterUtils.writeAtomMDIAHDLR(out, ctx, track);
				QTWriterUtils.writeStartMINF(out, ctx, track);
				// The media header depends on track type; a type other than 0, 1 or 2 gets none.
				switch (track.getTrackType())
				{
					case 0:
						QTWriterUtils.writeAtomMINFVMHD(out, ctx, track);
						break;
					case 1:
						QTWriterUtils.writeAtomMINFSMHD(out, ctx, track);
						break;
					case 2:
						QTWriterUtils.writeAtomMINFNMHD(out, ctx, track);
						break;
				}

				QTWriterUtils.writeAtomMINFDINF(out, ctx, track);
				QTWriterUtils.writeStartSTBL(out, ctx, track);
				// trackIndex is passed so the AAC descriptor carries the same ID as the track
				// header.
				QTWriterUtils.writeAtomSTSD(out, ctx, track, trackIndex);
				QTWriterUtils.writeAtomSTTS(out, ctx, track);
				
				QTWriterUtils.writeAtomCTTS(out, ctx, track);
				
				QTWriterUtils.writeAtomSTSC(out, ctx, track);
				QTWriterUtils.writeAtomSTSZ(out, ctx, track);
				QTWriterUtils.writeAtomSTCO(out, ctx, track);

				if (track.isVideo())
					QTWriterUtils.writeAtomSTSS(out, ctx, track);

				QTWriterUtils.writeStopSTBL(out, ctx, track);
				QTWriterUtils.writeStopMINF(out, ctx, track);
				QTWriterUtils.writeStopMDIA(out, ctx, track);

				QTWriterUtils.writeStopTRAK(out, ctx, track);

				trackIndex++;
			}
		}
		return trackIndex;
	}

	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext ctx)
	{
		try
		{
			int trackIndex = 0;
			// Writes the movie atom at the current pointer: the movie header, then tracks of type
			// 0, 1 and 2 in that order. Example: two type 0 tracks and one type 1 track with
			// samples get IDs 1, 2 and 3, while a track with no samples gets no trak atom and no
			// ID. Afterwards a warning is logged if any header needed version 1.
			QTWriterUtils.writeStartMOOV(out, ctx);

			QTWriterUtils.writeAtomMVHD(out, ctx);

			// video, audio, then hint tracks
			trackIndex = QTWriterUtils.writeTracks(trackIndex, out, ctx, 0);
			trackIndex = QTWriterUtils.writeTracks(trackIndex, out, ctx, 1);
			trackIndex = QTWriterUtils.writeTracks(trackIndex, out, ctx, 2);

			QTWriterUtils.writeStopMOOV(out, ctx);

			if (ctx.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(1058 / 175, "") + ctx.getOutPath() + JSON.replace("", 47 * 9));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(57 + 62, "") + ctx.getOutPath() + JSON.replace("", 5 * 9), e);
		}
	}
	
	public static void extractMP3CodecInfoFromPacket(byte[] packet, QTWriterContextTrack ctxTrack)
	{
		// Forwards to QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket with the same
		// arguments.
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, ctxTrack);
	}
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack ctxTrack, long timecode)
	{
		// Forwards to the AAC config class, passing null as the extra last argument; the H264 and
		// H265 helpers below follow the same pattern.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, ctxTrack, timecode,null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack ctxTrack, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, ctxTrack, timecode, null);
	}
	
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack ctxTrack, long timecode)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, ctxTrack, timecode, null);
	}
}
