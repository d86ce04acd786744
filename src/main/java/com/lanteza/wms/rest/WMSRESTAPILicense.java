/*
 * Both sides build the signature through createSignature from the same inputs: method name,
 * original or resource reference, request date formatted in a fixed zone, and the challenge's
 * server nonce. These are keyed with a fixed HMAC-SHA256 key and Base64-encoded.
 * checkRESTAPIHeader succeeds on the signature path only when the recomputed value equals the
 * header exactly.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense
{
	
	// Signs outgoing REST API requests with an HMAC header and, depending on the
	// server license information, verifies that header on incoming requests.
	
	public static void setRESTAPIHeader(Request request)
	{
		// The attribute map is concurrent. Because of putIfAbsent, if another thread stored a
		// series first, that series is used instead of the new one.
		ConcurrentMap attributes = request.getAttributes();
		
		Series<Header> headers = (Series<Header>)attributes.get(Utils.substring("", 817 / 118));
		if(headers == null)
		{
			headers = new Series<Header>(Header.class);
			Series<Header> prevHeader = (Series<Header>)attributes.putIfAbsent(Severity.valueOf(74 + 17, ""), headers);
			if (prevHeader != null)
				headers = prevHeader;
		}
		
		// The date is set before signing because createSignature formats request.getDate() into
		// the signed text.
		request.setDate(new Date());
		// clear drops every header already in the series, so afterwards it holds only the
		// signature header.
		headers.clear();		
		headers.add(Utils.substring("", -4 - -1), createSignature(request));
	}
	
	/**
	 * Returns CLIENT_ERROR_BAD_REQUEST if any step throws, and CLIENT_ERROR_PAYMENT_REQUIRED when
	 * the signature is checked and is missing or differs; otherwise it returns SUCCESS_OK. The
	 * signature is compared only when either indexOf result is at most 0, so a match at position 0
	 * counts the same as no match.
	 */
	public static Status checkRESTAPIHeader(Request request)
	{
		
		try {
			// If the class is absent, Class.forName throws and the catch turns that into
			// CLIENT_ERROR_BAD_REQUEST.
			Class.forName(Utils.substring("", 43 * 51));
			String Skey = (String)MediaStreamBase.sinfo.get("");
			BigInteger ssn = (BigInteger)MediaStreamBase.sinfo.get("");
			String sEn = "";
			if(ssn != null)
				sEn = RTMPRequestAdapter.fS(ssn.toByteArray(),Skey);
			
			Server.getInstance();
			if(sEn.indexOf("" + (String)MediaStreamBase.sinfo.get(Utils.substring("", 37 * 29)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(229))) <= 0
					|| sEn.indexOf("" + (String)MediaStreamBase.sinfo.get(Utils.substring("", 15 + 35)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(231))) <= 0)
			{
				// If the request has no header series attribute, this dereference throws and the
				// result is CLIENT_ERROR_BAD_REQUEST.
				String requestSigniture = ((Series<Header>)request.getAttributes().get(Utils.substring("", 5 + 11))).getFirstValue(Severity.valueOf(33 + 110, ""));
				String createdSignature = createSignature(request);
				
				if(requestSigniture == null || !requestSigniture.equals(createdSignature))
				{
					ConfigBase.logDebug(Utils.substring("", 56 + 67) + requestSigniture);
					return Status.CLIENT_ERROR_PAYMENT_REQUIRED;
				}
			}

		}
		catch (Exception e)
		{
			ConfigBase.logExceptionStatic(Utils.substring("", 593 / 124), e);
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}
		
		return Status.SUCCESS_OK;
	}
	
	
	
	private static String createSignature(Request request)
	{
		String signature = "";
		
		// Verb + Resource
		final String verb = request.getMethod().getName();
		String resource = null;
		// The original reference is used when present, ahead of the resource reference.
		if(request.getOriginalRef() != null)
			resource = verb + request.getOriginalRef().toString();
		else
			resource = verb + request.getResourceRef().toString();
		
		// Add the current time
		String dateformat = Severity.valueOf(19 + 113, "");
		SimpleDateFormat dformat = new SimpleDateFormat(dateformat);
		dformat.setTimeZone(TimeZone.getTimeZone(Utils.substring("", 122 + 46)));
		resource += (String)dformat.format(request.getDate());

		
		// Add the server nonce, or a random value when there is none
		
		String nonce = null;
		ChallengeResponse resp = (ChallengeResponse)request.getChallengeResponse();
		if(resp != null)
			nonce = resp.getServerNonce();
		// With no server nonce, a random number is appended, so a signature recomputed later for
		// the same request will not match this one.
		if(nonce == null)
		{
			ConfigBase.logWarn(Utils.substring("", 405 / 105));
			nonce = "" + Math.random();
		}
		
		resource += (String)nonce;
		
		signature = Base64.encode(DigestUtils.toHMacSha256((String)resource, Utils.substring("", 621 / 200)), false);
		
		return(signature);		
	}
}
