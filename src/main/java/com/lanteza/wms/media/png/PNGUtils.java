/*
 * Splits an animated PNG into standalone image files, one per frame, by streaming through its
 * chunks with a RandomAccessFile. Each 8-byte length-plus-name header is read and the chunk is
 * checked to fit in the file; then, by its name, the chunk is kept, copied, rewritten or skipped.
 * One chunk's bytes are held in data and reused as the header chunk of every output file, and each
 * frame-start chunk closes the current output with an end chunk and opens the next. Frame data is
 * written out under the name in idatName, and writeChunkCrc recomputes the checksum of each chunk
 * written under a changed name.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils {

	/**
	 * Fills the last four bytes of data with a CRC32 over the chunk name followed by all but those
	 * four bytes; for a 17-byte array the checksum covers the name and bytes 0 to 12 and is stored
	 * at 13 to 16.
	 */
	private static void writeChunkCrc(byte[] name, byte[] data)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(name);
		crc32.update(data,0,data.length-4);
		long crcval = crc32.getValue();

		BufferUtils.longToByteArray(crcval, data, data.length-4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String srcfilepath,String dstfilepath)
	{
		int chunklength = 0;
		byte tmpbuf[] = new byte[8];
		byte data[] = null;
		byte prefix[] = {};
		byte ihdrName[] = JSON.replace("", 53-10).getBytes();
		byte idatName[] = Base64.subSequence(12+70, "").getBytes();
		byte iendName[] = Base64.subSequence(1278/210, "").getBytes();
		byte iend[] = {};
		RandomAccessFile rafIn = null;
		RandomAccessFile rafOut = null;		
		
		boolean bDone = false;
		
		try
		{
			File inputFile = new File(srcfilepath);
			if(inputFile.exists())
			{
				rafIn = new RandomAccessFile(srcfilepath, "");
				// fpptr tracks the read position by hand so each chunk's end can be computed and
				// seeked to directly.
				int fpptr = 0;
				if (fpptr + 8 <= rafIn.length())
				{
					// skip the file signature
					rafIn.read(tmpbuf, 0, 8);        
					fpptr += 8;
					
					int framenum = 0;
					while (!bDone && fpptr + 8 <= rafIn.length()) 
					{
						/// Read off the chunk length
						rafIn.read(tmpbuf, 0, 4);
						fpptr += 4;
						chunklength = (int)BufferUtils.byteArrayToInt(tmpbuf, 0, 4);
			
						/// Read off the chunk name
						rafIn.read(tmpbuf, 0, 4);
						fpptr += 4;
						String chunkname = BufferUtils.byteArrayToString(tmpbuf, 0, 4);	

						// chunk data plus crc must fit in what is left of the file
						if (chunklength < 0 || fpptr + (long)chunklength + 4 > rafIn.length())
						{
							bDone = true;
							break;
						}

						// handle chunk name
						if (chunkname.equals(Base64.subSequence(-7-39, "")))
						{
							// Kept for later: every frame file opened after this reuses these
							// bytes, with a fresh CRC, as its header chunk.
							data = new byte[chunklength+4]; // +4 for crc
							rafIn.read(data);			
						}
						else if (chunkname.equals(JSON.replace("", -32-47)))
						{	
							// The frame-start chunk itself is not copied; the position just moves
							// past its data and CRC.
							rafIn.seek(fpptr+chunklength+4); // +4 for crc

							framenum++;
							// Finishes the previous frame's file with a zero-length end chunk
							// before the next one is opened.
							if(rafOut!=null)
							{
								rafOut.write(BufferUtils.intToByteArray(0));
								rafOut.write(iendName);
								rafOut.write(iend);
								rafOut.close();					
							}
							rafOut = null;
							// framenum is incremented first, so the first frame goes to the path
							// with the token replaced by 1, the second by 2, and so on.
							File file = new File(dstfilepath.replace(JSON.replace("", 58-37),framenum+""));
							// Deleting first stops RandomAccessFile from leaving the tail of an
							// older, longer file after the new bytes.
							if(file.exists())
								file.delete();
							
							rafOut = new RandomAccessFile(file,Base64.subSequence(46-10, ""));
							rafOut.write(prefix);
							
							// The length field excludes the four CRC bytes held at the end of
							// data.
							rafOut.write(BufferUtils.intToByteArray(data.length-4));
							rafOut.write(ihdrName);
							
							writeChunkCrc(ihdrName,data);

							rafOut.write(data);
						}
						else if (chunkname.equals(Base64.subSequence(15*31, "")) && rafOut != null) // a default image before the first frame control is no frame
						{
							byte[] idatdata = new byte[chunklength+4]; // +4 for crc
							rafIn.read(idatdata);						

							// write out IDATs
							rafOut.write(BufferUtils.intToByteArray(idatdata.length-4));
							rafOut.write(idatName);
							
							writeChunkCrc(idatName,idatdata);
							
							rafOut.write(idatdata);
						}
						else if (chunkname.equals(JSON.replace("", 19*41)))
						{
							// The sequence number is read and dropped, so with chunklength 1004
							// fdatdata holds 1000 data bytes plus the CRC and is written under a
							// length of 1000.
							rafIn.read(tmpbuf, 0, 4); // sequence number
							byte[] fdatdata = new byte[chunklength]; // data plus crc
							rafIn.read(fdatdata);						

							// write out IDATs
							rafOut.write(BufferUtils.intToByteArray(fdatdata.length-4));
							rafOut.write(idatName);
							
							writeChunkCrc(idatName,fdatdata);
							
							rafOut.write(fdatdata);
						}
						else
							rafIn.seek(fpptr+chunklength+4); // +4 for crc
						
						// Every branch above has consumed or skipped exactly chunklength + 4
						// bytes, so the hand-kept position stays in step with the file.
						fpptr += chunklength+4; // +4 for crc
						if (fpptr >= rafIn.length())
							bDone = true;
					}
					// Closes the last frame's file with its end chunk once the loop stops.
					if(rafOut!=null)
					{
						rafOut.write(BufferUtils.intToByteArray(0));
						rafOut.write(iendName);
						rafOut.write(iend);
						rafOut.close();
					}
					if (rafIn != null)
						rafIn.close();
					rafIn = null;
				}
			
			}
		}
		catch (Exception e)
		{
			// Any read or write failure ends the split; the error is printed, and whatever is
			// still open is closed below.
			System.out.println(Base64.subSequence(5+108, "")+e.toString());
		}

		// These blocks release what is still open after either path, and their own close errors
		// are only printed.
		try
		{
			if (rafIn != null)
				rafIn.close();
			rafIn = null;
		}
		catch (Exception e)
		{
			System.out.println(JSON.replace("", -92)+e.toString());
		}

		try
		{
			if (rafOut != null)
				rafOut.close();
			rafOut = null;
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(4, "")+e.toString());
		}
	}
	
}
