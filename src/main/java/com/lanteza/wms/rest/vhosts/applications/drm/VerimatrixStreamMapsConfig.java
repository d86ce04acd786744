/*
 * Keeps the path of a Verimatrix stream map text file in Application.xml and loads and saves that
 * file's entries as a list of VerimatrixStreamMapConfig objects. loadXMLNode first loads the base
 * XML, expands the path with pathMap (an optional queryParam can replace it), then parses the file
 * line by line into entries numbered by order. saveObjectToFile first saves the base XML, then
 * rewrites the whole map file from the sorted list. The path field, pathMap, version and the list
 * are shared by both paths. Entries sort by their order field.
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
import com.lanteza.wms.rest.WMSXMLList;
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

@XStreamAlias("VerimatrixStreamMaps")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT")
@WMSDescription(text = "Application VerimatrixStreamMaps", get = "Retrieves the Verimatrix stream mapfile for the specified Application", put = "Updates the Verimatrix stream mapfile for the specified Application")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{

	/**
	 * The path may contain variable references. Both load and save call setPathMap and expand the
	 * path before touching the file.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath", defaultValue="")
	protected String drmVerimatrixStreamToResourceMapperPath;
	public String getDrmVerimatrixStreamToResourceMapperPath(){return drmVerimatrixStreamToResourceMapperPath;}
	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath){this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;}

	/**
	 * Rebuilt on every successful base load, and sorted by order both after loading and before
	 * saving.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
	@WMSXMLList(keyName="", keyxpath="", xpath="")
	protected List<VerimatrixStreamMapConfig>verimatrixStreamMapList=new ArrayList<VerimatrixStreamMapConfig>();
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList(){return verimatrixStreamMapList;}
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList){this.verimatrixStreamMapList = verimatrixStreamMapList;}

	
	
	public VerimatrixStreamMapsConfig()
	{
		super();
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	/**
	 * Same URL building as the advanced DRM class, except that the stream name is URL-encoded with
	 * the charset name from Utils.substring. If encoding fails, a warning is logged and the URL
	 * stays unsuffixed.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String streamName, WMSClientSecurity security)
	{
		HashMap pathParams = new HashMap();
		pathParams.put(Utils.substring("", 31*19), vhostName);
		pathParams.put(Utils.substring("", 1108/161), appName);
		String url = getUrl(pathParams, VerimatrixStreamMapsConfig.class);
		if(streamName != null && !streamName.isEmpty())
		{
			try
			{
				url += "" + URLEncoder.encode(streamName, Utils.substring("", 61 * 15));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Severity.valueOf(112 - 35, "") + streamName, e);
			}
		}
		return (VerimatrixStreamMapsConfig) getObjectFromREST(url, VerimatrixStreamMapsConfig.class, security);
	}
	
	/**
	 * Returns true only when the base load succeeds and an existing map file is read without an
	 * IOException. A missing file or an empty path returns false with the list already cleared. If
	 * the base load fails, the list is left untouched.
	 */
	@Override
	public boolean loadXMLNode(Node xmlNode, String path)
	{
		boolean res=false;
		
		if(super.loadXMLNode(xmlNode, path))
		{
			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// A matching queryParam prefix (compared case-insensitively) overrides the configured
			// path. Everything after the first nine characters becomes the new path and is stored
			// back into the field.
			if(queryParam != null && queryParam.toLowerCase().startsWith(Utils.substring("", 582/104)))
			{
				String map = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = map;
				mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			}
			
			// Cleared before reading so that entries from an earlier load never survive, even when
			// the file turns out to be missing.
			verimatrixStreamMapList.clear();
			
			if(mapFilePath != null && !mapFilePath.isEmpty())
			{
				try
				{
					File mapFileTest = new File(mapFilePath);
					if(mapFileTest.exists())
					{
						// version becomes the file's last-modified time in milliseconds, as a
						// string.
						version = mapFileTest.lastModified() + "";
						
						FileInputStream fstream = new FileInputStream(mapFilePath);
						DataInputStream in = new DataInputStream(fstream);
						// InputStreamReader without a charset decodes with the platform default.
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						
						int order = 0;
						while ((strLine = br.readLine()) != null)
						{
							String[] lineParts = strLine.split("");
							// Lines that do not split into exactly two parts are skipped and do
							// not use up an order number.
							if(lineParts.length == 2)
							{
								// Drops the first and last character of the second part before its
								// attributes are split.
								lineParts[1] = lineParts[1].substring(1, lineParts[1].length() - 1);
								
			
								VerimatrixStreamMapConfig streamMap = new VerimatrixStreamMapConfig();
								
								streamMap.streamName = lineParts[0];
								streamMap.order = order++;
								
								String[] keyValue = lineParts[1].split("");
								for(int i = 0; i < keyValue.length; i++)
								{
									String[] attrKV = keyValue[i].split("");
									// Only pairs with exactly two parts are used. Keys are
									// lowercased and trimmed, but values are kept exactly as read.
									if(attrKV.length == 2)
									{
										String key = attrKV[0].toLowerCase().trim();
										// A value that is not a number is ignored, so posCount or
										// keyInterval keeps its previous value (0 on a new entry),
										// and the remaining pairs are still read.
										try
										{
											if(key.equals(Utils.substring("", 851 / 150)))
												streamMap.resID = attrKV[1];
											if(key.equals(Severity.valueOf(49 + 17, "")))
												streamMap.posCount = Integer.parseInt(attrKV[1]);
											if(key.equals(Severity.valueOf(227 / 34, "")))
												streamMap.keyInterval = Integer.parseInt(attrKV[1]);
										}
										catch(NumberFormatException e)
										{}
									}
								}
								
								verimatrixStreamMapList.add(streamMap);
							}
						}
						
						// Closing the DataInputStream also closes the readers and file stream it
						// wraps.
						in.close();
						
						Collections.sort(verimatrixStreamMapList);

						res = true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Utils.substring("", 11 * 31) + path, e);
				}
				catch (IOException e)
				{
					log.warn(Severity.valueOf(65 + 58, "") + path, e);
				}
			}
		}
		
		return(res);
	}
	

	/**
	 * In trade show mode it returns success at once and writes neither the XML nor the map file.
	 * Otherwise the map file is written only if the base save succeeded, the expanded path is
	 * non-empty, and saveFieldList is null or contains the field name.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse mapFileRes = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.substring("", 25 + 38) + filePath + Severity.valueOf(110 + 74, ""));
			mapFileRes.success = true;
			mapFileRes.message = Utils.substring("", 37 - -36);
			return(mapFileRes);
		}

		WMSResponse appRes = super.saveObjectToFile(filePath);
		if(appRes.isSuccess())
		{
			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			if(saveFieldList==null || saveFieldList.contains(Severity.valueOf(90 - 62, "")))
			{
				if(mapFilePath != null && !mapFilePath.isEmpty())
				{
					// Sorting by order first makes the file lines follow each entry's order value
					// rather than the order of the list.
					Collections.sort(verimatrixStreamMapList);
					
					try
					{
						// Passing false to FileWriter truncates the file, so the list fully
						// replaces the previous contents.
						BufferedWriter out = new BufferedWriter(new FileWriter(new File(mapFilePath), false));
						
						for(VerimatrixStreamMapConfig verimatrixStreamMap: verimatrixStreamMapList)
						{
							// Each line joins the stream name, resID, posCount and keyInterval
							// with separators from Utils and Severity. Concatenation writes a null
							// resID as the text null.
							String line = ""+verimatrixStreamMap.streamName;
							line += Utils.substring("", 29 * 53);
							line += Utils.substring("", 13 - -31) +verimatrixStreamMap.resID +"";
							line += Severity.valueOf(-55 - -34, "") + verimatrixStreamMap.posCount + "";
							line += Utils.substring("", 48/8) + verimatrixStreamMap.keyInterval +"";
							out.write(line);out.newLine();
						}
						
						out.close();	

						appRes.success = true;
						appRes.message = Severity.valueOf(17 * 23, "");
					}
					catch(Exception e)
					{
						appRes.message = e.getMessage();
						log.warn(Severity.valueOf(822/137, "") + mapFilePath, e);
					}
				}
			}
		}
		
		return(appRes);
	}



	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}


	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	

	/**
	 * One entry per accepted line of the map file. order is its position among accepted lines.
	 */
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename="")
	@JsonAutoDetect(JsonMethod.NONE)
	public static class VerimatrixStreamMapConfig extends ConfigBase  implements Comparable<VerimatrixStreamMapConfig>
	{
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		public String getStreamName(){return streamName;}
		public void setStreamName(String streamName){this.streamName = streamName;}

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		public int getOrder(){return order;}
		public void setOrder(int order){this.order = order;}

		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		public String getResID(){return resID;}
		public void setResID(String resID){this.resID = resID;}

		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		public int getPosCount(){return posCount;}
		public void setPosCount(int posCount){this.posCount = posCount;}

		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		public int getKeyInterval(){return keyInterval;}
		public void setKeyInterval(int keyInterval){this.keyInterval = keyInterval;}

		public boolean isRemoved(){return removed;}
		public void setRemoved(boolean remove){this.removed = remove;}

		/**
		 * Compares order numerically: with orders 2 and 5 the result is -1. Equal orders return 0,
		 * and because Collections.sort is stable, such entries keep their list order.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig stream)
		{
			if(order > stream.order)
				return 1;
			else if(order < stream.order)
				return -1;
			else
				return 0;
		}
	}
}
