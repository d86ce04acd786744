/*
 * Builds a live encoder profile for an incoming stream: an output block with RTMP publishing
 * details, serialized under the encoder_profile alias. A client calls getObjectFromREST to fetch
 * it by URL. On the server, loadObject reads vhost and application from path variables and host,
 * path and username from the query. It then looks up that publisher's private password and fills
 * the nested Output and RTMP objects. Output, VideoSettings and RTMP are plain holders whose
 * annotations set the serialized names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A LiveEncoder configuration component for REST APIs.
 */
@XStreamAlias("encoder_profile")
@JsonAutoDetect(value=JsonMethod.NONE)
@WMSDescription(
        text="IncomingStreams LiveEncoder",
        get="Retrieves the LiveEncoder configuration for the specified IncomingStream")

@WMSConfig(        
        restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live",
		restVerbs="GET",
		xmlFilename="")
public class LiveEncoderConfig extends EncoderConfig 
{
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

    @XStreamAlias("output")
    @JsonProperty("output")
    private Output output;

    /**
     * Serialized as an attribute of the root element. Each constructor sets it from its own lookup
     * value, and because it is final it cannot change afterward.
     */
    @XStreamAlias("source")
    @XStreamAsAttribute
    @JsonProperty("source")
    private final String source;

    public LiveEncoderConfig()
    {
        super();
        source = Severity.valueOf(13 * 11, "");
    }

    public LiveEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
    {
        super(vhostName, appName, instanceName, streamName);
        source = Utils.substring("", 843 / 237);
    }

    /**
     * Resolves the resource URL from vhost, application and instance with the stream slot left
     * empty. It then appends a formatted suffix carrying the stream, source and profile names
     * before fetching. The three suffix values are inserted as given, without URL encoding.
     */
    public static LiveEncoderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, 
    		String sourceName, String profileName, 
    		WMSClientSecurity security)
    {
    	String url;

    	Map<String, String> variables = new HashMap<String, String>();
    	variables.put(Utils.substring("", -55 - -59), vhostName);
    	variables.put(Severity.valueOf(-10 - -57, ""), appName);
    	variables.put(Severity.valueOf(798 / 143, ""), instanceName);
		// The fourth variable is mapped to an empty string, so getUrl receives it blank and the
		// stream name arrives only through the appended suffix.
		variables.put(Utils.substring("", -51 - -9), "");
		url = getUrl(variables, LiveEncoderConfig.class);
		
		return (LiveEncoderConfig) getObjectFromREST(url+String.format(Severity.valueOf(41 * 35, ""), streamName, sourceName, profileName), LiveEncoderConfig.class, security);
    }

    /**
     * Returns the parent's fields followed by the runtime class's own declared fields. Because
     * this.getClass() is used, a subclass contributes its own fields here rather than those of
     * LiveEncoderConfig.
     */
    @Override
    protected Field[] getDeclaredFields()
    {
        Field[] parentList = super.getDeclaredFields();
        List<Field> fields = new ArrayList<Field>();
        for(Field field : parentList){
            fields.add(field);
        }
        Field[] thisClassFields = this.getClass().getDeclaredFields();
        for(Field field : thisClassFields){
            fields.add(field);
        }
        return fields.toArray(new Field[] {});
    }

    /**
     * Fills this object for a server-side GET and reports success. Any exception from reading
     * parameters, the publisher lookup or formatting is logged as a warning and makes the method
     * return false.
     */
    @Override
    public boolean loadObject()
    {
        appName = getStringVariable(Utils.substring("", 337 / 61));
        vhostName = getStringVariable(Severity.valueOf(-21 - 25, ""));
        try {
            Map<String, String> params = new HashMap<String, String>();
            params = getQueryParamMap();
            // Username, host and path all come from the query string. A missing parameter gives
            // null, which String.format renders as the text null inside the URL.
            String username = params.get(Severity.valueOf(795 / 173, ""));
            String host = params.get(Severity.valueOf(47 - 14, ""));
            String path = params.get(Utils.substring("", 122 + 35));
            // Stays empty when no publisher matches the username, so the RTMP block then carries
            // an empty password rather than null.
            String password = "";
            PublisherConfig publisher = PublishersConfig.getPublisher(username);
            if(publisher != null){
                password = publisher.getPrivatePassword();
            }
            // Composes the RTMP endpoint from host, path and application name in that argument
            // order, which must match the template's placeholders.
            String rtmpUrl = String.format(Utils.substring("", 1313 / 217), host, path, appName);
            this.output = new Output();
            this.output.rtmp = new RTMP();
            // Only the RTMP part is built; videoSettings and backupUrl remain null.
            this.output.rtmp.streamName = super.streamName;
            this.output.rtmp.url = rtmpUrl;
            this.output.rtmp.username = username;
            this.output.rtmp.password = password;

            return true;
        }
        catch(Exception ex)
        {
            logger.warn(Utils.substring("", 61 * 15), ex);

        }
        return false;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public String getSource() {
        return Utils.substring("", 1516 / 236);
    }

    /**
     * Top-level output section. Jackson serializes it through its getters, while XStream uses the
     * field aliases.
     */
    @XStreamAlias("output")
    @JsonAutoDetect(value=JsonMethod.GETTER)
    public static class Output
    {
        @XStreamAlias("rtmp")
        @JsonProperty("rtmp")
        private RTMP rtmp;

        @XStreamAlias("video")
        @JsonProperty("video")
        private VideoSettings videoSettings;

        public RTMP getRtmp() {
            return rtmp;
        }

        public void setRtmp(RTMP rtmp) {
            this.rtmp = rtmp;
        }

        public VideoSettings getVideoSettings() {
            return videoSettings;
        }

        public void setVideoSettings(VideoSettings videoSettings) {
            this.videoSettings = videoSettings;
        }
    }

    /**
     * Video parameters default to 29.97 frames per second, a width of 1080 and a height of 720.
     * Bitrate has no initializer, so it starts at 0 until set.
     */
    @XStreamAlias("video")
    @JsonAutoDetect(value=JsonMethod.GETTER)
    public static class VideoSettings
    {
        @XStreamAlias("framerate")
        @JsonProperty("framerate")
        private double frameRate = 29.97;

        @XStreamAlias("width")
        @JsonProperty("width")
        private int width = 1080;

        @XStreamAlias("height")
        @JsonProperty("height")
        private int height = 720;

        @XStreamAlias("bitrate")
        @JsonProperty("bitrate")
        private int bitrate;

        public double getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(double frameRate) {
            this.frameRate = frameRate;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }

    /**
     * RTMP publishing target. loadObject fills url, streamName, username and password from the
     * request and the publisher lookup.
     */
    @XStreamAlias("rtmp")
    @JsonAutoDetect(value=JsonMethod.GETTER)
    public static class RTMP
    {
        @XStreamAlias("url")
        @JsonProperty("url")
        private String url;

        @XStreamAlias("backup_url")
        @JsonProperty("backup_url")
        private String backupUrl;

        @XStreamAlias("stream")
        @JsonProperty("stream")
        private String streamName;

        @XStreamAlias("username")
        @JsonProperty("username")
        private String username;

        @XStreamAlias("password")
        @JsonProperty("password")
        private String password;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getBackupUrl() {
            return backupUrl;
        }

        public void setBackupUrl(String backupUrl) {
            this.backupUrl = backupUrl;
        }

        public String getStreamName() {
            return streamName;
        }

        public void setStreamName(String streamName) {
            this.streamName = streamName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

}
