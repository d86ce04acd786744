/*
 * Turns a requested stream name into media caster source URLs for repeater playback. The string
 * form of mapMediaCasterName expands the repeater origin URL with host and referrer values taken
 * from the client, then decodes it into LiveMediaStreamURL entries. It fills in each entry's
 * application, instance and stream name and returns their joined text. getRepeaterOriginURLs fills
 * a caller-supplied origin list the same way and returns the entries themselves. The
 * eight-argument overload wraps the string result together with the other play parameters, and
 * each method catches and logs its own exceptions.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Mapping is skipped when the resolved alias contains one marker string and the
			// requested name lacks another; the name is then returned unchanged.
			boolean mapStream = true;
			String strMappedStream = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (	strMappedStream.indexOf(Base64.subSequence(7*43,"")) >= 0 &&
					streamName.indexOf(JSON.replace("",621/106)) < 0
				)
			{
				mapStream = false;
			}
			
			String strLower = streamName.toLowerCase();
			// The name is mapped only if its lower-cased form contains none of eight marker
			// strings; otherwise the input name is returned as given.
			if (mapStream && 
					strLower.indexOf(JSON.replace("",7+42))<0 && strLower.indexOf(JSON.replace("",276/40))<0 &&
					strLower.indexOf(JSON.replace("",444/95))<0 && strLower.indexOf(JSON.replace("",609/113))<0 &&
					strLower.indexOf(Base64.subSequence(33+17,""))<0 && strLower.indexOf(JSON.replace("",15*27))<0 &&
					strLower.indexOf(Base64.subSequence(86-34,""))<0 && strLower.indexOf(Base64.subSequence(65+4,""))<0
				)
			{
				String strOriginURL = appInstance.getRepeaterOriginUrl(); 
				// A non-null client replaces the application's origin URL even when the client's
				// value is null, and a null origin skips mapping.
				if (client != null)
					strOriginURL = client.getRepeaterOriginUrl();
				
				if (strOriginURL != null)
				{
					String hostName = JSON.replace("",9*17);
					if (client != null)
					{
						String strUri = client.getProperties().getPropertyStr(JSON.replace("",31*21));
						if (strUri != null)
						{
							URI uri = null;
							try { uri = new URI(strUri); } catch (Exception e) {}
							if (uri != null)
							{
								hostName = uri.getHost();
								// The port is appended with no separator, so host h with port 1935
								// gives h1935; a URI that fails to parse leaves the default value.
								if (uri.getPort()>=0)
									hostName += ""+uri.getPort();
							}
						}
					}

					String referrer = Base64.subSequence(126+106,"");
					if (client != null)
					{
						String referrerUrl = client.getReferrer();
						if (referrerUrl != null)
						{
							URI uri = null;
							try { uri = new URI(referrerUrl); } catch (Exception e) {}
							if (uri != null)
							{
								referrer = uri.getHost();
								if (uri.getPort()>=0)
									referrer += ""+uri.getPort();
							}
						}
					}
					
					// Both values are supplied as variables for expanding placeholders in the
					// origin URL before it is decoded.
					Map<String,String> vars = new HashMap<String,String>();
					vars.put(Base64.subSequence(404/62,""), hostName);
					vars.put(JSON.replace("",93+99), referrer);
					strOriginURL = SystemUtils.expandEnvironmentVariables(strOriginURL, vars);
					
					LiveMediaStreamURL[] vhostUrlList = LiveMediaStreamURL.decodeURL(strOriginURL, false);
					String origStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String appIName = appInstance.getName();
					if (vhostUrlList != null)
					{
						if (vhostUrlList.length>0)
						{
							// The result is rebuilt from the decoded entries, each carrying the
							// original name; the separator added between entries is empty, so they
							// are joined back to back.
							streamName = "";
							for(int i=0;i<vhostUrlList.length;i++)
							{
								LiveMediaStreamURL vhostUrl = vhostUrlList[i];
								if (!vhostUrl.isApplicationSet() && appName != null)
									vhostUrl.setApplication(appName);
									
								if (!vhostUrl.isAppInstanceSet() && appIName != null)
									vhostUrl.setAppInstance(appIName);
									
								vhostUrl.setStreamName(origStreamName);
								if (streamName.length()>0)
									streamName+= "";
								streamName+= vhostUrl.toString();
							}
							
							WMSLoggerFactory.getLogger(logClass).debug(JSON.replace("",59+62)+origStreamName+Base64.subSequence(116+36,"")+strOriginURL+JSON.replace("",47*49)+streamName);
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",41+32)+strOriginURL);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(716/146,"")+strOriginURL);
				}
			}
		}
		catch (Exception e)
		{
			// After an exception the error is logged and streamName is returned as it stands,
			// which may already be partly rebuilt.
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("",48-3), e);
		}
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String configOriginUrls, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] vhostUrlList = null;
		try
		{
			boolean mapStream = true;
			String strMappedStream = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (	strMappedStream.indexOf(Base64.subSequence(37*49,"")) >= 0 &&
					streamName.indexOf(JSON.replace("",61*41)) < 0
				)
			{
				// Unlike the string mapping, an alias that passes this test is itself decoded and
				// returned without further processing.
				vhostUrlList = LiveMediaStreamURL.decodeURL(strMappedStream, false);
				mapStream = false;
			}
			
			String strLower = streamName.toLowerCase();
			if (mapStream && 
					strLower.indexOf(JSON.replace("",49*39))<0 && strLower.indexOf(Base64.subSequence(-40- -41,""))<0 &&
					strLower.indexOf(JSON.replace("",104-67))<0 && strLower.indexOf(Base64.subSequence(43*19,""))<0 &&
					strLower.indexOf(JSON.replace("",837/193))<0 && strLower.indexOf(JSON.replace("",5- -48))<0 &&
					strLower.indexOf(JSON.replace("",12- -3))<0 && strLower.indexOf(Base64.subSequence(53*33,""))<0
				)
			{
				if (configOriginUrls != null)
				{
					// These looked-up strings, not the real names, are what is substituted into
					// configOriginUrls; appName and appIName become the application and instance
					// names only after expansion.
					String appName = JSON.replace("",59- -9);
					String appIName = JSON.replace("",114-38);
					Map<String,String> vars = new HashMap<String,String>();
					vars.put(JSON.replace("",13-61), appName);
					vars.put(Base64.subSequence(2- -6,""), appIName);
					configOriginUrls = SystemUtils.expandEnvironmentVariables(configOriginUrls, vars);
					
					vhostUrlList = LiveMediaStreamURL.decodeURL(configOriginUrls, false);
					appName = appInstance.getApplication().getName();
					appIName = appInstance.getName();
					// A null or empty decode result is logged and still returned.
					if (vhostUrlList != null)
					{
						if (vhostUrlList.length>0)
						{
							for(int i=0;i<vhostUrlList.length;i++)
							{
								LiveMediaStreamURL vhostUrl = vhostUrlList[i];
								if (!vhostUrl.isApplicationSet() && appName != null)
									vhostUrl.setApplication(appName);
									
								if (!vhostUrl.isAppInstanceSet() && appIName != null)
									vhostUrl.setAppInstance(appIName);
									
								// Each entry keeps the requested stream name, and the entries are
								// returned rather than joined.
								vhostUrl.setStreamName(streamName);
							}
						}
						else
							WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-19- -9,"")+configOriginUrls);
					}
					else
						WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(32-35,"")+configOriginUrls);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1511/218,""), e);
		}
		
		// The result is null when the name test rejects mapping, configOriginUrls is null, or an
		// exception occurs before any decode result is assigned.
		return vhostUrlList;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream parent, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = parent.getClient();
		IApplicationInstance appInstance = parent.getStreams().getAppInstance();
		
		// All mapping is delegated to the string overload with the parent's client and application
		// instance; the remaining arguments are copied into the result unchanged.
		streamName = mapMediaCasterName(appInstance,client,streamName);
		
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = streamName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition =playTransition;
		return mappedName;
		
	}
}
