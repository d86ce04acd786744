package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.codehaus.jackson.annotate.JsonProperty;

/** A list entry of a collection resource: its id and the URI of its own resource. */
@XStreamAlias("ShortObject")
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAsAttribute
	protected String id;

	@JsonProperty("href")
	@XStreamAsAttribute
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Also rejects null, and a subclass instance can equal a plain ShortObject.
		if (!(obj instanceof ShortObject))
			return false;
		ShortObject other = (ShortObject)obj;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	@Override
	public int hashCode()
	{
		// Hashes only id, which stays consistent with equals; entries that differ only in href
		// collide.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString()
	{
		// Returns null when id is unset.
		return id;
	}
}
