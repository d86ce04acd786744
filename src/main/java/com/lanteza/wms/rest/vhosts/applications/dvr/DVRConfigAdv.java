package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(
	text="Application Advanced DVR",
	get="Retrieves the advanced DVR configuration for the specified Application",
	put="Updates the advanced DVR configuration for the specified Application"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv",
	restVerbs="GET,PUT",
	xmlFilename = "Application.xml"
)
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="streamTimeout", hasDefault=true, defaultInt=300000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout")
	protected int streamTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMinimumAvailableChunks", hasDefault=true, defaultInt=3)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkGroupingSeconds", hasDefault=true, defaultInt=600)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAppendDiscontinuityDelta", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxChunkLogCount", hasDefault=true, defaultInt=10)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxRecountDurationLogCount", hasDefault=true, defaultInt=30)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAudioOnlyChunkTargetDuration", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkDurationMinimum", hasDefault=true, defaultInt=1500)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrWaitForCodecTime", hasDefault=true, defaultInt=8000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordVideo", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo")
	protected boolean recordVideo;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordAudio", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio")
	protected boolean recordAudio;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordData", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordData")
	protected boolean recordData;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAllowableAVPacketDelta", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPacketSortTime", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime")
	protected int dvrPacketSortTime;
		
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPlaylistRequestDelegate", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrSanJosePlaylistVersion", hasDefault=true, defaultString="2.0")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;

	
	public DVRConfigAdv()
	{
		super();
	}
	
	public DVRConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	@Override
	protected void subConstructor(boolean isNew)
	{
		super.subConstructor(isNew);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.substring("\"\\`\u007fe=Rdez~{xnrss1[VS", 28-15));
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		if (result)
		{
			removeAdvSetting(Severity.valueOf(496/80, "BQZ"), "dvrEncryptionSharedSecret");
			removeAdvSetting(Utils.substring("[\u0016\u0013", 25*23), "startRecordingOnStartup");
			removeAdvSetting(Severity.valueOf(45*39, "\u001f\n\u000f"), "dvrMediaCacheEnabled");
		}
		return result;
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhostName, String appName, String subResource, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.valueOf(898/179, "snh{}Djah"), vhostName);
		params.put(Utils.substring("5%&\u001994?", -23-21), appName);
		String url = getUrl(params, DVRConfigAdv.class);
		if (subResource != null && !subResource.isEmpty())
			url += "?" + subResource;
	
		return (DVRConfigAdv)getObjectFromREST(url, DVRConfigAdv.class, security);
	}
}
