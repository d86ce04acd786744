// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.data.MediaType;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

/** Common part of requests and responses: attributes, entity, date. */
public abstract class Message
{
	private final ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private Representation entity;
	private Date date;

	public ConcurrentMap<String, Object> getAttributes()
	{
		return attributes;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String value, MediaType mediaType)
	{
		this.entity = new StringRepresentation(value, mediaType);
	}

	public boolean isEntityAvailable()
	{
		// Restlet also needs the entity to be available, but this stub only checks for null.
		return entity != null;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	/** the raw HTTP headers, kept as an attribute */
	@SuppressWarnings("unchecked")
	public Series<Header> getHeaders()
	{
		Series<Header> headers = (Series<Header>)attributes.get(Engine.DESCRIPTOR_HEADERS);
		if (headers == null)
		{
			headers = new Series<Header>(Header.class);
			Series<Header> prev = (Series<Header>)attributes.putIfAbsent(Engine.DESCRIPTOR_HEADERS, headers);
			if (prev != null)
				headers = prev;
		}
		return headers;
	}
}
