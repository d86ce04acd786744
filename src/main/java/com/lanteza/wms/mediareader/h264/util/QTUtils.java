/*
 * Reads a QuickTime/MP4-style box tree from a random-access reader and builds the QTMediaContainer
 * model: movie, track, media and sample-table objects, plus per-track fragment data when fragment
 * boxes are present. parseQTMediaContainer is the entry point. Each parse method reads child
 * headers with readAtomHeader and dispatches on the child's type, either to a deeper parse method
 * or to a skip, until the consumed byte count reaches the parent's data size. Many branches finish
 * a child by seeking back to its data start and skipping its declared data size, so the reader
 * lands on the next sibling even when a branch read more or fewer bytes. Fragment parsing needs
 * the movie box already parsed, and the sample table needs the media type found earlier in
 * parseAtomminf. The QTParseContext supplies scratch buffers, track-index and index-reference
 * counters, and the optional index reader behind large sample tables.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Every member is static. The class keeps no state of its own; all results go into the objects it
 * builds and into the caller's QTParseContext.
 */
public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Byte length of a PlayReady key identifier.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with the 16-byte extended type found in the first grandchild that parseAtomsinf
	 * examines; on a match, that box supplies the track's algorithm ID, IV size and key ID.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	
	/**
	 * Compared with the 16-byte extended type of a child of a track fragment in parseAtomtraf; on
	 * a match, a PlayReadySampleIndex is built for that fragment.
	 */
	public static final byte[] UUID_FRAGBOX = {};

	/**
	 * Compared with the 16-byte extended type of a child of the movie box in parseAtommoov; on a
	 * match, a PlayReadyMediaInfo is built from the system ID and extra data that follow.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the reader forward by byteCnt bytes from its current position; a negative count moves
	 * it backward. Any exception is printed to standard output and swallowed, so the caller goes
	 * on from wherever the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader ra,long byteCnt)
	{
		try
		{
			ra.seek(ra.getFilePointer() + byteCnt);
		}
		catch(Exception e)
		{
			System.out.println(JSON.replace("", 15 * 33)+e.toString());
		}
	}
	
	/**
	 * Same relative seek for a RandomAccessFile, with the same print-and-continue handling of
	 * exceptions.
	 */
	public static void skipBytesLong(RandomAccessFile ra,long byteCnt)
	{
		try
		{
			ra.seek(ra.getFilePointer() + byteCnt);
		}
		catch(Exception e)
		{
			System.out.println(Base64.subSequence(1382 / 239, "")+e.toString());
		}
	}
	
	/**
	 * Reads a box header at the current position: a 4-byte size, then a 4-byte type. A size of 1
	 * means an 8-byte size follows. The header length passed to QTAtom is therefore 8 or 16. For
	 * example, size field 1 followed by 0x1000 yields a 16-byte header and a total size of 4096. A
	 * size field of 0 gets no special handling here; every caller rejects it, because a zero-size
	 * child would stop its loop from advancing.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ra) throws Exception
	{
		String type = null;
		long atomFilePtr = 0;
		try
		{
			// The position is captured before any read, so the atom records where its header
			// starts, not where its data starts.
			atomFilePtr = ra.getFilePointer();
			int bsize = 0;
			byte[] tbuf = new byte[4];
			ra.read(tbuf,0,4);	bsize += 4;
			long atomSize = BufferUtils.byteArrayToLong(tbuf,0,4);
			
			ra.read(tbuf,0,4);	bsize += 4;
			type = new String(tbuf,Base64.subSequence(687 / 108, ""));

			// a size of 1 means a 64-bit size follows the type
			if (atomSize==1)
			{
				byte[] tbuf8 = new byte[8];
				ra.read(tbuf8,0,8);	bsize += 8;
				atomSize = BufferUtils.byteArrayToLong(tbuf8,0,8);
			}

			return new QTAtom(type, atomFilePtr, atomSize, bsize);			
		}
		catch(Exception e)
		{
			throw e;
		}		
	}

	/**
	 * Same header layout as the reader variant. readFully makes a short read throw EOFException
	 * instead of leaving the buffer part-filled.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ra) throws Exception
	{
		String type = null;
		long atomFilePtr = 0;
		try
		{
			atomFilePtr = ra.getFilePointer();
			int bsize = 0;
			byte[] tbuf = new byte[4];
			ra.readFully(tbuf,0,4);	bsize += 4;
			long atomSize = BufferUtils.byteArrayToLong(tbuf,0,4);

			ra.readFully(tbuf,0, 4);	bsize += 4;
			type = new String(tbuf,Base64.subSequence(-78 + 112, ""));

			if (atomSize==1)
			{
				byte[] tbuf8 = new byte[8];
				ra.readFully(tbuf8,0,8);	bsize += 8;
				atomSize = BufferUtils.byteArrayToLong(tbuf8,0,8);
			}

			return new QTAtom(type, atomFilePtr, atomSize, bsize);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Walks the top-level boxes of the whole file. The atom routed to parseAtommoov gives the
	 * movie box; each fragment box is parsed against the container; the branch that records
	 * mdatOffset tracks media data positions; everything else is skipped. The method throws if no
	 * movie box was seen, and calls flush on the container once every top-level box has been
	 * handled.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ra,long atomSize, QTParseContext context) throws Exception
	{
    	QTMediaContainer qtmc = null;
		
		try
		{
			// The container covers the file from the current position for atomSize bytes, with a
			// header length of 0, because it has no header of its own.
			qtmc = new QTMediaContainer(JSON.replace("", 19 * 7), ra.getFilePointer(), atomSize,0);

			boolean hasMoovAtom = false;
			long atomBytes = 0;
			boolean hasMoofAtom = false;
			boolean hasMdatAtomBeforeMoof = false;
			QTAtommoof lastMoof = null;
			long mdatOffset = -1;

			// Stops once fewer than 8 bytes remain, the smallest box header, so trailing padding
			// is never read as a header.
			while(atomBytes < atomSize && atomSize-atomBytes>=8)
			{
				QTAtom atom = readAtomHeader(ra);
	    		if (atom==null)
				{
					break;
				}
				
	    		if (atom.isType(Base64.subSequence(727 / 119, "")))
	    		{
					QTAtommoov moov = parseAtommoov(ra,atom,context);
					qtmc.setMoovAtom(moov);
					hasMoovAtom = true;
	    		}
	    		else if (atom.isType(Base64.subSequence(416 / 104, "")))
	    		{
					// Fragment parsing looks tracks up in qtmc.getMoovAtom(). Fragment boxes met
					// before the movie box therefore get no track, mdia or stbl links.
					lastMoof = parseAtommoof(ra,atom,context,qtmc);

					// The layout is decided once, at the first fragment box. If a media-data
					// position was already recorded by then, media data is taken to come before
					// each fragment. Otherwise it is taken to follow each fragment.
					if (!hasMoofAtom)
					{
                        hasMdatAtomBeforeMoof = (mdatOffset>=0);
					}

    				hasMoofAtom = true;
    				
					// Data-before-fragment layout: each fragment takes the most recent media-data
					// position seen before it.
					if(hasMdatAtomBeforeMoof && lastMoof!=null)
					{
						lastMoof.setMdatFileOffset(mdatOffset, qtmc);
					}
	    			
	    			qtmc.setFragmented(true);
	    		}
				else if(atom.isType(Base64.subSequence(119 + 100, "")))
				{
					// The recorded offset is the data start, just after this box's header.
					mdatOffset = ra.getFilePointer();

					// Fragment-before-data layout: for example, with fragment A, data X, fragment
					// B, data Y, mdatOffset is still -1 at A, so X is attached to A and Y to B.
					if(!hasMdatAtomBeforeMoof && lastMoof!=null)
					{
						lastMoof.setMdatFileOffset(mdatOffset, qtmc);
					}
					
					skipBytesLong(ra,atom.getDataSize());
				}
	    		else
	    		{
	    			skipBytesLong(ra,atom.getDataSize());
	    		}
	    		
	    		// Uses the total size, header included, because atomSize counts whole boxes. A
	    		// size of zero or below throws instead of looping forever on the same position.
	    		atomBytes += atom.getSize();	    		
	    		long as = atom.getSize();
	    		if (as<=0)
	    			throw new Exception(Base64.subSequence(1706 / 252, "")+as);
			}

			// A file with only fragments and no movie box is rejected here, before flush runs.
			if (!hasMoovAtom)
				throw new Exception(JSON.replace("", 722 / 198));
			
			qtmc.flush();
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return qtmc;
	}

	/**
	 * Parses a user-data box by reading each child's 4-byte length and 4-byte type by hand, not
	 * through readAtomHeader. A length of 4 or less ends the walk early. Three child types are
	 * handled: one whose nested entries are all skipped, one whose nested entries are collected,
	 * and one whose payload is read as a name. Any other child is skipped. The reader is then
	 * placed just past the whole box, whatever the inner loops consumed.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ra,QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomudta atomudta = null;
		
		try
		{				
			atomudta = new QTAtomudta(atom);
			
			byte[] tbuf = new byte[4];
			long atomDataPtr = ra.getFilePointer();
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			// bsize advances by 8 for the header and by len1-8 in each branch, so each child adds
			// exactly len1.
			while(bsize < atomBytes)
			{
				ra.read(tbuf,0,4);	bsize += 4;
				int len1 = BufferUtils.byteArrayToInt(tbuf);
				if (len1<=4)
					break;

				ra.read(tbuf,0,4);	bsize += 4;
				String udtaAtomType = new String(tbuf,Base64.subSequence(1062 / 157, ""));
				
				if (udtaAtomType.equals(Base64.subSequence(111 - 40, "")))
				{
					// The counter i counts bytes inside this child. Each nested entry adds 8 for
					// its header and len2-8 for its skipped payload, so i grows by len2 per entry.
					for(int i=0;i<len1-8;)
					{
						ra.read(tbuf,0,4);	i+=4;
						int len2 = BufferUtils.byteArrayToInt(tbuf);
						ra.read(tbuf,0,4);	i+=4;
						new String(tbuf,JSON.replace("", 278 / 79));

						// A nested length must lie between 0 and the user-data box's data size
						// before it is used to skip or allocate.
						if (len2<0 || len2 > atom.getDataSize()) {
							throw new Exception(Base64.subSequence(55 * 41, "")+len2+""+atom.getDataSize());
						}
						skipBytesLong(ra,len2-8);
						i+=len2-8;
					}
					bsize += (len1-8);
				}
				else if (udtaAtomType.equals(Base64.subSequence(507 / 84, "")))
				{
					// Nested entries of this child are collected by type. One type is decoded as a
					// number plus a string; all others are stored as raw bytes through
					// addHinfData.
					for(int i=0;i<len1-8;)
					{
						ra.read(tbuf,0,4);	i+=4;
						int len2 = BufferUtils.byteArrayToInt(tbuf);
						ra.read(tbuf,0,4);	i+=4;
						String type = new String(tbuf,Base64.subSequence(111 - 56, ""));

						if (len2<0 || len2 > atom.getDataSize()) {
							throw new Exception(JSON.replace("", -11 - -9)+type+Base64.subSequence(717 / 233, "")+len2+""+atom.getDataSize());
						}
						
						// Layout of this entry: 8-byte header, 4-byte type number, 1 more byte,
						// then the string. The string length is len2-13. For example, len2 of 20
						// leaves a 7-byte string.
						if (type.equals(JSON.replace("", 57 * 41))) {
							ra.read(tbuf,0,4);	i+=4;
							int paytType = BufferUtils.byteArrayToInt(tbuf);
							ra.read(tbuf,0,1);	i+=1;
							byte[] paytBuf = new byte[len2-13];
							ra.read(paytBuf, 0, len2-13);	i+=len2-13;
							String paytStr = new String(paytBuf, Base64.subSequence(1063 / 240, ""));
							atomudta.setPaytType(paytType);
							atomudta.setPaytStr(paytStr);
						}
						else {
							if (len2<0 || len2 > atom.getDataSize()) {
								throw new Exception(Base64.subSequence(643 / 153, "")+type+Base64.subSequence(165 / 31, "")+len2+""+atom.getDataSize());
							}
							// The payload without its 8-byte header is kept as raw bytes under its
							// type, whatever its length.
							byte[] ba = new byte[len2-8];
							ra.read(ba, 0, len2-8);	i+=len2-8;
							atomudta.addHinfData(type, ba);
							
							if (type.equals(JSON.replace("", 18 + 115))) {
								BufferUtils.byteArrayToInt(ba);
								BufferUtils.byteArrayToInt(ba, 4);
							}
							else if (len2-8 == 4) {
								BufferUtils.byteArrayToInt(ba);
							}
							else if (len2-8 == 8) {
								BufferUtils.byteArrayToLong(ba,0,8);
							}
						}
					}
					
					bsize += (len1-8);
				}
				else if (udtaAtomType.equals(JSON.replace("", 1273 / 184))) {
					// The whole child payload becomes the name, decoded with the charset chosen on
					// the next line.
					byte[] ba = new byte[len1-8];
					ra.read(ba, 0, len1-8);
					bsize += (len1-8);
					String name = new String(ba, JSON.replace("", 185 / 58));
					atomudta.setName(name);
				}
				else
				{
					skipBytesLong(ra,len1-8);
					bsize += (len1-8);
				}
			}

			// Seeking back to the data start and skipping the declared size puts the reader on the
			// next sibling even if a nested length was inconsistent.
			ra.seek(atomDataPtr);
			skipBytesLong(ra,atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atomudta;
	}
	
	/**
	 * Parses one movie-fragment box. It stores the fragment's data-start offset, then hands each
	 * child of the type checked first to parseAtomtraf. Every other child is skipped, including
	 * the one of the second listed type. The returned object carries the per-track fragment data
	 * that parseAtomtraf filled in.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ra,QTAtom atom, QTParseContext context, QTMediaContainer qtmc) throws Exception
	{
		QTAtommoof atommoof = null;
		
		try
		{				
			atommoof = new QTAtommoof(atom);
			// The caller has already read the header, so this is the data start. parseAtomtraf
			// subtracts 8 from it to get the box start when a run's data offset is relative to the
			// fragment.
			atommoof.setMoofFileOffset(ra.getFilePointer());
			
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			// Loops until the summed child sizes reach the fragment's data size. Each child must
			// report a positive size.
			while(bsize < atomBytes)
			{
	    		QTAtom moofAtom = readAtomHeader(ra);
	    		if (moofAtom==null)
	    			break;
	    						
	    		if (moofAtom.isType(Base64.subSequence(45 * 37, "")))
	    		{
	    			parseAtomtraf(ra,moofAtom,context,atommoof,qtmc);
	    		}
	    		else if (moofAtom.isType(JSON.replace("", -20 - 55)))
	    		{
					skipBytesLong(ra,moofAtom.getDataSize());
	    		}
    			else
    			{
	    			skipBytesLong(ra,moofAtom.getDataSize());		    			
    			}
	    		
	    		bsize += moofAtom.getSize();
	    		long as = moofAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(Base64.subSequence(35 - -8, "")+as);
			}
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atommoof;
	}

	/**
	 * Builds a header-only object. No field of the box is decoded; the reader is just moved past
	 * its data.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ra,QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommfhd atommfhd = null;
		
		try
		{				
			atommfhd = new QTAtommfhd(atom);
			
			byte[] tbuf = new byte[4];
			long atomDataSize = atom.getDataSize();
			long atomDataPtr = ra.getFilePointer();

			// Leaves the reader just past this box's data.
			ra.seek(atomDataPtr);
			skipBytesLong(ra,atom.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atommfhd;		
	}

	/**
	 * Parses one track-fragment box into the fragment data for the track it names. The header
	 * child must come before the others: it selects fragMfhdData and fragContainerTrakData, which
	 * the run, per-sample-byte and extended-type branches then use. Run children append durations,
	 * sizes, composition offsets, sync samples and one chunk per run to the track's
	 * container-level data. The extended-type child may register a PlayReady sample index on the
	 * track. Each child is finished by seeking back to its data start and skipping its declared
	 * size.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ra,QTAtom atom, QTParseContext context,QTAtommoof atommoof,QTMediaContainer qtmc) throws Exception
	{
		QTAtomtraf atomtraf = null;
		
		try
		{				
			atomtraf = new QTAtomtraf(atom);
			
			byte[] tbuf = new byte[4];
			long atomDataSize = atom.getDataSize();
			long bsize = 0;
			QTFragmentMfhdData fragMfhdData = null;
			QTFragmentTrakData fragContainerTrakData = null;
			QTAtomtrak trak = null;
			QTAtommdia mdia = null;
			QTAtomstbl stbl = null;
			
			while(bsize < atomDataSize)
			{
	    		QTAtom trafAtom = readAtomHeader(ra);
	    		if (trafAtom==null)
	    			break;

	    		long atomDataPtr = ra.getFilePointer();
	    		
	    		if (trafAtom.isType(JSON.replace("", 5 + 13)))
	    		{
	    			long trafAtomDataSize = trafAtom.getDataSize();
	    			// The whole header payload is read into a buffer from the context and decoded
	    			// by offset. The 1-byte version is skipped, and the 3-byte flags after it
	    			// control which optional fields are present.
	    			byte[] tfhdBuffer = context.getAtomBuffer((int)trafAtomDataSize);
	    			ra.read(tfhdBuffer, 0, (int)trafAtomDataSize);
	    			int offset = 0;
	    			// 1 byte version
	    			int flags = BufferUtils.byteArrayToInt(tfhdBuffer, offset+1, 3);	offset += 4;
    				int trakId = BufferUtils.byteArrayToInt(tfhdBuffer, offset, 4);		offset += 4;

    				// Per-fragment data comes from the moof object and per-track running data from
    				// the container. Both are keyed by the track ID just read.
    				fragMfhdData = atommoof.getFragmentTrakData(trakId);
    				fragContainerTrakData = qtmc.getFragmentTrakData(trakId);
    				// startSampleOffset is the track's sample count before this fragment. For
    				// example, if earlier fragments held 100 samples, this fragment's first sample
    				// is number 100.
    				fragMfhdData.startSampleOffset = fragContainerTrakData.getCurrentSample();    				

    				QTAtommoov moovAtom = qtmc.getMoovAtom();
    				if (moovAtom!=null)
    				{
    					// The track may be missing from the movie box. trak, mdia and stbl then
    					// stay null, and later steps that need them are skipped.
    					trak = moovAtom.getTrackById(trakId);
    					if (trak!=null)
    					{
				    		mdia = trak.getMdiaAtom();
				    		stbl = mdia.getMinfAtom().getStblAtom();
    					}
    				}

    				// base_data_offset
	    			if ((flags & 0x0001)==0x0001){
		    			// Optional fields follow in a fixed order, and offset advances only for
		    			// fields whose flag is set. For example, flags 0x18 put the default
		    			// duration at offset 8 and the default size at offset 12.
		    			fragMfhdData.base_data_offset = BufferUtils.byteArrayToLong(tfhdBuffer,offset,8);
		    			offset += 8;
					}

	    			// sample_description_index
	    			if ((flags & 0x0002)==0x0002){
	    				fragMfhdData.sample_description_index = BufferUtils.byteArrayToInt(tfhdBuffer,offset,4);
		    			offset += 4;
					}
	    			// default_sample_duration
	    			if ((flags & 0x0008)==0x0008){
		    			fragMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(tfhdBuffer,offset,4);
		    			offset += 4;
					}
	    			// default_sample_size
	    			if ((flags & 0x0010)==0x0010){
	    				fragMfhdData.default_sample_size = BufferUtils.byteArrayToInt(tfhdBuffer,offset,4);
		    			offset += 4;
					}
	    			// default_sample_flags
	    			if ((flags & 0x0020)==0x0020){
	    				fragMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(tfhdBuffer,offset,4);
		    			offset += 4;
					}
	    			
	    			// Whatever the set flags consumed, the reader ends up just past this child.
	    			ra.seek(atomDataPtr);
					skipBytesLong(ra,trafAtom.getDataSize());
	    		}
	    		else if (trafAtom.isType(JSON.replace("", 50 + 85)))
	    		{
	    			long trafAtomDataSize = trafAtom.getDataSize();
	    			byte[] trunBuffer = context.getAtomBuffer((int)trafAtomDataSize);	    			
	    			ra.read(trunBuffer, 0, (int)trafAtomDataSize);
	    			int offset = 0;
	    			
	    			// A run payload starts with the version byte, 3 bytes of flags and a 4-byte
	    			// sample count. The optional data offset and first-sample flags follow, then
	    			// the per-sample records.
	    			int flags = BufferUtils.byteArrayToInt(trunBuffer, offset+1, 3);	offset += 4;
	    			int sampleCount = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
	    			int dataOffset = 0;
	    			int firstSampleFlags = 0;
	    			int sampleDuration = 0;
	    			int sampleSize = 0;
	    			// The track's running sample count advances by the whole run before the
	    			// samples are walked. The next fragment's startSampleOffset reads this count.
	    			fragContainerTrakData.incCurrentSample(sampleCount);

	    			// Data offset of this run, added below to the fragment's base to get the run's
	    			// file position.
	    			if ((flags & 0x0001)==0x0001){
	    				dataOffset = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
					}

	    			if ((flags & 0x0004)==0x0004){
	    				firstSampleFlags = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	 offset += 4;

	    			}
	    			
	    			// Each sample starts from the header's defaults. Per-sample fields override
	    			// them in the order duration, size, flags, composition offset, and offset
	    			// advances only for fields whose flag is set.
	    			for(int i = 0; i < sampleCount; i++)
					{
	    				sampleDuration = fragMfhdData.default_sample_duration;
	    				sampleSize = fragMfhdData.default_sample_size;
	    				int sampleFlags = fragMfhdData.default_sample_flags;
						int cttsOffset = 0;

						if ((flags & 0x0100)==0x0100){
    						sampleDuration = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
    	    			}

						// Durations are appended for every sample and also summed into the media's
						// fragment duration when the track was found.
						fragContainerTrakData.addTimeToSample(sampleDuration);
						
						if (mdia!=null)
							mdia.incFragDuration(sampleDuration);
						
	    				if ((flags & 0x0200)==0x0200){
    						sampleSize = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
    	    			}

	    				fragContainerTrakData.addSampleSize(sampleSize);
	    				
	    				// The first-sample flags replace the default only for sample 0. A
	    				// per-sample flags field, checked next, still wins over them.
	    				if ((flags & 0x0004)==0x0004 && i==0)
	    				{
	        				sampleFlags = firstSampleFlags;
	    				}

	    				if ((flags & 0x0400)==0x0400){
	    					sampleFlags = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
	    				}

	    				// sample_depends_on == 2 marks a sync sample
	    				if (((sampleFlags >> 24) & 3)==2){
	    					fragContainerTrakData.addSyncSample(fragMfhdData.startSampleOffset + fragMfhdData.trunSampleOffset + i);
	    				}

		    			if ((flags & 0x0800)==0x0800){
		    				cttsOffset = BufferUtils.byteArrayToInt(trunBuffer, offset, 4);	offset += 4;
		    			}	    				

	    				// A composition offset is appended for every sample, 0 when the field is
	    				// absent, so this list stays aligned with the duration and size lists.
	    				fragContainerTrakData.addCTTS(cttsOffset);
					}
	    			
					// trunSampleOffset counts samples across runs of the same track within this
					// fragment. The next run therefore numbers its sync samples after this one.
					fragMfhdData.trunSampleOffset += sampleCount;
					
					// Each run becomes one chunk holding all its samples and using the header's
					// sample description index.
					fragContainerTrakData.addChunk(sampleCount, fragMfhdData.sample_description_index);
					
					// The run's file position is the base offset plus the data offset.
					long fileOffset = fragMfhdData.base_data_offset ;
					if (dataOffset > 0 && fileOffset <= 0)
					{
						// Without a base offset, a positive data offset is taken relative to the
						// fragment's start. The stored data start minus the 8-byte header gives
						// that start. For example, data start 1008 and data offset 500 give chunk
						// offset 1500.
						fileOffset = atommoof.getMoofFileOffset()-8;
					}

					// A position above zero is stored as the chunk offset.
					if (fileOffset + dataOffset > 0)
					{
						fragContainerTrakData.addChunkFileOffset(fileOffset + dataOffset);
					}
					else {
						// Otherwise no chunk offset is added and doFileoffset is set on the
						// fragment data.
						fragMfhdData.doFileoffset = true;					
					}
					
	    			ra.seek(atomDataPtr);
					skipBytesLong(ra,trafAtom.getDataSize());
	    		}
	    		else if (trafAtom.isType(Base64.subSequence(29 * 31, "")))
	    		{
					// Reads the 4-byte version and flags. The per-sample bytes after them are
					// applied only when the fragment's track is the movie's first video track, or
					// when either the movie or the track cannot be found.
					ra.read(tbuf,0,4);
					boolean doAddKeyFrame = true;
					QTAtommoov moovAtom = qtmc.getMoovAtom();
					if (moovAtom!=null)
					{
						QTAtomtrak trakAtom = moovAtom.getTrackById(fragMfhdData.trakId);
						if (trakAtom!=null)
							doAddKeyFrame = trakAtom.equals(moovAtom.getVideoTrack(0));
					}
					if (doAddKeyFrame)
					{
						// The table has one byte per sample, so its length is the data size minus
						// the 4-byte version and flags.
						int sampleCount = (int)trafAtom.getDataSize()-4;
						byte[] tmpBuffer = new byte[sampleCount];
						ra.read(tmpBuffer,0,sampleCount);
						
						for(int i=0; i<tmpBuffer.length; i++)
						{
							// Bits 4-5 of each byte are tested. The arithmetic shift keeps the
							// sign bit, but the mask leaves only those two bits. For example, 0x20
							// and 0xA0 (-96 as a byte, shifted to -6) both give 2 and mark
							// startSampleOffset + i as a sync sample.
							int ssize = tmpBuffer[i] >> 4;
							ssize &= 3;
	    					if (ssize==2){
								fragContainerTrakData.addSyncSample(fragMfhdData.startSampleOffset + i);
	    					}
						}
					}

	    			ra.seek(atomDataPtr);
					skipBytesLong(ra,trafAtom.getDataSize());
	    		}
	    		else if (trafAtom.isType(Base64.subSequence(-56 - -44, "")))
	    		{
					// Reads the 16-byte extended type and the 4-byte version and flags. Only a
					// match with UUID_FRAGBOX builds a sample index; otherwise the child is
					// skipped by the seek below.
					byte[] uuidBuffer = new byte[16];
					ra.read(uuidBuffer,0,16);
					ra.read(tbuf,0,4);
					int flags = BufferUtils.byteArrayToInt(tbuf,1, 3);
		        	if (Arrays.equals(UUID_FRAGBOX, uuidBuffer))
					{
				    	PlayReadySampleIndex index = new PlayReadySampleIndex();
				    	index.setFlags(flags);
		        		// With flag bit 1 set, the fragment carries its own 3-byte algorithm ID,
		        		// 1-byte IV size and 16-byte key ID. Otherwise these values come from the
		        		// track's sample-table PlayReady info, when that exists.
		        		if ((flags&1)==1)
		        		{
							ra.read(tbuf,0,3);	
							int algorithmID = BufferUtils.byteArrayToInt(tbuf,0,3);
							ra.read(tbuf,0,1);	
		    				int ivSize = BufferUtils.byteArrayToInt(tbuf,0,1);
		    				byte[] keyID = new byte[16];
		    				ra.read(keyID,0,keyID.length);
		    				
		    				index.setAlgorithmID(algorithmID);		    				
		    				index.setIvSize(ivSize);
		    				index.setKeyID(keyID);
		    				index.setLocalKeyId(true);
		        		}
		        		else
		        		{
		    				if (stbl!=null)
		    				{
		        				PlayReadyTrackInfo info = stbl.getPlayReadyTrackInfo();
		        				if (info!=null)
		        				{
		        					index.setAlgorithmID(info.getAlgorithmID());
		        					index.setIvSize(info.getIvSize());
		        					index.setKeyID(info.getKeyID());
		        				}
		    				}
		        		}
						
						// Four more bytes are read before the remaining payload. The index records
						// the position and length of that remainder, not its bytes.
						ra.read(tbuf,0,4);
	    				long pos = ra.getFilePointer();
	    				// Remaining length is the data size minus what was read here. For example,
	    				// data size 60 with 24 bytes read (uuid, flags, 4 more) gives 36. With a
	    				// local key, 44 bytes are read, which gives 16.
	    				int size = (int)(trafAtom.getDataSize() - (pos-atomDataPtr));
	    				
	    				index.setFilePos(pos);
	    				index.setSize(size);
	    				// The index is kept only when the fragment's track exists in the movie
	    				// box. It is keyed by the fragment's first sample number, and each kept
	    				// index also increments the context's index reference count.
	    				if (trak!=null)
	    				{
		    				trak.addPlayReadyIndex(fragMfhdData.startSampleOffset,index);
		    				context.incIndexRefCount();
	    				}
					}

	    			ra.seek(atomDataPtr);
					skipBytesLong(ra,trafAtom.getDataSize());
	    		}
    			else
    			{
	    			skipBytesLong(ra,trafAtom.getDataSize());		    			
    			}
	    		
	    		bsize += trafAtom.getSize();
	    		long as = trafAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(JSON.replace("", 21 * 59)+as);
			}
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atomtraf;		
	}
	
	/**
	 * Parses the movie box. Track children go through parseAtomtrak and are added to the movie as
	 * the context's audio and video flags allow; tracks that are neither audio nor video are added
	 * unconditionally. User-data children go through parseAtomudta. An extended-type child
	 * matching UUID_PROTECTIONBOX gives the movie's PlayReady system ID and extra data.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ra, QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtommoov atommoov = null;
		
		try
		{				
			atommoov = new QTAtommoov(atom);
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			while(bsize < atomBytes)
			{
	    		QTAtom moovAtom = readAtomHeader(ra);
	    		if (moovAtom==null)
	    			break;
	
	    		// Only the extended-type branch uses this position, to return to the child's data
	    		// start before skipping it.
	    		long atomDataPtr = ra.getFilePointer();
	    		
	    		if (moovAtom.isType(JSON.replace("", 680 / 189)))
	    		{
	    			QTAtomtrak trak = parseAtomtrak(ra,atommoov,moovAtom,context);
	    			// parseAtomtrak has already registered the track by ID through putTrack. A
	    			// track dropped here still resolves through getTrackById, which fragment
	    			// parsing uses.
	    			if (trak.isAudio())
	    			{
	    				if (context.isParseAudioTrack())
	    					atommoov.addTrak(trak);
	    			}
	    			else if (trak.isVideo())
	    			{
	    				if (context.isParseVideoTrack())
	    					atommoov.addTrak(trak);
	    			}
	    			else
	    				atommoov.addTrak(trak);
	    		}
	    		else if (moovAtom.isType(JSON.replace("", 9 * 25))) {
	    			QTAtomudta udta = parseAtomudta(ra,moovAtom,context);
	    			atommoov.setUdtaAtom(udta);
	    		}
	    		else if (moovAtom.isType(JSON.replace("", 88 - 35)))
	    		{
					byte[] uuidBuffer = new byte[16];
					ra.read(uuidBuffer,0,uuidBuffer.length);
					byte[] tbuf = new byte[4];
					ra.read(tbuf,0,4);
					// After the 16-byte extended type and 4 bytes of version and flags come a
					// 16-byte system ID, a 4-byte data size and the data itself.
					if (Arrays.equals(uuidBuffer, UUID_PROTECTIONBOX))
					{
						byte[] systemID = new byte[16];
						ra.read(systemID,0,systemID.length);
						ra.read(tbuf,0,4);
						// The declared data size may not exceed this child's data size. A size of
						// 0 or below leaves the extra data null.
						int dataSize = BufferUtils.byteArrayToInt(tbuf,0,4);
						if (dataSize > moovAtom.getDataSize()) {
							throw new Exception("parseAtommoov: uuid data size out of range: "+dataSize+" "+moovAtom.getDataSize());
						}
						byte[] extraData = null;
						if (dataSize>0)
						{
							extraData = new byte[dataSize];
							ra.read(extraData, 0, dataSize);
						}
						
						PlayReadyMediaInfo mediaInfo = new PlayReadyMediaInfo();
						mediaInfo.setSystemId(systemID);
						mediaInfo.setExtraData(extraData);
						
						atommoov.setPlayReadyInfo(mediaInfo);
					}
	    			// The child is finished by its declared size, whatever was read, so a
	    			// non-matching extended type is also skipped here.
	    			ra.seek(atomDataPtr);
					skipBytesLong(ra,moovAtom.getDataSize());
	    		}
	    		else
	    		{
	    			skipBytesLong(ra,moovAtom.getDataSize());		    			
	    		}
	    		
	    		bsize += moovAtom.getSize();
	    		long as = moovAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(JSON.replace("", -58 - 11)+as);
			}
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atommoov;
	}
    
	/**
	 * Parses one track box. The media child goes through parseAtommdia, user data through
	 * parseAtomudta, the track header through parseAtomtkhd, and the edit box through
	 * parseAtomedts; other children are skipped. Parsing the header also fixes the track's ID and
	 * index.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ra, QTAtommoov moovAtom, QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtomtrak trakAtom = null;
			
		try
		{				
			trakAtom = new QTAtomtrak(atom);
			
			byte[] tbuf = new byte[4];
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			while(bsize < atomBytes)
			{
				QTAtom trakChildAtom = readAtomHeader(ra);
				if (trakChildAtom==null)
					break;
				
				if (trakChildAtom.isType(JSON.replace("", -1 - -43)))
				{
					QTAtommdia mdia = parseAtommdia(ra,trakChildAtom,context);
					trakAtom.setMdiaAtom(mdia);
				}
				else if (trakChildAtom.isType(Base64.subSequence(14 + 6, "")))
				{
					QTAtomudta udta = parseAtomudta(ra,trakChildAtom,context);
					trakAtom.setUdtaAtom(udta);
				}
	    		else if (trakChildAtom.isType(Base64.subSequence(30 - 27, "")))
	    		{
					// The track ID comes from the header. The index is taken from the context
					// counter, which advances once per parsed header, including for tracks
					// parseAtommoov later leaves out.
					QTAtomtkhd tkhd = parseAtomtkhd(ra,trakChildAtom,context);
					trakAtom.setTkhdAtom(tkhd);
					int trackId = (int)tkhd.getTrackId();
					trakAtom.setTrackId(trackId);
					trakAtom.setTrackIndex(context.getAndIncTrackIndex());
					// Registers the track in the movie's by-ID map before the caller decides
					// whether to add it to the track list.
					moovAtom.putTrack(trackId, trakAtom);
				}
	    		else if (trakChildAtom.isType(Base64.subSequence(-31 - 59, "")))
	    		{
					// parseAtomedts positions the reader itself through its finally block.
					parseAtomedts(ra,trakChildAtom,trakAtom,context);
				}
				else
				{
					skipBytesLong(ra,trakChildAtom.getDataSize());		    			
				}
				
				bsize += trakChildAtom.getSize();
				long as = trakChildAtom.getSize();
				if (as<=0)
					throw new Exception(Base64.subSequence(204 / 64, "")+as);	    		
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return trakAtom;
	}
	
	public static QTAtomedts parseAtomedts(IRandomAccessReader ra,QTAtom atom,QTAtomtrak trakAtom,QTParseContext context) throws Exception
	{
		QTAtomedts atomedts = null;
		// Saved before the try so that the finally block can always put the reader just past the
		// edit box, even when parsing throws.
		long atomDataPtr = ra.getFilePointer();
		
		try
		{				
			atomedts = new QTAtomedts(atom);
			
			byte[] tbuf = new byte[4];
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			while(bsize < atomBytes)
			{
				QTAtom edtsAtom = readAtomHeader(ra);
				if (edtsAtom==null)
					break;
				
				// Edit-list entries are read after 1 version byte, 3 flag bytes and a 4-byte entry
				// count. Each entry is three 4-byte fields: track duration, media time and media
				// rate.
				if (edtsAtom.isType(Base64.subSequence(1347 / 242, "")))
				{
					ra.read(tbuf,0,1);
					int version = tbuf[0] & 0xff;
					ra.read(tbuf, 0, 3);
					int flags = BufferUtils.byteArrayToInt(tbuf,0,3);
					ra.read(tbuf, 0, 4);
					int numberOfEntries = BufferUtils.byteArrayToInt(tbuf,0,4);
					
					for (int i=0; i<numberOfEntries; i++)
					{
						QTEditListEntry elstEntry = new QTEditListEntry();
						ra.read(tbuf, 0, 4);
						elstEntry.trackDuration =  BufferUtils.byteArrayToLong(tbuf, 0, 4);
						ra.read(tbuf, 0, 4);
						elstEntry.mediaTime =  BufferUtils.byteArrayToInt(tbuf, 0, 4);
						ra.read(tbuf, 0, 4);
						// The rate is 16.16 fixed point, so 0x00010000 becomes 1.0 and 0x00008000
						// becomes 0.5.
						elstEntry.mediaRate =  (double)BufferUtils.byteArrayToInt(tbuf, 0, 4) / 65536.0;
						
						trakAtom.addEditListEntry(elstEntry);
					}
									
				}
				else
				{
					skipBytesLong(ra,edtsAtom.getDataSize());
				}
				
				bsize += edtsAtom.getSize();
				long as = edtsAtom.getSize();
				if (as<=0)
					throw new Exception(JSON.replace("", 62 - 29)+as);	    		
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on failure, so the next sibling read starts in the right place
			// either way.
			ra.seek(atomDataPtr);
			skipBytesLong(ra,atom.getDataSize());
		}

		return atomedts;
	}
	
	/**
	 * Parses a track header. Version above 0 reads 8-byte creation time, modification time and
	 * duration; version 0 reads 4-byte ones. The track ID is 4 bytes in both. Then come layer,
	 * alternate group and volume, and finally width and height. An empty box sets nothing. The
	 * finally block moves the reader past the box.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ra,QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtomtkhd atomtkhd = null;
		long atomDataPtr = ra.getFilePointer();
		
		try
		{				
			atomtkhd = new QTAtomtkhd(atom);
			
			byte[] tbuf = new byte[4];
			byte[] tbuf8 = new byte[8];
			long atomDataSize = atom.getDataSize();
			
			if (atomDataSize > 0)
			{
				ra.read(tbuf,0,1);
				int atomVersion = tbuf[0] & 0xff;

				ra.read(tbuf, 0, 3);
				int flags = BufferUtils.byteArrayToInt(tbuf,0,3);
				atomtkhd.setFlags(flags);
				
				// Any nonzero version takes the 64-bit layout, not only version 1.
				if (atomVersion>0)
				{
					ra.read(tbuf8, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(tbuf8,0,8);
					atomtkhd.setCreationTime(creationTime);
					
					ra.read(tbuf8, 0, 8);
					long modTime = BufferUtils.byteArrayToLong(tbuf8,0,8);
					atomtkhd.setModificationTime(modTime);
					
					ra.read(tbuf,0,4);
					long trackId = BufferUtils.byteArrayToLong(tbuf,0,4);
					atomtkhd.setTrackId(trackId);

					// Skips the 4 bytes between the track ID and the duration.
					ra.seek(ra.getFilePointer() + 4);
					
					ra.read(tbuf8,0,8);
					long duration = BufferUtils.byteArrayToLong(tbuf8,0,8);
					atomtkhd.setDuration(duration);					
				}
				else
				{
					ra.read(tbuf,0,4);
					long creationTime = BufferUtils.byteArrayToLong(tbuf,0,4);
					atomtkhd.setCreationTime(creationTime);
					
					ra.read(tbuf,0,4);
					long modTime = BufferUtils.byteArrayToLong(tbuf,0,4);
					atomtkhd.setModificationTime(modTime);
					
					ra.read(tbuf,0,4);
					long trackId = BufferUtils.byteArrayToLong(tbuf,0,4);
					atomtkhd.setTrackId(trackId);

					ra.seek(ra.getFilePointer() + 4);
					
					ra.read(tbuf,0,4);
					long duration = BufferUtils.byteArrayToLong(tbuf,0,4);
					atomtkhd.setDuration(duration);					
				}
				
				// Skips the 8 bytes between the duration and the layer.
				ra.seek(ra.getFilePointer() + 8);

				ra.read(tbuf,0,2);
				int layer = BufferUtils.byteArrayToInt(tbuf,0,2);
				atomtkhd.setLayer(layer);

				ra.read(tbuf,0,2);
				int alternateGroup = BufferUtils.byteArrayToInt(tbuf,0,2);
				atomtkhd.setAlternateGroup(alternateGroup);

				ra.read(tbuf,0,2);
				int volume = BufferUtils.byteArrayToInt(tbuf,0,2);
				atomtkhd.setVolume(volume);

				ra.seek(ra.getFilePointer() + 2);
				// Together with the previous seek, skips 2 bytes after the volume and 36 bytes
				// before the width.
				ra.seek(ra.getFilePointer() + 36);
				
				// width and height are 16.16 fixed point
				ra.read(tbuf, 0, 4);
				// The integer part of the 16.16 value is kept. For example, 0x05000000 stores
				// width 1280.
				long trackWidth = BufferUtils.byteArrayToLong(tbuf, 0, 4);
				atomtkhd.setTrackWidth(trackWidth>>16);
				
				ra.read(tbuf, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(tbuf, 0, 4);
				atomtkhd.setTrackHeight(trackHeight>>16);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			ra.seek(atomDataPtr);
			skipBytesLong(ra,atom.getDataSize());
		}

		return atomtkhd;
	}	

    /**
     * Parses a media box. The first handled child gives timescale, duration and language, the
     * second gives the handler subtype, and the third is parsed as media information. Header
     * children restore the reader position themselves.
     */
    public static QTAtommdia parseAtommdia(IRandomAccessReader ra,QTAtom atom,QTParseContext context) throws Exception
	{
    	QTAtommdia atommdia = null;
		
		try
		{				
    		atommdia = new QTAtommdia(atom);

    		byte[] tbuf = new byte[4];
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			while(bsize < atomBytes)
			{
	    		QTAtom mdiaAtom = readAtomHeader(ra);
	    		if (mdiaAtom==null)
	    			break;

	    		if (mdiaAtom.isType(Base64.subSequence(708 / 156, "")))
	    		{
	    			long atomDataPtr = ra.getFilePointer();
	    			ra.read(tbuf,0,1);
	    			int atomVersion = tbuf[0] & 0xff;
	    			ra.seek(ra.getFilePointer()+3);
	    			// After the 4 version/flags bytes, version 1 skips two 8-byte timestamps and
	    			// other versions skip two 4-byte ones. For version 0, the timescale is then at
	    			// data offset 12, the duration at 16 and the language at 20.
	    			if (atomVersion==1)
	    				ra.seek(ra.getFilePointer()+16);
	    			else
	    				ra.seek(ra.getFilePointer()+8);

					ra.read(tbuf,0,4);	
					long timeScale = BufferUtils.byteArrayToLong(tbuf,0,4);

					// Version 1 reads an 8-byte duration, other versions a 4-byte one.
					long duration = 0;
					if (atomVersion==1)
					{
						byte[] tbuf8 = new byte[8];
						ra.read(tbuf8,0,8);	
						duration = BufferUtils.byteArrayToLong(tbuf8,0,8);
					}
					else
					{
						ra.read(tbuf,0,4);	
						duration = BufferUtils.byteArrayToLong(tbuf,0,4);
					}
					
    				atommdia.setTimescale(timeScale);
    				atommdia.setDuration(duration);

	    			ra.read(tbuf, 0, 2);
    				atommdia.setLanguage(BufferUtils.byteArrayToInt(tbuf, 0, 2));

	    			ra.seek(atomDataPtr);
	    			skipBytesLong(ra,mdiaAtom.getDataSize());		    			
	    		}
	    		else if (mdiaAtom.isType(Base64.subSequence(51 * 47, "")))
	    		{
	    			long atomDataPtr = ra.getFilePointer();
	    			
	    			// Skips 8 bytes (version, flags and 4 more) to reach the 4-byte subtype.
	    			ra.seek(ra.getFilePointer()+8);
					ra.read(tbuf,0,4);
	    			String subType = new String(tbuf,Base64.subSequence(711 / 126, ""));
	    			
	    			atommdia.setSubType(subType);
	    			
	    			ra.seek(atomDataPtr);
	    			skipBytesLong(ra,mdiaAtom.getDataSize());
	    		}
	    		else if (mdiaAtom.isType(JSON.replace("", 7 * 21)))
	    		{
					QTAtomminf minf = parseAtomminf(ra, mdiaAtom, context);
					atommdia.setMinfAtom(minf);
	    		}
    			else
    			{
	    			skipBytesLong(ra,mdiaAtom.getDataSize());		    			
    			}
	    		
	    		bsize += mdiaAtom.getSize();
	    		long as = mdiaAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(JSON.replace("", 45 * 27)+as);	    		
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atommdia;
    }
    
    /**
     * Parses media information in two passes over the same children. The first pass only sets the
     * media type from whichever media-header child it finds, the last one winning. The second pass
     * parses the sample table with that type. The sample table is therefore read correctly even
     * when the media header comes after it.
     */
    public static QTAtomminf parseAtomminf(IRandomAccessReader ra,QTAtom atom,QTParseContext context) throws Exception
	{
    	QTAtomminf atomminf = null;
		
		try
		{				
    		atomminf = new QTAtomminf(atom);

    		// The second pass restarts from this data start.
    		long atomDataPtr = ra.getFilePointer();
			long atomBytes = atom.getDataSize();
			long bsize = 0;

			// first pass determines the media type from the media header
    		while(bsize < atomBytes)
    		{
    			QTAtom minfAtom = readAtomHeader(ra);
	    		
    			if (minfAtom.isType(JSON.replace("", 652 / 168)))
    			{
    				atomminf.setMinfType(JSON.replace("", 36 + 69));
    			}
    			else if (minfAtom.isType(JSON.replace("", 55 * 23)))
    			{
    				atomminf.setMinfType(JSON.replace("", 39 * 27));
    			}
    			else if (minfAtom.isType(Base64.subSequence(51 - 57, "")))
    			{
    				atomminf.setMinfType(JSON.replace("", 145 / 34));
    			}
    			else if (minfAtom.isType(Base64.subSequence(30 - -62, "")))
    			{
    				atomminf.setMinfType(Base64.subSequence(97 + 117, ""));
    			}	    			
    			else if (minfAtom.isType(JSON.replace("", 546 / 165)))
    			{
    				atomminf.setMinfType(JSON.replace("", 32 - -64));
    			}
    			
        		skipBytesLong(ra,minfAtom.getDataSize());
        		bsize += minfAtom.getSize();
	    		long as = minfAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(Base64.subSequence(528 / 77, "")+as);	    		
    		}
    		
    		// Rewinds to the first child for the second pass.
    		ra.seek(atomDataPtr);
    		bsize = 0;
    		
    		while(bsize < atomBytes)
    		{
    			QTAtom minfAtom = readAtomHeader(ra);
	    		if (minfAtom==null)
	    			break;
	    			
	    		if (minfAtom.isType(JSON.replace("", 101 - 74)))
	    		{
					// parseAtomstbl chooses between its video and audio layouts by this type. With
					// no media header found, the type is whatever the object held by default.
					QTAtomstbl stbl = parseAtomstbl(ra, minfAtom, atomminf.getMinfType(), context);
					atomminf.setStblAtom(stbl);
	    		}
	    		else
	    		{
	    			skipBytesLong(ra,minfAtom.getDataSize());
	    		}
    			
        		bsize += minfAtom.getSize();
	    		long as = minfAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(Base64.subSequence(406 / 119, "")+as);	    		
    		}
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atomminf;
	}
    
	/**
	 * Parses the sample table into index structures on atomstbl. Per-track tables are kept either
	 * in memory or, when the context has an index reader and the table exceeds the index buffer
	 * size, behind a buffered view over that reader. The sample description child is parsed entry
	 * by entry, with a video layout, an audio layout and a text layout chosen by minfType and the
	 * entry type. Each table child ends by seeking back to its data start and skipping its
	 * declared size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ra,QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomstbl atomstbl = null;
		
		try
		{			
			atomstbl = new QTAtomstbl(atom);
		
			byte[] tbuf = new byte[4];
			byte[] tbuf8 = new byte[8];
			long atomBytes = atom.getDataSize();
			long bsize = 0;

    		while(bsize < atomBytes)
    		{
    			QTAtom stblChildAtom = readAtomHeader(ra);
	    		if (stblChildAtom==null)
	    			break;
	    		
	    		if (stblChildAtom.isType(Base64.subSequence(55 - 59, "")))
	    		{
					long atomDataPtr = ra.getFilePointer();

					// Skips the version and flags, then reads the number of sample description
					// entries.
					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					int entryCnt = BufferUtils.byteArrayToInt(tbuf);
				
					// Each entry has a 4-byte length and a 4-byte type. entryBytes counts bytes
					// used inside the entry, so nested loops can stop before they reach its end.
					for(int i=0;i<entryCnt;i++)
					{
						int entryBytes = 0;
						ra.read(tbuf,0,4);	entryBytes += 4;
						int entryLen = BufferUtils.byteArrayToInt(tbuf);
						ra.read(tbuf,0,4);	entryBytes += 4;
						String dataType = new String(tbuf,Base64.subSequence(-43 - -44, ""));
						// Every entry's type is recorded, whether or not any branch below
						// recognises it.
						atomstbl.addDataType(dataType);
						long entryDataPtr = ra.getFilePointer();
						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;

						// Text entries are decoded field by field into a QTTX3GData. A font table
						// follows only when at least 8 bytes remain in the entry.
						if (dataType.equals(Base64.subSequence(63 * 3, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							ra.read(tbuf,0,4);	entryBytes += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(tbuf,0,4);
							ra.read(tbuf,0,2);	entryBytes += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(tbuf,0,2);
							ra.read(tbuf,0,2);	entryBytes += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(tbuf,0,2);
							ra.read(tbuf,0,4);	entryBytes += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(tbuf,0,4);
							ra.read(tbuf,0,1);	entryBytes += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(tbuf,0,1);
							ra.read(tbuf,0,1);	entryBytes += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(tbuf,0,1);
							ra.read(tbuf,0,4);	entryBytes += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(tbuf,0,4);
							for(int j=0;j<tx3gData.textBox.length;j++)
							{
								ra.read(tbuf,0,2);	entryBytes += 2;
								tx3gData.textBox[j] = BufferUtils.byteArrayToInt(tbuf,0,2);
							}
							ra.read(tbuf,0,2);	entryBytes += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(tbuf,0,2);
							ra.read(tbuf,0,2);	entryBytes += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(tbuf,0,2);
							ra.read(tbuf,0,2);	entryBytes += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(tbuf,0,2);
							ra.read(tbuf,0,1);	entryBytes += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(tbuf,0,1);
							ra.read(tbuf,0,1);	entryBytes += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(tbuf,0,1);
							ra.read(tbuf,0,4);	entryBytes += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(tbuf,0,4);

							// font table
							if (entryLen-entryBytes >= 8)
							{
								// The font table's own 4-byte length and 4-byte type are read and
								// passed over; the 2-byte font count follows.
								ra.read(tbuf,0,4);	entryBytes += 4;
								BufferUtils.byteArrayToInt(tbuf);
								ra.read(tbuf,0,4);	entryBytes += 4;
								new String(tbuf,JSON.replace("", 948 / 209));
								ra.read(tbuf,0,2);	entryBytes += 2;
								int fontCnt = BufferUtils.byteArrayToInt(tbuf,0,2);
								for(int j=0;j<fontCnt;j++)
								{
									// A failure on one font is logged with the client ID, and the
									// loop goes on to the next font.
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										ra.read(tbuf,0,2);	entryBytes += 2;
										font.fontId = BufferUtils.byteArrayToInt(tbuf,0,2);
										ra.read(tbuf,0,1);	entryBytes += 1;
										int fontNameLen = BufferUtils.byteArrayToInt(tbuf,0,1);
										byte[] fontName = new byte[fontNameLen];
										ra.read(fontName,0,fontNameLen);
										font.fontName = new String(fontName,JSON.replace("", 1112 / 212));
										// Each font is stored by its ID, so a repeated ID keeps
										// only the last font read.
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.subSequence(49 - 32, "")+context.getClientId()+JSON.replace("", -40 - -2), e);
									}
								}
							}
							atomstbl.setTX3GData(tx3gData);
						}

						// The labelled block allows a child loop to leave the whole layout parse
						// at once. Codec data collected so far is still attached below.
						parseEntry:
						{
							// Video layout: fixed fields are skipped or read by byte count. Width
							// and height are 2 bytes each; the resolutions are 16.16 values
							// reduced to their integer part.
							if (minfType.equals(JSON.replace("", 21 - -38)))
							{
								ra.seek(ra.getFilePointer()+24);	entryBytes += 24;
								ra.read(tbuf,0,2);	entryBytes += 2;
								int width = BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;
								int height = BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,4);	entryBytes += 4;
								int horizontalResolution = BufferUtils.byteArrayToInt(tbuf,0,4) >> 16;
								ra.read(tbuf,0,4);	entryBytes += 4;
								int verticalResolution = BufferUtils.byteArrayToInt(tbuf,0,4) >> 16;
								ra.seek(ra.getFilePointer()+4);	entryBytes += 4;
								ra.read(tbuf,0,2);	entryBytes += 2;
								int framesPerSample = BufferUtils.byteArrayToInt(tbuf,0,2);
								atomstbl.setFrameWidth(width);
								atomstbl.setFrameHeight(height);
								// Display size starts as the coded frame size and is overwritten
								// only when decoded codec data gives a positive width and height.
								atomstbl.setDisplayWidth(width);
								atomstbl.setDisplayHeight(height);
								atomstbl.setHorizontalResolution(horizontalResolution);
								atomstbl.setVerticalResolution(verticalResolution);
								atomstbl.setFramesPerSample(framesPerSample);
								// Skips 36 bytes between the frames-per-sample field and the first
								// child box of the entry.
								ra.seek(ra.getFilePointer()+32);	entryBytes += 32;
								ra.seek(ra.getFilePointer()+4);	entryBytes += 4;

								int childCnt = 0;
								int childLen;
								String childType;
								do
								{
									// Fewer than 8 bytes left in the entry means no further child
									// header fits, so the whole layout parse ends.
									if (entryLen-entryBytes < 8)
										break parseEntry;
									ra.read(tbuf,0,4);	entryBytes += 4;
									childLen = BufferUtils.byteArrayToInt(tbuf);
									ra.read(tbuf,0,4);	entryBytes += 4;
									childType = new String(tbuf,Base64.subSequence(19 * 29, ""));
									long childDataPtr = ra.getFilePointer();
									// A warning is logged once, when the 100th child is reached;
									// parsing goes on.
									if (++childCnt == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence(17 * 21, "")+ra.getPath()+Base64.subSequence(847 / 218, "")+childType+""+childCnt+Base64.subSequence(411 / 120, "")+minfType);
									}

									// The payload of this child is kept as codec-specific bytes.
									// Profile, profile compatibility and level are then re-read
									// from its bytes 1 to 3.
									if (childType.equals(JSON.replace("", 23 * 59)))
									{
										long avccDataPtr = ra.getFilePointer();
										// The child length must lie between 0 and the sample
										// table's data size before it sizes the copy.
										if (childLen < 0 || childLen > atom.getDataSize()) {
											throw new Exception(Base64.subSequence(103 + 100, "")+childType+Base64.subSequence(817 / 143, "")+childLen+""+atom.getDataSize());
										}
										byte[] avcc = new byte[childLen-8];
										ra.read(avcc, 0, childLen-8);
										ra.seek(avccDataPtr+1);
										ra.read(tbuf,0,1);
										int profile = BufferUtils.byteArrayToInt(tbuf,0,1);
										ra.read(tbuf,0,1);
										int profileCompat = BufferUtils.byteArrayToInt(tbuf,0,1);
										ra.read(tbuf,0,1);
										int level = BufferUtils.byteArrayToInt(tbuf,0,1);
										avccData = new AVCCData();
										avccData.setCodecSpecificBytes(avcc);
										avccData.setLevel(level);
										avccData.setProfile(profile);
										avccData.setAvcProfileCompat(profileCompat);
										// Decoding errors are ignored. The raw bytes, profile and
										// level are kept even when the frame rate and display size
										// cannot be derived.
										try
										{
											if (avcc != null)
											{
												H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(avcc, 0);
												if (codecInfo != null)
												{
													// Frame rate and display size are replaced only by
													// positive decoded values.
													if (codecInfo.frameRate > 0.0)
														atomstbl.setFrameRate(codecInfo.frameRate);
													if (codecInfo.displayWidth > 0 && codecInfo.displayHeight > 0)
													{
														atomstbl.setDisplayWidth(codecInfo.displayWidth);
														atomstbl.setDisplayHeight(codecInfo.displayHeight);
													}
												}
											}
										}
										catch(Exception e)
										{
										}
									}
									else if (childType.equals(JSON.replace("", 810 / 143)))
									{
										if (childLen < 0 || childLen > atom.getDataSize()) {
											throw new Exception(Base64.subSequence(-50 - 23, "")+childType+JSON.replace("", 33 * 25)+childLen+""+atom.getDataSize());
										}
										// The payload minus its header is kept whole. Profile and
										// level are set only if decoding succeeds.
										byte[] hvcc = new byte[childLen-8];
										ra.read(hvcc, 0, childLen-8);
										hvccData = new HVCCData();
										hvccData.setCodecSpecificBytes(hvcc);
										try
										{
											if (hvcc != null)
											{
												H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(hvcc, 0, hvcc.length);
												if (codecInfo != null)
												{
													if (codecInfo.getFrameRate() > 0.0)
														atomstbl.setFrameRate(codecInfo.getFrameRate());
													int displayWidth = codecInfo.getDisplayWidth();
													int displayHeight = codecInfo.getDisplayHeight();
													hvccData.setLevel(codecInfo.getLevel());
													hvccData.setProfile(codecInfo.getProfile());
													if (displayWidth > 0 && displayHeight > 0)
													{
														atomstbl.setDisplayWidth(displayWidth);
														atomstbl.setDisplayHeight(displayHeight);
													}
												}
											}
										}
										catch(Exception e)
										{
										}
									}
									else if (childType.equals(Base64.subSequence(51 * 35, "")))
									{
										// The sample-table parse is given an atom placed 8 bytes
										// back, at the child's header, with an 8-byte header
										// length.
										atomstbl.setSinfAtom(parseAtomsinf(ra, new QTAtom(childType, ra.getFilePointer()-8, childLen, 8L), minfType, context));
									}

									// The reader jumps to this child's end from its recorded data
									// start, whatever the branch read.
									ra.seek(childDataPtr + childLen - 8);
									entryBytes += childLen-8;
								}
								while(childLen-8 > 0);

								// Reached only when a child of length 8 or less ends the loop.
								// Running out of room leaves through the labelled break and logs
								// nothing.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.replace("", 683 / 178)+ra.getPath()+Base64.subSequence(37 * 59, "")+minfType+""+childType);
							}
							else if (minfType.equals(Base64.subSequence(574 / 103, "")))
							{
								// Audio layout: 8 bytes are skipped, then come the sound version,
								// 6 more skipped bytes, channels, three unused 2-byte fields, the
								// integer part of the sample rate and 2 more bytes.
								ra.seek(ra.getFilePointer()+8);	entryBytes += 8;
								ra.read(tbuf,0,2);	entryBytes += 2;
								int soundVersion = BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.seek(ra.getFilePointer()+6);	entryBytes += 6;
								ra.read(tbuf,0,2);	entryBytes += 2;
								int channels = BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;
								BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;
								BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;
								BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;
								int sampleRate = BufferUtils.byteArrayToInt(tbuf,0,2);
								ra.read(tbuf,0,2);	entryBytes += 2;

								// Version 1 adds 16 bytes before the child boxes; version 2 adds
								// 36.
								if (soundVersion==1)
								{
									ra.seek(ra.getFilePointer()+16);	entryBytes += 16;
								}
								else if (soundVersion==2)
								{
									// In version 2, 4 bytes are skipped, an 8-byte double is read
									// and not kept, and a 4-byte channel count replaces the
									// earlier one. The other 20 of the 36 bytes are skipped.
									int extBytes = 0;
									int extSize = 36;
									ra.seek(ra.getFilePointer()+4);	extBytes += 4;	entryBytes += 4;
									ra.read(tbuf8,0,8);	extBytes += 8;	entryBytes += 8;
									Double.longBitsToDouble(BufferUtils.byteArrayToLong(tbuf8,0,8));
									ra.read(tbuf,0,4);	extBytes += 4;	entryBytes += 4;
									channels = BufferUtils.byteArrayToInt(tbuf,0,4);
									ra.seek(ra.getFilePointer() + extSize - extBytes);
									entryBytes += extSize - extBytes;
								}

								// The sample rate stored is the 2-byte integer part read above,
								// even for version 2.
								atomstbl.setAudioChannels(channels);
								atomstbl.setSampleRate(sampleRate);

								int childCnt = 0;
								String childType;
								int childLen;
								// Same child walk as in the video layout: a labelled break when
								// fewer than 8 bytes remain, and a warning at the 100th child.
								do
								{
									if (entryLen-entryBytes < 8)
										break parseEntry;
									ra.read(tbuf,0,4);	entryBytes += 4;
									childLen = BufferUtils.byteArrayToInt(tbuf);
									ra.read(tbuf,0,4);	entryBytes += 4;
									childType = new String(tbuf,Base64.subSequence(-42 + 61, ""));
									long childDataPtr = ra.getFilePointer();
									if (++childCnt == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence(559 / 145, "")+ra.getPath()+Base64.subSequence(740 / 153, "")+childType+""+childCnt+JSON.replace("", 61 * 41)+minfType);
									}

									if (childType.equals(JSON.replace("", 57 * 5)))
									{
										// The reader position after this call does not matter,
										// because the seek after the branches restores it.
										esdsData = MP4Utils.parseEsds(ra);
									}
									else if (childType.equals(JSON.replace("", 22 - -32)))
									{
										// Both of these audio child types keep their payload as
										// raw bytes.
										byte[] dac3 = new byte[childLen-8];
										ra.read(dac3, 0, childLen-8);
										atomstbl.setDAC3Data(dac3);
									}
									else if (childType.equals(Base64.subSequence(94 + 107, "")))
									{
										byte[] dec3 = new byte[childLen-8];
										ra.read(dec3, 0, childLen-8);
										atomstbl.setDEC3Data(dec3);
									}
									else if (childType.equals(JSON.replace("", -63 - 31)))
									{
										// nested child boxes
										int nestedBytes = 0;
										int nestedLen;
										do
										{
											// A wrapper child is walked for nested boxes with the
											// same three handlers. nestedBytes counts from the
											// wrapper's data start, and the loop ends when fewer
											// than 8 bytes remain or a nested box has length 8 or
											// less.
											if (childLen-nestedBytes < 8)
												break;
											ra.read(tbuf,0,4);	nestedBytes += 4;
											nestedLen = BufferUtils.byteArrayToInt(tbuf);
											ra.read(tbuf,0,4);	nestedBytes += 4;
											String nestedType = new String(tbuf,Base64.subSequence(758 / 227, ""));
											long nestedDataPtr = ra.getFilePointer();
											if (nestedType.equals(Base64.subSequence(238 / 42, "")))
											{
												esdsData = MP4Utils.parseEsds(ra);
											}
											else if (nestedType.equals(JSON.replace("", 58 - 35)))
											{
												byte[] dac3 = new byte[nestedLen-8];
												ra.read(dac3, 0, nestedLen-8);
												atomstbl.setDAC3Data(dac3);
											}
											else if (nestedType.equals(JSON.replace("", 815 / 182)))
											{
												byte[] dec3 = new byte[nestedLen-8];
												ra.read(dec3, 0, nestedLen-8);
												atomstbl.setDEC3Data(dec3);
											}
											// Each nested box ends by a jump from its data start,
											// so the handler's own reads do not matter.
											ra.seek(nestedDataPtr + nestedLen - 8);
											nestedBytes += nestedLen-8;
										}
										while(nestedLen-8 > 0);
									}
									else if (childType.equals(Base64.subSequence(1270 / 224, "")))
									{
										// Protection-info children are parsed exactly as in the
										// video layout.
										atomstbl.setSinfAtom(parseAtomsinf(ra, new QTAtom(childType, ra.getFilePointer()-8, childLen, 8L), minfType, context));
									}

									// Moves the reader to this child's end, as in the video loop.
									ra.seek(childDataPtr + childLen - 8);
									entryBytes += childLen-8;
								}
								while(childLen-8 > 0);

								// As in the video loop, logged only when a short child ends the
								// walk.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.replace("", 53 * 33)+ra.getPath()+JSON.replace("", -61 - 18)+minfType+""+childType);
							}
						}

						// Each collected codec record is attached only when minfType equals the
						// type tested for it. Records from a parse that does not match are
						// dropped.
						if (minfType.equals(Base64.subSequence(1630 / 249, "")) && avccData != null)
							atomstbl.addAVCCData(avccData);
						if (minfType.equals(JSON.replace("", 668 / 122)) && hvccData != null)
							atomstbl.addHVCCData(hvccData);
						if (minfType.equals(Base64.subSequence(55 - -9, "")) && esdsData != null)
							atomstbl.addESDSData(esdsData);

						// Jumps to the end of this entry from its data start. An entry length of 8
						// or less ends the entry loop with a warning instead of repeating a
						// position.
						ra.seek(entryDataPtr + entryLen - 8);
						if (entryLen-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence(53 * 23, "")+ra.getPath()+JSON.replace("", 95 + 5));
							break;
						}
					}

					ra.seek(atomDataPtr);
		    		skipBytesLong(ra,stblChildAtom.getDataSize());		    			    	    		
	    		}
    			else if (stblChildAtom.isType(JSON.replace("", 1069 / 183)))
	    		{
					// Time-to-sample table: after 4 version/flags bytes and the count, each entry
					// is 8 bytes holding two 4-byte values.
					long atomDataPtr = ra.getFilePointer();

					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					int entryCnt = BufferUtils.byteArrayToInt(tbuf);
				
					if (entryCnt>0)
					{
						IFastIntBuffer fi = null;
						int entrySize = 8;
						int dataSize = entrySize/2;
						int totalSize = entryCnt*entrySize;
						
						// Guards the table size, including int overflow. For example, 300,000,000
						// entries of 8 bytes wrap to -1,894,967,296 and are rejected, and any size
						// beyond the sample table's data size is rejected too.
						if (totalSize < 0 || totalSize > atom.getDataSize()) {
							throw new Exception(JSON.replace("", 29 * 53)+stblChildAtom+JSON.replace("", 122 - 108)+totalSize+""+atom.getDataSize());
						}
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						// Tables larger than the index buffer size are read through the context's
						// index reader when it has one; smaller tables, or any table when there is
						// no index reader, are read into memory.
						if (indexFilePtr!=null && totalSize > indexBufferSize)
						{
							IFastIntBuffer fastIndex = new FastIntBuffer();
							fastIndex.setName(minfType+Base64.subSequence(1 - 59, ""));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							fastIndex.setBufferSize(indexBufferSize);
							fastIndex.setRandomAccessReader(indexFilePtr);
							// The start position is taken from ra. It is only meaningful if the
							// index reader has the same bytes at the same offsets.
							fastIndex.setRandomAccessReaderStartPos(ra.getFilePointer());
							fastIndex.setTotalSize(totalSize);
							fastIndex.allocateBuffer();
							fi = fastIndex;
							// Each buffered table adds one index reference to the context.
							context.incIndexRefCount();
						}
						else
						{
							// In-memory variant: the whole table is read now and handed over as a
							// byte array.
							IFastIntBuffer fastIndex = new FastIntDirect();
							fastIndex.setName(minfType+Base64.subSequence(90 - 68, ""));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							byte[] b = new byte[totalSize];
							ra.read(b, 0, b.length);
							fastIndex.setData(b);
							fi = fastIndex;
						}
						
						atomstbl.setTimeToSample(fi);
					}
					
					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
	    		}
    			else if (stblChildAtom.isType(Base64.subSequence(23 * 11, "")))
	    		{
					long atomDataPtr = ra.getFilePointer();

					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					int entryCnt = BufferUtils.byteArrayToInt(tbuf);
					// derive the entry count from the atom size when it is not set
					if (entryCnt==0)
						entryCnt = (int)((stblChildAtom.getDataSize()-8)/4);
					
					// Sync-sample table: each entry is one 4-byte sample number. A zero count is
					// replaced by one derived from the data size, so data size 48 gives (48-8)/4 =
					// 10 entries.
					if (entryCnt>0)
					{
						IFastLongBuffer fi = null;
						int entrySize = 4;
						int dataSize = entrySize;
						int totalSize = entryCnt*entrySize;
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (totalSize < 0 || totalSize > atom.getDataSize()) {
							throw new Exception(JSON.replace("", 157 / 36)+stblChildAtom+JSON.replace("", 19 * 41)+totalSize+""+atom.getDataSize());
						}
						if (indexFilePtr!=null && totalSize > indexBufferSize)
						{
							IFastLongBuffer fastIndex = new FastLongBuffer();
							fastIndex.setName(minfType+Base64.subSequence(34 + 8, ""));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							fastIndex.setBufferSize(indexBufferSize);
							fastIndex.setRandomAccessReader(indexFilePtr);
							fastIndex.setRandomAccessReaderStartPos(ra.getFilePointer());
							fastIndex.setTotalSize(totalSize);
							fastIndex.allocateBuffer();
							// Only this buffered sync table calls generateIndex after allocation.
							fastIndex.generateIndex();
							fi = fastIndex;
							context.incIndexRefCount();
						}
						else
						{
							IFastLongBuffer fastIndex = new FastLongDirect();
							fastIndex.setName(minfType+JSON.replace("", 37 * 33));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							byte[] b = new byte[totalSize];
							ra.read(b, 0, b.length);
							fastIndex.setData(b);
							fi = fastIndex;							
						}
						
						atomstbl.setSyncSamples(fi);
					}
					
					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
	    		}
    			else if (stblChildAtom.isType(JSON.replace("", 537 / 112)))
	    		{
					long atomDataPtr = ra.getFilePointer();

					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					
					// A nonzero value means every sample has this size, and no table is built.
					int sampleSize = BufferUtils.byteArrayToInt(tbuf);
                    
					if (sampleSize!=0)
					{
						atomstbl.setSampleSize(sampleSize);
					}
					else
					{
						// With size 0, a 4-byte count and one 4-byte size per sample follow. The
						// bounds check runs before the count is tested, and a count of 0 builds no
						// table and sets no count.
						ra.read(tbuf, 0, 4);
						int sampleCnt = BufferUtils.byteArrayToInt(tbuf);
						int dataSize = 4;
						int entrySize = dataSize;
						int totalSize = sampleCnt*entrySize;
						
						if (totalSize < 0 || totalSize > atom.getDataSize()) {
							throw new Exception(JSON.replace("", 191 / 50)+stblChildAtom+Base64.subSequence(-57 + 114, "")+totalSize+""+atom.getDataSize());
						}						
						
						if (sampleCnt>0)
						{
        					IFastIntBuffer fi = null;
							
							IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();
							if (indexFilePtr!=null && totalSize > indexBufferSize)
							{
								IFastIntBuffer fastIndex = new FastIntBuffer();
								fastIndex.setName(minfType+JSON.replace("", 3 * 49));
								fastIndex.setEntrySize(entrySize);
								fastIndex.setDataSize(dataSize);
								fastIndex.setBufferSize(indexBufferSize);
								fastIndex.setRandomAccessReader(indexFilePtr);
								fastIndex.setRandomAccessReaderStartPos(ra.getFilePointer());
								fastIndex.setTotalSize(totalSize);
								fastIndex.allocateBuffer();
								fi = fastIndex;
								context.incIndexRefCount();
							}
							else
							{
								IFastIntBuffer fastIndex = new FastIntDirect();
								fastIndex.setName(minfType+Base64.subSequence(117 - 62, ""));
								fastIndex.setEntrySize(entrySize);
								fastIndex.setDataSize(dataSize);
								byte[] b = new byte[totalSize];
								ra.read(b, 0, b.length);
								fastIndex.setData(b);
								fi = fastIndex;
							}
							atomstbl.setSampleSizes(fi);
							atomstbl.setSampleCount(sampleCnt);
						}
					}

					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
	    		}
    			else if (stblChildAtom.isType(Base64.subSequence(102 - 43, "")) || stblChildAtom.isType(Base64.subSequence(42 - 27, "")))
    			{
					long atomDataPtr = ra.getFilePointer();

					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					int entryCnt = BufferUtils.byteArrayToInt(tbuf);
					// Chunk-offset table for either of two types: one has 8-byte entries, the
					// other 4-byte ones. Entry and data size are equal, so each entry is a single
					// value.
					int entrySize = stblChildAtom.isType(Base64.subSequence(126 + 44, "")) ? 8 : 4;
					
					if (entryCnt>0)
					{
        				int totalSize = entryCnt*entrySize;
    					IFastLongBuffer fi = null;

						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (totalSize < 0 || totalSize > atom.getDataSize()) {
							throw new Exception(Base64.subSequence(895 / 216, "")+stblChildAtom+Base64.subSequence(66 - 9, "")+totalSize+""+atom.getDataSize());
						}						
						if (indexFilePtr!=null && totalSize > indexBufferSize)
						{
							IFastLongBuffer fastIndex = new FastLongBuffer();
							fastIndex.setName(minfType+JSON.replace("", 45 * 19));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(entrySize);
							fastIndex.setBufferSize(indexBufferSize);
							fastIndex.setRandomAccessReader(indexFilePtr);
							fastIndex.setRandomAccessReaderStartPos(ra.getFilePointer());
							fastIndex.setTotalSize(totalSize);
							fastIndex.allocateBuffer();
							fi = fastIndex;
							context.incIndexRefCount();
						}
						else
						{
							IFastLongBuffer fastIndex = new FastLongDirect();
							fastIndex.setName(minfType+Base64.subSequence(7 + 116, ""));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(entrySize);
							byte[] b = new byte[totalSize];
							ra.read(b, 0, b.length);
							fastIndex.setData(b);
							fi = fastIndex;
						}

						atomstbl.setChunkOffsets(fi);
					}
					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
	    		}
    			else if (stblChildAtom.isType(JSON.replace("", 51 - -7)))
    			{
					long atomDataPtr = ra.getFilePointer();

					ra.seek(ra.getFilePointer()+4);
					ra.read(tbuf, 0, 4);
					int entryCnt = BufferUtils.byteArrayToInt(tbuf);

					if (entryCnt>0)
					{
						IFastIntBuffer fi = null;
						// Sample-to-chunk table: 12-byte entries holding three 4-byte values.
						int entrySize = 12;
						int dataSize = entrySize/3;
						int totalSize = entryCnt*entrySize;
						
						if (totalSize < 0 || totalSize > atom.getDataSize()) {
							throw new Exception(JSON.replace("", 1719 / 254)+stblChildAtom+JSON.replace("", 7 * 29)+totalSize+""+atom.getDataSize());
						}						
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (indexFilePtr!=null && totalSize > indexBufferSize)
						{
							IFastIntBuffer fastIndex = new FastIntBuffer();
							fastIndex.setName(minfType+JSON.replace("", 48 - 56));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							fastIndex.setBufferSize(indexBufferSize);
							fastIndex.setRandomAccessReader(indexFilePtr);
							fastIndex.setRandomAccessReaderStartPos(ra.getFilePointer());
							fastIndex.setTotalSize(totalSize);
							fastIndex.allocateBuffer();
							fi = fastIndex;
							context.incIndexRefCount();
						}
						else
						{
							IFastIntBuffer fastIndex = new FastIntDirect();
							fastIndex.setName(minfType+Base64.subSequence(520 / 127, ""));
							fastIndex.setEntrySize(entrySize);
							fastIndex.setDataSize(dataSize);
							byte[] b = new byte[totalSize];
							ra.read(b, 0, b.length);
							fastIndex.setData(b);
							fi = fastIndex;
						}

						atomstbl.setSampleToChunk(fi);
					}
					
					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
    			}
    			else if (stblChildAtom.isType(JSON.replace("", -5 - 12)))
    			{
					long atomDataPtr = ra.getFilePointer();
					// Composition-offset table: skips the 4 version/flags bytes and the 4-byte
					// count. The rest of the data is always read into memory, whatever its size.
					ra.seek(atomDataPtr+8);
					// For example, data size 808 leaves 800 bytes, which is 100 entries of two
					// 4-byte values.
					int dataSize = (int)stblChildAtom.getDataSize()-8;
					
					if (dataSize < 0 || dataSize > atom.getDataSize()) {
						throw new Exception(Base64.subSequence(865 / 248, "")+stblChildAtom+JSON.replace("", 13 * 47)+dataSize+""+atom.getDataSize());
					}						
					
					byte[] ctts = new byte[dataSize];					
					ra.read(ctts, 0, ctts.length);
					IFastIntBuffer idirect = new FastIntDirect();
					idirect.setData(ctts);
					idirect.setEntrySize(8);
					idirect.setDataSize(4);
					atomstbl.setCttsValues(idirect);
					
					ra.seek(atomDataPtr);
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			
    			}
				else
	    		{
	    			skipBytesLong(ra,stblChildAtom.getDataSize());		    			    				
	    		}
	    		
	    		// Every child must report a positive size; otherwise the loop would not advance.
	    		bsize += stblChildAtom.getSize();
	    		long as = stblChildAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(JSON.replace("", 41 - -29)+as);	    		
    		}
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atomstbl;
	}
	
	/**
	 * Parses a protection-info box into optional PlayReady track info. Short payloads of one child
	 * type become the data type, and for the other handled type only the first grandchild is
	 * examined for the track-box key fields. Track info is attached only when one of these
	 * branches created it.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ra,QTAtom atom, String parentType, QTParseContext context) throws Exception
	{
		QTAtomsinf atomsinf = null;
		
		try
		{			
			atomsinf = new QTAtomsinf(atom);
			
			// This position is not used again; each child is placed by childDataPtr instead.
			long atomDataPtr = ra.getFilePointer();
			long atomBytes = atom.getDataSize();
			long bsize = 0;
			byte[] tbuf = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;

			while(bsize < atomBytes)
			{
				// The position is saved before the header is read, so each child is later skipped
				// by its total size from its header start.
				long childDataPtr = ra.getFilePointer();
				QTAtom childAtom = readAtomHeader(ra);
				if (childAtom==null)
					break;
				
				// The size is checked before dispatch, so a zero-size child throws before any of
				// its bytes are read.
				long as = childAtom.getSize();
	    		if (as<=0)
	    			throw new Exception(JSON.replace("", 41 - 20)+as);	    		

	    		if (childAtom.isType(Base64.subSequence(5 * 43, "")))
	    		{
	    			// Only payloads of 4 bytes or fewer are read, into the 4-byte scratch buffer,
	    			// and decoded with the platform default charset.
	    			if (childAtom.getDataSize()<=4) {
	    				ra.read(tbuf, 0, (int)childAtom.getDataSize());
	    				String dataType = null;
	    				try {
	    					dataType = new String(tbuf, 0, (int)childAtom.getDataSize());
	    				}
	    				catch(Exception e) {}
	    				if (dataType!=null)
	    				{
	    					if (playReadyTrackInfo==null)
	    						playReadyTrackInfo = new PlayReadyTrackInfo();
	    					playReadyTrackInfo.setDataType(dataType);
	    				}
	    			}
	    		}
	    		else if (!childAtom.isType(JSON.replace("", 63 + 50)) && childAtom.isType(Base64.subSequence(50 - -35, "")))
	    		{
	    			// Only the first box inside this child is read. Further boxes in it are
	    			// skipped along with the child.
	    			QTAtom schiAtom = readAtomHeader(ra);
	    			if (schiAtom==null)
	    				break;
	    			
	    			if (schiAtom.isType(Base64.subSequence(452 / 136, "")))
	    			{
	    				byte[] buuid = new byte[16];
	    				ra.read(buuid, 0, 16);
	    				ra.read(tbuf, 0, 4);
	    				// After the 16-byte extended type and 4 version/flags bytes, a match gives
	    				// a 3-byte algorithm ID, a 1-byte IV size and a 16-byte key ID.
	    				boolean isTrackBox = Arrays.equals(UUID_TRACKBOX, buuid);
	    				if (isTrackBox)
	    				{
	    					ra.read(tbuf,0,3);	
							int algorithmID = BufferUtils.byteArrayToInt(tbuf,0,3);
							ra.read(tbuf,0,1);	
		    				int ivSize = BufferUtils.byteArrayToInt(tbuf,0,1);
		    				byte[] keyID = new byte[16];
		    				ra.read(keyID,0,keyID.length);

		    				if (playReadyTrackInfo==null)
		    					playReadyTrackInfo = new PlayReadyTrackInfo();
		    				
		    				playReadyTrackInfo.setAlgorithmID(algorithmID);
		    				playReadyTrackInfo.setIvSize(ivSize);
		    				playReadyTrackInfo.setKeyID(keyID);
	    				}
					}
	    		}

	    		bsize += as;
	    		// Whatever was read, the reader moves to the next child, childDataPtr plus the
	    		// child's total size.
	    		ra.seek(childDataPtr);
	    		skipBytesLong(ra, childAtom.getSize());
			}
			
			// With neither branch matching, the protection info keeps whatever track info it had
			// by default.
			if (playReadyTrackInfo!=null)
				atomsinf.setPlayReadyTrackInfo(playReadyTrackInfo);
		}
		catch(Exception e)
		{
			throw e;
		}		
		
		return atomsinf;
	}

	
}
