// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.ext.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;

/** An XML content built as a DOM document. */
public class DomRepresentation extends Representation
{
	private Document document;

	public DomRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}

	public Document getDocument() throws IOException
	{
		if (document == null)
		{
			try
			{
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
		return document;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(getDocument()), new StreamResult(outputStream));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
