/*
 * Packs a list of DvrRawChunkBlocks into one message and unpacks it. The layout is a version byte
 * 2, a flags byte, the authentication key as a 2-byte length plus bytes, an int block count, and
 * then each block as an int length plus its bytes. When reading, the key from the header is passed
 * to every block's deserialize. Access to the list is synchronized on the holder, but getBlockList
 * hands out the live list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * Can be replaced as a whole through setBlockList, with null too, which getNumberChunks counts
	 * as 0.
	 */
	private List<DvrRawChunkBlock>	blocks = new ArrayList<DvrRawChunkBlock>();

	public DvrRawChunksHolder()
	{
	}

	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}

	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}


	public synchronized int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		return blocks.size();
	}

	public synchronized void serialize(DataOutputStream out, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		try
		{
			byte encryptionKeyExchange = (byte)(!StringUtils.isEmpty(repeaterSharedSecret) ? 1 : 0);
			if (blocks != null && !blocks.isEmpty())
			{
				out.writeByte(2);
				out.writeByte(encryptionKeyExchange);

				if (StringUtils.isEmpty(repeaterAuthenticationKey))
				{
					// A zero length means no key, and the reader turns it into null.
					out.writeShort(0);
				}
				else
				{
					// A short length plus writeBytes gives the same bytes readUTF expects as long
					// as the key has only ASCII characters, since writeBytes keeps the low byte of
					// each char.
					out.writeShort(repeaterAuthenticationKey.length());
					out.writeBytes(repeaterAuthenticationKey);
				}

				out.writeInt(blocks.size());
				Iterator<DvrRawChunkBlock> ci = blocks.iterator();
				while(ci.hasNext())
				{
					DvrRawChunkBlock block = ci.next();
					byte[] stbytes = block.serialize(repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);
					// A block that serializes to nothing is written as length 0, which deserialize
					// skips, so the count can be larger than the number of blocks read back.
					if(stbytes != null && stbytes.length> 0)
					{
						out.writeInt(stbytes.length);
						out.write(stbytes);
					}
					else
					{
						out.writeInt(0);
					}
				}
			}
			else
			{
				// An empty or null list still writes a full header; writeUTF("") emits a zero
				// length, the same as the no-key case, followed by a count of 0.
				out.writeByte(2);
				out.writeByte(encryptionKeyExchange);

				out.writeUTF("");
				out.writeInt(0);

				WMSLoggerFactory.getLogger(logClass).warn(JSON.replace("", 31 * 49)+blocks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", -80 + 96), e);
		}
	}

	public byte[] serialize(String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os), repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);
		return os.toByteArray();
	}

	public void deserialize(byte[] data, String repeaterSharedSecret, String rpetSharedsecret)
	{
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		deserialize(new DataInputStream(is), repeaterSharedSecret, rpetSharedsecret);
	}

	public void deserialize(DataInputStream dis, String repeaterSharedSecret, String rpetSharedsecret)
	{
		try
		{
			boolean encryptionKeyExchange = false;
			String repeaterAuthenticationKey = null;
			// Versions 1 and below carry neither flags nor key, so blocks get a null
			// authentication key.
			byte version = (byte)dis.readByte();
			if (version > 1)
			{
				byte flags = (byte)dis.readByte();
				encryptionKeyExchange = (flags & (1<<0)) == 1 ? true : false;
				repeaterAuthenticationKey = dis.readUTF();
				if (repeaterAuthenticationKey != null && repeaterAuthenticationKey.length() <= 0)
					repeaterAuthenticationKey = null;
			}

			int numblocks = dis.readInt();
			if (numblocks > 0)
			{
				for (int i=0; i < numblocks; i++)
				{
					int blockLen = dis.readInt();
					if (blockLen > 0)
					{
						byte[] blocksBytes = readBlock(dis, blockLen);

						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(blocksBytes, repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);

						// Appends to the current list, so deserializing into a non-empty holder
						// keeps its earlier blocks; on a failure, blocks read before it stay in
						// the list.
						addChunk(block);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 792 / 141)+dis+"", e);
		}
	}

	/**
	 * Reads exactly len bytes in pieces of up to 8192, so a large claimed length does not allocate
	 * its full size up front; for example len 20000 is read as 8192, 8192 and 3616. It throws
	 * EOFException if the stream ends early.
	 */
	private static byte[] readBlock(DataInputStream dis, int len) throws IOException
	{
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0)
		{
			int n = dis.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}


}
