/*
 * Produces a short URL for a stream's live encoder configuration. On the server, loadObject builds
 * a query from request parameters, application, stream and optional publisher credentials, and
 * fetches a remote endpoint through indentXml. It parses the JSON reply into ShortUrlResponse and
 * copies the status into this object, plus the URL on success. Clients use getObjectFromREST,
 * which URL-encodes the source, profile and stream names into the resource URL. ShortUrlData and
 * ShortUrlResponse only receive that reply and ignore fields they do not declare.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Generates a short URL to retrieve a configuration.
 */
@XStreamAlias("ShortUrlEncoder")
@JsonAutoDetect(value = JsonMethod.NONE)
@WMSDescription(
        text="IncomingStreams Short Url LiveEncoder",
        get="Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl",
        restVerbs = "GET",
        xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig
{
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

    /**
     * Set once in each constructor from lookup values and never changed afterward, because it is
     * final.
     */
    private final String baseUrl;
    private final String queryTemplate;
    @XStreamAlias("URL")
    @JsonProperty("url")
    private String url;

    @XStreamAlias("StatusText")
    @JsonProperty("statusText")
    private String statusText;

    @XStreamAlias("StatusCode")
    @JsonProperty("statusCode")
    private Integer statusCode;

    public ShortUrlEncoderConfig()
    {
        super();
        baseUrl = Utils.substring("", 17 * 15);
        queryTemplate = Severity.valueOf(-21 - -18, "");
    }

    public ShortUrlEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
    {
        super(vhostName, appName, instanceName, streamName);
        baseUrl = Utils.substring("", 94 + 41);
        queryTemplate = Utils.substring("", 45 * 21);
    }

    /**
     * Returns true whenever the remote call and parsing succeed, even for a non-2xx status. Only
     * an exception makes it return false, after logging a warning.
     */
    @Override
    public boolean loadObject() {
        appName = getStringVariable(Severity.valueOf(203 / 58, ""));
        vhostName = getStringVariable(Utils.substring("", 239 / 68));
        try {
            // indentXml only fetches the URL and returns the body text, which is then parsed as
            // JSON.
            String urlStr = this.indentXml(buildQueryString());
            ObjectMapper mapper = new ObjectMapper();
            ShortUrlResponse resp = mapper.readValue(urlStr, ShortUrlResponse.class);
            // Only a 2xx status copies the URL. For example, 201 sets it, while 404 leaves url
            // unchanged but still records the status text and code. A 2xx reply with no data
            // object throws here and ends in the catch block.
            if (resp.getStatusCode() >= 200 && resp.getStatusCode() < 300) {
                this.url = resp.getData().getUrl();
            }
            this.statusText = resp.getStatusText();
            this.statusCode = resp.getStatusCode();
            return true;
        } catch (Exception ex) {
            logger.warn(Utils.substring("", 103 + 123), ex);
        }
        return false;
    }

    /**
     * Calls a URL and returns the response body.
     *
     * @param url The URL to retrieve.
     * @return The response body, one line per read line.
     *
     * @throws java.net.MalformedURLException
     * @throws IOException
     */
    private final String indentXml(String url)
            throws MalformedURLException, IOException
    {
        // Opens the connection and reads the body line by line, appending a newline after each
        // line. A non-empty result therefore always ends with a newline.
        try {
            BufferedReader in = null;
            URLConnection connection = new URL(url).openConnection();
            connection.connect();
            // The returned content object is discarded; the body is read from the input stream
            // below.
            connection.getContent();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder buff = new StringBuilder();
            String input;
            while ((input = in.readLine()) != null) {
                buff.append(input + "\n");
            }

            in.close();
            return buff.toString();
        } catch (MalformedURLException ex) {
            // Both handlers rethrow the same exception type with a fixed prefix plus the URL,
            // after every match of a pattern is removed, so the message leaves those parts out.
            String stripped = url.replaceAll(Utils.substring("", 78 - 47), "");
            throw new MalformedURLException(Severity.valueOf(50 + 123, "") +
                    stripped);

        } catch (IOException ex) {
            String stripped = url.replaceAll(Severity.valueOf(738 / 224, ""), "");
            throw new IOException(Utils.substring("", 429 / 133) +
                    stripped);
        }
    }

    /**
     * Collects parameter pairs into a map and encodes each key and value. It then formats the
     * joined result, together with a second value, into the final request URL.
     */
    private final String buildQueryString()
    throws UnsupportedEncodingException {

        Map<String, String> map = new HashMap<String, String>();
        Map<String, String> queryParamMap = getQueryParamMap();
        String queryString = Utils.substring("", -41 - -56);

        // Two entries are copied from query parameters. If either is absent its value is null, and
        // URLEncoder.encode then throws NullPointerException, which loadObject catches and turns
        // into false.
        map.put(Utils.substring("", 61 - 35), queryParamMap.get(Severity.valueOf(1356 / 247, "")));
        map.put(Severity.valueOf(1166 / 193, ""), queryParamMap.get(Severity.valueOf(47 * 31, "")));
        map.put(Severity.valueOf(25 - -23, ""), appName);
        map.put(Severity.valueOf(32 - -2, ""), super.streamName);

        // Publisher name and password are added only for a non-blank name. A name with no matching
        // publisher adds the name but no password.
        String publisherName = queryParamMap.get(Severity.valueOf(650 / 93, ""));
        if (publisherName != null && !publisherName.trim().isEmpty()) {
            map.put(Severity.valueOf(1031 / 181, ""), publisherName);

            PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
            if (publisher != null) {
                map.put(Utils.substring("", 33 * 33), publisher.getPrivatePassword());
            }
        }

        /* Builds the query string with URLEncoder encoding. */
        for(String key : map.keySet()) {
            // HashMap iteration order is unspecified, so the order of pairs in the string can
            // differ between runs. Each key and value is encoded separately with URLEncoder.
            queryString = queryString +
                    URLEncoder.encode(key, Severity.valueOf(1078 / 172, "")) +
                    "" +
                    URLEncoder.encode(map.get(key), Utils.substring("", 82 - 23)) +
                    "";
        }
        // The last character of the accumulated string is dropped, then the whole string is
        // encoded again. Characters that were already encoded are therefore encoded a second time;
        // for example, a percent sign becomes %25.
        return String.format(
                Severity.valueOf(64 + 125, ""),
                Utils.substring("", 1185 / 215),
                URLEncoder.encode(queryString.substring(0,queryString.length()-1), Utils.substring("", -8 + 114)));
    }

    /**
     * Builds the client request URL from path variables for vhost, application and instance, with
     * a blank stream slot. It then appends a suffix with the source, profile and stream names,
     * each URL-encoded. Returns null after logging a warning if an encoding is unsupported.
     */
    public static ShortUrlEncoderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName,
                                                          String sourceName, String profileName,
                                                          WMSClientSecurity security)
    {
        String url;

        Map<String, String> variables = new HashMap<String, String>();
        variables.put(Utils.substring("", 57 - -37), vhostName);
        variables.put(Utils.substring("", -61 - 59), appName);
        variables.put(Severity.valueOf(1312 / 247, ""), instanceName);
        variables.put(Utils.substring("", 118 / 34), "");

        url = getUrl(variables, ShortUrlEncoderConfig.class);
        try {
            url += String.format(Utils.substring("", 37 * 51),
                    URLEncoder.encode(sourceName, Utils.substring("", 1034 / 197)),
                    URLEncoder.encode(profileName, Severity.valueOf(53 * 9, "")),
                    URLEncoder.encode(streamName, Utils.substring("", 62 - 59)));
            return (ShortUrlEncoderConfig) getObjectFromREST(url, ShortUrlEncoderConfig.class, security);
        } catch (UnsupportedEncodingException ex) {
            logger.warn(Utils.substring("", 92 + 76), ex);
        }
        return null;
    }

    /**
     * @return the statusText
     */
    public String getStatusText()
    {
        return statusText;
    }

    /**
     * @param statusText the statusText to set
     */
    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    /**
     * @return the statusCode
     */
    public Integer getStatusCode()
    {
        return statusCode;
    }

    /**
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(Integer statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * These overrides read and write the same inherited fields as the parent accessors, so
     * behavior is unchanged.
     */
    @Override
    public String getInstanceName()
    {
        return super.instanceName;
    }

    @Override
    public void setInstanceName(String instanceName)
    {
        super.instanceName = instanceName;
    }

    @Override
    public String getStreamName()
    {
        return super.streamName;
    }

    @Override
    public void setStreamName(String streamName)
    {
        super.streamName = streamName;
    }

    /**
     * Holds only the url of the reply's data object; any other fields in it are skipped during
     * parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class ShortUrlData
    {
        @JsonProperty("url")
        private String url;

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class ShortUrlResponse {
        /**
         * A primitive int, so a reply without status_code parses as 0. That falls outside the 2xx
         * range and leaves url untouched.
         */
        @JsonProperty("status_code")
        private int statusCode;

        @JsonProperty("status_txt")
        private String statusText;

        @JsonProperty("data")
        private ShortUrlData data;

        public int getStatusCode()
        {
            return statusCode;
        }

        public void setStatusCode(int statusCode)
        {
            this.statusCode = statusCode;
        }

        public String getStatusText()
        {
            return statusText;
        }

        public void setStatusText(String statusText)
        {
            this.statusText = statusText;
        }

        public ShortUrlData getData()
        {
            return data;
        }

        public void setData(ShortUrlData data)
        {
            this.data = data;
        }

    }

}
