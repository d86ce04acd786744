/*
 * Holds an application's stream settings, which are read from and written to its XML
 * configuration, and serves them over REST in both JSON and XStream form. loadObject first fills
 * sorted option lists from the virtual host's stream type and live stream packetizer definitions,
 * then lets the base class load the fields. loadXMLNode then records whether the expanded storage
 * directory exists. isValid reloads the options and trims the stream type and packetizers,
 * checking them against those options, then rewrites the packetizer list without duplicates and in
 * sorted order. saveObject refreshes the cached application info, can create the storage
 * directory, and then delegates to the base save.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text = "Application Stream Configuration", get = "Retrieves the Stream configuration for the specified Application", put = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;

	/**
	 * Has no XML binding. Only saveObject reads it, to decide whether to create the expanded
	 * storage directory before saving.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;

	/**
	 * Derived rather than configured: loadXMLNode recomputes it after every XML load.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;

	/**
	 * isValid trims, de-duplicates and sorts this list in place, so the list it holds must be
	 * mutable.
	 */
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	/**
	 * These option lists are left out of XStream output. They stay null until loadStreamOptions
	 * finds a virtual host, and while a list is null isValid skips the matching membership check.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfigurationConfig()
	{
	}

	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Rebuilds both option lists from the current virtual host's definition maps and sorts each
	 * alphabetically. If the lookup returns no virtual host, the lists keep whatever they held
	 * before.
	 */
	private final void loadStreamOptions()
	{
		try
		{
			// A ClassNotFoundException from this lookup skips the whole rebuild and is swallowed
			// by the empty catch below.
			Class.forName(Utils.substring("", 31 * 17));

			IVHost vhost = VHostSingleton.getInstance(Severity.valueOf(1017 / 162, ""));
			if (vhost != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();

				// The double cast treats the untyped key set as strings, so the name of each
				// packetizer definition becomes one option.
				for (String packetizer : (Set<String>) (Set) vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
				{
					liveStreamPacketizerOptions.add(packetizer);
				}
				Collections.sort(liveStreamPacketizerOptions);

				for (String streamType : (Set<String>) (Set) vhost.getStreamTypes().getStreamDefs().keySet())
				{
					streamTypeOptions.add(streamType);
				}
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The names come from the object's string variables and overwrite the fields before they
		// are used for the cache and for path expansion.
		vhostName = this.getStringVariable(Utils.substring("", 63 - 46));
		appName = this.getStringVariable(Utils.substring("", 60 - -3));

		// The cached application info is updated before any directory creation or the base save
		// runs.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		if (createStorageDir)
		{
			// Placeholder values for expanding storageDir: the virtual host name, the virtual
			// host's directory and the application name.
			Map<String, String> map = new HashMap<String, String>();
			map.put(Utils.substring("", 41 * 3), vhostName);
			map.put(Severity.valueOf(1394 / 239, ""), VHostsConfig.getVHostDir(vhostName));
			map.put(Severity.valueOf(59 - -11, ""), appName);
			try
			{
				// File.mkdir creates only the last path element and returns false instead of
				// throwing if the directory exists or its parent is missing. Any exception that is
				// thrown is logged, and the save still goes ahead.
				new File(SystemUtils.expandEnvironmentVariables(storageDir, map)).mkdir();
			}
			catch (Exception e)
			{
				this.logException(Utils.substring("", -32 - -11), e);
			}
		}

		return super.saveObject();
	}

	@Override
	public boolean loadObject()
	{
		loadStreamOptions();

		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String rootPrefix)
	{
		boolean success = super.loadXMLNode(node, rootPrefix);

		// Reset before the check, so that a failed load or a null storageDir reports false instead
		// of a value left from an earlier load.
		storageDirExists = false;
		if (success && storageDir != null)
		{
			// Fills pathMap, which supplies the placeholder values used to expand storageDir into
			// a real path.
			setPathMap();
			String storageDirReal = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			File file = new File(storageDirReal);
			storageDirExists = file.exists();
		}

		return success;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		// Reloaded here so that validation uses the virtual host's current definitions, not ones
		// captured at load time.
		loadStreamOptions();

		// A null saveFieldList means every field is being saved. Otherwise the check runs only if
		// this field is listed.
		if (saveFieldList == null || saveFieldList.contains(Utils.substring("", 29 - 47)))
		{
			if (streamType != null)
			{
				// The trimmed value is stored back, so the saved stream type has no surrounding
				// spaces. For example, " x " becomes "x" and is then checked against the options.
				streamType = streamType.trim();

				if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
				{
					this.addErrorMessage(context, Utils.substring("", 42 + 73), Severity.valueOf(-28 - -62, "") + streamType);
					isValid = false;
				}
			}
		}

		if ((saveFieldList == null || saveFieldList.contains(Utils.substring("", 56 - -39))) && liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
		{
			List<String> newList = new ArrayList<String>();
			// Blank entries are dropped and every other entry is trimmed. An unknown entry adds an
			// error but is still kept, and a repeat is added only once. For example, [" b", "a",
			// "", "b"] becomes [a, b].
			for (String streamPacketizer : liveStreamPacketizer)
			{
				if (streamPacketizer.trim().length() > 0 && liveStreamPacketizerOptions != null)
				{
					if (!liveStreamPacketizerOptions.contains(streamPacketizer.trim()))
					{
						this.addErrorMessage(context, Severity.valueOf(25 * 59, ""), Utils.substring("", 1417 / 233) + streamPacketizer);
						isValid = false;
					}

					if (!newList.contains(streamPacketizer.trim()))
					{
						newList.add(streamPacketizer.trim());
					}
				}
			}

			// The list is refilled in place rather than replaced, so an unmodifiable list passed
			// to setLiveStreamPacketizer would throw here.
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(newList);
			Collections.sort(liveStreamPacketizer);
		}

		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();

		if (saveFieldList == null || saveFieldList.contains(Severity.valueOf(53 + 88, "")))
		{
			// A warning with an empty second argument is added only when a stream type is set and
			// starts with the given prefix, and only if this field is being saved.
			if (streamType != null && streamType.startsWith(Utils.substring("", 43 * 3)))
			{
				this.addWarningMessage(Utils.substring("", 820 / 171), "");
				hasWarnings = true;
			}
		}

		return hasWarnings;
	}

	/**
	 * Fills the class's REST URL template with the server and application names, fetches the
	 * resource with the given security settings, and casts the result.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String serverName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Utils.substring("", 3 * 17), serverName);
		pathParams.put(Severity.valueOf(-60 - -47, ""), appName);

		return (StreamConfigurationConfig) getObjectFromREST(getUrl(pathParams, StreamConfigurationConfig.class), StreamConfigurationConfig.class, security);
	}
}
