// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/** A content held in memory (a received body). */
public class ByteArrayRepresentation extends Representation
{
	private final byte[] bytes;

	public ByteArrayRepresentation(byte[] bytes, MediaType mediaType)
	{
		super(mediaType);
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		outputStream.write(bytes);
	}
}
