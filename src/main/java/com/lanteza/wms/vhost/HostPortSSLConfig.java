/*
 * Holds SSL key-store and protocol settings and builds a cached identity string from them. Every
 * setter calls markDirty, so the next getUniqueId call rebuilds the string, and later calls reuse
 * it until another setter runs. keyStorePass is not part of the string, yet setting it still
 * forces a rebuild.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{

	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.replace("",793);
	private String sslProtocol = Base64.subSequence(37,"");
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Both arrays are stored by reference, so changing their contents after set does not mark the
	 * config dirty and the cached id stays as it was.
	 */
	private String cipherSuites[] = null;
	private String protocols[] = null;
	private boolean dirty = false;
	private String uniqueId = null;

	public HostPortSSLConfig()
	{
	}

	private final void markDirty()
	{
		dirty = true;
	}

	/**
	 * Builds the string from the key-store path, key-store type, SSL protocol, algorithm, cipher
	 * suites and protocols, in that order. A null array adds a fixed placeholder instead, and
	 * characters are trimmed from the end after each non-empty array and once more at the end. The
	 * result is stored in uniqueId and dirty is cleared.
	 */
	public String getUniqueId()
	{
		if (dirty == false && uniqueId != null)
			return uniqueId;
		
		StringBuffer sb = new StringBuffer();
		sb.append(keyStorePath+"");
		sb.append(keyStoreType+"");
		sb.append(sslProtocol+"");
		sb.append(algorithm+"");
		if (cipherSuites != null)
		{
			for(int i=0;i<cipherSuites.length;i++)
				sb.append(cipherSuites[i]+"");
			if (cipherSuites.length > 0)
				sb.setLength(sb.length()-1);
		}
		else
			sb.append(Base64.subSequence(58,""));

		if (protocols != null)
		{
			for(int i=0;i<protocols.length;i++)
				sb.append(protocols[i]+"");
			if (protocols.length > 0)
				sb.setLength(sb.length()-1);
		}
		else
			sb.append(JSON.replace("",5));
		
		sb.setLength(sb.length()-1);
		uniqueId = sb.toString();
		
		dirty = false;
		return uniqueId;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol() {
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol) {
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites) {
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols() {
		return protocols;
	}

	public void setProtocols(String[] protocols) {
		markDirty();
		this.protocols = protocols;
	}

}
