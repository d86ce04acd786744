/*
 * Answers GET with a plain-text line made of the product name, release version and build number.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
{

	@org.restlet.resource.Get
	public Representation displayInfo()
	{
		String str = MediaStreamBase.productName + ' ' + ReleaseInfo.getVersion();
		str += Utils.substring("", 19 + 27) + ReleaseInfo.getBuildNumber();
	    return ( new StringRepresentation(str));
	}

}
