// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;

/** The content of a message: a media type and bytes (text is UTF-8). */
public abstract class Representation
{
	private MediaType mediaType;
	private Reference locationRef;

	protected Representation()
	{
	}

	protected Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	public void setLocationRef(Reference locationRef)
	{
		this.locationRef = locationRef;
	}

	/** writes the content */
	public abstract void write(OutputStream outputStream) throws IOException;

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * This always decodes as UTF-8, unlike Restlet, which uses the representation's character set.
	 */
	public String getText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public boolean isAvailable()
	{
		return true;
	}

	public void release()
	{
	}
}
