package com.lanteza.wms.request;

// The RC4 stream cipher (as ServerHandler.sDecode2 uses it); encrypting and decrypting are the same.
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int i = 0, j = 0;

	/**
	 * The state stays all zeros until setKey is called, so setKey must come before encrypt.
	 */
	public RC4()
	{
	}

	public RC4(byte[] key)
	{
		setKey(key, 0, key.length);
	}

	public void setKey(byte[] pwd, int off, int pwdlen)
	{
		int j = 0, k = 0;
		byte[] m_state = state;
		for (int i = 0; i < 256; i++)
			m_state[i] = (byte)i;
		for (int i = 0; i < 256; i++)
		{
			// The pwd bytes are signed, but the mask that follows keeps j within 0..255.
			j += (m_state[i] & 0xff) + pwd[off + k];
			j &= 0xff;
			byte btmp = m_state[j];
			m_state[j] = m_state[i];
			m_state[i] = btmp;
			k++;
			k %= pwdlen;
		}
		this.i = 0;
		this.j = 0;
	}

	public void encrypt(byte[] buffer, int offset, int byteCount)
	{
		int xorIndex;
		int n = offset, endOffset = offset + byteCount;
		while (n < endOffset)
		{
			// The state bytes are signed; masking with 0xff keeps every index within 0..255.
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			byte btmp = state[j];
			state[j] = state[i];
			state[i] = btmp;
			xorIndex = (state[i] + state[j]) & 0xff;
			buffer[n] ^= state[xorIndex];
			n++;
		}
	}
}
