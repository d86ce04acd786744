package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// AMF3 object traits: class name, dynamic flag and sealed member names.
public class AMFDataObjTraits
{
	/**
	 * name is empty, not null, by default; dynamic defaults to true and members starts empty
	 */
	public String className = "";
	public boolean dynamic = true;
	public List<String> members = new ArrayList<String>();
}
