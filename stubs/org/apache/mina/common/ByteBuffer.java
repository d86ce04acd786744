// Stand-in for MINA's org.apache.mina.common.ByteBuffer: a growable wrapper of java.nio.ByteBuffer with the members the code calls (plus an extra object that travels with it).
package org.apache.mina.common;

import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class ByteBuffer implements Comparable<ByteBuffer>
{
	private java.nio.ByteBuffer buf;
	private boolean autoExpand = false;
	private Object extra = null;

	protected ByteBuffer(java.nio.ByteBuffer buf)
	{
		this.buf = buf;
	}

	public static ByteBuffer allocate(int capacity)
	{
		return new ByteBuffer(java.nio.ByteBuffer.allocate(capacity));
	}

	/**
	 * The direct flag is ignored: this stub always allocates a heap buffer, while MINA gives a
	 * direct one when it is true.
	 */
	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return new ByteBuffer(java.nio.ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer wrap(byte[] array)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array));
	}

	public static ByteBuffer wrap(byte[] array, int offset, int length)
	{
		return new ByteBuffer(java.nio.ByteBuffer.wrap(array, offset, length));
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return new ByteBuffer(nioBuffer);
	}

	public java.nio.ByteBuffer buf() { return buf; }

	public Object getExtra() { return extra; }
	public void setExtra(Object extra) { this.extra = extra; }

	// pooling is not done: acquire and release keep nothing
	public void acquire() { }
	public void release() { }

	public boolean isAutoExpand() { return autoExpand; }
	public ByteBuffer setAutoExpand(boolean autoExpand) { this.autoExpand = autoExpand; return this; }

	/**
	 * Grows only when autoExpand is set in this stub; MINA's expand makes the room even without
	 * autoExpand.
	 */
	public ByteBuffer expand(int needed)
	{
		if (autoExpand && buf.remaining() < needed)
		{
			int newCap = Math.max(buf.capacity() * 2, buf.position() + needed);
			java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(newCap);
			nb.order(buf.order());
			int pos = buf.position();
			buf.flip();
			nb.put(buf);
			nb.position(pos);
			buf = nb;
		}
		return this;
	}

	public boolean hasArray() { return buf.hasArray(); }
	public byte[] array() { return buf.array(); }
	public int arrayOffset() { return buf.arrayOffset(); }
	public int capacity() { return buf.capacity(); }
	public int position() { return buf.position(); }
	public ByteBuffer position(int p) { if (p > buf.limit()) expandTo(p); buf.position(p); return this; }
	public int limit() { return buf.limit(); }
	public ByteBuffer limit(int l) { if (l > buf.capacity()) expandTo(l); buf.limit(l); return this; }
	public int remaining() { return buf.remaining(); }
	public boolean hasRemaining() { return buf.hasRemaining(); }
	public ByteBuffer flip() { buf.flip(); return this; }
	public ByteBuffer clear() { buf.clear(); return this; }
	public ByteBuffer rewind() { buf.rewind(); return this; }
	public ByteBuffer mark() { buf.mark(); return this; }
	public ByteBuffer reset() { buf.reset(); return this; }
	public ByteBuffer compact() { buf.compact(); return this; }
	public ByteBuffer skip(int n) { return position(position() + n); }
	public ByteBuffer duplicate() { ByteBuffer b = new ByteBuffer(buf.duplicate()); b.extra = extra; return b; }
	public ByteBuffer slice() { return new ByteBuffer(buf.slice()); }
	public ByteOrder order() { return buf.order(); }
	public ByteBuffer order(ByteOrder o) { buf.order(o); return this; }

	private void expandTo(int size)
	{
		if (autoExpand && size > buf.capacity())
		{
			int pos = buf.position();
			buf.limit(buf.capacity());
			buf.position(buf.capacity());
			expand(size - buf.capacity());
			buf.position(pos);
		}
	}

	public byte get() { return buf.get(); }
	public byte get(int index) { return buf.get(index); }
	public ByteBuffer get(byte[] dst) { buf.get(dst); return this; }
	public ByteBuffer get(byte[] dst, int offset, int length) { buf.get(dst, offset, length); return this; }
	public short getShort() { return buf.getShort(); }
	public short getShort(int index) { return buf.getShort(index); }
	public int getUnsignedShort() { return buf.getShort() & 0xffff; }
	public short getUnsigned() { return (short)(buf.get() & 0xff); }
	public int getInt() { return buf.getInt(); }
	public int getInt(int index) { return buf.getInt(index); }
	public long getUnsignedInt() { return buf.getInt() & 0xffffffffL; }
	public long getLong() { return buf.getLong(); }
	public long getLong(int index) { return buf.getLong(index); }
	public double getDouble() { return buf.getDouble(); }
	public float getFloat() { return buf.getFloat(); }

	public ByteBuffer put(byte b) { expand(1); buf.put(b); return this; }
	/**
	 * Absolute puts never grow the buffer here; MINA grows it for them when autoExpand is set.
	 */
	public ByteBuffer put(int index, byte b) { buf.put(index, b); return this; }
	public ByteBuffer put(byte[] src) { expand(src.length); buf.put(src); return this; }
	public ByteBuffer put(byte[] src, int offset, int length) { expand(length); buf.put(src, offset, length); return this; }
	public ByteBuffer put(ByteBuffer src) { expand(src.remaining()); buf.put(src.buf); return this; }
	public ByteBuffer put(java.nio.ByteBuffer src) { expand(src.remaining()); buf.put(src); return this; }
	public ByteBuffer putShort(short v) { expand(2); buf.putShort(v); return this; }
	public ByteBuffer putShort(int index, short v) { buf.putShort(index, v); return this; }
	public ByteBuffer putInt(int v) { expand(4); buf.putInt(v); return this; }
	public ByteBuffer putInt(int index, int v) { buf.putInt(index, v); return this; }
	public ByteBuffer putLong(long v) { expand(8); buf.putLong(v); return this; }
	public ByteBuffer putDouble(double v) { expand(8); buf.putDouble(v); return this; }
	public ByteBuffer putFloat(float v) { expand(4); buf.putFloat(v); return this; }

	public ByteBuffer putString(CharSequence str, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (str.length() == 0)
			return this;
		encoder.reset();
		CharBuffer in = CharBuffer.wrap(str);
		while (true)
		{
			CoderResult cr = in.hasRemaining() ? encoder.encode(in, buf, true) : encoder.flush(buf);
			if (cr.isUnderflow() && !in.hasRemaining())
			{
				cr = encoder.flush(buf);
				if (cr.isUnderflow())
					break;
			}
			if (cr.isOverflow())
			{
				if (!autoExpand)
					throw new java.nio.BufferOverflowException();
				expand((int)Math.ceil(in.remaining() * encoder.maxBytesPerChar()) + 16);
				continue;
			}
			if (cr.isError())
				cr.throwException();
		}
		return this;
	}

	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		// Decodes everything up to the limit, NUL bytes included; MINA's getString stops at the
		// first NUL.
		return decoder.decode(buf).toString();
	}

	public String getHexDump()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = buf.position(); i < buf.limit(); i++)
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(String.format("%02X", buf.get(i) & 0xff));
		}
		return sb.toString();
	}

	public int compareTo(ByteBuffer o)
	{
		return buf.compareTo(o.buf);
	}

	public String toString()
	{
		return "ByteBuffer[pos=" + position() + " lim=" + limit() + " cap=" + capacity() + "]";
	}
}
