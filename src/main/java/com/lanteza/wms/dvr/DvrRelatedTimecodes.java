/*
 * Holds three related long timecodes, each -1 when made by the no-argument constructor, and
 * formats them for logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

public class DvrRelatedTimecodes
{
	public long a;
	public long v;
	public long d;
	
	public DvrRelatedTimecodes()
	{
		a = -1;
		v = -1;
		d = -1;
	}
	
	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	
	public String toString()
	{
		return String.format(JSON.replace("", 1529 / 228), a, v, d);
	}
}
