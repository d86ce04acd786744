// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.representation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.restlet.data.MediaType;

/** The content of a file. */
public class FileRepresentation extends Representation
{
	private final File file;

	public FileRepresentation(File file, MediaType mediaType)
	{
		super(mediaType);
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		Files.copy(file.toPath(), outputStream);
	}
}
