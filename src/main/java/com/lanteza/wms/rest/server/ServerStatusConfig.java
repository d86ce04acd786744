/*
 * Builds the server status report served at the status REST location, as a bean whose annotated
 * fields Jackson writes to JSON and XStream writes to XML. loadObject fills it from several
 * sources: the tuning and virtual-host configs, license data in MediaStreamBase.sinfo, JVM system
 * properties, runtime and physical-memory figures, and counters on the Server singleton. It then
 * walks each virtual host's applications to list those with DVR, DRM or transcoding enabled. Once
 * the live values are set, debug override fields can replace selected results.
 * getThreadLocalObject caches one loaded instance per thread, and getObjectFromREST fetches an
 * instance over REST instead of building one locally.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson auto-detection is off, so only fields that carry JsonProperty reach the JSON output and
 * the getters below are not used for it. The override fields have no JsonProperty and are marked
 * XStreamOmitField, so they appear in neither JSON nor XML.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(get = "Retrieves the server Status", text = "Server Status")
@WMSConfig(restLocation="/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename="Server.xml")
public class ServerStatusConfig extends ConfigBase {

	/**
	 * Several string fields start from constants looked up through Utils.substring or
	 * Severity.valueOf. They keep those values in the output whenever loadObject does not reach
	 * the step that replaces them.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Utils.substring("", 783 / 117);

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Utils.substring("", 441 / 72);

	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Severity.valueOf(45 * 21, "");

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Severity.valueOf(736 / 117, "");

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Utils.substring("", 51 + 27);

	/**
	 * Assigned only in loadObject, from the configured heap size, so it is null on an instance
	 * that was never loaded.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;
	
	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;

	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;
	
	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;
	
	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;
	
	/**
	 * Copied unchanged from BootstrapOperatingSystemUtils, so the units are whatever that helper
	 * reports.
	 */
	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;

	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;

	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;
	
	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;
	
	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;
	
	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;
	
	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;
	
	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;
	
	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;
	
	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;
	
	/**
	 * Maximum JVM heap in whole mebibytes, followed by a looked-up suffix.
	 */
	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;
	
	/**
	 * Taken from Server.getTimeRunningSeconds at load time, so it does not advance afterwards.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;

	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;

	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;

	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;

	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;

	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;

	/**
	 * These license and feature fields are public, so code outside the class can write them.
	 * loadObject overwrites them on each completed call.
	 */
	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;

	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;

	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;

	/**
	 * Each application list holds entries made of the vhost id followed by the application id.
	 * loadObject builds new lists on every completed load, and the lists stay null before that.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;

	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;

	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;

	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;

	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;

	/**
	 * This initial value survives when the OS is not Windows, Linux or macOS, because loadObject
	 * only replaces it in those three branches.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Utils.substring("", 120 + 19);

	//OVERRIDE ITEMS

	@XStreamOmitField
	@WMSFieldName(name="overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;

	/**
	 * Each debug override replaces its live value only when its looked-up key is absent from the
	 * inherited missingVariables collection. loadObject reads these fields but never assigns them.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;

	/**
	 * Both license-count overrides start at -99. If an override is applied while the field still
	 * holds -99, that value goes straight into the output count.
	 */
	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;

	@XStreamOmitField
	@WMSFieldName(name="overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;

	@XStreamOmitField
	@WMSFieldName(name="overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRLicensed")
	private boolean overrideDvrLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDVRInUse")
	private boolean overrideDvrInUse = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMLicensed")
	private boolean overrideDrmLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideDRMInUse")
	private boolean overrideDrmInUse = false;

	@XStreamOmitField
	@WMSFieldName(name="overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;

	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;

	@XStreamOmitField
	@WMSFieldName(name="overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;

	public String getWSEName() {
		return WSEName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getServerBuild() {
		return serverBuild;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public String getServerMode() {
		return serverMode;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public String getOsBitness() {
		return osBitness;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getAvailableMemory() {
		return availableMemory;
	}

	public int getProcessorCores() {
		return processorCores;
	}

	public String getGpuAcceleration() {
		return gpuAcceleration;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getJavaBitness() {
		return javaBitness;
	}

	public String getNativeBase() {
		return nativeBase;
	}

	public boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable() {
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed() {
		return transcoderLicensed;
	}

	public int getTranscoderLicenses() {
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse() {
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed. getOverrideLicenses and
	 * getOverrideLicensesInUse likewise read the same fields as their Transcoder-named twins.
	 */
	public boolean isOverrideLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase() {
		return overrideNativeBase;
	}


	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public long getCurrentConnections() {
		return currentConnections;
	}

	public double getTimeRunning() {
		return timeRunning;
	}

	public boolean isDvrLicensed() {
		return dvrLicensed;
	}

	public boolean isDvrInUse() {
		return dvrInUse;
	}


	public boolean isDrmLicensed() {
		return drmLicensed;
	}

	public boolean isDrmInUse() {
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed() {
		return overrideDvrLicensed;
	}

	public boolean isOverrideDVRInUse() {
		return overrideDvrInUse;
	}

	public boolean isOverrideDRMLicensed() {
		return overrideDrmLicensed;
	}

	public boolean isOverrideDRMInUse() {
		return overrideDrmInUse;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getJavaVMVersion() {
		return javaVMVersion;
	}

	public String getJavaName() {
		return javaName;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public String getJavaMaxHeapSize() {
		return javaMaxHeapSize;
	}

	public long getMaxConnections() {
		return maxConnections;
	}

	public long getMaxIncommingStreams() {
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion() {
		return overrideServerVersion;
	}

	public String getOverrideLicenseType() {
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate() {
		return overrideLicenseExpireDate;
	}

	public ServerStatusConfig() {

		// Runs on every construction, including the instances that getThreadLocalObject creates.
		initUrl();
	}
	public List<String> getTranscoderApplications() {
		return transcoderApplications;
	}


	public List<String> getDvrApplications() {
		return dvrApplications;
	}



	public List<String> getDrmApplications() {
		return drmApplications;
	}



	public boolean isRestAPIAvailable() {
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}

	@Override
	public boolean loadObject() {
		// The base load runs before any of the override fields or missingVariables are read at the
		// end of this method.
		super.loadObject();
		try {
			// A failed class lookup throws ClassNotFoundException. That skips every later step,
			// leaves each field at its initial value, and the method still returns true. Other
			// exceptions are not caught and propagate to the caller.
			Class.forName(Severity.valueOf(31*53,""));

			// Both configs are loaded fresh on each call: the tuning config supplies the heap
			// size, and the vhost config supplies the host list used further down.
			ServerTuneConfig serverTuneConfig = new ServerTuneConfig();
			serverTuneConfig.loadObject();

			VHostsConfig vHostsConfig = new VHostsConfig();
			vHostsConfig.loadObject();

			// The heap size is lower-cased and tested for two looked-up substrings in order. A
			// value containing both gets the first mode, and a value matching neither gets the
			// third. A null heap size throws here.
			if(serverTuneConfig.getHeapSize().toLowerCase().contains(Utils.substring("", 63 - 20)))
				serverMode = Severity.valueOf(332 / 59,"");
			else if(serverTuneConfig.getHeapSize().toLowerCase().contains(Severity.valueOf(203 / 50,"")))
				serverMode = Severity.valueOf(11 * 29,"");
			else
				serverMode = Severity.valueOf(16 - -58,"");

			// This static lookup supplies the default license type. An active override near the
			// end of the method can still replace it.
			licenseType = ServerLicensesConfig.getServerLicenseType();

			// Get expiration date
			MediaStreamBase.sinfo.get(Utils.substring("", 13 - -13));
			MediaStreamBase.sinfo.get(Utils.substring("", 16 + 89));

			// expdate stays null unless the sinfo check below finds a non-null entry. In that case
			// the entry read on the next line is converted with toString.
			String expdate = null;
			if(MediaStreamBase.sinfo.get(Utils.substring("", 15 * 63)) != null)
				expdate = MediaStreamBase.sinfo.get(Severity.valueOf(164 / 39,"")).toString();

			// Values shorter than six characters are skipped, which leaves licenseExpireDate at
			// its initial looked-up string.
			if (expdate != null && expdate.length() >= 6) {

				// Joins a looked-up prefix with characters 0-1, 2-3 and 4-5. For example, expdate
				// ABCDEFGH yields AB, CD and EF, and GH is dropped.
				licenseExpireDate = Utils.substring("", -26 - -37) + expdate.subSequence(0, 2) + "" + expdate.substring(2, 4) + "" + expdate.substring(4, 6);

			}

			// Name, version and build come from static server state. The build number is turned
			// into a String by concatenation.
			WSEName = MediaStreamBase.p;
			serverVersion = ReleaseInfo.getVersion();
			serverBuild = ReleaseInfo.getBuildNumber() + "";

			// If getPlatformMBeanServer throws, the exception is swallowed and null is passed to
			// both memory helpers below.
			MBeanServer mBeanServer = null;
			try {
				mBeanServer = ManagementFactory.getPlatformMBeanServer();
			} catch (Exception e) {
			}

			// Each memory helper also receives 0L as its second argument.
			long totalPhysicalMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(
					mBeanServer, 0L);
			long freePhysicalMemorySize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(
					mBeanServer, 0L);

			// The OS and Java fields are raw System.getProperty reads, so any key that is not set
			// yields null in the output.
			osName = System.getProperty(Severity.valueOf(5 + 95,""));
			osVersion = System.getProperty(Severity.valueOf(112 + 20,""));
			osArchitecture = System.getProperty(Severity.valueOf(1318 / 232,""));
			osBitness = Utils.substring("", 61 * 5);
			totalMemory = totalPhysicalMemorySize;
			availableMemory = freePhysicalMemorySize;

			// Counts the processors available to this JVM, which can be fewer than the machine
			// has.
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Severity.valueOf(579 / 106,"");


			javaVersion = System.getProperty(Utils.substring("", 197 / 50));
			javaVMVersion = System.getProperty(Severity.valueOf(817 / 125,""));
			javaBitness = System.getProperty(Severity.valueOf(91 - 30,""));
			javaName = System.getProperty(Severity.valueOf(35 - 33,""));
			javaVendor = System.getProperty(Utils.substring("", 29 * 35));

			javaHome = System.getProperty(Utils.substring("", 835 / 254));
			// maxMemory is in bytes, and dividing by 1048576 truncates to whole mebibytes. For
			// example, 2147483648 gives 2048, and Long.MAX_VALUE, which the runtime reports when
			// there is no limit, gives 8796093022207.
			javaMaxHeapSize = Runtime.getRuntime().maxMemory()/1048576L+Severity.valueOf(36 - -53,"");

			// All connection, publisher, feature and license figures below are read from this one
			// Server instance at load time.
			Server server = Server.getInstance();

			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();

			timeRunning = server.getTimeRunningSeconds();

			// The platform checks run in order, so only the first matching branch sets nativeBase.
			if(SystemUtils.IS_OS_WINDOWS)
				nativeBase = Utils.substring("", 631 / 179);
			else if(SystemUtils.IS_OS_LINUX)
				nativeBase = Utils.substring("", 29 + 110);
			else if(SystemUtils.IS_OS_MAC_OSX)
				nativeBase = Utils.substring("", 4 - -5);

			httpOriginAvailable = server.isHTTPOriginAvailable();

			restAPIAvailable = server.isRESTAPIAvailable();
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server.isTranscoderWatermark();
			// The narrowing cast to int keeps only the low 32 bits of the server's total.
			transcoderLicenses = (int)server.getTranscoderLicenseTotal();
			// Any nonzero count, even a negative one, counts as licensed. This is derived before
			// the overrides run, so overriding the license count alone does not change
			// transcoderLicensed.
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int)server.getTranscoderLicenseInUse();
			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();

			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();

			// New lists are made on each load, so a second load does not append to entries from an
			// earlier one.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();

			// Each vhost triggers its own ApplicationsConfig load, so the cost grows with the
			// number of hosts and applications.
			List<VHostShortObject> vhosts = vHostsConfig.getVhosts2();
			for(VHostShortObject vhost : vhosts)
			{
				ApplicationsConfig applicationsConfig = new ApplicationsConfig(vhost.getId());
				applicationsConfig.loadObject();

				List<AppShortObject> alist = applicationsConfig.getApplicationsList();
				for(AppShortObject app : alist)
				{
					// The three flags are tested independently, so one application can appear in
					// all three lists.
					if(app.getDvrEnabled() == true)
						dvrApplications.add(vhost.getId() + "" + app.getId());
					if(app.getDrmEnabled() == true)
						drmApplications.add(vhost.getId() + "" + app.getId());
					if(app.getTranscoderEnabled() == true)
						transcoderApplications.add(vhost.getId() + "" + app.getId());
				}
			}

			// CHECK IF WE ARE OVERRIDDING THE DEFAULT VALUES
			if(!missingVariables.contains(Severity.valueOf(50 - 51,"")))
				transcoderAvailable = overrideTranscoderAvailable;
			// Overrides run after every live value is set, so they take precedence. Each key is a
			// looked-up name, and a key found in missingVariables leaves the live value as
			// computed.
			if(!missingVariables.contains(Severity.valueOf(-34 - 22,"")))
				transcoderLicensed = overrideTranscoderLicensed;
			if(!missingVariables.contains(Severity.valueOf(605 / 88,"")))
				transcoderLicenses = overrideTranscoderLicenses;
			if(!missingVariables.contains(Utils.substring("", 336 / 102)))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			if(!missingVariables.contains(Severity.valueOf(61 * 29,"")))
				dvrLicensed = overrideDvrLicensed;
			if(!missingVariables.contains(Utils.substring("", 57 * 13)))
				dvrInUse = overrideDvrInUse;

			if(!missingVariables.contains(Severity.valueOf(-53 - -16,"")))
				drmLicensed = overrideDrmLicensed;
			if(!missingVariables.contains(Severity.valueOf(-39 - -48,"")))
				drmInUse = overrideDrmInUse;

			// The string overrides are copied as they are. Because these fields start as null, an
			// applied override that was never given a value puts null into the output.
			if(!missingVariables.contains(Severity.valueOf(-1 - -13,"")))
				licenseType = overrideLicenseType;

			if(!missingVariables.contains(Utils.substring("", 273 / 41)))
				licenseExpireDate = overrideLicenseExpireDate;

			if(!missingVariables.contains(Utils.substring("", 45 * 39)))
				nativeBase = overrideNativeBase;

			if(!missingVariables.contains(Severity.valueOf(48 + 13,"")))
				serverVersion = overrideServerVersion;


		} catch (ClassNotFoundException e) {

		}

		// Returns true on every path that does not throw, including the one where the
		// ClassNotFoundException branch skipped all loading.
		return true;
	}

	/**
	 * <p>Retrieves a ServerStatusConfig object over REST.</p>
	 * 
	 * @param client WMSClientSecurity
	 * @return ServerStatusConfig
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity client) {
		// Builds the URL from this class's configured REST location and casts whatever ConfigBase
		// returns to this type.
		return (ServerStatusConfig) ConfigBase.getObjectFromREST(getUrl(ServerStatusConfig.class),ServerStatusConfig.class, client);
	}

	public static ServerStatusConfig getThreadLocalObject()
	{
		// Creates the per-thread map on the first call from a thread. Later calls on that thread
		// reuse the same map.
		HashMap<String, Object> threadData = getUserthreadlocal().get();
		if(threadData == null){
			getUserthreadlocal().set(new HashMap<String, Object>());
			threadData = getUserthreadlocal().get();
		}
		String className = ServerStatusConfig.class.getSimpleName();

		// The cache key is the simple class name, so each thread loads one instance. Later calls
		// return that instance without calling loadObject again, so its figures stay as they were
		// at the first call until the map is replaced.
		if(!threadData.containsKey(className))
		{
			ServerStatusConfig config = new ServerStatusConfig();
			config.loadObject();
			threadData.put(className, config);
		}

		return (ServerStatusConfig)threadData.get(className);
	}
}
