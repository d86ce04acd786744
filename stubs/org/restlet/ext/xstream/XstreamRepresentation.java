// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/** An XML content read into / written from an object by XStream (annotations processed). */
public class XstreamRepresentation<T> extends Representation
{
	private T object;
	private Class<T> targetClass;
	private Representation representation;
	private XStream xstream;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
	}

	public XstreamRepresentation(Representation representation)
	{
		this(representation, null);
	}

	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation == null ? MediaType.APPLICATION_XML : representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	/**
	 * This always uses an XML DomDriver whatever the media type, unlike Restlet, which picks a
	 * JSON driver for JSON media types.
	 */
	protected XStream createXstream(MediaType mediaType)
	{
		XStream x = new XStream(new DomDriver("UTF-8"));
		x.autodetectAnnotations(true);
		return x;
	}

	/** the XStream of this representation (created on first use; creation failures are I/O errors) */
	public XStream getXstream() throws IOException
	{
		if (xstream == null)
		{
			try
			{
				xstream = createXstream(getMediaType());
			}
			catch (RuntimeException e)
			{
				throw new IOException("Cannot create XStream", e);
			}
		}
		return xstream;
	}

	public void setXstream(XStream xstream)
	{
		this.xstream = xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && representation != null)
		{
			if (targetClass != null)
				getXstream().processAnnotations(targetClass);
			try (InputStream in = representation.getStream())
			{
				object = (T)getXstream().fromXML(in);
			}
			catch (RuntimeException e)
			{
				throw new IOException("Cannot read XML: " + e.getMessage(), e);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		T value = getObject();
		if (value != null)
			getXstream().processAnnotations(value.getClass());
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		getXstream().toXML(value, writer);
		writer.flush();
	}
}
