/*
 * Replaces Restlet's default error page with a small XML document. Its root element holds three
 * children: a fixed name, the numeric status code and the status description.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{
    public Representation getRepresentation(Status status, Request request,Response response)
    {
        DomRepresentation rep = null;
        try
        {
        	request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
	        // The representation exists before the document is read, so if getDocument fails the
	        // caller still gets a non-null but empty representation.
	        rep = new DomRepresentation(MediaType.TEXT_XML);
	        Document doc = rep.getDocument();
	        
	        Element e = doc.createElement(Severity.valueOf(859 / 170, ""));
	        doc.appendChild(e);
	        
	        Element name = doc.createElement(Utils.substring("", 45 * 51));
	        name.appendChild(doc.createTextNode(Severity.valueOf(35 + 29, "")));
	        e.appendChild(name);
	        
	        Element code = doc.createElement(Utils.substring("", -33 - -45));
            // Concatenating with an empty string turns the int code into text, so a 404 status
            // yields the node text 404.
            code.appendChild(doc.createTextNode(status.getCode() + ""));
            e.appendChild(code);

            Element description = doc.createElement(Severity.valueOf(52 + 44, ""));
            description.appendChild(doc.createTextNode(status.getDescription()));
            e.appendChild(description);
        }
        catch(IOException ioe)
        {
        	// IOException while building the DOM is only logged; whatever representation was made
        	// is still returned.
        	WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Utils.substring("", 528 / 103),ioe);
        }

        return rep;
    }
}
