package com.lanteza.wms.request;

// an RTMPE stream cipher: encrypts (or decrypts) the bytes in place
public interface IRTMPEncrypt
{
	/**
	 * Transforms buffer[offset, offset+len) in place.
	 */
	public void encrypt(byte[] buffer, int offset, int len);
}
