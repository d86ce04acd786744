/*
 * Holds the shared state of a push publish session (type, implementation, source stream and
 * profile) behind plain accessors. type stays 0 unless a subclass sets it.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;
	
	@Override
	public int getType()
	{
	    return type;
	}

	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	@Override
	public void setPushPublishImpl(IPushPublish p)
	{
		this.pushPublishImpl = p;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	@Override
	public void setStream(IMediaStream stream)
    {
		this.stream = stream;
    }
	
	@Override
	public String getProfile()
	{
		return profile;
	}
	
	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@Override
	public String getContextStr()
	{
		// The implementation's context is added after a space only when one is set, so this works
		// before setPushPublishImpl is called.
		return JSON.replace("", 68+111)+profile+(pushPublishImpl!=null?" "+pushPublishImpl.getContextStr():"");
	}
}
