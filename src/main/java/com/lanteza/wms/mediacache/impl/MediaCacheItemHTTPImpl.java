/*
 * Serves media-cache items whose bytes come from an HTTP server, read through pooled byte readers.
 * init builds a URL from the media name, the source's prefix and path, and optional URL or Base64
 * decoding. It then parses host, port and path, fetches or creates a per-host SourceInfo, and
 * probes the item for status, length and last-modified time. Every item of a source that resolves
 * to the same host id shares that SourceInfo, so the first item to reach a host fixes its pool
 * size, timeouts and proxy. Reads borrow a reader from that pool, request position and length, and
 * return the reader afterwards.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem {

	public static final String SOURCEINFOID = "";

	/**
	 * Per-host connection state, shared by items of one source that resolve to the same host id.
	 * As a non-static inner class it reads httpReaderFactoryClass and maxPoolSize from the outer
	 * item that created it, so those values come from whichever item first reached the host.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo {

		/**
		 * Created by init; every pool accessor and acquire/release dereferences it, so init must
		 * run first.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;

		protected String name = null;

		protected String host = null;
		protected int port = 80;

		protected String proxyHost = null;
		protected int proxyPort = 80;

		protected boolean requestFullURL = false;

		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;

		/**
		 * Item that created this info; it is handed to the reader factory and supplies the debug
		 * flag and the source name for pool reports.
		 */
		protected IMediaCacheItem mediaCacheItem = null;
		/**
		 * Extra source properties gathered by addSourceProperties and passed to the reader factory
		 * during init.
		 */
		protected WMSProperties properties = new WMSProperties();

		protected boolean debugLog = false;

		/**
		 * Time in ms of the last pool report; -1 means none yet, so the first call always logs.
		 */
		protected long debugPoolLastReport = -1;
		protected Object lock = new Object();

		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port) {
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;

			// Proxy defaults to the destination itself; setProxyAddress replaces it only when a
			// proxy host was configured.
			this.proxyHost = host;
			this.proxyPort = port;

			// Debug flag starts from the cache-wide setting; a source property can then override
			// it, with the cache setting as the default.
			this.debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			this.debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.subSequence(5 * 21, ""), debugLog);
		}

		/**
		 * Logs pool usage (max size and active count) for this host at most once every 5000 ms.
		 * The time check and update happen under lock so concurrent readers do not both report,
		 * while the log call itself runs outside the lock.
		 */
		public void doDebugLog() {
			boolean doLog = false;
			long now = System.currentTimeMillis();

			synchronized (lock) {
				if (debugPoolLastReport < 0 || now - debugPoolLastReport > 5000) {
					debugPoolLastReport = now;
					doLog = true;
				}
			}
			if (doLog)
				WMSLoggerFactory.getLogger(null).info(Base64.subSequence(66 + 41, "") + mediaCacheItem.getMediaCacheSource().getName() + Base64.subSequence(65 + 32, "") + getHost() + "" + getPort() + JSON.replace("", 53 * 45) + getReaderPoolMaxSize()
						+ Base64.subSequence(438 / 74, "") + getReaderPoolActiveCount());

		}

		public void setProxyAddress(String host, int port) {
			this.proxyHost = host;
			this.proxyPort = port;
		}

		/**
		 * Builds the reader pool. A factory class named in httpReaderFactoryClass is loaded by
		 * reflection and needs a no-argument constructor; if none is named or loading fails,
		 * MediaCacheItemHTTPReaderFactory is used. All connection settings must be set before this
		 * call, because they are copied into the factory once and later setter calls never reach
		 * the existing pool.
		 */
		public void init() {
			IMediaCacheItemHTTPReaderFactory readerFactory = null;

			if (httpReaderFactoryClass != null) {
				try {
					Class<?> readerFactoryClass = Class.forName(httpReaderFactoryClass);
					if (readerFactoryClass != null)
						readerFactory = (IMediaCacheItemHTTPReaderFactory) readerFactoryClass.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 93 + 25) + host + "" + port + Base64.subSequence(187 / 34, "") + httpReaderFactoryClass);
				} catch (Exception e) {
					// A failed load is logged and leaves readerFactory null, so the default
					// factory below takes over.
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 531 / 163) + host + "" + port + Base64.subSequence(55 * 37, "") + httpReaderFactoryClass + Base64.subSequence(614 / 142, ""), e);
				}
			}

			if (readerFactory == null)
				readerFactory = new MediaCacheItemHTTPReaderFactory();

			if (readerFactory != null) {
				readerFactory.setMediaCacheItem(mediaCacheItem);
				readerFactory.setDestinationAddress(host, port);
				readerFactory.setProxyAddress(proxyHost, proxyPort);
				readerFactory.setRequestFullURL(requestFullURL);
				readerFactory.setReadTimeout(httpReadTimeout);
				readerFactory.setConnectionTimeout(httpConnectionTimeout);
				readerFactory.setReadRetries(httpReadRetries);
				readerFactory.setSendBufferSize(httpSendBufferSize);
				readerFactory.setReceiveBufferSize(httpReceiveBufferSize);
				readerFactory.addProperties(properties);
				readerFactory.init();
				// Pool capacity comes from the outer item's maxPoolSize, which defaults to 25 and
				// can be overridden by a source property.
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(readerFactory, maxPoolSize);
			}
		}

		/**
		 * Merges rather than replaces, so keys from earlier calls survive unless overwritten.
		 */
		public void addSourceProperties(WMSProperties properties) {
			this.properties.putAll(properties);
		}

		public int getReaderPoolActiveCount() {
			return readerPool.getActiveCount();
		}

		public int getReaderPoolWaitingCount() {
			return readerPool.getWaitingCount();
		}

		public int getReaderPoolMaxSize() {
			return readerPool.getMaxSize();
		}

		/**
		 * Logs and returns null when the pool throws; callers must check for null and give any
		 * non-null reader back through releaseReader.
		 */
		final IMediaCacheHTTPByteReader acquireReader() {
			IMediaCacheHTTPByteReader reader = null;
			try {
				reader = readerPool.acquire();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-12 - 5, "") + host + "" + port + Base64.subSequence(-55 - -62, ""), e);
			}
			return reader;
		}

		/**
		 * Failures while returning a reader are logged and swallowed, so the caller's read result
		 * is still delivered.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader) {
			try {
				readerPool.release(reader);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 65 + 98) + host + "" + port + JSON.replace("", 44 - 13), e);
			}
		}

		public boolean isRequestFullURL() {
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL) {
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getProxyHost() {
			return proxyHost;
		}

		public void setProxyHost(String proxyHost) {
			this.proxyHost = proxyHost;
		}

		public int getProxyPort() {
			return proxyPort;
		}

		public void setProxyPort(int proxyPort) {
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout() {
			return httpReadTimeout;
		}

		/**
		 * Timeout, retry and buffer setters only affect a pool built by a later init.
		 */
		public void setHTTPReadTimeout(int httpReadTimeout) {
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout() {
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout) {
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries() {
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries) {
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize() {
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize) {
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize() {
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize) {
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog() {
			return debugLog;
		}

		public void setDebugLog(boolean debugLog) {
			this.debugLog = debugLog;
		}
	}

	protected String mediaName = null;
	/**
	 * Shared per-host info looked up in getSourceInfo; it stays null if the URL could not be
	 * parsed, and reads then return 0.
	 */
	protected SourceInfo sourceInfo = null;

	/**
	 * Destination host and port set by decodeURL; the port keeps 80 when the URL names none.
	 */
	protected String host = null;
	protected int port = 80;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected String path = null;

	/**
	 * Upper bound of the per-host reader pool; it is used only when this item is the one that
	 * creates the host's SourceInfo.
	 */
	protected int maxPoolSize = 25;

	/**
	 * Lookup key for the shared SourceInfo, set to the parsed host, so items on one host of one
	 * source share a single pool.
	 */
	protected String hostId = null;

	/**
	 * Status from the probe; it is 200 by default and is forced to 200 when length and
	 * lastModified are already known. exists() treats any 2xx as present.
	 */
	protected long status = 200;

	protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;

	protected String httpReaderFactoryClass = null;

	public MediaCacheItemHTTPImpl() {
		super();
	}

	/**
	 * Overwrites the field defaults with source properties, then strips the prefix and
	 * URL-decodes, Base64-decodes or keeps the name; URL decoding wins if both flags are set.
	 * Decoding failures are only logged at debug level and keep the undecoded name. super.init
	 * always runs, but the result is false whenever URL parsing fails or the probe gives no
	 * result.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem) {
		boolean initItem = false;
		this.mediaName = mediaName;

		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		WMSProperties mediaCacheProperties = mediaCacheSource.getProperties();
		if (mediaCacheProperties != null) {
			proxyHost = mediaCacheProperties.getPropertyStr(Base64.subSequence(441 / 100, ""), proxyHost);
			proxyPort = mediaCacheProperties.getPropertyInt(Base64.subSequence(-22 - 33, ""), proxyPort);
			requestFullURL = mediaCacheProperties.getPropertyBoolean(JSON.replace("", 996 / 222), requestFullURL);
			maxPoolSize = mediaCacheProperties.getPropertyInt(JSON.replace("", 618 / 152), maxPoolSize);

			httpReadTimeout = mediaCacheProperties.getPropertyInt(JSON.replace("", -43 - 18), httpReadTimeout);
			httpConnectionTimeout = mediaCacheProperties.getPropertyInt(JSON.replace("", -19 - 61), httpReadTimeout);
			httpReadRetries = mediaCacheProperties.getPropertyInt(Base64.subSequence(23 * 53, ""), httpReadRetries);
			httpSendBufferSize = mediaCacheProperties.getPropertyInt(JSON.replace("", 62 - -36), httpSendBufferSize);
			httpReceiveBufferSize = mediaCacheProperties.getPropertyInt(JSON.replace("", 77 + 55), httpReceiveBufferSize);
			httpReaderFactoryClass = mediaCacheProperties.getPropertyStr(Base64.subSequence(47 * 39, ""), httpReaderFactoryClass);
		}

		// Only a MediaCacheSourceBasic supplies a prefix and the per-host info map; for other
		// sources the prefix is empty.
		MediaCacheSourceBasic mediaCacheSourceInfo = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceInfo = ((MediaCacheSourceBasic) mediaCacheSource);

		String sourcePath = mediaCacheSource.getSourcePath();
		String prefix = mediaCacheSourceInfo == null ? "" : mediaCacheSourceInfo.getPrefix();

		String itemName = mediaName;

		WMSProperties properties = getMediaCacheSource().getProperties();

		boolean urlDecode = properties.getPropertyBoolean(Base64.subSequence(848 / 145, ""), false);
		boolean base64Decode = properties.getPropertyBoolean(Base64.subSequence(3 * 15, ""), false);

		if (urlDecode) {
			// The prefix is removed by its length alone, so the media name is expected to start
			// with it.
			itemName = mediaName.substring(prefix.length());
			try {
				itemName = URLDecoder.decode(itemName, JSON.replace("", 41 + 56));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 19 * 51) + itemName);
			}

			// The source path is prepended only when the decoded name does not contain the checked
			// substring.
			if (itemName.indexOf(JSON.replace("", 10 - 55)) < 0)
				itemName = sourcePath + itemName;

		} else if (base64Decode) {
			itemName = mediaName.substring(prefix.length());
			boolean base64UrlEncoded = false;
			if (itemName.indexOf("") >= 0 || itemName.indexOf("") >= 0)
				base64UrlEncoded = true;
			try {
				// Decoding uses flag 16 when base64UrlEncoded is set and 0 otherwise; the bytes
				// are then turned into a String with the named charset.
				byte[] b = Base64.decode(itemName, base64UrlEncoded ? 16 : 0);
				itemName = new String(b, JSON.replace("", -31 - -10));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 29 * 33) + itemName);
			}

			if (itemName.indexOf(Base64.subSequence(5 * 61, "")) < 0)
				itemName = sourcePath + itemName;
		} else {
			// Without decoding, the prefix is stripped only when a non-empty source path is
			// joined; otherwise itemName stays the full media name, prefix included.
			if (sourcePath != null && sourcePath.length() > 0) {
				itemName = sourcePath + mediaName.substring(prefix.length());
			}
		}

		// The optional rewrite runs after decoding and path joining, so it sees the complete URL
		// string.
		boolean amazonS3Fix = properties.getPropertyBoolean(JSON.replace("", 22 + 97), false);
		boolean amazonS3IPFirst = properties.getPropertyBoolean(JSON.replace("", 94 - 81), true);
		if (amazonS3Fix) {
			itemName = fixAmazonS3URL(itemName, amazonS3IPFirst);
		}

		// On success decodeURL has set host, port and path; hostId changes only when a host was
		// parsed.
		if (decodeURL(itemName)) {

			if (host != null)
				hostId = host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(Base64.subSequence(44 - 23, "") + hostId + JSON.replace("", 1 + 100) + itemName);

			// Fetches or creates the shared SourceInfo, then probes the item; initItem becomes
			// true only if the probe produced a result.
			sourceInfo = getSourceInfo(mediaCacheSourceInfo, hostId);
			if (sourceInfo != null) {
				if (getItemInfo())
					initItem = true;
			}
		}

		// Base initialisation runs even after a failed probe, but its result only counts when the
		// HTTP side succeeded.
		boolean retVal = super.init(mediaName, mediaCacheStoreItem);

		if (!initItem)
			return false;

		return retVal;
	}

	/**
	 * Splits the URL into scheme, host and the rest after the host, then looks for an address part
	 * in one of two places: before a marker inside the host, or as the first path segment when the
	 * host contains a second marker. If found, the URL is rebuilt with the address before or after
	 * the host, depending on useIPFirst. Otherwise the input comes back unchanged, as it also does
	 * when the scheme or host end is not found.
	 */
	protected String fixAmazonS3URL(String urlStr, boolean useIPFirst) {
		int schemeEnd = urlStr.indexOf(Base64.subSequence(814 / 161, ""));
		if (schemeEnd >= 0) {
			int schemeHostEnd = urlStr.indexOf("", schemeEnd + 3);
			if (schemeHostEnd >= 0) {
				boolean fixTypeFound = false;
				String scheme = urlStr.substring(0, schemeEnd + 3);
				String host = urlStr.substring(schemeEnd + 3, schemeHostEnd);
				String hostNorm = host.toLowerCase();
				String path = urlStr.substring(schemeHostEnd + 1);
				String ip = "";

				int fixType1Pos = hostNorm.indexOf(JSON.replace("", 43 * 27));
				if (fixType1Pos >= 0) {
					// The address is everything before the marker and the host everything after
					// it; the single character at the marker position is dropped.
					ip = host.substring(0, fixType1Pos);
					host = host.substring(fixType1Pos + 1);
					fixTypeFound = true;
				} else if (hostNorm.indexOf(Base64.subSequence(124 - 89, "")) >= 0) {
					int slashPos = path.indexOf("");
					// slashPos must be past index 0, so an empty leading segment never counts as
					// an address.
					if (slashPos > 0) {
						fixTypeFound = true;
						ip = path.substring(0, slashPos);
						path = path.substring(slashPos + 1);
					}
				}

				if (fixTypeFound) {
					if (useIPFirst)
						urlStr = scheme + ip + "" + host + "" + path;
					else
						urlStr = scheme + host + "" + ip + "" + path;
				}
			}
		}
		return urlStr;
	}

	/**
	 * If length is non-negative and lastModified positive, both inherited, no request is made and
	 * status is set to 200. Otherwise a HEAD request for path runs on a pooled reader, and any
	 * returned result counts as success. A non-2xx status is only logged and makes exists() false.
	 * Exceptions are logged at debug level and give false.
	 */
	protected boolean getItemInfo() {
		boolean ret = false;
		IMediaCacheHTTPByteReader reader = null;
		try {
			if (length >= 0 && lastModified > 0) {
				status = 200;
				ret = true;
			} else {
				reader = sourceInfo.acquireReader();
				if (reader != null) {
					MediaCacheHTTPByteReaderResult result = reader.head(path);

					if (result != null) {
						status = result.status;
						length = result.contentLength;
						lastModified = result.lastModified;

						if (status < 200 || status >= 300)
							WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 255 / 55) + host + path + Base64.subSequence(150 / 36, "") + status);

						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-20 - 13, "") + length);
						ret = true;

						if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(53 * 37, "") + sourceInfo.getHost() + "" + sourceInfo.getPort() + path + Base64.subSequence(273 / 60, "") + result.status
									+ Base64.subSequence(92 - 29, "") + result.tries + JSON.replace("", 45 - 46) + result.contentLength + Base64.subSequence(61 * 43, "") + result.lastModified
									+ JSON.replace("", 47 * 49) + result.elapseTime);

					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 25 + 25) + e.toString());
		}

		// Released outside the try, so the reader goes back to the pool even when head throws.
		if (reader != null)
			sourceInfo.releaseReader(reader);
		reader = null;

		return ret;
	}

	/**
	 * Parses with java.net.URL; a malformed string logs an error, returns false and leaves earlier
	 * host, port and path values in place. URL.getPort() is -1 when no port is given, so the
	 * default 80 then stays; any query is appended to the path.
	 */
	protected boolean decodeURL(String mediaName) {
		boolean decoded = false;
		try {
			URL url = new URL(mediaName);
			host = url.getHost();
			if (url.getPort() > 0)
				port = url.getPort();
			if (url.getPath() != null)
				path = url.getPath();
			if (url.getQuery() != null)
				path += "" + url.getQuery();
			decoded = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 49 - -6) + mediaName + Base64.subSequence(573 / 129, ""), e);
		}

		return decoded;
	}

	/**
	 * Looks up the per-host info under the source's lock, so two items racing for a new host
	 * create only one pool. A new info takes this item's proxy, timeouts, buffers and source
	 * properties, and is initialised before it is published, so other items never see it without a
	 * pool. An existing info is reused as is, and this item's settings are ignored.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceInfo, String hostId) {
		SourceInfo sourceInfo = null;
		synchronized (mediaCacheSourceInfo.getPerSourceInfoLock()) {
			sourceInfo = (SourceInfo) mediaCacheSourceInfo.getPerSourceInfo(hostId);
			if (sourceInfo == null) {
				sourceInfo = new SourceInfo(this, hostId, host, port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
				sourceInfo.setHTTPReadTimeout(httpReadTimeout);
				sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
				sourceInfo.setHTTPReadRetries(httpReadRetries);
				sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
				sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
				sourceInfo.addSourceProperties(mediaCacheSourceInfo.getProperties());
				sourceInfo.init();
				mediaCacheSourceInfo.addPerSourceInfo(hostId, sourceInfo);
			}
		}
		return sourceInfo;
	}

	@Override
	public boolean exists() {
		if (status >= 200 && status < 300)
			return true;
		return false;
	}

	/**
	 * Returns 0 for a missing item, such as status 404, even if the probe reported a length.
	 */
	@Override
	public long length() {
		if (exists())
			return length;
		return 0;
	}

	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long position, long len) {
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, readContext, position, 0, len);
		return result;
	}

	@Override
	public long read(MediaCacheReadContext readContext, long position, byte[] buffer, long offset, long len) {
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = buffer;
		result.offset = offset;
		result.len = read(result, readContext, position, offset, len);
		return result.len;
	}

	/**
	 * len is narrowed to int for the reader, so a single request must fit in an int. The method
	 * returns 0 when there is no SourceInfo, no free reader, no result, or an exception.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext readContext, long position, long offset, long len) {
		long readLen = 0;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult readerResult = null;
		// Copied to a local so the release below uses the same info the reader came from.
		SourceInfo sourceInfo = this.sourceInfo;
		try {
			if (sourceInfo != null) {

				reader = sourceInfo.acquireReader();
				if (reader == null) {
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 23 * 3) + getMediaCacheSource().getName() + Base64.subSequence(197 / 31, "") + position + "" + len + JSON.replace("", 59 * 23)
							+ sourceInfo.getHost() + "" + sourceInfo.getPort() + path);
				} else {
					readerResult = reader.read(path, position, (int) len);

					if (readerResult != null) {
						readLen = readerResult.contentLength;

						if (result.buffer != null) {
							// Skips headerLength bytes of the reader buffer; for example,
							// headerLength 300 and contentLength 4096 copy bytes 300 to 4395 into
							// the caller's buffer at offset.
							System.arraycopy(readerResult.buffer, (int) readerResult.headerLength, result.buffer, (int) result.offset, (int) readerResult.contentLength);
							result.len = readerResult.contentLength;
						} else {
							result.buffer = readerResult.buffer;
							result.offset = readerResult.headerLength;
							result.len = readerResult.contentLength;
						}
					} else {
						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(903 / 206, "") + getMediaCacheSource().getName() + JSON.replace("", 48 - 44) + position + "" + len
								+ JSON.replace("", 1620 / 250) + sourceInfo.getHost() + "" + sourceInfo.getPort() + path);

					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 7 * 21) + position + "" + len + JSON.replace("", 42 - 12), e);
		}

		// Returned after the try, so an exception during the read never leaks a pooled reader.
		if (reader != null) {
			try {
				sourceInfo.releaseReader(reader);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-5 - -31, ""), e);
			}
		}
		reader = null;

		if (readerResult != null) {
			if (sourceInfo != null && sourceInfo.isDebugLog()) {
				boolean rangeMatch = true;
				// Range checks apply only when the reply reports a positive offset: position and
				// len must equal it, and the range must end within the known length.
				if (readerResult.roffset > 0) {
					if (position != readerResult.roffset || len != readerResult.rlen || readerResult.roffset + readerResult.rlen > length)
						rangeMatch = false;
				}
				// The rate term is len*8*1000*100/(elapseTime*1024) in integer math, then divided
				// by 100 to keep two decimals; for example, len 128000 and elapseTime 1000 give
				// 102400000000/1024000 = 100000, shown as 1000.0.
				WMSLoggerFactory.getLogger(null).info(
						JSON.replace("", 32 - 12) + getMediaCacheSource().getName() + JSON.replace("", 690 / 118) + rangeMatch + "" + position + "" + len + "" + readerResult.roffset + "" + readerResult.rlen + ""
								+ length + Base64.subSequence(-31 - 19, "") + sourceInfo.getHost() + "" + sourceInfo.getPort() + path + JSON.replace("", 760 / 232) + readerResult.status + JSON.replace("", 1472 / 246)
								+ readerResult.tries + Base64.subSequence(53 * 55, "") + (double) (len * 8 * (long) 1000 * (long) 100 / (readerResult.elapseTime * (long) 1024)) / (double) 100
								+ JSON.replace("", 1020 / 161) + readerResult.elapseTime);

				// A pool report is attempted after every debug read, but doDebugLog limits it to
				// once per 5000 ms.
				sourceInfo.doDebugLog();
			}
		}

		// Returns the content length the reader reported, not the requested len.
		return readLen;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * Takes effect only for a host pool created after it is set.
	 */
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass() {
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass) {
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
}
