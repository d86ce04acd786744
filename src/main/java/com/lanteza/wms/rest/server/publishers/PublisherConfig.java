/*
 * Represents one publisher as a REST resource with a name, description and password, and hands all
 * storage to the static methods of PublishersConfig, which keep publishers as lines in a password
 * file. Reads (loadObject, exists) look the name up in the list that PublishersConfig caches from
 * that file, while writes go straight to the file. When inTradeShowMode is set, saveObject and
 * saveNewObject change nothing and report success. saveNewObject copies password into
 * privatePassword first, because the add path writes privatePassword.
 */
package com.lanteza.wms.rest.server.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(
		text = "Server Publisher",
		get = "Retrieves the specified Publisher configuration",
		put = "Updates the specified Publisher configuration",
		post = "Adds the specified Publisher configuration",
		delete = "Deletes the specified Publisher configuration")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/publishers/{publisher}",
		restVerbs = "GET,PUT,POST,DELETE",
		xmlFilename = ""
)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	/**
	 * Exposed in JSON and XML; updatePublisher writes this value, not privatePassword, into the
	 * file line.
	 */
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	/**
	 * Holds the second field of a file line when loadPublishPassword builds entries, and is what
	 * addPublisher writes; it is omitted from XML and, having no JsonProperty while auto-detection
	 * is off, from JSON as well.
	 */
	@XStreamOmitField
	protected String privatePassword;

	public PublisherConfig()
	{
		super();
		addFieldForKeyMap(Utils.substring("",44+26), "");		
	}

	/**
	 * Unlike the no-argument constructor, this one also records the name as a key-map value and
	 * then initializes the URL.
	 */
	public PublisherConfig(String name)
	{
		super();
		addFieldForKeyMap(Utils.substring("",665/163), "");		
		this.name = name;	
		addToStringKeyMap(Utils.substring("",4+29),name);
		initUrl();
	}

	@Override
	protected void doInit()throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(-4-58, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);	
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		boolean res = super.loadObject();
		if (res) {
			// fillStringKeyMap has to run before getStringVariable, otherwise the publisher name
			// cannot be read from the request URL.
			fillStringKeyMap();	// fill the map from the URL
			this.name = getStringVariable(Severity.valueOf(25*39, ""));
			// getPublisher rereads the password file first if its modification time has changed.
			PublisherConfig obj = PublishersConfig.getPublisher(this.name);
			if (obj!=null)
			{
				res = true;
			}
		}
		
		return res;
	}
		
	
	@Override
	public boolean exists()
	{
		// Goes through getPublisher, so it reflects the file's current contents rather than a list
		// held by this object; a null name finds nothing and returns false.
		PublisherConfig obj = PublishersConfig.getPublisher(this.name);
		return obj != null;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse res = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",31+69));
			res.success=true;
			res.message = Severity.valueOf(43+25, "");
			return res;
		}
		
		// Updating an existing publisher requires the calling REST user to belong to a group
		// checked through UsersConfig; non-members get only an error message and the file is left
		// untouched.
		boolean isMember = UsersConfig.isMemberOf(restletUser.getName(), Severity.valueOf(55*27, ""));
		if (!isMember)
		{
			res.message = Utils.substring("",950/147); 
		}
		else
		{
			res = PublishersConfig.updatePublisher(this);
		}
		return res;
	}




	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse res = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",53+122)+this.name+Utils.substring("",28+104));
			res.success=true;
			res.message = Severity.valueOf(5*9, "");
			return res;
		}

		// addPublisher writes privatePassword, so the password received from the client must be
		// copied here or the new line would lack it.
		this.privatePassword = password;
		res = PublishersConfig.addPublisher(this);
		return res;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// Works on the file by name and reports the outcome only through the returned response.
		return PublishersConfig.removePublisher(name);
	}

	public static PublisherConfig getObjectFromREST(String name,WMSClientSecurity secInfo)
	{
		String url = ConfigBase.getUrl(Utils.substring("",7*59), name, PublisherConfig.class);
		PublisherConfig result = (PublisherConfig) getObjectFromREST(url, PublisherConfig.class, secInfo);
		return result;
	}

	@Override
	public int compareTo(PublisherConfig o)
	{
		// Orders publishers by name with String.compareTo; a null name on either side throws
		// NullPointerException.
		return name.compareTo(o.getName());
	}

}
