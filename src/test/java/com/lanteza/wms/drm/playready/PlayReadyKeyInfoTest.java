package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	private static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		keyInfo.setContentKey(new byte[] { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 });
		keyInfo.setSeed(new byte[] { 7, 7, 7 });
		keyInfo.setChecksum(new byte[] { 3, 1, 4, 1, 5, 9, 2, 6 });
		return keyInfo;
	}

	@Test
	public void keyInfosWithEqualBytesAreFoundInAHashSet()
	{
		Set<PlayReadyKeyInfo> set = new HashSet<PlayReadyKeyInfo>();
		set.add(keyInfo());
		assertTrue(set.contains(keyInfo()));
	}
}
