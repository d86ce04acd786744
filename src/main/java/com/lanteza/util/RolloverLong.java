package com.lanteza.util;

// A counter of a given bit width that keeps counting up across its rollovers:
// set() takes the low bits as they come and adds the high bits from the wraps seen so far.
public class RolloverLong
{
	private int bits;
	private long mask;
	private long value = -1;
	private long highBits = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// A shift by 64 would wrap to a shift by 0, so 64 bits or more keeps every bit.
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	public long get()
	{
		return value;
	}

	public void set(long lowValue)
	{
		lowValue &= mask;
		if (!isSet)
		{
			isSet = true;
			value = highBits | lowValue;
			return;
		}
		long last = value & mask;
		long half = bits >= 64 ? Long.MAX_VALUE : (1L << (bits - 1));
		// A move of more than half the range counts as a wrap. With 8 bits, 250 then 3 adds 256
		// and gives 259.
		if (lowValue < last && (last - lowValue) > half)
			highBits += mask + 1;
		else if (lowValue > last && (lowValue - last) > half && highBits > 0)
			highBits -= mask + 1;
		value = highBits | lowValue;
	}

	public void setAbs(long absValue)
	{
		isSet = true;
		value = absValue;
		// Later set() calls continue from the high bits of absValue.
		highBits = absValue & ~mask;
	}

	public void setHighBits(long highBits)
	{
		this.highBits = highBits & ~mask;
		if (isSet)
			value = this.highBits | (value & mask);
	}

	public long getHighBits()
	{
		return highBits;
	}

	public void reset()
	{
		isSet = false;
		value = -1;
		highBits = 0;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
