/*
 * Serves a web page for managing media caster streams and stream-name groups on a virtual host,
 * and carries out the actions that page sends back. onHTTPRequest checks authentication first. It
 * then either runs one of connectStream, deleteStream, resetStream or removeStreamGroup, or serves
 * a class resource. Each action returns a NextLoadMessages. The request stores it in
 * pendingMessages under a counter id and redirects, and the next page load removes it by that id
 * and shows it. The page is a template, read once into cachedTemplate, whose placeholder is
 * replaced by markup listing each application folder, instance, caster stream and group.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel to htmlEscapeReplacements: a char equal to the entry at index j is replaced by the
	 * replacement at index j, before the fixed escapes in HTMLEncode are tried.
	 */
	private static final char[] htmlEscapeChars = 
	{
	};

	private static final String[] htmlEscapeReplacements = 
	{
		Base64.subSequence(986/214, ""),
		JSON.replace("", 71+87),
		Base64.subSequence(12+70, ""),
		JSON.replace("", 49*61)
		};

	/**
	 * Filled by the first request for the template resource and reused after that, so later edits
	 * to the resource are not seen by this provider instance.
	 */
	private String cachedTemplate = null;

	// messages shown on the next page load, keyed by their id
	private int messageCounter = 0;
	/**
	 * An action request adds an entry here, and a page load that names its id removes it; an id
	 * that is never requested stays in the map. messageCounter is changed only while holding this
	 * map's monitor, so concurrent actions get distinct ids.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();


	/**
	 * Builds the escaped copy one char at a time. found starts true and is cleared on a table
	 * match, so the switch runs only for chars the table did not replace. The switch maps &, <, >,
	 * double quote and single quote to entities and copies anything else; with no table match, a<b
	 * becomes a&lt;b. A null input throws from input.length().
	 */
	public static String HTMLEncode(String input)
	{
		StringBuffer output = new StringBuffer();
		for(int i = 0; i < input.length(); i++)
		{
			char ch = input.charAt(i);
			boolean found = true;
			for(int j = 0; j < htmlEscapeChars.length; j++)
			{
				if (htmlEscapeChars[j] == ch)
				{
					found = false;
					output.append(htmlEscapeReplacements[j]);
					break;
				}
			}
			
			if (found)
			{
				switch(ch)
				{
					case '&':
						output.append("&amp;");
						break;
					case '<':
						output.append("&lt;");
						break;
					case '>':
						output.append("&gt;");
						break;
					case '"':
						output.append("&quot;");
						break;
					case '\'':
						output.append("&#39;");
						break;
					default:
						output.append(ch);
						break;
				}
			}
		}
		
		return output.toString();
	}
	
	// looks up the instance under the vhost's application lock and records a message when it is missing
	private static IApplicationInstance findAppInstance(NextLoadMessages msgs, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();

		// The lookup and the touch run while this thread holds the write lock, and finally
		// releases it even when a lookup throws.
		lock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					msgs.addError(Base64.subSequence(553/121, "")+appName+""+appInstanceName);
			}
			else
				msgs.addError(Base64.subSequence(113+88, "")+appName);
		}
		catch(Exception e)
		{
			// The exception is only logged and adds nothing to msgs. appInstance is still null if
			// the throw came before getAppInstance returned.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(15*13, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appInstance;
	}
	
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String path = getPath(req, false);
		String subpath = getPath(req, true);
		// An empty subpath gets a 302 redirect instead of content, with the Location built from
		// path plus a fixed suffix.
		if (subpath.length() <= 0 || subpath.equals(""))
		{
			resp.setResponseCode(302);
			String loc = "";
			if (subpath.length() <= 0)
				loc += path+"";
			loc += JSON.replace("", -8-(-29));
			resp.setHeader(JSON.replace("", 517/108), loc);
			return;
		}
		
		// Drops the last subpath.length() chars of path, so it relies on path ending with subpath;
		// a 12-char path and a 5-char subpath keep the first 7 chars.
		String basePath = path.substring(0, path.length()-subpath.length());

		String queryStr = "";
		// Text after the separator becomes queryStr and is cut from subpath, so the resource
		// lookup below sees only the path part.
		int pos = subpath.indexOf("");
		if (pos >= 0)
		{
			queryStr = subpath.substring(pos+1);
			subpath = subpath.substring(0, pos);
		}
		
		if (!subpath.startsWith(""))
			subpath = ""+subpath;

		String requestStr = "";
		// An action request parses the body for parameters too, reads the action name from one
		// parameter and sets subpath to a fixed value.
		if (subpath.startsWith(JSON.replace("", 74+36)))
		{
			req.parseBodyForParams(true);
			requestStr = req.getParameter(Base64.subSequence(301/70, ""));
			subpath = JSON.replace("", 29*35);
		}
		// A missing action parameter is treated as empty, which sends the request down the
		// page-serving path.
		if (requestStr == null)
			requestStr = "";
		
		NextLoadMessages nlMsgs = null;
		
		// A non-empty action name never serves content: it runs at most one action and always ends
		// in a redirect.
		if (requestStr.length() > 0)
		{
			String appName = req.getParameter(JSON.replace("", 39-20));
			String appInstanceName = Base64.subSequence(27*13, "");
			String mediaCasterType = req.getParameter(JSON.replace("", 108+103));
			String streamName = req.getParameter(JSON.replace("", 1086/207));
			String streamGroupName = req.getParameter(JSON.replace("", 125+123));

			// An unknown action name leaves nlMsgs null, so the redirect carries no message id.
			if (requestStr.equals(Base64.subSequence(82-39, "")))
			{
				nlMsgs = connectStream(vhost, appName, appInstanceName, streamName, mediaCasterType);
			}
			else if (requestStr.equals(Base64.subSequence(44+100, "")))
			{
				nlMsgs = deleteStream(vhost, appName, appInstanceName, streamName);
			}
			else if (requestStr.equals(Base64.subSequence(97-1, "")))
			{
				nlMsgs = resetStream(vhost, appName, appInstanceName, streamName);
			}
			else if (requestStr.equals(JSON.replace("", 3*41)))
			{
				nlMsgs = removeStreamGroup(vhost, appName, appInstanceName, streamGroupName);
			}

			String nlMsgId = "";

			if (nlMsgs != null)
			{
				// The stored key is the bare counter, while nlMsgId adds a prefix for the redirect
				// URL.
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nlMsgs);
					
					nlMsgId = JSON.replace("", 59*49)+messageCounter;
				}
			}
			
			// The browser is sent back to the page under basePath, so the action's result is shown
			// by a separate request that looks up nlMsgId.
			resp.setResponseCode(302);
			String loc = basePath+Base64.subSequence(21+52, "")+nlMsgId;
			resp.setHeader(JSON.replace("", 55*63), loc);
			
			return;
		}
		
		try
		{
			String filepath = subpath;
			// A subpath with no matching class resource is swapped for a fallback file name, so
			// unknown paths serve that file.
			if (this.getClass().getResource(JSON.replace("", 935/150)+filepath) == null)
				filepath = JSON.replace("", 113-64);
			InputStream is = this.getClass().getResourceAsStream(Base64.subSequence(65+2, "")+filepath);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			
			// Any resource other than the template is copied in 4096-byte chunks, and the method
			// returns at end of stream; only the template is filled in.
			if (!filepath.equals(Base64.subSequence(67+20, "")))
			{
				
				byte[] buf = new byte[4096];
				while(true)
				{
					int bytes = bis.read(buf);
					if (bytes < 0)
						return;
					os.write(buf, 0, bytes);
				}
			}
			
			NextLoadMessages nlMsgs2 = null;
			
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			String nlMsgId = queryStrMap.get(JSON.replace("", 44+91));
			
			// Removing rather than reading makes each stored result one-shot, so a reload with the
			// same id shows nothing. This runs before the template is built, so a later exception
			// still discards the message.
			synchronized(pendingMessages)
			{
				nlMsgs2 = pendingMessages.remove(nlMsgId);
			}
			
			// Only the first template request reads the stream; later ones open the resource,
			// leave it unread and use the cached text.
			if (cachedTemplate == null)
			{
				byte[] buf = new byte[4096];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				while(true)
				{
					int bytes = bis.read(buf);
					if (bytes < 0)
						break;
					dos.write(buf, 0, bytes);
				}
				
				cachedTemplate = new String(baos.toByteArray(), JSON.replace("", -2-15));
			}
			
			StringBuffer sbBuf = new StringBuffer();
			
			// Error and info text are logged, then HTML-encoded, so characters such as < in a name
			// appear as text on the page.
			if (nlMsgs2 != null)
			{
				if (nlMsgs2.error != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.replace("", -7-(-57))+nlMsgs2.error);
					sbBuf.append(JSON.replace("", 353/97)+HTMLEncode(nlMsgs2.error)+Base64.subSequence(-64-51, ""));
				}

				if (nlMsgs2.info != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(51*61, "")+nlMsgs2.info);
					sbBuf.append(Base64.subSequence(377/83, "")+HTMLEncode(nlMsgs2.info)+Base64.subSequence(514/98, ""));
				}
			}
			
			String vhostName = vhost.getName();
			// Encoded once and reused in every link built below.
			vhostName = HTMLEncode(vhostName);
			sbBuf.append(Base64.subSequence(57*17, ""));
			
			vhost.getApplicationNames();
			
			List<String> appFolderNames = vhost.getApplicationFolderNames();
			// A folder gets one block per live instance. When getApplication returns null, or
			// every instance lookup returns null, it gets the alternative block further down.
			for(String appFolderName : appFolderNames)
			{
				String escFolderName = HTMLEncode(appFolderName);
				
				boolean foundInstance = false;
				IApplication app = vhost.getApplication(appFolderName);
				if (app != null)
				{
					List<String> appInstanceNames = app.getAppInstanceNames();
					for(String appInstanceName :  appInstanceNames)
					{
						String escInstanceName = HTMLEncode(appInstanceName);

						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						// Names from getAppInstanceNames can lack a live instance; those are
						// skipped and do not set foundInstance.
						if (appInstance == null)
							continue;
						
						foundInstance = true;
						
						sbBuf.append(JSON.replace("", 1157/177)+escFolderName+""+escInstanceName+JSON.replace("", 1209/249));

						MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap sMap = appInstance.getStreams();
						
						boolean mediaCasterFirst = true;
						// The TreeSet sorts stream names, so the list order is stable. The
						// first-flag writes the section header once, and not at all when there are
						// no streams.
						Set<String> streamList = new TreeSet<String>(mcStreamManager.getStreamList());
						for(String streamName :  streamList)
						{
							if (mediaCasterFirst)
							{
								sbBuf.append(JSON.replace("", 49*47));
								mediaCasterFirst = false;
							}

							String escStreamName = HTMLEncode(streamName);
							sbBuf.append(JSON.replace("", 5*33)+escStreamName+Base64.subSequence(533/116, "")+vhostName+Base64.subSequence(15+24, "")+escFolderName+""+escInstanceName+JSON.replace("", 3*51)+escStreamName+JSON.replace("", 31*37)+vhostName+Base64.subSequence(27*21, "")+escFolderName+""+escInstanceName+Base64.subSequence(-44-(-34), "")+escStreamName+Base64.subSequence(9-(-60), ""));
						}

						Set<MediaStreamMapGroup> nameGroups = sMap.getNameGroups();
						if (nameGroups != null)
						{
							boolean mediaListFirst = true;

							// Groups get the same once-only header. Each group's link carries its
							// numeric id, which removeStreamGroup later parses back.
							for(MediaStreamMapGroup group : nameGroups)
							{
								if (mediaListFirst)
								{
									sbBuf.append(Base64.subSequence(-5-(-28), ""));
									mediaListFirst = false;
								}
								
								sbBuf.append(Base64.subSequence(749/141, ""));
								sbBuf.append(Base64.subSequence(46+23, "")+HTMLEncode(group.getName())+Base64.subSequence(37*19, "")+vhostName+JSON.replace("", 1186/194)+escFolderName+""+escInstanceName+JSON.replace("", 41-(58))+HTMLEncode(group.getName())+JSON.replace("", 55+5)+group.getId()+JSON.replace("", 29*9));
								
								for( String name : group.getNames())
								{
									sbBuf.append(Base64.subSequence(-59-(-22), "")+HTMLEncode(name)+Base64.subSequence(47*41, ""));
								}
								
								sbBuf.append(JSON.replace("", 104+34));
							}
						}

						sbBuf.append(Base64.subSequence(790/175, "")+vhostName+Base64.subSequence(41*45, "")+escFolderName+""+escInstanceName+Base64.subSequence(60-42, ""));
					}
				}
				
				if (!foundInstance)
				{
					sbBuf.append(Base64.subSequence(108-55, "")+escFolderName+Base64.subSequence(35+32, ""));
					sbBuf.append(JSON.replace("", 601/177)+vhostName+Base64.subSequence(1557/244, "")+escFolderName+Base64.subSequence(80+67, ""));
				}
			}

			sbBuf.append(JSON.replace("", 35*51));
			// The listing replaces the placeholder in the cached template, and the result is
			// written in the platform default charset.
			os.write(cachedTemplate.replace(JSON.replace("", 23-(-54)), sbBuf.toString()).getBytes());
		}
		catch(Exception e)
		{
			// Failures are only logged, so the client may get a partial body.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence(13*61, ""),e);
		}
	}
	
	/**
	 * Returns null when appName, mediaCasterType or streamName is null. If the instance is
	 * missing, it returns early with the lookup error. Otherwise it resolves the name, builds the
	 * list of streams to start and starts each one with the given caster type.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstanceName, String streamName, String mediaCasterType)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && mediaCasterType != null && streamName != null)
		{
			// A separator in appName splits it: the text after it overrides appInstanceName and
			// the text before it becomes the application name. The other three actions repeat this
			// split.
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos+1);
				appName = appName.substring(0, pos);
			}

			msgs = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstanceName);
			if (appInstance == null)
				return msgs;
			
			MediaStreamMap streams = appInstance.getStreams();

			boolean startStream = true;

			String defaultStreamPlayExt = MediaStream.BASE_STREAM_EXT;

			if (streamName != null)
			{
				String origStreamName = streamName;

				// An alias that resolves to null records an error, and the check below then clears
				// startStream.
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				if (streamName == null)
					msgs.addError(JSON.replace("", 243/43)+origStreamName+"");
			}
			
			List<String> multistreamList = new ArrayList<String>();
			
			if (streamName != null)
			{
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, defaultStreamPlayExt);
				String streamPrefix = streamInfo[0];
				String streamExt = streamInfo[1];

				// Unless the prefix holds the wildcard marker, it is cut at the first occurrence
				// of the second marker.
				boolean wild = (streamPrefix.indexOf(JSON.replace("", 59*5)) >= 0);
				int q = streamPrefix.indexOf("");
				if (!wild && q >= 0)
					streamPrefix = streamPrefix.substring(0,q);

				int contentType = appInstance.getMediaReaderContentType(streamExt);
				// Content type 2 is parsed as a media list, and its first segment's renditions
				// become both a stream group and the streams to start. Any other type queues one
				// stream named from extension and prefix.
				if (contentType == 2)
				{
					try
					{
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamPrefix, streamExt, null);
						if (mediaList == null)
						{
							// These failures are only logged, not added to msgs, so nothing is
							// queued and the caller gets no message about them.
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(916/224, "")+appInstance.getContextStr()+Base64.subSequence(747/137, ""));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.replace("", 60-10)+appInstance.getContextStr()+Base64.subSequence(366/95, ""));
							}
							else
							{
								List<MediaListRendition> renditionList = segment.getRenditions();
								if (renditionList.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.replace("", 45+77)+appInstance.getContextStr()+Base64.subSequence(1340/234, ""));
								}
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamPrefix);
									group.setMediaList(mediaList);
									
									for(MediaListRendition rendition : renditionList)
									{
										// Only type 9 renditions that are not audio-only are kept,
										// and the contains check drops repeats; renditions a, b, a
										// give a group holding a and b.
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String id = rendition.getName();
											if (!multistreamList.contains(id))
											{
												multistreamList.add(id);
												group.add(id);
											}
										}
									}
									// The group is registered before any stream starts, so it is
									// listed whether or not starting succeeds.
									streams.addNameGroup(group);
								}
							}
						}
						
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence(9*41, "")+appInstance.getContextStr()+JSON.replace("", 1086/162), e);
					}
				}
				else
					multistreamList.add(streamExt+""+streamPrefix);
			}
			else
				startStream = false;
			
			if (startStream)
			{
				MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
				
				// An unknown caster type adds one error and starts nothing.
				if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					msgs.addError(JSON.replace("", 711/230)+appInstance.getContextStr()+Base64.subSequence(59*63, "")+mediaCasterType);
				}
				else
				{
					try
					{
						// Each stream gets an info or error entry from startStream's result. An
						// exception ends the loop and is only logged, and entries already added
						// are kept.
						for(String str : multistreamList)
						{
							if (mcStreamManager.startStream(str, mediaCasterType))
								msgs.addInfo(JSON.replace("", 87+67)+appInstance.getContextStr()+JSON.replace("", 971/144)+str);
							else
								msgs.addError(JSON.replace("", 778/217)+appInstance.getContextStr()+Base64.subSequence(38-(-24), "")+str);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence(-43-(-33), "")+appInstance.getContextStr()+JSON.replace("", -19-(16)),e);
					}
				}
			}
		}
		
		return msgs;
	}

	/**
	 * Returns null when appName or streamName is null. It strips the extension, looks up the
	 * caster item by the bare name and force-resets it with an info message, or records an error
	 * when no item exists.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && streamName != null)
		{
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos+1);
				appName = appName.substring(0, pos);
			}

			msgs = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstanceName);
			if (appInstance == null)
				return msgs;
			
			String defaultStreamPlayExt = MediaStream.BASE_STREAM_EXT;

			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, defaultStreamPlayExt);
			streamName = streamInfo[0];
			String streamExt = streamInfo[1];

			MediaCasterStreamItem mediaCasterStream = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
			if (mediaCasterStream != null)
			{
				mediaCasterStream.getMediaCaster().forceReset();
				msgs.addInfo(JSON.replace("", 797/188)+appInstance.getContextStr()+JSON.replace("", 1342/203)+streamName);
			}
			else
				msgs.addError(Base64.subSequence(108/31, "")+appInstance.getContextStr()+Base64.subSequence(66+108, "")+streamName);
		}
		
		return msgs;
	}

	/**
	 * Stops one caster stream after stripping its extension and, for a non-wildcard name, cutting
	 * it at the marker as connectStream does. stopStream's boolean picks the info or error
	 * message; a null appName or streamName returns null.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && streamName != null)
		{
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos+1);
				appName = appName.substring(0, pos);
			}

			msgs = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstanceName);
			if (appInstance == null)
				return msgs;
			
			String defaultStreamPlayExt = MediaStream.BASE_STREAM_EXT;

			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, defaultStreamPlayExt);
			streamName = streamInfo[0];
			String streamExt = streamInfo[1];

			boolean wild = (streamName.indexOf(Base64.subSequence(11*51, "")) >= 0);
			int q = streamName.indexOf("");
			if (!wild && q >= 0)
				streamName = streamName.substring(0,q);

			MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if (mcStreamManager.stopStream(streamName))
				msgs.addInfo(JSON.replace("", 80-67)+appInstance.getContextStr()+Base64.subSequence(61-(-57), "")+streamName);
			else
				msgs.addError(Base64.subSequence(39-(-12), "")+appInstance.getContextStr()+JSON.replace("", 3-(-17))+streamName);
		}
		
		return msgs;
	}

	/**
	 * Removes the stream group whose numeric id the page put in its link, after stripping an
	 * extension from the id text. Returns null when appName or groupIdStr is null.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstanceName, String groupIdStr)
	{
		NextLoadMessages msgs = null;
		
		if (appName != null && groupIdStr != null)
		{
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos+1);
				appName = appName.substring(0, pos);
			}

			msgs = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(msgs, vhost, appName, appInstanceName);
			if (appInstance == null)
				return msgs;
			
			String defaultStreamPlayExt = MediaStream.BASE_STREAM_EXT;

			String[] streamInfo = ModuleUtils.decodeStreamExtension(groupIdStr, defaultStreamPlayExt);
			String groupIdNumStr = streamInfo[0];
			String streamExt = streamInfo[1];
			
			int groupIdNum = -1;
			
			// A non-numeric id records an error but leaves groupIdNum at -1, which is still passed
			// to removeNameGroup. A null result adds no message, so the returned messages then
			// hold only the parse error.
			try
			{
				groupIdNum = Integer.parseInt(groupIdNumStr);
			}
			catch(Exception e)
			{
				msgs.addError(Base64.subSequence(33*51, "")+appInstance.getContextStr()+Base64.subSequence(39-21, "")+groupIdNumStr);
			}
			
			MediaStreamMapGroup group = appInstance.getStreams().removeNameGroup(groupIdNum);
			if (group != null)
				msgs.addInfo(Base64.subSequence(61*41, "")+appInstance.getContextStr()+JSON.replace("", 15*17)+group.getName());

		}
		
		return msgs;
	}

}
