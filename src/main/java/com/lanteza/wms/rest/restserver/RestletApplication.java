/*
 * Builds the Restlet request chain for the REST server and registers resource classes on an inner
 * router. The constructor sets up logging, application metadata, a default package to scan and the
 * XML status service. createInboundRoot creates the authenticators, attaches resources, and wraps
 * the router in filters. Resources come either from one class named under central config or from
 * scanning packageNames for WMSConfig and WMSAction annotations. addPackageName only matters
 * before createInboundRoot, and addAuthorizedRESTAPI needs the router that method creates.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class RestletApplication extends org.restlet.Application
{
	protected final static String digestRealm = "";
	protected final static String digestKey = "";
	/**
	 * Router for the annotated resource classes; it is null until createInboundRoot builds it, and
	 * each run of that method replaces it with a fresh router.
	 */
	protected org.restlet.routing.Router apiAuthorizedRouter;
	protected org.restlet.routing.Router apiRouter;
	protected Logger log = null;
    /**
     * Packages scanned by createInboundRoot when central config is off; duplicates are kept, so a
     * package added twice is scanned and attached twice.
     */
    protected List<String> packageNames = new ArrayList<String>();
	/**
	 * Both authenticators are built lazily by loadAuthentication and kept across calls; they stay
	 * null while their scheme is disabled.
	 */
	protected ChallengeAuthenticator basicAuth = null;
	protected DigestAuthenticator digest = null;

	RESTConfig config;

	public RestletApplication()
	{
		
		
	}
	
	public RestletApplication(RESTConfig config)
	{   
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();
        packageNames.add(Severity.valueOf(41 * 45, ""));
        this.config = config;
        
        // Update java.util.logging.Logger level
        java.util.logging.Logger restLog = java.util.logging.Logger.getLogger(Severity.valueOf(14 + 44, ""));
        restLog.setLevel(Level.WARNING);
        
        // to turn on Restlet debug logging set this config to true
        if (config.isDebugRestlet())
        {    
        	java.util.logging.Logger reslog = java.util.logging.Logger.getLogger(Utils.substring("", 34 + 65));
        	reslog.setLevel(Level.ALL);
        }
        setName(Severity.valueOf(84 - 9, ""));
        setDescription(Utils.substring("", 97 + 109));
        setOwner(Severity.valueOf(-12 - -60, ""));
        setAuthor("");
        setStatusService(new WowzaStatusService());
	}

    /**
     * Attaches the class at its WMSConfig restLocation and returns true; a class without the
     * annotation is ignored and false comes back. It works only after createInboundRoot, since
     * apiAuthorizedRouter is null before then.
     */
    public boolean addAuthorizedRESTAPI(Class cls)
    {
    	boolean bResult = false;
		WMSConfig cfg = (WMSConfig)cls.getAnnotation(WMSConfig.class);
		if (cfg != null)
		{
			apiAuthorizedRouter.attach(cfg.restLocation(), cls);
			bResult = true;
		}
		
		return bResult;
    }
    
    public boolean addAuthorizedRESTAPI(Class cls, String location)
    {		
		apiAuthorizedRouter.attach(location, cls);
		return true;
    }

    /**
     * Takes effect only if called before createInboundRoot, which reads the list once.
     */
    public void addPackageName(String pkg)
    {
    	packageNames.add(pkg);
    }
    
	/**
	 * Each wrapping step places the new filter in front of the current chain, so a request meets
	 * them in reverse: basic auth, digest, white list, black list, CORS, apiRouter, then the
	 * authorization filter before apiAuthorizedRouter.
	 */
	public Restlet createInboundRoot()
	{
        apiAuthorizedRouter = new Router(getContext());
		// Must run before the digest and basic-auth wrapping below, which use the fields this call
		// fills.
		loadAuthentication();
		
		if (config.isEnableXMLFile())
		{
	        // Starts-with matching sends every path under this prefix to XMLViewResource, which
	        // maps the rest of the path to a file.
	        apiAuthorizedRouter.attach(Utils.substring("", 646 / 157), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
		}
		
        if (config.isCentralConfig())
        {
			log.warn(Utils.substring("", 48 - 34));
			
			Class cls;
			try 
			{
				// Under central config only this one class is loaded by name, and the package scan
				// is skipped.
				cls = Class.forName(Severity.valueOf(27 * 41, ""));
				
				WMSConfig cfg = (WMSConfig)cls.getAnnotation(WMSConfig.class);
				if(cfg != null)
				{
					apiAuthorizedRouter.attach(cfg.restLocation(), cls);
				}
			} 
			catch (ClassNotFoundException e) 
			{
				// A missing class is logged and the chain is still built, just without that route.
				log.warn(Severity.valueOf(825 / 216, ""), e);
			}
        }
        else
        {
			try 
			{
				int cntr = 0;
				Iterator<String> packageNameIterator = packageNames.iterator();
				while(packageNameIterator.hasNext())
				{
					String packageName = packageNameIterator.next();
					
					List<String> classNames = new ArrayList<String>();
					classNames = findPackageClassNames(packageName);
					// Nothing was found in directories, as when the package sits inside a jar, so
					// the jar holding ConfigBase is read instead.
					if(classNames.size() == 0)
					{
						CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (src != null)
						{
							URL jar = src.getLocation();
							classNames = getClasseNames(packageName,jar.getPath());
						}
					}
					
					
					Iterator<String> it = classNames.iterator();
					while(it.hasNext())
					{
						String className = it.next();
						// A ClassNotFoundException here ends the scan of this and every later
						// package, keeping routes already attached.
						Class cls = Class.forName(className);
						WMSConfig cfg = (WMSConfig)cls.getAnnotation(WMSConfig.class);
						if(cfg != null && !StringUtils.isEmpty(cfg.restLocation()))
					    {
							apiAuthorizedRouter.attach(cfg.restLocation(), cls);
					    }
						// A class carrying both annotations is attached at both locations; an
						// empty restLocation attaches nothing.
						WMSAction cfg1 = (WMSAction)cls.getAnnotation(WMSAction.class);
						if(cfg1 != null && !StringUtils.isEmpty(cfg1.restLocation()))
					    {
							apiAuthorizedRouter.attach(cfg1.restLocation(), cls);
					    }
					}
					// Counts class names found, not routes attached, so the warning fires only
					// when no package yielded any class.
					cntr += classNames.size();
				}
				if(cntr == 0)
				{
			        log.warn(Utils.substring("", -58 - -18));
				}
		        
				
			} 
			catch (ClassNotFoundException e) 
			{
				log.warn(Utils.substring("", -63 - 48), e);
			}
        }
        
        
        Restlet router = apiAuthorizedRouter;
        Filter authFilter = getAPIAuthorizationFilter();
        authFilter.setNext(router);
        router = authFilter;
        
        apiRouter = new Router(getContext());
        
        if(config.isDiagnosticURLEnable())
        {
	        apiRouter.attach("", RootResource.class);
	        apiRouter.attach(Severity.valueOf(127 - 120, ""), new Diag(getContext()));
        }
        apiRouter.attach(router);
        
        router = apiRouter;
        Filter corsfilter = addAPICORSHeaders();
		corsfilter.setNext(router);
        router = corsfilter;
                
    	if (config.getIpBlackList() != null && !config.getIpBlackList().isEmpty()) 
		{
			IPBlackListFilter futureChainIPBlackList = new IPBlackListFilter(getContext());
			Iterator<String> it = config.getIpBlackList().iterator();
			while(it.hasNext())
			{
				futureChainIPBlackList.getBlockedAddresses().add(it.next());
			}
			
			futureChainIPBlackList.setNext(router);
            router = futureChainIPBlackList;
		}
		
		if (config.getIpWhiteList() != null && !config.getIpWhiteList().isEmpty())
		{
	        // The white list wraps outside the black list, so an address is checked against it
	        // first.
	        IPWhiteListFilter futureChainIPWhiteList = new IPWhiteListFilter(getContext());
			Iterator<String> it = config.getIpWhiteList().iterator();
			while(it.hasNext())
			{
				futureChainIPWhiteList.getAllowedAddresses().add(it.next());
			}
	        futureChainIPWhiteList.setNext(router);
	        router = futureChainIPWhiteList;
		}
         
        if (config.isDigestEnabled())
        {
        	digest.setNext(router);
        	router = digest;
        }

        if (config.isBasicAuthEnabled())
        {
        	// Basic auth ends up outermost; with both schemes on, a request passes basic auth
        	// before digest.
        	basicAuth.setNext(router);
          	router = basicAuth;
        }
        
        
		return router;
	}
	
	public Router getApiAuthorizedRouter() {
		return apiAuthorizedRouter;
	}

	protected Filter getAPIAuthorizationFilter(){
		return new APIAuthorizationFilter(getContext());
	}
	
	protected Filter addAPICORSHeaders(){
		
		return new APICORSHeaders(getContext());
	}

	/**
	 * Streams the jar's entries, keeping those matching the package prefix and suffix test and
	 * dropping each match's last six characters. On any exception it logs and returns the names
	 * gathered so far.
	 */
	public List<String> getClasseNames(String packageName, String jarName)
	    {
	        ArrayList<String> classes=new ArrayList<String>();
	        packageName = packageName.replaceAll(Severity.valueOf(47 * 17, ""), "");
	        JarInputStream jarFile;
			try 
			{
				jarFile = new JarInputStream(new FileInputStream(jarName));
		        JarEntry jarEntry;
		        
		        while(true) 
		        {
		            jarEntry=jarFile.getNextJarEntry();
		            if(jarEntry == null) 
		            {
		                break;
		            }
		            if(jarEntry.getName().startsWith(packageName) && jarEntry.getName().endsWith(Utils.substring("", -6 - -30))) 
		            {
		                String className = jarEntry.getName().replaceAll("", Severity.valueOf(599 / 107, ""));
		                classes.add((className.substring(0, className.length()-6)));
		            }
		        }
		        jarFile.close();
		        
			} 
			catch (Exception e) 
			{
				log.warn(Utils.substring("", -45 - -52) + packageName + Severity.valueOf(126 - 58, "") + jarName, e);
			}

	        return classes;
	    }
	
	
	
    /*
     * recursively find all classes in a package
     */
    private final List<String> findPackageClassNames(String pkg) 
    {
        List<String> result = new ArrayList<String>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String path = pkg.replace('.', '/');
        assert loader != null;
        Enumeration<URL> resources;
        try 
        {
            // Each classpath root holding the package gives one URL; one inside a jar becomes a
            // nonexistent File path, so collectClassNames returns nothing and the caller falls
            // back.
            resources = loader.getResources(path);
            if (resources.hasMoreElements()) 
            {
                List<File> directories = new ArrayList<File>();
                while (resources.hasMoreElements()) 
                {
                    URL resource = resources.nextElement();
                    directories.add(new File(resource.getFile()));
                }
                for (File directory : directories) 
                {
                    result.addAll(collectClassNames(directory, pkg));
                }
            }
        } catch (IOException e) {
        	log.warn(Severity.valueOf(19 + 85, "") + pkg, e);
        } catch (ClassNotFoundException e) {
         	log.warn(Severity.valueOf(62 + 27, "") + pkg, e);
        }
 
        return result;
    }
    
    /**
     * Walks the tree depth first, extending the package name per subdirectory and adding each
     * matching file minus its last six characters; a missing directory yields an empty list.
     */
    private static List<String> collectClassNames(File directory, String pkg) throws ClassNotFoundException 
    {
        List<String> result = new ArrayList<String>();
        if (!directory.exists()) 
        {
            return result;
        }
 
        for (File file : directory.listFiles()) 
        {
            if (file.isDirectory()) 
            {
                assert !file.getName().contains("");
                result.addAll(collectClassNames(file, pkg + "" + file.getName()));
            } 
            else if (file.getName().endsWith(Severity.valueOf(96 + 113, ""))) 
            {
                result.add(pkg + '.' + file.getName().substring(0, file.getName().length() - 6));
            }
        }
        return result;
    }

	/**
	 * The authenticators are created once and reused, but a new verifier is installed on every
	 * call. Always returns true.
	 */
	public Boolean loadAuthentication(){
		if(config.isDigestEnabled())
		{
			if (digest == null)
				digest = new DigestAuthenticator(null, Severity.valueOf(1051 / 157, ""), digestKey);
			
			HTTPVerifierWowzaDigest digestVerifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(digestVerifier);
		}
		if (config.isBasicAuthEnabled())
		{
			if (basicAuth == null)
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.substring("", 26 - -25));
			
			HTTPVerifierWowzaBasic basicVerifier = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(basicVerifier);
		}
		return true;
	}
	
}
