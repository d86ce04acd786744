package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps the stream names clients ask for to the names actually played or published.
 */
public interface IMediaStreamNameAliasProvider
{
	/**
	 * Play names and stream names are resolved separately, each for one application instance.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
