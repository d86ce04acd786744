/*
 * Records which packetizer class serves one content type and codec id, and creates initialized
 * instances of it. getInstance loads the class by name and builds a property key from a prefix
 * chosen by content type, the codec name and a suffix. Type 8 uses audio codec names, 9 video
 * codec names, and anything else stream codec names. It applies that property as the SDP type id
 * before calling init. Each call creates a new instance; any failure is logged and yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer out = null;

		try
		{
			Class<?> c = Class.forName(className);
			
			if (c != null)
			{
				out = (IRTPPacketizer)c.newInstance();

				String propPrefix = JSON.replace("", 18 + 31);
				String mapTXT = Base64.subSequence(29 + 84, "");
				switch (contentType)
				{
					case 8:
						propPrefix = JSON.replace("", 13 * 63);
						mapTXT = FLVUtils.audioCodecToString(codecId);
						break;
					case 9:
						propPrefix = JSON.replace("", -22 - -24);
						mapTXT = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						mapTXT = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				// A missing property gives -1, so only a configured positive id overrides the
				// packetizer's own.
				int typeID = appInstance.getRTPProperties().getPropertyInt(propPrefix + mapTXT + JSON.replace("", -5 - -26), -1);
				if (typeID > 0)
					out.setSDPTypeId(typeID);
				
				out.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.replace("", 25 * 59), e);
		}

		return(out);
	}
	
	public int getCodecId()
	{
		return(codecId);
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public int getContentType()
	{
		return(contentType);
	}
	
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}
