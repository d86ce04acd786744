// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/** A JSON content read into / written from an object by Jackson 1.x. */
public class JacksonRepresentation<T> extends Representation
{
	private T object;
	private Class<T> objectClass;
	private Representation representation;
	private ObjectMapper objectMapper;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
	}

	public JacksonRepresentation(MediaType mediaType, T object)
	{
		super(mediaType);
		this.object = object;
	}

	public JacksonRepresentation(Representation representation, Class<T> objectClass)
	{
		super(representation == null ? MediaType.APPLICATION_JSON : representation.getMediaType());
		this.representation = representation;
		this.objectClass = objectClass;
	}

	public ObjectMapper getObjectMapper()
	{
		if (objectMapper == null)
			objectMapper = new ObjectMapper();
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}

	public T getObject() throws IOException
	{
		if (object == null && representation != null)
		{
			try (InputStream in = representation.getStream())
			{
				object = getObjectMapper().readValue(in, objectClass);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		getObjectMapper().writeValue(outputStream, getObject());
	}
}
