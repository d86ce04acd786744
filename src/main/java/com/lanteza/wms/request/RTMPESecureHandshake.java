package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.math.BigInteger;
import java.security.SecureRandom;

// The encrypted (RTMPE) server handshake: a Diffie-Hellman exchange (1024 bit MODP group 2, generator 2) whose public
// keys sit in C1 and S1; each side's RC4 key is the first 16 bytes of HMAC-SHA256(shared secret, the other side's key).
public class RTMPESecureHandshake implements RequestConnectHandshake.ISecureHandshakeProvider
{
	static final BigInteger P = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	static final BigInteger G = BigInteger.valueOf(2);
	static final int KEY_SIZE = 128;

	private static final SecureRandom random = new SecureRandom();

	// where the DH public key is in a handshake block, for the scheme its digest uses
	static int publicKeyOffset(byte[] b, int offset, int scheme)
	{
		// Scheme 0 sums four bytes at 1532 and scheme 1 sums four bytes at 768. Example: a sum of
		// 700 gives 700 % 632 = 68, so the offset is 840 for scheme 0 or 76 for scheme 1.
		int base = scheme == 0 ? 1532 : 768;
		int sum = (b[offset + base] & 0xff) + (b[offset + base + 1] & 0xff) + (b[offset + base + 2] & 0xff) + (b[offset + base + 3] & 0xff);
		return scheme == 0 ? (sum % 632) + 772 : (sum % 632) + 8;
	}

	static byte[] toKeyBytes(BigInteger v)
	{
		// toByteArray can add a leading sign byte or return fewer than 128 bytes. The value is
		// right-aligned into 128 bytes, with zeros padding the left.
		byte[] raw = v.toByteArray();
		byte[] out = new byte[KEY_SIZE];
		int n = Math.min(raw.length, KEY_SIZE);
		System.arraycopy(raw, raw.length - n, out, KEY_SIZE - n, n);
		return out;
	}

	static RC4 cipher(byte[] secret, byte[] publicKey, boolean skipHandshake)
	{
		byte[] digest = RequestConnectHandshake.hmacSHA256(secret, secret.length, publicKey, 0, publicKey.length);
		RC4 rc4 = new RC4();
		rc4.setKey(digest, 0, 16);
		// A throwaway buffer is encrypted only to advance the keystream by HANDSHAKE_SIZE bytes.
		if (skipHandshake)
			rc4.encrypt(new byte[RequestConnectHandshake.HANDSHAKE_SIZE], 0, RequestConnectHandshake.HANDSHAKE_SIZE);
		return rc4;
	}

	public byte[] generateServerHandshake(Client client, byte[] buffer, int offset, int type0Location)
	{
		// A type 0 digest location below 772 selects scheme 0; any other location selects scheme
		// 1.
		int scheme = type0Location < 772 ? 0 : 1;
		byte[] clientKey = new byte[KEY_SIZE];
		System.arraycopy(buffer, offset + publicKeyOffset(buffer, offset, scheme), clientKey, 0, KEY_SIZE);

		// A fresh 1024-bit private exponent is generated for every handshake.
		BigInteger priv = new BigInteger(1024, random);
		byte[] serverKey = toKeyBytes(G.modPow(priv, P));
		byte[] secret = toKeyBytes(new BigInteger(1, clientKey).modPow(priv, P));

		byte[] s1 = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
		random.nextBytes(s1);
		// Bytes 0-3 are zeroed and bytes 4-7 set to fixed values, before the key and signature are
		// placed.
		s1[0] = s1[1] = s1[2] = s1[3] = 0;
		s1[4] = 3; s1[5] = 5; s1[6] = 1; s1[7] = 1;
		System.arraycopy(serverKey, 0, s1, publicKeyOffset(s1, 0, scheme), KEY_SIZE);
		RequestConnectHandshake.signServerBlock(s1, scheme);

		// C2 comes through the in-cipher and moves it past the handshake; the out-cipher skips it here
		client.setRTMPEncryptHandlerIn(cipher(secret, serverKey, false));
		client.setRTMPEncryptHandlerOut(cipher(secret, clientKey, true));
		return s1;
	}
}
