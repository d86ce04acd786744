package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DvrEncryptionInfoHolderTest
{
	@Test
	public void aStoredEntryOfAnUnknownTypeIsNotAdded()
	{
		// version 1, one entry of 2 bytes: entry version 1, encryption type 7 (neither HLS nor PlayReady)
		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(new byte[] { 1, 0, 0, 0, 1, 0, 0, 0, 2, 1, 7 });
		assertEquals(0, holder.size());
		assertNull(holder.getEncryption(1));
		assertEquals(5, holder.serialize().length);
	}
}
