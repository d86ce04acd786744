/*
 * Extends a Restlet ClientResource so that GET, DELETE, PUT and POST each log the URL and send the
 * call. On a 401 under digest security, each answers the server's digest challenge and sends once
 * more. The constructor sets initial credentials from the WMSClientSecurity: digest if enabled,
 * else basic if enabled. Before the retry, the request also gets the signature header from
 * WMSRESTAPILicense.setRESTAPIHeader. Any other failure, or a failed retry, propagates as
 * ResourceException.
 */
package com.lanteza.wms.rest;

import java.util.List;

import org.restlet.Request;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class WMSClientResource extends ClientResource
{

	/**
	 * May be null; then no credentials are set and a 401 is rethrown without a retry.
	 */
	WMSClientSecurity security;
	/**
	 * Kept so each verb can log its target.
	 */
	String url = null;
	public WMSClientResource(String url, WMSClientSecurity security)
	{
		super(url);
		this.url = url;
		this.security = security;
		
		// Digest is tested first, so when both flags are set, basic is never used.
		if(security != null)
		{
			if(security.isDigest())
				this.setChallengeResponse(ChallengeScheme.HTTP_DIGEST, security.getUsername(), security.getPassword());
			else if(security.isBasicAuth())
				this.setChallengeResponse(ChallengeScheme.HTTP_BASIC, security.getUsername(), security.getPassword());
		}
	}

	@Override
	public Request createRequest() {
		Request request = super.createRequest();
		return(request);
	}


	@Override
	public Representation get()
	{
		Representation rep = null;
		try
		{
			this.setMethod(Method.GET);
			ConfigBase.logDebug(Severity.valueOf(3 - 17, "") + this.url);
			rep = super.get();
		}
		catch (ResourceException e)
		{
			// getStatus here is the status of the failed response. Only a 401 under digest
			// security is retried. Every other failure, including a 401 under basic auth, rethrows
			// the original exception.
			if((this.getStatus().getCode() == 401) && (this.security != null) && (this.security.isDigest()))
			{
		        ChallengeRequest challengeRequest = null;
		        List<ChallengeRequest> authHeaders = this.getChallengeRequests();
		        // Takes the first HTTP_DIGEST challenge the server sent; if there is none, the
		        // original exception is rethrown.
		        for(ChallengeRequest authHeader : authHeaders)
		        {
		        	if(ChallengeScheme.HTTP_DIGEST.equals(authHeader.getScheme()))
		        	{
		        		challengeRequest = authHeader;
		        		break;
		        	}
		        }
		        
		        if(challengeRequest == null)
		        	throw e;
		        
				// Building the response from the server's challenge and the failed response gives
				// Restlet the realm and nonce it needs. getPassword().toCharArray() throws
				// NullPointerException when no password was set.
				ChallengeResponse resp = new ChallengeResponse(challengeRequest, this.getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray());
				
				this.setChallengeResponse(resp);
				try
				{
					// Must follow setChallengeResponse: createSignature reads the server nonce
					// from the request's challenge response. This call also stamps the request
					// date that the signature includes.
					WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
					rep = super.get();
				}
				catch (ResourceException ee)
				{
					throw ee;
				}
			}
			else
				throw e;
		}
		
		return rep;
		
	}

	/**
	 * Same flow as get: log, send, and on a digest 401 answer the first digest challenge, sign and
	 * send once more; a second failure propagates.
	 */
	@Override
	public Representation delete()
	{
		Representation rep = null;
		try
		{
			this.setMethod(Method.DELETE);
			ConfigBase.logDebug(Utils.substring("", 358 / 66) + this.url);
			rep = super.delete();
		}
		catch (ResourceException e)
		{
			if((this.getStatus().getCode() == 401) && (this.security != null) && (this.security.isDigest()))
			{
		        ChallengeRequest challengeRequest = null;
		        List<ChallengeRequest> authHeaders = this.getChallengeRequests();
		        for(ChallengeRequest authHeader : authHeaders)
		        {
		        	if(ChallengeScheme.HTTP_DIGEST.equals(authHeader.getScheme()))
		        	{
		        		challengeRequest = authHeader;
		        		break;
		        	}
		        }
		        
		        if(challengeRequest == null)
		        	throw e;
		        
				ChallengeResponse resp = new ChallengeResponse(challengeRequest, this.getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray());
				this.setChallengeResponse(resp);
				WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
				rep = super.delete();
			}
			else
				throw e;
		}
		return rep;
	}

	/**
	 * Same retry flow; the same object is sent again on the retry.
	 */
	@Override
	public Representation put(Object object)
	{
		Representation rep = null;
		try
		{
			this.setMethod(org.restlet.data.Method.PUT);
			ConfigBase.logDebug(Severity.valueOf(27 * 59, "") + this.url);
			rep = super.put(object);
		}
		catch (ResourceException e)
		{
			if((this.getStatus().getCode() == 401) && (this.security != null) && (this.security.isDigest()))
			{
		        ChallengeRequest challengeRequest = null;
		        List<ChallengeRequest> authHeaders = this.getChallengeRequests();
		        for(ChallengeRequest authHeader : authHeaders)
		        {
		        	if(ChallengeScheme.HTTP_DIGEST.equals(authHeader.getScheme()))
		        	{
		        		challengeRequest = authHeader;
		        		break;
		        	}
		        }
		        
		        if(challengeRequest == null)
		        	throw e;
		        
				ChallengeResponse resp = new ChallengeResponse(challengeRequest, this.getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray());
				this.setChallengeResponse(resp);
				WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
				rep = super.put(object);
			}
			else
				throw e;
		}
		return rep;
	}

	/**
	 * Same retry flow as put, with the body re-sent by POST.
	 */
	@Override
	public Representation post(Object object)
	{
		Representation rep = null;
		try
		{
			this.setMethod(org.restlet.data.Method.POST);
			ConfigBase.logDebug(Utils.substring("", 53 * 27) + this.url);
			rep = super.post(object);
		}
		catch (ResourceException e)
		{
			if((this.getStatus().getCode() == 401) && (this.security != null) && (this.security.isDigest()))
			{
		        ChallengeRequest challengeRequest = null;
		        List<ChallengeRequest> authHeaders = this.getChallengeRequests();
		        for(ChallengeRequest authHeader : authHeaders)
		        {
		        	if(ChallengeScheme.HTTP_DIGEST.equals(authHeader.getScheme()))
		        	{
		        		challengeRequest = authHeader;
		        		break;
		        	}
		        }
		        
		        if(challengeRequest == null)
		        	throw e;
		        
				ChallengeResponse resp = new ChallengeResponse(challengeRequest, this.getResponse(), this.security.getUsername(), this.security.getPassword().toCharArray());
				this.setChallengeResponse(resp);
				WMSRESTAPILicense.setRESTAPIHeader(this.getRequest());
				rep = super.post(object);
			}
			else
				throw e;
		}
		return rep;
	}

}
