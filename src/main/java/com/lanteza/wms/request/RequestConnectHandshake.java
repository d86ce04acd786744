package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The RTMP handshake blocks (1536 bytes each: time, version, random data).
// Plain handshake: S2 echoes C1. Digest handshake (C1 version set): C1 carries an HMAC-SHA256 digest at one of two
// places; S2 ends with a digest made with a key derived from the client's digest.
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;

	// makes the server's answer of an encrypted (RTMPE) handshake and sets the client's ciphers; none by default
	public interface ISecureHandshakeProvider
	{
		public byte[] generateServerHandshake(Client client, byte[] buffer, int offset, int type0Location);
	}

	/**
	 * The Client overload of generateServerHandshake uses this provider; when it is set to null,
	 * that method returns null.
	 */
	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = new RTMPESecureHandshake();

	// the server's S1 (version 0: clients skip the digest checks)
	public static final byte[] clientHandshakeRTMPFMS3 = makeBlock(0, 0x2F);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = makeWOWZBlock(clientHandshakeRTMPFMS3, 1);
	// the client's C1 when the server connects out
	public static final byte[] clientHandshakeRTMPFLASH10 = makeBlock(0, 0x5A);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = makeWOWZBlock(clientHandshakeRTMPFLASH10, 1);

	// the first 30 bytes of the client key and the first 36 of the server key are the texts the protocol names
	private static final byte[] GENUINE_FP_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), SECRET_TAIL());
	private static final byte[] GENUINE_FMS_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), SECRET_TAIL());

	/**
	 * Static fields start in text order, so this is still null while the blocks above are built;
	 * makeBlock must not use it.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A new array on each call, so the two keys never share one.
	 */
	private static byte[] SECRET_TAIL()
	{
		return new byte[] {
			(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
			(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
			(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
			(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		// The result holds a first, then b: 30 + 32 bytes for the client key, 36 + 32 for the
		// server key.
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// time 0, the version, then bytes of a simple sequence (the same in every run)
	private static byte[] makeBlock(int version, int seed)
	{
		byte[] b = new byte[HANDSHAKE_SIZE];
		// Bytes 0 to 3 stay 0 for the time; the version goes big-endian in bytes 4 to 7.
		b[4] = (byte)(version >> 24);
		b[5] = (byte)(version >> 16);
		b[6] = (byte)(version >> 8);
		b[7] = (byte)version;
		int v = seed;
		for (int i = 8; i < HANDSHAKE_SIZE; i++)
		{
			// The mask keeps v non-negative, so the shift takes bits 16 to 23 of a 31-bit value;
			// the same seed gives the same block every run.
			v = (v * 1103515245 + 12345) & 0x7fffffff;
			b[i] = (byte)(v >> 16);
		}
		return b;
	}

	private static byte[] makeWOWZBlock(byte[] block, int version)
	{
		// Cloned so the base block keeps its own version bytes.
		byte[] b = block.clone();
		WOWZUtils.setWOWZVersion(b, 0, version);
		return b;
	}

	static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int off, int len)
	{
		try
		{
			// Only the first keyLen bytes of key are used. Every Java platform must offer
			// HmacSHA256, so the wrapped exception signals a broken runtime rather than bad input.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, off, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// digest place of scheme 0 (after the time and version) and scheme 1 (after the key part)
	private static int digestOffset(byte[] b, int offset, int scheme)
	{
		// Four bytes sum to 0 to 1020, and mod 728 gives 0 to 727. Scheme 0 digests start at 12 to
		// 739 and end before byte 772; scheme 1 digests start at 776 to 1503 and end by byte 1535.
		// Bytes 1, 2, 3, 4 give 10, a scheme 0 place of 22.
		int base = scheme == 0 ? 8 : 772;
		int sum = (b[offset + base] & 0xff) + (b[offset + base + 1] & 0xff) + (b[offset + base + 2] & 0xff) + (b[offset + base + 3] & 0xff);
		return (sum % 728) + base + 4;
	}

	private static byte[] blockDigest(byte[] b, int offset, int digestPos, byte[] key, int keyLen)
	{
		// The HMAC covers the block without its 32 digest bytes: 1504 bytes, the part before
		// digestPos followed by the part after.
		byte[] msg = new byte[HANDSHAKE_SIZE - 32];
		System.arraycopy(b, offset, msg, 0, digestPos);
		System.arraycopy(b, offset + digestPos + 32, msg, digestPos, HANDSHAKE_SIZE - digestPos - 32);
		return hmacSHA256(key, keyLen, msg, 0, msg.length);
	}

	// puts the server's digest (made with the first 36 bytes of the server key) into S1 at the scheme's place
	static void signServerBlock(byte[] s1, int scheme)
	{
		// The place depends only on bytes before the digest, so writing the digest does not move
		// it.
		int pos = digestOffset(s1, 0, scheme);
		byte[] d = blockDigest(s1, 0, pos, GENUINE_FMS_KEY, 36);
		System.arraycopy(d, 0, s1, pos, 32);
	}

	// where the client's digest is in C1 (starting at offset): the scheme whose digest checks out, else scheme 0
	public static int getClientHandshakeLocation(byte[] buffer, int offset)
	{
		// Scheme 1 is tried first. With no match the scheme 0 place is still returned, so callers
		// cannot tell a verified digest from a fallback.
		for (int scheme = 1; scheme >= 0; scheme--)
		{
			int pos = digestOffset(buffer, offset, scheme);
			if (pos + 32 > HANDSHAKE_SIZE)
				continue;
			byte[] d = blockDigest(buffer, offset, pos, GENUINE_FP_KEY, 30);
			boolean same = true;
			for (int i = 0; i < 32 && same; i++)
				same = d[i] == buffer[offset + pos + i];
			if (same)
				return pos;
		}
		return digestOffset(buffer, offset, 0);
	}

	// S2 for a digest handshake: random bytes ending with HMAC(HMAC(server key, client digest), S2 without its digest)
	public static byte[] generateServerHandshake(byte[] buffer, int offset, int type0Location, boolean isSecure)
	{
		byte[] s2 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s2);
		// The key is an HMAC of the client's 32 digest bytes under the full 68-byte server key,
		// while signServerBlock uses only the first 36.
		byte[] tempKey = hmacSHA256(GENUINE_FMS_KEY, GENUINE_FMS_KEY.length, buffer, offset + type0Location, 32);
		// Signs the first 1504 bytes; the last 32 then hold the digest.
		byte[] digest = hmacSHA256(tempKey, tempKey.length, s2, 0, HANDSHAKE_SIZE - 32);
		System.arraycopy(digest, 0, s2, HANDSHAKE_SIZE - 32, 32);
		return s2;
	}

	// S1 of an encrypted handshake, from the provider (null without one)
	public static byte[] generateServerHandshake(Client client, byte[] buffer, int offset, int type0Location, boolean isSecure)
	{
		ISecureHandshakeProvider p = rtmpTransportSecureHandshakeProvider;
		return p == null ? null : p.generateServerHandshake(client, buffer, offset, type0Location);
	}

	// S0 answers C0 with the same type (3 plain, 6 encrypted), other types with 3
	public static byte getServerHandshakeType(byte clientType)
	{
		// Types 8 and 9 are echoed as well.
		switch (clientType)
		{
			case 3:
			case 6:
			case 8:
			case 9:
				return clientType;
			default:
				return 3;
		}
	}

	// C2 for the server's S0+S1+S2 in data (S1 at offset): the echo of S1
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		byte[] c2 = new byte[HANDSHAKE_SIZE];
		// Throws if fewer than 1536 bytes follow offset.
		System.arraycopy(data, offset, c2, 0, HANDSHAKE_SIZE);
		return c2;
	}

	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return generateClientHandshake(data, offset);
	}
}
