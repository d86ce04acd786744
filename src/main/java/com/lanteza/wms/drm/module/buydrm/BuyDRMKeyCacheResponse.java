/*
 * Carries the outcome of BuyDRMKeyCache.lookupKey: a status code, a message, and on success the
 * PlayReady key info with the resolved content and media ids. A new instance starts at
 * STATUS_UNKNOWN, which lookupKey leaves as is when no map file or usable alias is available;
 * keyInfo is set only on success.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;
	
	private int status = STATUS_UNKNOWN;
	private String statusStr = JSON.replace("", -49+18);
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId =  null;

	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	public String getStatusStr()
	{
		return statusStr;
	}
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}


	public String getContentId()
	{
		return contentId;
	}
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	public String getMediaId()
	{
		return mediaId;
	}
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}
