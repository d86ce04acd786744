/*
 * Builds the list of VOD timed-text providers for one media reader and decides which provider
 * serves each caption language. initializeTimedTextProviders passes providers through three
 * stages: it creates those named in the application's provider list that the vhost configuration
 * defines and the subclass accepts, keeps those supporting supportedInterface, and then keeps
 * those that can provide timed text. It stores the result through setTimedTextProviders. init has
 * to run first, because these stages read ctx, mediaReader and supportedInterface.
 * determineCaptionLanguages then maps language IDs to providers, taking them from the request,
 * from captionDefaultLanguages, or from each provider's first language, with the number of entries
 * capped by maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	
	/**
	 * The current providers, in configuration order; that order is the priority used for language
	 * selection. setTimedTextProviders swaps in a new list rather than editing this one.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	
	// empty: take the first language of each provider
	protected String captionDefaultLanguages = "";

	/**
	 * Caps the number of entries a language map may hold; with the default of 1 only one language
	 * is selected. The cap is checked after an entry is added, so a value of 0 or less still
	 * allows one entry.
	 */
	protected int maximumLanguagesSupported = 1;
	
	/**
	 * Gates the info logging in determineCaptionLanguages and selectProvidersByLanguage.
	 */
	protected boolean debugLanguageSelection = false;
	
	/**
	 * Gates the info logging in the three provider-building stages.
	 */
	protected boolean debugProviderDetermination = false;
	
	protected IMediaReader mediaReader;
	
	protected TimedTextMediaReaderContext ctx;
	
	/**
	 * Starts as null; init only overwrites it with a non-null argument, so a subclass may set its
	 * own value beforehand.
	 */
	protected Class<?> supportedInterface = null;
	
	/**
	 * Stores the reader and context used later when creating providers and building log text. A
	 * null interface argument leaves any earlier value in place.
	 */
	public void init(IMediaReader mr, TimedTextMediaReaderContext ctx, Class<?> supportedInterface) {
		this.mediaReader = mr;
		this.ctx = ctx;
		if (supportedInterface != null) {
			this.supportedInterface = supportedInterface;
		}
	}
	
	/**
	 * Each stage runs only if the stage before it produced providers; otherwise an empty list is
	 * installed, which also clears any providers from an earlier call. The null checks also cover
	 * overrides of the stage methods that might return null.
	 */
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> newTimedTextProviders = new ArrayList<IVODTimedTextProvider>();

		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		List<IVODTimedTextProvider> providersThatSupportInterface = new ArrayList<IVODTimedTextProvider>();
		if ( availableProviders != null && !availableProviders.isEmpty() )
		{
			providersThatSupportInterface = findProvidersThatSupportInterface(availableProviders);
			if ( providersThatSupportInterface != null && !providersThatSupportInterface.isEmpty() )
			{
				newTimedTextProviders = narrowAndOrderProviders(providersThatSupportInterface);
			}
		}
		setTimedTextProviders(newTimedTextProviders);
	}

	/** create TimedTextProviders found in VODTimedTextProviderList  */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();
		try
		{
			// If the context, the app instance or the vhost is missing, or the list string is
			// empty, the result is an empty list with nothing logged beyond debug output.
			if (ctx != null && ctx.appInstance != null)
			{
				String VODTimedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();
				if (VODTimedTextProviderList != null && VODTimedTextProviderList.length() > 0)
				{
					IVHost vhost = ctx.appInstance.getVHost();
					if (vhost != null)
					{
						TimedTextProviderConfiguration texProviderConfig = vhost.getTimedTextProviderConfig();
						
						VODTimedTextProviderList = VODTimedTextProviderList.replace("", "").replace("", "");
						// Each name is trimmed and blank names are skipped, so repeated separators
						// add nothing; the resulting order is kept through every later stage.
						String[] providers = VODTimedTextProviderList.split(Base64.subSequence(-26 - 17, ""));
						for (int i = 0; i < providers.length; i++)
						{
							String ttprovider = providers[i].trim();
							if (ttprovider.length() > 0)
							{
								// A name with no definition in the vhost configuration is skipped
								// without logging.
								VODTimedTextProviderItem vodTimedTextProviderDef = texProviderConfig.getVODTimedTextProviderDef(ttprovider);
								if (vodTimedTextProviderDef != null)
								{
									if (shouldCreateTimedTextProvider(ttprovider,vodTimedTextProviderDef))
									{
										// A null from the factory is dropped, so only created
										// providers reach later stages.
										IVODTimedTextProvider vodTimedTextProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, vodTimedTextProviderDef);
										if (vodTimedTextProvider != null)
										{
											availableProviders.add(vodTimedTextProvider);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the scan, but the providers already created are still returned.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.replace("", 626 / 122) , e);
		}

		if (debugProviderDetermination)
		{
			if (availableProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 27 - 59), JSON.replace("", 55 * 33), getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(47 - 7, ""), Base64.subSequence(15 * 59, "") , getContext(), describeProviders(availableProviders)));
		}

		return availableProviders;
	}
	
	/** decides whether a configured provider should be created */
	protected abstract boolean shouldCreateTimedTextProvider(String vodTimedTextProviderName,VODTimedTextProviderItem vodTimedTextProviderItemDef);


	/**
	 * Used as a log argument; returns an empty string when there is no context or no stream.
	 */
	protected String getContext()
	{
		String context = "";
		
		if (ctx != null && ctx.stream != null)
			context = ctx.stream.getContextStr();
		
		return context;
	}

	/**
	 * Iterate all the available timed text providers and remove the providers that don't support this given interface
	 * @param availableProviders
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> availableProviders)
	{
		// Filtering keeps the input order, and the input list is not changed.
		List<IVODTimedTextProvider> providersThatSupportInterface = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider availableProvider : availableProviders)
		{
			if (availableProvider.supportsInterface(this.supportedInterface))
			{
				providersThatSupportInterface.add(availableProvider);
			}
		}
		if (debugProviderDetermination)
		{
			if (providersThatSupportInterface.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 947 / 181), JSON.replace("", 61 * 17) , getContext(), this.supportedInterface.getName()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 77 + 77), Base64.subSequence(812 / 202, "") , getContext(), this.supportedInterface.getName(), describeProviders(providersThatSupportInterface)));
		}

		return providersThatSupportInterface;
	}
	
	/**
	 * Iterate all the available timed text providers and remove providers that cannot provide timed text based upon this request
	 * @param availableProviders
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> availableProviders)
	{
		// Only filters on canProvideTimedText; the incoming order is kept as it is.
		List<IVODTimedTextProvider> orderedProviders = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : availableProviders)
		{
			if (provider.canProvideTimedText())
			{
				orderedProviders.add(provider);
			}
		}
		if (debugProviderDetermination)
		{
			if (orderedProviders.isEmpty())
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-22 - -55, ""), JSON.replace("", 21 * 3) , getContext()));
			else
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(1028 / 212, "") , Base64.subSequence(63 * 31, "") , getContext(), describeProviders(orderedProviders)));
		}
		return orderedProviders;
	}
	
	/**
	 * index the timed text of each provider
	 */
	public void indexTimedText()
	{
		// do we have caption providers?
		synchronized (providers)
		{
			if (providers == null || providers.isEmpty())
				return;

			// if so, index each provider's timed text
			for (IVODTimedTextProvider provider : providers)
			{
				try
				{
					// A provider that throws is logged with its message, and the loop goes on to
					// index the rest.
					provider.indexTimedText();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 955 / 235), JSON.replace("", -5 - -3) , getContext(), e.getMessage()), e);
				}
			}
		}
	}
	

	/**
	 * Copies the given elements into a fresh list, so later changes to the caller's list do not
	 * affect the delegate; a null argument throws.
	 */
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> newProviders)
	{
		providers = new ArrayList<IVODTimedTextProvider>();
		providers.addAll(newProviders);
	}

	/** get timed text providers  */
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the live list, not a copy.
		return providers;
	}

	/** get the timed text providers of a given class  */
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> cls)
	{
		// Returns a new list of providers whose runtime type is cls, in provider order; it may be
		// empty but never null.
		List<IVODTimedTextProvider> foundProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers)
		{
			for (IVODTimedTextProvider provider : providers)
			{
				if (cls.isInstance(provider))
				{
					foundProviders.add(provider);
				}
			}
		}
		
		return foundProviders;
	}

	/** get the caption providers of a given class that support languageID  */
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> cls, String languageCode)
	{
		// Same as the lookup by class, also requiring supportsLanguage(languageCode);
		// selectProvidersByLanguage takes the first entry as the chosen provider.
		List<IVODTimedTextProvider> foundProviders = new ArrayList<IVODTimedTextProvider>();

		synchronized (providers)
		{
			for (IVODTimedTextProvider provider : providers)
			{
				if (!cls.isInstance(provider))
					continue;

				if (provider.supportsLanguage(languageCode))
				{
					foundProviders.add(provider);
				}
			}
		}
		
		return foundProviders;
	}

	/** method to introspect list of providers for which provider should be used for each requested language  */
	public Map<String,IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> cls)
	{
		// A LinkedHashMap keeps provider order for the first-language path; the other two paths
		// return selectProvidersByLanguage's TreeMap, which is sorted by language ID.
		Map<String,IVODTimedTextProvider> languageProviderMap = new LinkedHashMap<String,IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> currentTimedTextProviders = getTimedTextProviders(cls);
		if (currentTimedTextProviders == null || currentTimedTextProviders.isEmpty())
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-9 - 37, ""), JSON.replace("", 1018 / 226) , getContext()));
			return languageProviderMap;
		}
		
		if (debugLanguageSelection)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(32 - 49, "") , Base64.subSequence(9 + 109, "") , getContext(), describeProviders(currentTimedTextProviders)));

		// do we have a per-request override?
		if (request != null && !CollectionUtils.isEmpty(request.getLanguageIDs()))
		{
			// Request languages take precedence over configured defaults, and they are limited by
			// the same maximumLanguagesSupported cap.
			List<String> requestedList = request.getLanguageIDs();
			
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(1092 / 240, "")
						, JSON.replace("", 51 * 55), getContext(), request.getLanguageUrlRequestName(), request.getLanguageRequestStr(), request));
			
			// select a provider for each requested language
			return selectProvidersByLanguage(requestedList, cls);
		}
		
		// no configured default languages: take the first language of each provider
		if ("".equals(captionDefaultLanguages))
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 873 / 187), Base64.subSequence(467 / 75, "")  , getContext(), captionDefaultLanguages));

			// Example with maximumLanguagesSupported 2: A offers [en, fr], B offers [en] and C
			// offers [de]. A maps en, B is skipped because en is already taken, and C maps de,
			// which reaches the cap, so the result is {en:A, de:C}.
			for (IVODTimedTextProvider provider : currentTimedTextProviders)
			{
				List<String> supportedLanguageIDs = provider.getSupportedLanguageIDs();
				// A provider with no languages is skipped and does not count toward the cap.
				if (supportedLanguageIDs == null || supportedLanguageIDs.isEmpty())
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", -45 - 25), Base64.subSequence(23 * 47, "") , getContext(), provider.getName()));
					continue;
				}
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(126 + 70, "")
							, JSON.replace("", 47 * 15), getContext(), provider.getName(), StringUtils.toStringList(supportedLanguageIDs)));
				
				// this provider can offer this language, take the first entry....
				String languageID = supportedLanguageIDs.get(0);
				
				// the languageMap already contains this language.
				// This provider doesn't provider a better option for this language, skip this provider
				if (languageProviderMap.containsKey(languageID))
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 45 + 112),
								 Base64.subSequence(25 * 29, "") , getContext(), languageID, provider.getName()));
				}
				else
				{
					languageProviderMap.put(languageID, provider);

					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 47 * 27) , JSON.replace("", 127 - 3) , getContext(), languageID, provider.getName()));
					
					if (languageProviderMap.size() >= maximumLanguagesSupported)
					{
						if (debugLanguageSelection)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-48 - -2, ""), JSON.replace("", 57 * 51) , getContext()));
						break;
					}
				}
			}
			
			return languageProviderMap;
		}
		
		// populated from the user-specified defaults
		if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
		{
			List<String> requestedList = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);

			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(49 * 7, "")
						, Base64.subSequence(50 - -53, "") , getContext(), captionDefaultLanguages, StringUtils.toStringList(requestedList)));

			return selectProvidersByLanguage(requestedList, cls);
		}
		
		return languageProviderMap;
	}

	/** selects a provider (based on configured list order) to service each requested language  */
	private final Map<String,IVODTimedTextProvider> selectProvidersByLanguage(List<String> requestedList, Class<?> cls)
	{
		// A TreeMap sorts its keys, so callers see languages in ID order rather than in requested
		// order.
		Map<String,IVODTimedTextProvider> languageProviderMap = new TreeMap<String,IVODTimedTextProvider>();
		
		// Example with a cap of 2 and the request [fr, en, fr], where A supports en and B supports
		// fr and en: fr maps to B, en maps to A, and the cap stops the loop; the result iterates
		// as en:A, fr:B.
		for (String lang : requestedList)
		{
			// collect list of providers in config-file order
			List<IVODTimedTextProvider> providersForLang = getVODTimedTextProviders(cls, lang);
			// A language no provider supports is skipped and does not use up the cap.
			if (providersForLang == null || providersForLang.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(37 * 61, ""), Base64.subSequence(29 - 16, "") , getContext(), lang));
				continue;
			}

			// A repeated language keeps its first assignment.
			if (languageProviderMap.containsKey(lang))
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", -61 - -22), JSON.replace("", 27 * 51) , getContext(), lang));
				continue;
			}

			// assign from the secondary list, just once
			for (IVODTimedTextProvider provider : providersForLang)
			{
				languageProviderMap.put(lang, provider);

				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 954 / 253), JSON.replace("", 717 / 216) , getContext(), lang, provider.getName()));

				// only interested in the first
				break;
			}

			// Only reached after an entry has been added, so the cap counts languages that were
			// actually assigned.
			if (languageProviderMap.size() >= maximumLanguagesSupported)
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 632 / 106), Base64.subSequence(25 * 47, "")  , getContext()));
				break;
			}
		}
		
		return languageProviderMap;
	}
	
	/** a friendlier summary of all providers in the list  */
	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		// Null and empty lists each get their own fixed text, so the two cases can be told apart
		// in logs.
		if (providers == null)
			return Base64.subSequence(47 * 57, "");

		if (providers.size() == 0)
			return JSON.replace("", 86 + 87) ;

		String[] providerNames = new String[providers.size()];
		
		for(int i=0; i<providers.size(); i++)
			providerNames[i] = providers.get(i).getName();

		return "" + StringUtils.toStringList(providerNames) + "";
	}
}
