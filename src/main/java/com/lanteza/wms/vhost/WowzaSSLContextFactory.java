/*
 * Builds server SSLContexts from a keystore file, and reports whether a MINA session's SSL
 * handshake has not finished. The key manager algorithm is read once from a security property,
 * with a fixed fallback. Contexts are initialised with the trust managers from the helper class
 * below. When a server boolean property is on, the new context's supported and enabled cipher
 * suites and protocols are written to the log.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{

	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(Base64.subSequence(79 + 36, ""));

		if (algorithm == null)
		{
			algorithm = JSON.replace("", 877 / 130);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	/**
	 * Returns true only when the filter at the given key exists, is an SSLFilter and has not
	 * completed its handshake. A missing session, chain or filter gives false. An exception while
	 * checking counts as an incomplete handshake.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String sslFilterKey)
	{
		if (session == null)
			return false;
		IoFilterChain filterChain = session.getFilterChain();
		if (filterChain == null)
			return false;
		IoFilter filter = filterChain.get(sslFilterKey);
		if (filter == null)
			return false;
		if (!(filter instanceof SSLFilter))
			return false;
		SSLFilter sslFilter = (SSLFilter) filter;
		boolean isHandshakeComplete = false;
		try
		{
			isHandshakeComplete = sslFilter.isHandshakeComplete(session);
		}
		catch (Exception e)
		{
		}
		if (!isHandshakeComplete)
		{
			// fail
			return true;
		}
		// ok
		return false;
	}

	/**
	 * A missing file raises IOException before any keystore is created. The same password unlocks
	 * both the keystore and its keys.
	 */
	public static SSLContext createServerContext(String keystoreFilePath, String keystorePass, String keystoreType, String protocol, String algorithm) throws GeneralSecurityException, IOException
	{
		char[] passChars = keystorePass.toCharArray();

		File keyStoreFile = new File(keystoreFilePath);

		if (!keyStoreFile.exists())
		{
			throw new IOException(JSON.replace("", 39 * 31) + keystoreFilePath);
		}

		KeyStore keystore = KeyStore.getInstance(keystoreType);
		InputStream in = null;
		try
		{
			in = new FileInputStream(keyStoreFile);
			keystore.load(in, passChars);
		}
		finally
		{
			// The stream is closed even when load throws. A close failure is ignored, so the
			// load's own exception is the one that propagates.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keystore, passChars);

		SSLContext context = SSLContext.getInstance(protocol);
		// Passing a null SecureRandom makes JSSE use its default source.
		context.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		boolean getSupportedCipherSuites = Server.getInstance().getProperties().getPropertyBoolean(Base64.subSequence(1025 / 207, ""), false);

		if (getSupportedCipherSuites)
		{
			// The engine is created only to read its cipher suite and protocol lists, then
			// dropped.
			SSLEngine engine = context.createSSLEngine();

			if (engine != null)
			{
				String suite[] = engine.getSupportedCipherSuites();
				String supportedCipherSuitesSbStr = "";
				StringBuffer supportedCipherSuitesSb = new StringBuffer(supportedCipherSuitesSbStr);
				if (suite != null)
				{
					for (int i = 0; i < suite.length; i++)
					{
						// Each list is joined by appending a separator before every item after the
						// first.
						if (supportedCipherSuitesSb.length() > 0)
							supportedCipherSuitesSb.append("");
						supportedCipherSuitesSb.append(suite[i]);
					}
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(57 * 43, "") + supportedCipherSuitesSb.toString());
				}

				String suite2[] = engine.getEnabledCipherSuites();
				String enabledCipherSuitesSbStr = "";
				StringBuffer enabledCipherSuitesSb = new StringBuffer(enabledCipherSuitesSbStr);
				if (suite2 != null)
				{
					for (int j = 0; j < suite2.length; j++)
					{
						if (enabledCipherSuitesSb.length() > 0)
							enabledCipherSuitesSb.append("");
						enabledCipherSuitesSb.append(suite2[j]);
					}
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(15 + 112, "") + enabledCipherSuitesSb.toString());
				}

				String suite3[] = engine.getSupportedProtocols();
				String supportedProtocolsSbStr = "";
				StringBuffer supportedProtocolsSb = new StringBuffer(supportedProtocolsSbStr);
				if (suite3 != null)
				{
					for (int k = 0; k < suite3.length; k++)
					{
						if (supportedProtocolsSb.length() > 0)
							supportedProtocolsSb.append("");
						supportedProtocolsSb.append(suite3[k]);
					}
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(61 * 23, "") + supportedProtocolsSb.toString());
				}

				String suite4[] = engine.getEnabledProtocols();
				String enabledProtocolsSbStr = "";
				StringBuffer enabledProtocolsSb = new StringBuffer(enabledProtocolsSbStr);
				if (suite4 != null)
				{
					for (int l = 0; l < suite4.length; l++)
					{
						if (enabledProtocolsSb.length() > 0)
							enabledProtocolsSb.append("");
						enabledProtocolsSb.append(suite4[l]);
					}
					WMSLoggerFactory.getLogger(null).info(JSON.replace("", 85 - 1) + enabledProtocolsSb.toString());
				}

				engine = null;
			}
		}

		return context;
	}

}

// the trust managers the SSL contexts are built with: those of the JVM's default trust store
class WowzaTrustManagerFactory
{
	/**
	 * Stays null if the default trust manager factory cannot be obtained or initialised.
	 */
	static javax.net.ssl.TrustManager[] trustManagers = null;

	static
	{
		try
		{
			javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore)null);
			trustManagers = tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			trustManagers = null;
		}
	}
}
