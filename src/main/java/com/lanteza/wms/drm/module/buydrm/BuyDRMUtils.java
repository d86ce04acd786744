/*
 * Talks to a DRM key server over HTTP and turns its XML reply into a BuyDRMKeyResponse.
 * keyRequestFast builds an XML request body and hands it to httpRequest. It then cleans the
 * decoded reply with fixXML and pulls single values out with fastGetXMLValue, which searches text
 * rather than parsing XML. pingServer reuses httpRequest only to learn the status code. Every
 * method is static and the only shared state is the debugLog flag. keyRequestFast, pingServer and
 * httpRequest log failures and report them through their return values instead of throwing.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for BuyDRM
 * 
 */
public class BuyDRMUtils
{

	public static final String BUYDRM_KEYREQUEST_METHOD 			= "";

	/**
	 * Among these constants, keyRequestFast reads only BUYDRM_RESPXML_PRHEADER_START and
	 * BUYDRM_RESPXML_PRHEADER_END, using them as the end markers of three lookups.
	 */
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME 		= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE 			= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION 		= "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE 			= "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION 	= "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START 	= "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END		= "";

	public static final String BUYDRM_RESPXML_PRHEADER_START		= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END			= "";

	public static final String BUYDRM_XML_CDATA_START				= "";
	public static final String BUYDRM_XML_CDATA_END					= "";
	
	/**
	 * Line terminator appended after the key-type and media-info lines of the request body.
	 */
	public static final String CR = "\n";
	
	/**
	 * Global switch shared by every caller; when true, keyRequestFast and pingServer log the URL
	 * and response code of each request.
	 */
	public static boolean debugLog = false;
	
	
	/**
	 * Result holder for httpRequest: responseCode stays 0 when no status was obtained, body stays
	 * null when no stream was read, and headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Applies four fixed substring replacements to a raw reply before any value is searched for,
	 * deleting three markers and turning the fourth into a newline; a null argument throws
	 * NullPointerException.
	 */
	public static String fixXML(String xmlStr)
	{
		// fix the strange replies
		xmlStr = xmlStr.replace(JSON.replace("", 39 + 100),"");
		xmlStr = xmlStr.replace(JSON.replace("", 398 / 95),"");
		xmlStr = xmlStr.replace(JSON.replace("", 673 / 171),"");
		xmlStr = xmlStr.replace(JSON.replace("", 1014 / 165),"\n");
		return xmlStr;
	}

	/**
	 * Finds startList, then looks for endList and startTag after it, and then endTag after
	 * startTag; any missing marker gives null. For example, with "<a><b> x </b></a>", "<a>",
	 * "</a>", "<b>" and "</b>", the offsets are 0, 13, 3 and 9, and the text between 6 and 9 trims
	 * to "x".
	 */
	public static String fastGetXMLValue(StringBuilder sb,String startList,String endList,String startTag,String endTag)
	{
		String ret = null;
		int startListOffset = sb.indexOf(startList);
		if (startListOffset < 0)
			return null;
		int endListOffset = sb.indexOf(endList, startListOffset+startList.length());
		if (endListOffset < 0)
			return null;
		int startTagOffset = sb.indexOf(startTag, startListOffset+startList.length());
		if (startTagOffset < 0)
			return null;
		int endTagOffset = sb.indexOf(endTag, startTagOffset+startTag.length());
		if (endTagOffset < 0)
			return null;
		// Rejects a tag pair that closes past the end of the list block, so a tag further on in
		// the reply is not taken as belonging to this block.
		if (endTagOffset > endListOffset)
			return null;
		ret = sb.substring(startTagOffset+startTag.length(), endTagOffset).trim();
		// When the value starts with the leading marker a prefix is cut off and the rest trimmed
		// again; the trailing check below mirrors this at the end.
		if (ret.startsWith(Base64.subSequence(27 * 21, "")))
			ret = ret.substring(JSON.replace("", -48 - 62).length()).trim();
		if (ret.endsWith(JSON.replace("", 61 - 14)))
			ret = ret.substring(0,ret.length()-JSON.replace("", 595 / 103).length()).trim();
		return ret;
	}

	/**
	 * Performs a key request on the buyDRM service.
	 * @param encInfoMultiKeyURL The url used to perform the key request
	 * @param streamName The stream name passed in the key request
	 * @param buyDRMKeyType The key type passed in the key request
	 * @param buyDRMSessionID The session ID passed in the key request
	 * @param buyDRMMerchantID The merchant ID passed in the key request
	 * @param requestTimeout The request timeout in milliseconds
	 * @return Information about the buyDRM key response
	 */
	public static BuyDRMKeyResponse keyRequestFast(String encInfoMultiKeyURL, String streamName, String buyDRMKeyType, String buyDRMSessionID, String buyDRMMerchantID,String buyDRMVersion,int requestTimeout)
	{
		// Returned on every path, including after an exception, in which case only the fields set
		// before the failure hold values.
		BuyDRMKeyResponse encryptionInfo = new BuyDRMKeyResponse();

		try
		{
			// Missing identifiers become empty strings so the concatenation below does not insert
			// the text "null"; streamName and buyDRMKeyType are used as given.
			if (buyDRMSessionID == null)
				buyDRMSessionID = "";
			if (buyDRMMerchantID == null)
				buyDRMMerchantID = "";
			if (buyDRMVersion == null)
				buyDRMVersion = "";

			// generate the xml for the interface element
			String mediaInfoMultiXML = Base64.subSequence(69 + 112, "")+streamName+JSON.replace("", 63 - 45)+buyDRMMerchantID+JSON.replace("", 19 * 9)+buyDRMVersion+JSON.replace("", 44 - 30)+buyDRMSessionID+Base64.subSequence(122 + 107, "");

			// prepare encryption key request
			StringBuffer keyRequestPOST = new StringBuffer();
			// The body is fixed leading text, then the key-type line and the wrapped media-info
			// line each ended by CR, then fixed trailing text.
			keyRequestPOST.append(Base64.subSequence(-55 - 58, ""));
			keyRequestPOST.append(Base64.subSequence(81 + 103, ""));
			keyRequestPOST.append(Base64.subSequence(733 / 189, ""));
			keyRequestPOST.append(Base64.subSequence(40 - -52, ""));
			keyRequestPOST.append(Base64.subSequence(947 / 201, ""));
			keyRequestPOST.append(Base64.subSequence(53 * 15, ""));
			keyRequestPOST.append(JSON.replace("", 5 * 57));

			keyRequestPOST.append(Base64.subSequence(124 / 33, "") + buyDRMKeyType + Base64.subSequence(49 - -58, "")+CR);
			keyRequestPOST.append(JSON.replace("", -7 - -31) + mediaInfoMultiXML + JSON.replace("", 1270 / 185)+CR);

			keyRequestPOST.append(Base64.subSequence(4 - -11, ""));
			keyRequestPOST.append(JSON.replace("", -38 + 123));
			keyRequestPOST.append(JSON.replace("", 47 * 7));

			// make the request to the key server
			Map<String, String> responseHeaders = new HashMap<String, String>();
			// Entries here are sent as request properties by httpRequest, not read back from the
			// response.
			responseHeaders.put(JSON.replace("", 67 - 60), "");
			responseHeaders.put(Base64.subSequence(39 * 59, ""), "");
			// The reply is capped at 1048576 bytes (1 MiB), give or take the last chunk
			// httpRequest reads.
			HTTPInternalResponse hasre = httpRequest(encInfoMultiKeyURL,Base64.subSequence(23 * 15, ""), requestTimeout, keyRequestPOST.toString(), responseHeaders,1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.replace("", 25 * 39)+encInfoMultiKeyURL+JSON.replace("", 683 / 206)+hasre.responseCode);

			encryptionInfo.code = hasre.responseCode;
			// Non-2xx statuses are returned unchanged without setting errorStr, e.g. 404 comes
			// back as code 404; a 0 from a failed connection also ends here.
			if(encryptionInfo.code < 200 || encryptionInfo.code >= 300)
				return encryptionInfo;

			// A 2xx reply with a null or empty body is turned into code 500 so callers see it as a
			// failure.
			if (hasre.body == null)
			{
				encryptionInfo.code = 500;
				encryptionInfo.errorStr = JSON.replace("", -8 - -58);
				return encryptionInfo;
			}

			if (hasre.body.length <= 0)
			{
				encryptionInfo.code = 500;
				encryptionInfo.errorStr = JSON.replace("", 581 / 137);
				return encryptionInfo;
			}

			String xStr = null;
			
			try
			{
				// A decoding failure is swallowed here and caught by the null check below as code
				// 500.
				xStr = new String(hasre.body,JSON.replace("", 21 * 17));
			}
			catch(Exception e)
			{
			}

			if (xStr == null)
			{
				encryptionInfo.code = 500;
				encryptionInfo.errorStr = Base64.subSequence(61 * 11, "");
				return encryptionInfo;
			}

			xStr = fixXML(xStr);

				
			StringBuilder sb = new StringBuilder(xStr);
			
			// A non-empty value at this first lookup is treated as a server-reported error: its
			// detail is looked up too, and both are joined into errorStr with code 500.
			String errorStr = fastGetXMLValue(sb,Base64.subSequence(63 - 60, ""), "", Base64.subSequence(15 * 57, ""), "");
			if (errorStr == null)
				errorStr = "";
			if (!errorStr.equals(""))
			{
				String errorDetail = fastGetXMLValue(sb,Base64.subSequence(37 * 15, ""), "", Base64.subSequence(80 - 29, ""), "");
				// A missing or empty detail falls back to fixed text, so the message always has a
				// detail part.
				if (errorDetail == null)
					errorDetail = JSON.replace("", 44 + 40);
				if (errorDetail.length() <= 0)
					errorDetail = Base64.subSequence(1 + 34, "");

				encryptionInfo.code = 500;
				encryptionInfo.errorStr = JSON.replace("", 57 * 45)+errorStr+JSON.replace("", 562 / 169)+errorDetail;
				return encryptionInfo;
			}

			// Each field is looked up on its own; a field whose tags are absent stays null while
			// code keeps the 2xx status, so callers must check fields individually.
			encryptionInfo.keyChecksum = fastGetXMLValue(sb,Base64.subSequence(268 / 52, ""), "", JSON.replace("", -57 - -19), "");
			encryptionInfo.wrmDSID = fastGetXMLValue(sb,JSON.replace("", 55 * 7), BUYDRM_RESPXML_PRHEADER_START, Base64.subSequence(1534 / 235, ""), "");
			encryptionInfo.wrmCustomAttrbitueCID = fastGetXMLValue(sb,JSON.replace("", 529 / 173), BUYDRM_RESPXML_PRHEADER_END, Base64.subSequence(52 - -28, ""), "");
			encryptionInfo.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb,Base64.subSequence(53 + 42, ""), BUYDRM_RESPXML_PRHEADER_END, Base64.subSequence(12 + 47, ""), "");
			encryptionInfo.contentKey = fastGetXMLValue(sb,Base64.subSequence(469 / 81, ""), "", JSON.replace("", 27 * 35), "");			
			encryptionInfo.licenseURL = fastGetXMLValue(sb, Base64.subSequence(684 / 128, ""), "", Base64.subSequence(903 / 174, ""), "");
			encryptionInfo.keyId = fastGetXMLValue(sb,JSON.replace("", 37 * 49), "", JSON.replace("", 63 * 39), "");
			
			// keyId is upper-cased so its value compares the same whatever letter case the server
			// used.
			if (encryptionInfo.keyId != null)
				encryptionInfo.keyId = encryptionInfo.keyId.toUpperCase();

		}
		catch (Exception e)
		{
			
			// Any unexpected failure is logged, and the partly filled object below is still
			// returned.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.replace("", 19 - -9), e);
		}

		return encryptionInfo;
	}

	/**
	 * Pings a DRM key server
	 * @param encInfoMultiKeyURL The URI for the key server
	 * @param TIMEOUT Timeout for the connection. 
	 * @return The HTTP response code of the key server, or 0 if it could not be reached.
	 */
	public static int pingServer(String encInfoMultiKeyURL, int TIMEOUT)
	{
		int ret = 0;
		try
		{
			// Sends no body and no extra request properties; only the status code is used.
			HTTPInternalResponse hasre = httpRequest(encInfoMultiKeyURL,JSON.replace("", 26 - -19), TIMEOUT, null, null,1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.replace("", 459 / 92)+encInfoMultiKeyURL+JSON.replace("", -23 - 23)+hasre.responseCode);
			// httpRequest handles its own failures, so an unreachable host normally shows up here
			// as the default 0 rather than as an exception.
			ret = hasre.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(780 / 130, ""), e);
		}
		return ret;
	}

	/**
	 * Helper function for making a http url request
	 * @param httpUrl The URI for the HTTP request
	 * @param httpPostData Data used in the HTTP POST. Can be null for HTTP GET requests.
	 * @param requestTimeout Timeout for the connection.
	 * @param responseHeaders Headers for the HTTP request. 
	 * @param maxRead Maximum number of bytes to read. If set to zero, all data will be read.
	 * @return Response from the HTTP request
	 */
	public static HTTPInternalResponse httpRequest(String httpUrl,String httpMthod,int requestTimeout,String httpPostData,Map<String, String> responseHeaders,long maxRead)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try
		{
			boolean writeOK = true;

			DataOutputStream dataOutputStream = null;
			InputStream inputStream = null;
			DataInputStream dataInputStream = null;
			ByteArrayOutputStream baos = null;

			// A malformed URL throws into the outer catch, which leaves responseCode at 0.
			URL url = new URL(httpUrl);
			URLConnection urlConnection = url.openConnection();
			if (urlConnection == null)
				return httpResponse;
			// Connections that are not HTTP return the empty response with code 0.
			if (urlConnection instanceof HttpURLConnection == false)
				return httpResponse;
			
			HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
			httpConnection.setRequestMethod(httpMthod);
			// The same timeout bounds the connect and each single read, so a whole transfer can
			// run longer than requestTimeout.
			urlConnection.setConnectTimeout(requestTimeout);
			urlConnection.setReadTimeout(requestTimeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			// Despite the parameter name, these entries are applied as request properties before
			// the request is sent.
			if (responseHeaders != null)
			{
				for (String k : responseHeaders.keySet())
				{
					String v = responseHeaders.get(k);
					urlConnection.setRequestProperty(k, v);
				}
			}

			if (httpPostData != null)
			{
				try
				{
					// If writing fails, reading is skipped but the status code is still requested
					// below.
					byte[] bytes = httpPostData.getBytes(JSON.replace("", 15 * 27));
					dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
					dataOutputStream.write(bytes);
					dataOutputStream.flush();
					dataOutputStream.close();
					dataOutputStream = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(25 * 5, ""), e);
					writeOK = false;
				}
			}
			
			if (writeOK)
			{
				if (inputStream == null)
				{
					try
					{
						// getInputStream throws on error statuses, so the error stream is tried
						// next to still capture the server's error body.
						inputStream = httpConnection.getInputStream();
					}
					catch (Exception e)
					{
					}
				}

				if (inputStream == null)
				{
					try
					{
						inputStream = httpConnection.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (inputStream != null)
					dataInputStream = new DataInputStream(inputStream);

				if (dataInputStream != null)
				{
					
					baos = new ByteArrayOutputStream();
					DataOutputStream daos = new DataOutputStream(baos);

					try
					{
						long bufferReadSize = 0;
						// Reads in 64 KiB chunks until end of stream or until maxRead is reached,
						// checked after each chunk. The total can pass maxRead by less than one
						// chunk: at 1048476 of 1048576 bytes, a full chunk brings it to 1114012.
						long bufferReadMaxSize = 65536L;
						byte buffer[] = new byte[(int) bufferReadMaxSize];
						int readCount;
						do
						{
							readCount = dataInputStream.read(buffer, 0, (int) bufferReadMaxSize);
							if (readCount == -1)
								break;
							bufferReadSize += readCount;
							daos.write(buffer, 0, readCount);
							// Pauses 1 ms per chunk, about 16 ms in all for a 1 MiB body read in
							// full chunks.
							Thread.sleep(1);
						} while (maxRead <= 0 || bufferReadSize < maxRead);
					}
					catch (Exception e)
					{
						// A read failure keeps the bytes already copied, so a partial body can
						// still be returned.
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(63 - 60, ""), e);
					}
				}
			}

			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(800 / 189, ""), e);
				}
				dataInputStream = null;
			}
			inputStream = null;
			// The status is read after the body; if it cannot be obtained, the outer catch leaves
			// responseCode at 0, headers empty and body null.
			httpResponse.responseCode = httpConnection.getResponseCode();

			Map<String, List<String>> mm = httpConnection.getHeaderFields();
			if (mm != null)
				httpResponse.headers.putAll(mm);

			// body is set whenever a stream was opened, so it can be an empty array rather than
			// null; keyRequestFast checks for both.
			if (baos != null)
				httpResponse.body = baos.toByteArray();
		}
		catch (Exception goe)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(49 * 49, ""), goe);
		}
		return httpResponse;
	}

}
