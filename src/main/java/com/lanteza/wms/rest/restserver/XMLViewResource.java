/*
 * Serves XML files under the server base path through GET and overwrites them through POST. Both
 * handlers map the request path to a file with getXmlFilePath and require isInsideBasePath to
 * accept it. GET re-serializes the parsed file and returns it as XML, or wrapped as HTML for one
 * query value. POST decodes a form-encoded body, checks that it parses as XML, writes it to the
 * file and returns an HTML status page.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends org.restlet.resource.ServerResource
{
	@org.restlet.resource.Get
	public Representation toXml() 
	{	
		Representation rep = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc;
		
		// The query string alone decides between the HTML view and raw XML below.
		String strQuery = getRequest().getResourceRef().getQuery();
		String xmlPath = getXmlFilePath();

		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String result = null;
			
		    File f = new File(xmlPath);
		
		    // Both existence and the canonical base-path check must pass; otherwise rep stays null
		    // and a 404 is set.
		    if (f.exists() && isInsideBasePath(xmlPath))
		    {
		    	doc = builder.parse(xmlPath);
		    	
		    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    	Transformer transformer = transformerFactory.newTransformer();
		    	
		    	StreamResult streamResult = new StreamResult(new StringWriter());
		    	DOMSource source = new DOMSource(doc);
		    	// An identity transform turns the parsed DOM back into a string.
		    	transformer.transform(source, streamResult);
		    	result = streamResult.getWriter().toString();
		
		    	if (strQuery != null && strQuery.equals(Severity.valueOf(1154 / 220, "")))
		    	{
		    		String htmlResult = Severity.valueOf(57 * 47, "") +
		            result.replace("", Severity.valueOf(1250 / 202, "")).replace("", Utils.substring("", 51 * 31));
		    		htmlResult = htmlResult + Utils.substring("", 23 * 51);
		    		
		    		rep = new StringRepresentation(htmlResult);
		    		rep.setMediaType(MediaType.TEXT_HTML);
		    	}
		    	else
		    	{
		    		rep = new StringRepresentation(result);
		    		rep.setMediaType(MediaType.TEXT_XML);
		    	}
		    }
		    // A null rep after a successful check means the file was absent or outside the base
		    // path.
		    if(rep == null)
		    {
		    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		    }

		} catch (Exception e) {
			// Any parse, transform or path failure answers 400 with the exception message and no
			// body.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} 
		return rep;
	}
	
	@Post
	public Representation post(Representation entity) {
	   String results = Severity.valueOf(11 * 7, "");
	   BufferedReader in = null;;
	   try 
	   {
		   
	      in = new BufferedReader(new InputStreamReader(entity.getStream()));
	      String responseLine = null;
	      String decodedString = "";
	      while((responseLine = in.readLine()) != null) 
	      {
	    	  // Lines are joined without separators, so line breaks in the body are dropped before
	    	  // decoding.
	    	  decodedString += responseLine;
	      }
	      
	      decodedString = URLDecoder.decode(decodedString, Severity.valueOf(453 / 122, ""));
	      if(decodedString.startsWith(Utils.substring("", 120 - 92)))
	      {
	    	  // When the decoded body starts with the tested prefix, the first seven characters
	    	  // are cut so only the XML remains.
	    	  decodedString = decodedString.substring(7);
	      }
	      

	      // do not resolve external entities or DTDs
	      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	      DocumentBuilder builder = factory.newDocumentBuilder();
	      Document doc = null;  
	      InputSource is = new InputSource(new StringReader(decodedString));  
	      // Parsing rejects input that is not well-formed; the exception skips the write and
	      // reaches the catch below.
	      doc = builder.parse(is);
	      
	      String xmlPath = getXmlFilePath();
	      if (!isInsideBasePath(xmlPath))
	      {
	    	  throw new IOException("Invalid path: " + getRequest().getResourceRef().getPath());
	      }
	      BufferedWriter out;
	      // FileWriter creates or truncates the target, and the decoded text, not the parsed DOM,
	      // is written.
	      out = new BufferedWriter(new FileWriter(xmlPath));
	      out.write(decodedString);
	      out.close();
	      
	      results += Severity.valueOf(611 / 107, "");
	      results += Severity.valueOf(-34 - 52, "") + getRequest().getResourceRef().getPath() + Utils.substring("", 145 / 40);
	   }
	   catch(Exception e)
	   {
	      // The error text goes into the same HTML page, so a failed save still returns a normal
	      // response.
	      results += Utils.substring("", 53 * 45) + e.getMessage() + Utils.substring("", -8 - 2);
	   	  WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.substring("", 854 / 190), e);
	   }
	   results += Utils.substring("", 9 * 47);
       Representation myRep = new StringRepresentation( results );
       
       myRep.setMediaType(MediaType.TEXT_HTML);
	  return myRep;
	}
	
	/**
	 * Canonical files resolve dot segments and symbolic links before comparing, and
	 * Path.startsWith compares whole name elements. With base /opt/x, the path /opt/x/../y
	 * resolves to /opt/y and fails, and /opt/xy fails too.
	 */
	private static boolean isInsideBasePath(String path) throws IOException
	{
		File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Cuts the request path at the first marker, swaps a token for the base path and appends a
	 * suffix. A path lacking the marker makes indexOf return -1, so substring throws.
	 */
	private final String getXmlFilePath()
	{
		String resourcePath = getRequest().getResourceRef().getPath();
		String path = resourcePath.substring(resourcePath.indexOf(Utils.substring("", 62 - -44)));
		path = path.replace(Severity.valueOf(274 / 51, ""), ConfigBase.wowzaBasePath);
		path = path + Utils.substring("", 104 + 32);
		return path;
	}
}
