package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	public int skipBytes = 0;

	/**
	 * Scans for data segments defined by the CRLF and chunk size of chunked data.
	 * <p>
	 * Chunked data is broken up in chunks separated by CRLF (0x0D 0x0A) and has the format:
	 * <p>
	 * HEX_SIZE_AS_STRING_UTF8 + CRLF + WHATEVER_NUMBER_OF_BYTES_DEF_BY_HEX_SIZE + CRLF
	 */
	public int processBytes(ByteBuffer in, int pos)
	{
		int result = PROCESS_MSG_CONTINUE;
		
		int bufSize = in.limit();
		
		int i = pos;
		
		int savedSkipBytes = skipBytes;

		// look for CRLF terminator sequence
		while(i < bufSize)
		{
			// remaining bytes to skip?
			if (skipBytes > 0)
			{
				int skipCount = skipBytes;

				// move to the end
				if (skipCount > (bufSize - i))
					skipCount = (bufSize - i); 
    			
    			skipBytes -= skipCount;
    			
				// skip this many bytes
				i += skipCount;
			}
			
    		// don't keep searching if there aren't enough bytes
    		if (i >= bufSize)
    			break;
    		
			// only look for the next chunk size once all bytes are skipped
			if (skipBytes <= 0)
			{
				int crlfFound = 0;

				// go through buffer and look for a terminator sequence
				search: for(int j = i;j<bufSize-1;j++)
				{
					// found terminator sequence?
					if (in.get(j+0) == '\r' && in.get(j+1) == '\n')
					{
						if (j > i)
						{
							// grab the preceeding utf-8 string that should define the size of the chunkedData based on hex size solution
							byte[] sizeBytes = new byte[j - i];

							for(int b = 0; b < sizeBytes.length; b++)
								sizeBytes[b] = in.get(i+b);

							int chunkSize = -1;
							String sizeStr = "";

							try
							{
								sizeStr = new String(sizeBytes);

								int endPos = sizeStr.indexOf("");
								if (endPos > 0)
									sizeStr = sizeStr.substring(0,endPos);

								// what's the size?
								chunkSize = Integer.parseInt(sizeStr, 16);
							}
							catch(Exception ex)
							{
								result = PROCESS_MSG_PROBLEM;
								i = j+2;

								chunkSize = -1;

								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence(118 + 81, "") + sizeStr);
								break;
							}

							// a size of zero means the last packet
							if (chunkSize == 0)
							{
								// see if there's another CRLF
								j++;
								while (true)
								{
									if (j >= bufSize - 1)
										continue search;

									if (in.get(j+0) == '\r' && in.get(j+1) == '\n')
									{
										result = PROCESS_MSG_COMPLETE;
										// save the position
										i = j+2;
										crlfFound = 1;
										continue search;
									}
									j++;
								}
							}

							// a negative chunk size can't be processed
							if (chunkSize < 0)
							{
								result = PROCESS_MSG_PROBLEM;
								i = j+2;

								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence(32 - -52, "")+sizeStr);
								break;
							}

							// we need to add additional byte count for CRLF sequence of next envelope
							skipBytes = chunkSize + 2;
							i = j+2;
							crlfFound = 1;
							break;
						}

						// the distance between terminator sequences is 0
						result = PROCESS_MSG_PROBLEM;
						i = j+2;

						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.replace("", 53 * 39));
						break;
					}
				}

				// didn't find CRLF envelope terminator sequence
				if (crlfFound == 0 && result != PROCESS_MSG_PROBLEM)
				{
					result = PROCESS_MSG_NEEDDATA;
					break;
				}

				if (result == PROCESS_MSG_COMPLETE || result == PROCESS_MSG_PROBLEM)
					break;
			}

			if (i >= bufSize)
				break;
		}

		// didn't find all data
		if (result == PROCESS_MSG_NEEDDATA)
		{
			skipBytes = savedSkipBytes;
		}

		return result;
	}
}
