package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;

/**
 * A reader of byte ranges from one HTTP origin, optionally through a proxy, that returns each
 * reply as a MediaCacheHTTPByteReaderResult. MediaCacheItemHTTPReaderFactory.create sets the
 * address and every setting first and calls init() last.
 */
public interface IMediaCacheHTTPByteReader
{
	void init();
	void initAuth();
	void addProperties(WMSProperties props);
	void setDestinationAddress(String host, int port);
	void setProxyAddress(String host, int port);
	void close();
	void connect();
	boolean isOpen();
	MediaCacheHTTPByteReaderResult read(String request,long offset, int len);
	String signRequest(String awsSecretAccessKey, String canonicalizedString);
	MediaCacheHTTPByteReaderResult head(String request);
	MediaCacheHTTPByteReaderResult readDirect(String request,long offset, int len);
	int getMaxUsesBeforeReconnect();
	void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect);
	int getMaxRetries();
	void setMaxRetries(int maxRetries);
	int getReadTimeout();
	void setReadTimeout(int readTimeout);
	boolean isRequestFullURL();
	void setRequestFullURL(boolean requestFullURL);
	int getConnectionTimeout();
	void setConnectionTimeout(int connectionTimeout);
	int getSendBufferSize();
	void setSendBufferSize(int sendBufferSize);
	int getReceiveBufferSize();
	void setReceiveBufferSize(int receiveBufferSize);
	String getUserAgent();
	void setUserAgent(String userAgent);
	String getAwsSecretAccessKey();
	void setAwsSecretAccessKey(String awsSecretAccessKey);
	String getAwsAccessKeyId();
	void setAwsAccessKeyId(String awsAccessKeyId);
}
