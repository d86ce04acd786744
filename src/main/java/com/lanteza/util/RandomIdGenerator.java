package com.lanteza.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// Hands out unique positive random ids until they are released.
public class RandomIdGenerator
{
	private SecureRandom random = new SecureRandom();
	private Set<Integer> used = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so ids run from 1 to MAX_VALUE - 1.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			if (used.add(id))
				return id;
		}
	}

	// the wanted id when it is free, else a new one
	public synchronized int tryToGetId(int id)
	{
		if (id > 0 && used.add(id))
			return id;
		return getNextId();
	}

	public synchronized void releaseId(int id)
	{
		// Releasing an id never handed out does nothing.
		used.remove(id);
	}
}
