/*
 * Represents one encode entry inside a transcoder template of a virtual host, read from and
 * written to the template's XML file named by xmlFilename under the host's directory. Each value
 * field is bound by a WMSXMLVariable XPath to a child of the Encode element whose Name matches the
 * {encodeName} placeholder, and the overlay list is bound by WMSXMLList. The host, template and
 * encode names come either from the three-argument constructor or, during a request, from doInit.
 * exists needs both the file on disk and a matching encode in the loaded template, deleteObject
 * removes the node, and compareTo sorts encodes by name.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text = "VHost Trancoder Encode", get = "Retrieves the specified Trancoder Encode configuration", put = "Updates the specified Trancoder Encode configuration", post = "Adds the specified Trancoder Encode configuration", delete = "Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>
{
	/**
	 * Registers three field keys but leaves the host, template and encode names null until doInit
	 * copies them from the request.
	 */
	public TranscoderEncodeConfig()
	{
		super();

		String temp1 = Severity.valueOf(36+114,"");
		addFieldForKeyMap(temp1, temp1);
		temp1 = Severity.valueOf(15*5,"");
		addFieldForKeyMap(temp1, temp1);
		temp1 = Severity.valueOf(-14 - -7,"");
		addFieldForKeyMap(temp1, temp1);
	}

	/**
	 * The three names are stored in fields and in the key map before initUrl runs; the three field
	 * keys are registered only afterwards.
	 */
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
	{
		super();

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;

		addToStringKeyMap(Utils.substring("", 728/232), vhostName);
		addToStringKeyMap(Severity.valueOf(101-71,""), templateName);
		addToStringKeyMap(Severity.valueOf(-44 - 25,""), encodeName);

		initUrl();

		String temp1 = Utils.substring("", 63*13);
		addFieldForKeyMap(temp1, temp1);
		temp1 = Severity.valueOf(-33 - -27,"");
		addFieldForKeyMap(temp1, temp1);
		temp1 = Severity.valueOf(84-40,"");
		addFieldForKeyMap(temp1, temp1);
	}

	/**
	 * Left out of XML and overwritten by getBaseDir each time the base directory is computed.
	 */
	@XStreamOmitField
	public String vhostName;

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Used by exists to load the owning template; it is not written to XML.
	 */
	@XStreamOmitField
	public String templateName;

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	/**
	 * Every XPath in this class selects its Encode element by the {encodeName} placeholder, so
	 * this name decides which entry all the other fields bind to.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * A primitive, so it reads false until a value is loaded.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;

	public String getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	/**
	 * A primitive int, so it reads 0 until a value is loaded.
	 */
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}
	
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	/**
	 * This flag and interval sit together under the Video/KeyFrameInterval element of the encode.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;

	public boolean isFollowSource()
	{
		return followSource;
	}

	public void setFollowSource(boolean followSource)
	{
		this.followSource = followSource;
	}

	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * fitMode, width, height, crop and sourceRectangle all map under Video/FrameSize; width and
	 * height read 0 until loaded.
	 */
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;

	public String getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(String fitMode)
	{
		this.fitMode = fitMode;
	}

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;

	public String getCrop()
	{
		return crop;
	}

	public void setCrop(String crop)
	{
		this.crop = crop;
	}
	
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;

	public String getSourceRectangle()
	{
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle)
	{
		this.sourceRectangle = sourceRectangle;
	}
	
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;

	public String getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	/**
	 * The JSON property is capitalised as Overlays, unlike the camelCase names of the other
	 * fields. Each overlay is keyed by its Overlay/Name value, exposed under the key name
	 * overlayName.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
	{
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
	{
		this.encodeOverlays = encodeOverlays;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base initialisation, three request values are copied into the key map, one for
		// each placeholder used by the URL and XPaths.
		addToStringKeyMapFromRequest(Severity.valueOf(758/113,""));
		addToStringKeyMapFromRequest(Severity.valueOf(27*53,""));
		addToStringKeyMapFromRequest(Utils.substring("", 32-50));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// This resource never reports warnings.
		return false;
	}

	@Override
	protected boolean exists()
	{
		boolean exists = false;
		try
		{
			// Any exception thrown while building the file name or checking the file leaves exists
			// false.
			String filename = getFilename();
			exists = (new File(filename)).exists();
		}
		catch (Exception e)
		{
		}

		// The file alone is not enough: the template must load and must list an encode whose name
		// equals this one exactly, letter case included.
		if (exists)
		{
			exists = false;
			// Obtained through getNewTemplate so a subclass can supply a different template
			// object.
			TranscoderTemplateConfig template = getNewTemplate(templateName);
			if (template.loadObject())
			{
				List<TranscoderEncodeConfig> encodes = template.getEncodes();
				for (TranscoderEncodeConfig config : encodes)
				{
					if (config.encodeName.equals(encodeName))
					{
						exists = true;
						break;
					}
				}
			}
		}
		// False when the file is absent, the template fails to load, or no encode name matches.
		return exists;
	}

	/**
	 * Protected factory that builds the template for this object's host and the given template
	 * name.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		// The three map entries fill the host, template and encode placeholders of this class's
		// WMSConfig location.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.valueOf(1+15,""), vhostName);
		vars.put(Utils.substring("", 28+35), templateName);
		vars.put(Severity.valueOf(1160/222,""), encodeName);
		String path = getUrl(vars, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(path, TranscoderEncodeConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(TranscoderEncodeConfig o)
	{
		// Uses natural String ordering, which is case-sensitive: "Source" sorts before "mp4"
		// because uppercase letters have lower code points.
		return encodeName.compareTo(o.encodeName);
	}

    protected String getBaseDir()
    {
    	// Side effect: the vhostName field is replaced with the host name read from the variable
    	// map.
    	vhostName = getStringVariable(Severity.valueOf(195/51,""));
		String path = VHostsConfig.getVHostDir(vhostName) + Utils.substring("", 112 - 91);
		return path;
    }

    @Override
    public String getFilename()
    {
    	// The base directory and the XML file name are joined directly, with no separator inserted
    	// between them.
    	String filename = getBaseDir()  +"" + getXMLFilename();
    	return filename;
    }

    @Override
	public boolean loadObject()
	{
		// Delegates entirely to the base load, which reads the fields through their XPath
		// bindings.
		return super.loadObject();
	}

    @Override
    public WMSResponse deleteObject()
    {
    	WMSResponse restResponce = new WMSResponse();
		// While the inherited inTradeShowMode flag is set, a warning is logged and success is
		// reported with a message, but no node is removed.
		if (inTradeShowMode)
		{
			log.warn(Utils.substring("", 1490/216)+getStringVariable(Severity.valueOf(1341/212,""))+Utils.substring("", 248/41));
			restResponce.success = true;
			restResponce.message = Severity.valueOf(43*23,"");
			return restResponce;
		}

		// success is set only when removeNode returns true; otherwise only the message is filled
		// in and success is left as WMSResponse initialises it.
		if (removeNode(Utils.substring("", 43 - 22)))
		{
			restResponce.success = true;
		}
		else
		{
			restResponce.message = Severity.valueOf(155/44,"");
		}
		return restResponce ;
    }
}
