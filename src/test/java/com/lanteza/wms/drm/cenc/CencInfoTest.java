package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.Arrays;

import org.junit.Test;

public class CencInfoTest
{
	// the DASH callers hand updateKey the chunk duration in ms, which is larger than a rotation interval
	@Test
	public void randomKeysRotateWhenTheIntervalIsShorterThanTheChunkValue()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setSeed(new byte[30]);
		CencDRMInfoPlayready playReady = new CencDRMInfoPlayready();
		playReady.setPlayReadyKeyInfo(keyInfo);
		CencInfo info = new CencInfo();
		info.addDRM("playready", playReady);
		info.setKeyRotationType(CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM);
		info.setKeyRotationInterval(3);

		info.updateKey(1, 4000);
		String first = info.getKID();
		assertNotNull(first);
		info.updateKey(2, 4000);
		assertNotEquals(first, info.getKID());
	}

	@Test
	public void staticKeysRotateWhenTheIntervalIsShorterThanTheChunkValue()
	{
		CencInfo info = new CencInfo();
		info.setKeyRotationInterval(3);
		info.setKIDsList(Arrays.asList("0102030405060708090a0b0c0d0e0f10", "1112131415161718191a1b1c1d1e1f20"));
		info.setEncKeyBytesList(Arrays.asList(new byte[16], new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }));

		info.updateKey(2, 4000);
		assertEquals("1112131415161718191a1b1c1d1e1f20", info.getKID());
	}

	@Test
	public void aWidevineDrmSurvivesSerializeAndDeserialize()
	{
		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		widevine.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		widevine.setURL("http://127.0.0.1/license");
		CencInfo info = new CencInfo();
		info.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		info.setKID("0102030405060708090a0b0c0d0e0f10");
		info.setEncKeyBytes(new byte[16]);
		info.addDRM("widevine", widevine);

		CencInfo copy = CencInfo.deserialize(info.serialize());
		assertTrue(copy.getDRMs().get("widevine") instanceof CencDRMInfoWidevine);
		assertEquals("http://127.0.0.1/license", copy.getDRMs().get("widevine").getURL());
	}
}
