package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// A byte output stream that grows by blocks and never copies what it already holds.
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int blockSize;
	private List<byte[]> blocks = new ArrayList<byte[]>();
	private List<Integer> blockLens = new ArrayList<Integer>();
	private byte[] current = null;
	private int currentLen = 0;
	private int size = 0;
	private int encryptedPos = 0;
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public FasterByteArrayOutputStream()
	{
		this(8 * 1024);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		// The floor of 16 keeps zero or negative sizes from making tiny blocks or failing array
		// allocation.
		this.blockSize = Math.max(blockSize, 16);
	}

	private void closeCurrent()
	{
		// Empty blocks are dropped, so each kept block and its length hold at least one written
		// byte.
		if (current != null && currentLen > 0)
		{
			blocks.add(current);
			blockLens.add(currentLen);
		}
		current = null;
		currentLen = 0;
	}

	public void write(int b)
	{
		if (current == null || currentLen >= current.length)
		{
			closeCurrent();
			current = new byte[blockSize];
		}
		current[currentLen++] = (byte)b;
		size++;
	}

	public void write(byte[] buffer)
	{
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || currentLen >= current.length)
			{
				closeCurrent();
				// A write longer than blockSize gets a block of its own size, so its remainder is
				// copied once rather than split.
				current = new byte[Math.max(blockSize, len)];
			}
			int n = Math.min(len, current.length - currentLen);
			System.arraycopy(buffer, offset, current, currentLen, n);
			currentLen += n;
			offset += n;
			len -= n;
			size += n;
		}
	}

	public void write(byte[] buffer, int offset, int len, boolean isReference)
	{
		// Large reference writes get a block of exactly len of their own; the bytes are still
		// copied, so the caller may reuse its array.
		if (isReference && len >= blockSize)
		{
			closeCurrent();
			byte[] b = new byte[len];
			System.arraycopy(buffer, offset, b, 0, len);
			blocks.add(b);
			blockLens.add(len);
			size += len;
		}
		else
			write(buffer, offset, len);
	}

	/**
	 * Returns bytes written, including chunk headers.
	 */
	public int write(byte[] buffer, int offset, int len, int msgOffset, int chunkSize, int cid)
	{
		int written = 0;
		int pos = msgOffset;
		while (len > 0)
		{
			// Header before each chunk after the first, counted from msgOffset; chunkSize 128,
			// msgOffset 0, len 300 writes 128, header, 128, header, 44, returning 302. chunkSize 0
			// or less writes the body unchunked.
			if (pos > 0 && chunkSize > 0 && (pos % chunkSize) == 0)
			{
				write(0xC0 | (cid & 0x3F));
				written++;
			}
			int n = chunkSize > 0 ? Math.min(len, chunkSize - (pos % chunkSize)) : len;
			write(buffer, offset, n);
			offset += n;
			len -= n;
			pos += n;
			written += n;
		}
		return written;
	}

	public int size()
	{
		return size;
	}

	/**
	 * Protocol and session survive a reset; encryptedPos restarts with the bytes.
	 */
	public void reset()
	{
		blocks.clear();
		blockLens.clear();
		current = null;
		currentLen = 0;
		size = 0;
		encryptedPos = 0;
	}

	private List<byte[]> allBlocks(List<Integer> lens)
	{
		// Copies of the lists; the partly filled current block is added without closing it, so
		// later writes keep filling it.
		List<byte[]> ret = new ArrayList<byte[]>(blocks);
		lens.addAll(blockLens);
		if (current != null && currentLen > 0)
		{
			ret.add(current);
			lens.add(currentLen);
		}
		return ret;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		List<Integer> lens = new ArrayList<Integer>();
		List<byte[]> all = allBlocks(lens);
		int pos = 0;
		for (int i = 0; i < all.size(); i++)
		{
			System.arraycopy(all.get(i), 0, ret, pos, lens.get(i));
			pos += lens.get(i);
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		List<Integer> lens = new ArrayList<Integer>();
		List<byte[]> all = allBlocks(lens);
		for (int i = 0; i < all.size(); i++)
			ret.add(ByteBuffer.wrap(all.get(i), 0, lens.get(i)));
		return ret;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean doEncrypt)
	{
		if (doEncrypt && encrypt != null)
		{
			List<Integer> lens = new ArrayList<Integer>();
			List<byte[]> all = allBlocks(lens);
			int pos = 0;
			for (int i = 0; i < all.size(); i++)
			{
				int len = lens.get(i);
				// Skips bytes encrypted by earlier calls: encryptedPos 100 and a 64-byte block at
				// pos 64 encrypts from offset 36, 28 bytes.
				int start = Math.max(encryptedPos - pos, 0);
				if (start < len)
					encrypt.encrypt(all.get(i), start, len - start);
				pos += len;
			}
		}
		// Advances even when nothing was encrypted, so those bytes are never encrypted later.
		encryptedPos = size;
	}

	public int getProtocolId() { return protocol; }
	public void setProtocolId(int protocol) { this.protocol = protocol; }
	public WOWZSession getWOWZSessionObj() { return wowzSession; }
	public void setWOWZSessionObj(WOWZSession session) { this.wowzSession = session; }
}
