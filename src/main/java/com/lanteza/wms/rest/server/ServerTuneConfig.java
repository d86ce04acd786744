package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(text = "Server Tuning", get = "Retrieves the server Tuning configuration", put = "Updates the server Tuning configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/tune", restVerbs = "GET,PUT", xmlFilename = "Tune.xml")
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath = "/Root/Tune/HeapSize/text()")
	protected String heapSize;
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;
	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath = "/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;
	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;
	
	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}
	
	public String getGarbageCollector()
	{
		return garbageCollector;
	}
	
	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
	
	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}
	
	public ServerTuneConfig()
	{
		super();
		initUrl();
	}
	
    public boolean isValid(ConstraintValidatorContext context) {
    	return super.isValid(context);
    }

	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		
		return hasWarnings;
	}	
	
	public boolean loadObject()
	{
		try {
		    Class.forName(Severity.valueOf(21 * 13, "r}~:by`bx4lqn0}onvppwgw&Kedx~z}qaFfz|xp[vt}uz"));			
			
			BootstrapTuningConfig bootstrapTuningConfig = Bootstrap.getTuningConfig();
			if (bootstrapTuningConfig != null)
			{
				BootstrapSystemTuningInfo systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (systemTuningInfo != null)
				{
					BootstrapTuningResult tuningResult = BootstrapTuningResult.calculateTuning(systemTuningInfo, bootstrapTuningConfig);
					if (tuningResult != null)
					{
						heapSizeCurrent = tuningResult.getHeapSize();
						garbageCollectorCurrent = tuningResult.getGCStr();
					}
				}
			}
		}
		catch (ClassNotFoundException e) {
			log.warn(Utils.substring("BTAG4TF^\"9Vt}ywq'a\u0006\"0$f!';jd?(<95#}'!;3mx\u001a5.09~1/5b%-+\"g+%+8?w", -28 + 76) + e.getMessage());
		}
		
		return super.loadObject();
	}

	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		return (ServerTuneConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServerTuneConfig.class), ServerTuneConfig.class, wmsClientSecurity);
	}
}
