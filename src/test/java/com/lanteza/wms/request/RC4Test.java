package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RC4Test
{
	@Test
	public void encryptsTheKnownVectorAndDecryptsItBack()
	{
		byte[] data = "Plaintext".getBytes();
		// encrypt works in place, overwriting data with the cipher bytes.
		RC4 out = new RC4("Key".getBytes());
		out.encrypt(data, 0, data.length);
		assertArrayEquals(BufferUtils.decodeHexString("bbf316e8d940af0ad3"), data);

		// the stream goes on over calls: two halves give the same as one run
		byte[] two = "Attack at dawn".getBytes();
		RC4 a = new RC4("Secret".getBytes());
		a.encrypt(two, 0, 5);
		a.encrypt(two, 5, two.length - 5);
		assertArrayEquals(BufferUtils.decodeHexString("45a01f645fc35b383552544b9bf5"), two);

		// A new RC4 with the same key makes the same key stream, so encrypting again gives the
		// plaintext back.
		RC4 in = new RC4("Secret".getBytes());
		in.encrypt(two, 0, two.length);
		assertArrayEquals("Attack at dawn".getBytes(), two);
	}
}
