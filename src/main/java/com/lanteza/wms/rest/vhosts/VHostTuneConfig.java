package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Tune")
@WMSDescription(text = "VHost Tuning", get = "Retrieves the Tuning configuration for the specifed vhost"
                , put = "Updates the Tuning configuration for the specifed vhost"       
)

@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/tune"
            , restVerbs="GET,PUT"
            , xmlFilename="VHost.xml"
)
public class VHostTuneConfig extends ConfigBase
{
    @JsonProperty("name")
    @XStreamAlias("Name")
	@WMSPathVariable(name="vhostName", description="The vhost name")
	protected String name;
	
    @JsonProperty("netConnectionsProcessorCount")
    @XStreamAlias("NetConnectionsProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/ProcessorCount/text()")
	protected String netConnectionsProcessorCount;

	@JsonProperty("netConnectionsProcessorCountAutoValue")
	@XStreamAlias("NetConnectionsProcessorCountAutoValue")
	protected String netConnectionsProcessorCountAutoValue;

	@JsonProperty("mediaCasterProcessorCount")
	@XStreamAlias("MediaCasterProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/MediaCasters/ProcessorCount/text()")
	protected String mediaCasterProcessorCount;

	@JsonProperty("mediaCasterProcessorCountAutoValue")
	@XStreamAlias("MediaCasterProcessorCountAutoValue")
	protected String mediaCasterProcessorCountAutoValue;

	@JsonProperty("idleWorkerCount")
	@XStreamAlias("IdleWorkerCount")
	@WMSXMLVariable(xpath="/Root/VHost/IdleWorkers/WorkerCount/text()")
	protected String idleWorkerCount;

	@JsonProperty("idleWorkerCountAutoValue")
	@XStreamAlias("IdleWorkerCountAutoValue")
	protected String idleWorkerCountAutoValue;

	@JsonProperty("unicastIncomingProcessorCount")
	@XStreamAlias("UnicastIncomingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/UnicastIncoming/ProcessorCount/text()")
	protected String unicastIncomingProcessorCount;

	@JsonProperty("unicastIncomingProcessorCountAutoValue")
	@XStreamAlias("UnicastIncomingProcessorCountAutoValue")
	protected String unicastIncomingProcessorCountAutoValue;

	@JsonProperty("unicastOutgoingProcessorCount")
	@XStreamAlias("UnicastOutgoingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/UnicastOutgoing/ProcessorCount/text()")
	protected String unicastOutgoingProcessorCount;

	@JsonProperty("unicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("UnicastOutgoingProcessorCountAutoValue")
	protected String unicastOutgoingProcessorCountAutoValue;

	@JsonProperty("multicastIncomingProcessorCount")
	@XStreamAlias("MulticastIncomingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/MulticastIncoming/ProcessorCount/text()")
	protected String multicastIncomingProcessorCount;

	@JsonProperty("multicastIncomingProcessorCountAutoValue")
	@XStreamAlias("MulticastIncomingProcessorCountAutoValue")
	protected String multicastIncomingProcessorCountAutoValue;

	@JsonProperty("multicastOutgoingProcessorCount")
	@XStreamAlias("MulticastOutgoingProcessorCount")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/MulticastOutgoing/ProcessorCount/text()")
	protected String multicastOutgoingProcessorCount;

	@JsonProperty("multicastOutgoingProcessorCountAutoValue")
	@XStreamAlias("MulticastOutgoingProcessorCountAutoValue")
	protected String multicastOutgoingProcessorCountAutoValue;

	@JsonProperty("clientIdleFrequency")
	@XStreamAlias("ClientIdleFrequency")
	@WMSXMLVariable(xpath="/Root/VHost/Client/IdleFrequency/text()")
	protected int clientIdleFrequency;

	@JsonProperty("rtpIdleFrequency")
	@XStreamAlias("RTPIdleFrequency")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/IdleFrequency/text()")
	protected int rtpIdleFrequency;
	
	@JsonProperty("handlerThreadPoolSize")
	@XStreamAlias("HandlerThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/VHost/HandlerThreadPool/PoolSize/text()")
	protected int handlerThreadPoolSize;

	@JsonProperty("transportThreadPoolSize")
	@XStreamAlias("TransportThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/VHost/TransportThreadPool/PoolSize/text()")
	protected int transportThreadPoolSize;


	public VHostTuneConfig() 
	{
		super();
	}

	public VHostTuneConfig(String vhostName) {
		super();
		name = vhostName;
		addToStringKeyMap(Utils.substring("1 &9?\u0002,#*", 57 * 31), name);
		initUrl();
	}
	
	protected void doInit() throws ResourceException
	{	
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.valueOf(19 - (-11), "hworvMehc"));
	}

	public String getNetConnectionsProcessorCount()
	{
		return netConnectionsProcessorCount;
	}

	public void setNetConnectionsProcessorCount(String netConnectionsProcessorCount)
	{
		this.netConnectionsProcessorCount = netConnectionsProcessorCount;
	}

	public String getNetConnectionsProcessorCountAutoValue()
	{
		return netConnectionsProcessorCountAutoValue;
	}

	public void setNetConnectionsProcessorCountAutoValue(String netConnectionsProcessorCountAutoValue)
	{
		this.netConnectionsProcessorCountAutoValue = netConnectionsProcessorCountAutoValue;
	}

	public String getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(String mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public String getMediaCasterProcessorCountAutoValue()
	{
		return mediaCasterProcessorCountAutoValue;
	}

	public void setMediaCasterProcessorCountAutoValue(String mediaCasterProcessorCountAutoValue)
	{
		this.mediaCasterProcessorCountAutoValue = mediaCasterProcessorCountAutoValue;
	}

	public String getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(String idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public String getIdleWorkerCountAutoValue()
	{
		return idleWorkerCountAutoValue;
	}

	public void setIdleWorkerCountAutoValue(String idleWorkerCountAutoValue)
	{
		this.idleWorkerCountAutoValue = idleWorkerCountAutoValue;
	}

	public String getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(String unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public String getUnicastIncomingProcessorCountAutoValue()
	{
		return unicastIncomingProcessorCountAutoValue;
	}

	public void setUnicastIncomingProcessorCountAutoValue(String unicastIncomingProcessorCountAutoValue)
	{
		this.unicastIncomingProcessorCountAutoValue = unicastIncomingProcessorCountAutoValue;
	}

	public String getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(String unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public String getUnicastOutgoingProcessorCountAutoValue()
	{
		return unicastOutgoingProcessorCountAutoValue;
	}

	public void setUnicastOutgoingProcessorCountAutoValue(String unicastOutgoingProcessorCountAutoValue)
	{
		this.unicastOutgoingProcessorCountAutoValue = unicastOutgoingProcessorCountAutoValue;
	}

	public String getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(String multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public String getMulticastIncomingProcessorCountAutoValue()
	{
		return multicastIncomingProcessorCountAutoValue;
	}

	public void setMulticastIncomingProcessorCountAutoValue(String multicastIncomingProcessorCountAutoValue)
	{
		this.multicastIncomingProcessorCountAutoValue = multicastIncomingProcessorCountAutoValue;
	}

	public String getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(String multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	public String getMulticastOutgoingProcessorCountAutoValue()
	{
		return multicastOutgoingProcessorCountAutoValue;
	}

	public void setMulticastOutgoingProcessorCountAutoValue(String multicastOutgoingProcessorCountAutoValue)
	{
		this.multicastOutgoingProcessorCountAutoValue = multicastOutgoingProcessorCountAutoValue;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRtpIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRtpIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getHandlerThreadPoolSize()
	{
		return handlerThreadPoolSize;
	}

	public void setHandlerThreadPoolSize(int handlerThreadPoolSize)
	{
		this.handlerThreadPoolSize = handlerThreadPoolSize;
	}

	public int getTransportThreadPoolSize()
	{
		return transportThreadPoolSize;
	}

	public void setTransportThreadPoolSize(int transportThreadPoolSize)
	{
		this.transportThreadPoolSize = transportThreadPoolSize;
	}

	@Override
	public String getFilename()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.valueOf(1384 / 222, "pogz~Em`k")));
		return vHostDir + Utils.substring("v942;q", 23 * 15) + getXMLFilename();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	public boolean loadObject()
	{
		try
		{
			Class.forName(Utils.substring("fij&~e|vl x}b<`qg`rj7I~nk{mTtljjbNffmfn~", 1002 / 189));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
	
			netConnectionsProcessorCountAutoValue = tuningHandler.getSuggestedNetConnectionProcessorCount() + "";
			mediaCasterProcessorCountAutoValue = tuningHandler.getSuggestedMediaCasterProcessorCount() + "";
			idleWorkerCountAutoValue = tuningHandler.getSuggestedIdleWorkerCount() + "";
	
			unicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
			unicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";
	
			multicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
			multicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";
		}
		catch(ClassNotFoundException e) {}
		
		return super.loadObject();
	}

	public static VHostTuneConfig getObjectFromREST(String vhostName, WMSClientSecurity restletUser)
	{
		return (VHostTuneConfig) getObjectFromREST(getUrl(Severity.valueOf(5*47, "=$\"=;\u001e0?6")
					, vhostName, VHostTuneConfig.class)
				, VHostTuneConfig.class
				, restletUser);
	}

	
}
