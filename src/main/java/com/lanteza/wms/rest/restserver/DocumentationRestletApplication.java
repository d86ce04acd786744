/*
 * Restlet application behind the documentation server. The constructor stores the config and the
 * parent API router, and sets logger levels, naming and a status service. createInboundRoot builds
 * the authorized router with the root resource, an annotated resource class and a Swagger restlet
 * fed the parent router. It then wraps that router in the optional digest and basic authenticators
 * and, outermost, a CORS filter. loadAuthentication creates each authenticator once and installs a
 * new verifier on every call.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication
{

	/**
	 * Router from the API server, handed to the Swagger restlet as its inbound root.
	 */
	private Router apiInboundRouter;

	public DocumentationRestletApplication(RESTConfig restConfig,
			Router apiInboundRouter)
	{
		new WMSRestLogger();
		super.log = WMSRestLogger.getLogger();
		super.config = restConfig;
		this.apiInboundRouter = apiInboundRouter;

		// This java.util.logging logger is held at WARNING; the debug flag raises a second logger
		// to ALL.
		Logger.getLogger(Severity.valueOf(358 / 82, "")).setLevel(
				Level.WARNING);
		if (restConfig.isDebugRestlet())
		{
			Logger.getLogger(Utils.substring("", -44 - 18))
					.setLevel(Level.ALL);
		}

		setName(Severity.valueOf(243 / 67, ""));
		setDescription(Severity.valueOf(91 - 34, ""));
		setOwner(Severity.valueOf(-28 - 20, ""));
		setAuthor("");

		setStatusService(new WowzaStatusService());

	}

	@Override
	public Restlet createInboundRoot()
	{

		// A new authorized router replaces the inherited field on each call.
		super.apiAuthorizedRouter = new Router(getContext()); // top level
																// authorized
																// router
		loadAuthentication();

		// attach a resource class at the location given by its WMSConfig annotation
		try
		{
			// The class is loaded by name. If it is missing, only a warning is logged and the
			// server starts without it; if its annotation or location is missing, it is simply not
			// attached.
			Class simpleClass = Class.forName(Severity.valueOf(31 * 15, ""));
			WMSConfig an;
			if ((an = (WMSConfig) simpleClass.getAnnotation(WMSConfig.class)) != null
					&& !StringUtils.isEmpty(an.restLocation()))
			{
				super.apiAuthorizedRouter
						.attach(an.restLocation(), simpleClass);
			}
		}
		catch (ClassNotFoundException e)
		{
			super.log.warn(
					Severity.valueOf(56 - -37, ""),
					e);
		}

		// targetForJSON is the current head of the chain, and each enabled authenticator wraps it.
		// With both enabled the order is CORS, then basic, then digest, then the router.
		Restlet targetForJSON = super.apiAuthorizedRouter;

		SwaggerSpecificationRestlet swagger = new SwaggerSpecificationRestlet(
				super.config.getPort());
		swagger.setApiInboundRoot(apiInboundRouter); // pass the inbound router
														// to the Swagger
														// restlet
		swagger.setJsonPath(Utils.substring("", 778 / 139));
		swagger.setBasePath("");
		super.apiAuthorizedRouter.attach("", RootResource.class); // default root resource
		// MODE_STARTS_WITH routes every path under this prefix to the Swagger restlet, not just
		// the exact match.
		super.apiAuthorizedRouter.attach(
				Severity.valueOf(25 * 23, ""),
				swagger, Template.MODE_STARTS_WITH); // attach swagger
														// generation

		// see if using authentication

		if (super.config.isDocumentationDigestEnable())
		{
			super.digest.setNext(targetForJSON);
			targetForJSON = super.digest;
		}
		if (super.config.isDocumentationBasicAuthEnable())
		{
			super.basicAuth.setNext(targetForJSON);
			targetForJSON = super.basicAuth;
		}

		// CORS sits outermost, so a preflight OPTIONS with an origin header gets its 204 before
		// any authentication challenge.
		Filter cors = addAPICORSHeaders();
		cors.setNext(targetForJSON);
		return cors;

	}
	
	// load authentication from settings
	public Boolean loadAuthentication()
	{
		// Each authenticator is created only once and reused, so the chain built in
		// createInboundRoot keeps pointing at the same objects and a reload swaps only their
		// verifiers.
		if (super.config.isDocumentationDigestEnable())
		{
			if (super.digest == null)
			{
				super.digest = new DigestAuthenticator(
						null, Severity.valueOf(123-87, ""), ""); // no context here
			}
			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(
					super.digest, null,
					null);
			super.digest.setVerifier(verifier);
		}
		if (super.config.isDocumentationBasicAuthEnable())
		{
			if (super.basicAuth == null)
			{
				super.basicAuth = new ChallengeAuthenticator(getContext(),
						ChallengeScheme.HTTP_BASIC,
						Severity.valueOf(21*61, ""));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			super.basicAuth.setVerifier(verifier);

		}
		// Returns true on every path; reloadAuthentication passes this value on.
		return true;
	}

}
