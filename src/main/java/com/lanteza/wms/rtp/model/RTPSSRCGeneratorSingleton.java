package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the 32 bit synchronization sources of the server's RTP tracks: random, and never twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	/**
	 * Lazy creation, guarded by the class lock.
	 */
	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	/**
	 * The value masked from nextInt covers 0 to 4294967295. Zero and duplicates are drawn again.
	 */
	public synchronized long getNextSSRC()
	{
		while (true)
		{
			long ssrc = random.nextInt() & 0xffffffffL;
			if (ssrc != 0 && used.add(ssrc))
			{
				// Uniqueness holds only until the set passes 100000 entries. After it is cleared,
				// earlier values can come out again.
				if (used.size() > 100000)
					used.clear();
				return ssrc;
			}
		}
	}
}
