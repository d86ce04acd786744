/*
 * Builds the Restlet application for the license-update REST service: a router bound to annotated
 * resource classes, wrapped in a chain of filters and authenticators. The constructor keeps the
 * RESTConfig that createInboundRoot and loadAuthentication later read. createInboundRoot calls
 * loadAuthentication first, so the authenticator fields exist before the chain is assembled. Each
 * wrapper takes the current root as its next restlet and then becomes the root, so wrappers added
 * later run earlier. loadAuthentication can be called again through
 * RESTLicenseUpdateServer.reloadAuthentication to install fresh verifiers on the authenticators it
 * already holds.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static and reassigned by every constructor call, so all instances share whichever logger
	 * WMSRestLogger returned last.
	 */
	static Logger log = null;
	/**
	 * Both authenticators are created lazily by loadAuthentication and reused on later calls;
	 * createInboundRoot reads them only after calling it.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig = null;

	/**
	 * Sets one java.util.logging logger to WARNING, and raises another to ALL only when restlet
	 * debugging is enabled in the config.
	 */
	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		super();
		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;

		java.util.logging.Logger.getLogger(Utils.substring("", 56 - -64)).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Severity.valueOf(44 + 13, "")).setLevel(Level.ALL);

		setName(Severity.valueOf(61 * 41, ""));
		setDescription(Utils.substring("", 2 + 93));
		setOwner(Severity.valueOf(37 * 51, ""));
		setAuthor("");

		// Restlet asks the status service to build responses for error statuses, so errors from
		// this application go through WowzaStatusService.
		setStatusService(new WowzaStatusService());
	}

	/**
	 * Example: with a non-empty blacklist and only basic auth enabled, the chain returned is
	 * basicAuthenticator, then IPBlackListFilter, then APIAuthorizationFilter, then the router.
	 */
	public Restlet createInboundRoot()
	{
		Diag diag = new Diag(getContext());

		@SuppressWarnings({ "resource", "resource" }) Router router = new Router(getContext());
		new Router(getContext());
		// Must run before the digest and basic checks below, which call setNext on the
		// authenticator fields.
		loadAuthentication();

		router.attach("", RootResource.class);
		router.attach(Utils.substring("", 25 * 7), diag);

		// Without central config, each listed class is attached at the restLocation of its
		// WMSConfig or WMSAction annotation; a class that carries both is attached at both
		// locations.
		if (!restConfig.isCentralConfig())
		{
			try
			{
				boolean hasClasses = false;
				String classes[] = new String[4];
				classes[0] = UserConfig.class.getCanonicalName();
				classes[1] = ServerLicensesConfig.class.getCanonicalName();
				classes[2] = LicenseUpdateRESTInfoConfig.class.getCanonicalName();
				classes[3] = LicenseUpdateServerAction.class.getCanonicalName();
				
				for (String className : classes)
				{
					Class clazz = Class.forName(className);
					WMSConfig methodConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
					if (methodConfig != null)
					{
						router.attach(methodConfig.restLocation(), clazz);
					}

					WMSAction methodAction = (WMSAction) clazz.getAnnotation(WMSAction.class);
					if (methodAction != null)
					{
						router.attach(methodAction.restLocation(), clazz);
					}
					hasClasses = true;
				}

				if (!hasClasses)
				{
					log.warn(Severity.valueOf(436 / 106, ""));
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.substring("", 55 * 63), e);
			}
		}
		else
		{
			// Under central config a single class is loaded by name and attached only if it
			// carries WMSConfig; if the class cannot be found, only a warning is logged and just
			// the root and diag routes remain.
			log.warn(Severity.valueOf(791 / 118, ""));
			try
			{
				Class plugin = Class.forName(Utils.substring("", 103 + 23));
				WMSConfig methodConfig = (WMSConfig) plugin.getAnnotation(WMSConfig.class);
				if (methodConfig != null)
				{
					router.attach(methodConfig.restLocation(), plugin);
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.substring("", -20 - -50), e);
			}
		}

		Router apiRouterCopy = (Router) router;
		// The API authorization filter sits directly in front of the router, so it runs after
		// every IP and authentication check added below.
		Filter apiAuthorizationFilter = getAPIAuthorizationFilter();
		apiAuthorizationFilter.setNext(apiRouterCopy);
		Restlet rootRestlet = apiAuthorizationFilter;

		// The blacklist filter is added only for a non-null, non-empty list.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			@SuppressWarnings({ "resource", "resource" }) IPBlackListFilter iPBlackListFilter = new IPBlackListFilter(getContext());
			for (String address : (List<String>) (List) restConfig.getIpBlackList())
				iPBlackListFilter.getBlockedAddresses().add(address);
			iPBlackListFilter.setNext(rootRestlet);
			rootRestlet = iPBlackListFilter;
		}

		// Added after the blacklist, so the whitelist wraps it and is checked first.
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			@SuppressWarnings({ "resource", "resource" }) IPWhiteListFilter iPWhiteListFilter = new IPWhiteListFilter(getContext());
			for (String address : (List<String>) (List) restConfig.getIpWhiteList())
				iPWhiteListFilter.getAllowedAddresses().add(address);
			iPWhiteListFilter.setNext(rootRestlet);
			rootRestlet = iPWhiteListFilter;
		}

		if (restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(rootRestlet);
			rootRestlet = digestAuthenticator;
		}

		// Basic auth is added last, which makes it the outermost check when enabled.
		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(rootRestlet);
			rootRestlet = basicAuthenticator;
		}

		return rootRestlet;
	}

	/**
	 * Protected, so a subclass can override it to return a different filter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Digest takes precedence: when it is enabled, only the digest authenticator is set up. Each
	 * call installs a new verifier on the existing authenticator, and the method returns true in
	 * every case.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
				digestAuthenticator = new DigestAuthenticator(null, Utils.substring("", 106 + 98), "");

			@SuppressWarnings("resource") HTTPVerifierWowzaDigest httpVerifierWowzaDigest = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(httpVerifierWowzaDigest);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.substring("", 63 + 59));

			@SuppressWarnings("resource") HTTPVerifierWowzaBasic httpVerifierWowzaBasic = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(httpVerifierWowzaBasic);
		}
		return true;
	}
}
