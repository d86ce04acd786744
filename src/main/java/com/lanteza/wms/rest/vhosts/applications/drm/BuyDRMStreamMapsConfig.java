/*
 * Holds the list of stream-name-to-DRM-ID mappings for one application and reads and writes them
 * to a separate map file. The path of that file is an application XML property, and the list is
 * exposed over REST GET and PUT. loadXMLNode runs the base XML load first, then rebuilds the list
 * from the file's lines, numbering each accepted line with an increasing order. saveObjectToFile
 * runs the base save, then rewrites the file from the list sorted by that order. Both methods call
 * setPathMap before expanding environment variables in the path.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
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
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Paths under the REST location carry server, vhost and application placeholders;
 * getObjectFromREST fills them in.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(text = "Application BuyDRMStreamMaps",
		       get = "Retrieves the BuyDRM stream mapfile for the specified Application",
		       put = "Updates the BuyDRM stream mapfile for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile",
           restVerbs="GET,PUT",
           xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase {

	// variables that belong to the parent element
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application", name="drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile; // Property
	// end parent

	// child elements
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName = "BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	// end children

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList) {
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig() {
		super();
	}

	/**
	 * Passes the vhost and application names to the base class, which decide which Application.xml
	 * is used.
	 */
	public BuyDRMStreamMapsConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	// load config from file
	@Override
	public boolean loadXMLNode(Node rootNode, String fileName) {
		boolean rc = false;
		// If the base load fails, the list is left untouched and false is returned.
		if(super.loadXMLNode(rootNode, fileName)) {
			setPathMap();
			String mapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			// The prefix test ignores case. On a match, everything after the ninth character
			// becomes the path. It is also stored in the field, so a later save writes to the same
			// file.
			if(queryParam != null && queryParam.toLowerCase().startsWith(Severity.valueOf(57*5, ""))) {
				String filename = queryParam.substring(9);
				drmBuyDRMStreamNameMapFile = filename;
				mapFile = SystemUtils.expandEnvironmentVariables(filename, pathMap);
			}

			// The list is cleared before reading, so a reload replaces entries rather than
			// appending them. It stays empty when the path is empty or the file is missing.
			buyDRMStreamMapList.clear();
			if(mapFile != null && !mapFile.isEmpty()) {
				try {
					File f = new File(mapFile);
					if(f.exists()) {
						// The file's last-modified time is stored as the version of this config.
						version = f.lastModified()+"";
						FileInputStream fstream = new FileInputStream(mapFile);
							// Get the object of DataInputStream
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Only accepted lines advance the counter, so orders run 0, 1, 2 with no
						// gaps even when other lines are skipped.
						int orderCount = 0;
						//Read File Line By Line
						while ((strLine = br.readLine()) != null)   {
							String[] immap = strLine.split("");
							// Any line that does not split into exactly two parts is skipped.
							if(immap.length == 2) {
								// Drops the first and last character of the second part, so
								// "XabcY" becomes "abc". The part must therefore have at least two
								// characters.
								immap[1] = immap[1].substring(1, immap[1].length()-1);
								BuyDRMStreamMapConfig imConfig = new BuyDRMStreamMapConfig();
								imConfig.streamName = immap[0];
								imConfig.order = orderCount++;

								String[] props = immap[1].split("");

								for(int i=0; i<props.length; i++ ) {
									String[] prop = props[i].split("");
									// Property parts that do not split into exactly two pieces are
									// ignored.
									if(prop.length != 2)
										continue;

									// Keys are compared in lower case and trimmed, but values are
									// kept as read. Unknown keys are ignored, a repeated key
									// overwrites the earlier value, and a missing key leaves its
									// field null.
									String propkey = prop[0].toLowerCase().trim();

									if(propkey.equals(Utils.substring("", 16-15)))
										imConfig.keyID = prop[1];
									if(propkey.equals(Utils.substring("", 96-28)))
										imConfig.contentID = prop[1];
									if(propkey.equals(Severity.valueOf(80+107, "")))
										imConfig.mediaID = prop[1];
								}

								buyDRMStreamMapList.add(imConfig);
							}

						}
						in.close();

						// Orders were given in line order, so this sort keeps the file's order.
						Collections.sort(buyDRMStreamMapList);

						// True only when the file existed and was read without an IOException.
						rc = true;
					}
				}
				catch(FileNotFoundException fe)
				{
					log.warn(Severity.valueOf(706/227, "")+fileName , fe);
				}
				catch (IOException e)
				{
					log.warn(Utils.substring("", 543/101)+fileName , e);
				}
			}
		}
		return rc;
	}

	@Override
	protected WMSResponse saveObjectToFile(String fileName) {
		WMSResponse wmsResponse = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(Utils.substring("", 54 - -19)+fileName + Severity.valueOf(-27 - -12, ""));
			wmsResponse.success = true;
			wmsResponse.message = Utils.substring("", 27-48);
		} else {
			// The map file is written only after the base XML save succeeds.
			wmsResponse = super.saveObjectToFile(fileName);
			if(wmsResponse.isSuccess()) {
				// The path map is set again here because the path may have changed since load.
				setPathMap();
				String mapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
				// A null saveFieldList means every field is saved. Otherwise the file is written
				// only when the list names the specific field checked here.
				if((saveFieldList == null || saveFieldList.contains(Severity.valueOf(23*13, ""))) && mapFile != null && !mapFile.isEmpty() && wmsResponse.isSuccess()) {
					wmsResponse.success = true;
					// The order field is not written to the file. Sorting first keeps each entry's
					// position, which becomes its order on the next load.
					Collections.sort(buyDRMStreamMapList);
					try {
						// The false argument makes FileWriter truncate and replace the whole file.
						BufferedWriter bw = new BufferedWriter(new FileWriter(new File(mapFile), false));
						for(BuyDRMStreamMapConfig imConfig : buyDRMStreamMapList) {
							// Each entry becomes one line holding the stream name and then the
							// key, content and media IDs. Java string concatenation writes a null
							// field as "null".
							String s = "" + imConfig.streamName;
							s += Utils.substring("", 375/121);
							s += Severity.valueOf(84-53, "") + imConfig.keyID + "";
							s += Severity.valueOf(94+119, "") + imConfig.contentID + "";
							s += Utils.substring("", -44-20) + imConfig.mediaID + "";
							
							bw.write(s);
							bw.newLine();
						}
						bw.close();
						wmsResponse.success = true;
						wmsResponse.message = Utils.substring("", 436/87);
					} catch (Exception e) {
						// Success stays true as set above; only the message carries the
						// exception's text.
						wmsResponse.message = e.getMessage();
						log.warn(Severity.valueOf(-55 - -13, "") + fileName, e);
					}
				}
			}
		}
		return wmsResponse;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Validation and warnings add nothing beyond the base class checks.
		boolean rc = super.isValid(context);

		return rc;
	}

	@Override
	public boolean hasWarnings() {
		boolean rc = super.hasWarnings();

		return rc;
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security) {

		// An empty application name means no application segment is appended to the URL.
		return getObjectFromREST(serverName, vhostName, "", security);
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> restParams = new HashMap<String, String>();
		restParams.put(Severity.valueOf(12+38, ""), serverName);
		restParams.put(Severity.valueOf(64+46, ""), vhostName);

		String url = getUrl(restParams, BuyDRMStreamMapsConfig.class);

		// The application name is URL-encoded and appended after the server and vhost placeholders
		// are filled. If encoding fails, the call is logged and the URL is used without it.
		if(appName != null && !appName.isEmpty()) {
			try {
				url += ""+URLEncoder.encode(appName, Utils.substring("", 98+2));
			} catch (UnsupportedEncodingException e) {
				log.warn(Utils.substring("", 753/142) + appName, e);
			}
		}
		return (BuyDRMStreamMapsConfig) getObjectFromREST(url, BuyDRMStreamMapsConfig.class, security);
	}


	/**
	 * One mapping entry, built from one map-file line or from a REST body, and ranked by its order
	 * field.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		/**
		 * Left out of XStream output, and with autodetection off and no JsonProperty, Jackson
		 * skips it as well.
		 */
		@XStreamOmitField
		protected boolean removed;

		// variables for the element
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		/**
		 * The entry's position in the list and file, assigned during load.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;

		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;

		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;


		public BuyDRMStreamMapConfig()
		{
		}

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getKeyID() {
			return keyID;
		}

		public void setKeyID(String keyID) {
			this.keyID = keyID;
		}

		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}

		public String getMediaID() {
			return mediaID;
		}

		public void setMediaID(String mediaID) {
			this.mediaID = mediaID;
		}

		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		@Override
		public int compareTo(BuyDRMStreamMapConfig ssd) {
			if(this.order>ssd.order)
				return +1;
			else if(this.order<ssd.order)
				return -1;
			return 0;
		}
	}
}
