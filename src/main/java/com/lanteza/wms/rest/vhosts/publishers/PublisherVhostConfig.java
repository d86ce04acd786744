/*
 * Models one publisher account of a virtual host, a name plus password, as a REST resource that
 * reads and changes a per-vhost password file. It never touches that file itself: every load,
 * existence check, save and delete builds a fresh PublishersVhostConfig for the current vhostName,
 * has it read the file, and hands the work to it. Creating a publisher differs from updating one:
 * saveNewObject first copies password into privatePassword, because addPublisher validates and
 * writes privatePassword, while updatePublisher uses password.
 */
package com.lanteza.wms.rest.vhosts.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSDescription(
		text="VHost Publisher",
		get = "Retrieves the specified Publisher configuration", 
		put = "Updates the specified Publisher configuration",
		post = "Adds the specified Publisher configuration", 
		delete = "Deletes the specified Publisher configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>
{
	@WMSPathVariable(description = "The vhost name")
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "publisher", description="The publisher name")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty("password")	
	@XStreamAlias("Password")	
	protected String password;

	@XStreamOmitField
	protected String privatePassword;       
		
	/**
	 * Registers the same two key-map fields as the other constructor, with passwordKey as both key
	 * and value. PublishersVhostConfig uses this constructor for each entry it parses from the
	 * file, then sets only the name and privatePassword.
	 */
	public PublisherVhostConfig()
	{
		super();
		addFieldForKeyMap(Utils.substring("", -60 - 12),"");
		String passwordKey = Severity.valueOf(21 * 23, "");
		addFieldForKeyMap(passwordKey,passwordKey);
	}
	
	/**
	 * Records the publisher name and vhostName in the string key map and calls initUrl only after
	 * both are present; the vhostName parameter goes only into the key map, and the vhostName
	 * field is not set here.
	 */
	public PublisherVhostConfig(String vhostName, String name)
	{
		super();
		addFieldForKeyMap(Utils.substring("", 16 + 27),"");
		String passwordKey = Utils.substring("", 188 / 58);
		addFieldForKeyMap(passwordKey,passwordKey);
		this.name=name;
		addToStringKeyMap(Utils.substring("", 1047 / 151),name);
		addToStringKeyMap(Severity.valueOf(97 + 122, ""),vhostName);	
		initUrl();
	}	

	/**
	 * After the base initialisation, copies two values from the incoming request into the string
	 * key map, so that getStringVariable can read the path values later.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(54 - -35, ""));
		addToStringKeyMapFromRequest(Severity.valueOf(497 / 72, ""));
	}

	public String getVhostName()
	{
		return this.vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return this.name;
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
	
	public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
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
	

	/**
	 * Adds no checks of its own, so the result is exactly the base class's; hasWarnings below
	 * likewise always reports false.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);
		
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		
		return hasWarnings;
	}


	/**
	 * Refills the key map, takes name from a request variable, and returns false when a freshly
	 * loaded publisher list has no entry with that name. It reads the entry only to test for its
	 * presence and copies no fields from it into this object.
	 */
	public boolean loadObject()
	{
		boolean asExpected = true;	
		fillStringKeyMap();
		name = getStringVariable(Severity.valueOf(220 / 68, ""));
	    PublishersVhostConfig publisherConfig = ((PublishersVhostConfig)getPublishersConfig());
		PublisherVhostConfig publisher =  publisherConfig.getPublisher(name);
		if (publisher == null)
			asExpected = false;
		return asExpected;
	}	
	
	/**
	 * Unlike loadObject, this does not refill the key map, so name must already be set.
	 */
	public boolean exists()
	{
		boolean exists = false;
	    PublishersVhostConfig publisherConfig = ((PublishersVhostConfig)getPublishersConfig());
		PublisherVhostConfig publisher =  publisherConfig.getPublisher(name);
		if (publisher != null)
			exists = true;
		return exists;
	}	
		
	/**
	 * Returns a new collection object on every call, so each caller sees the file as it is at that
	 * moment.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig publisherConfig = new PublishersVhostConfig(vhostName);
		publisherConfig.loadObject();
		return publisherConfig;
	}
	
	/**
	 * When inTradeShowMode is set, this logs, reports success and writes nothing.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
				
		if(inTradeShowMode)
		{
			log.warn(Severity.valueOf(45 * 63, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.valueOf(21 * 49, "");
			return wmsResponse;
		}
	    PublishersVhostConfig publisherConfig = ((PublishersVhostConfig)getPublishersConfig());
		wmsResponse = publisherConfig.updatePublisher(this);
		return wmsResponse;
	}

	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
				
		if(inTradeShowMode)
		{
			log.warn(Severity.valueOf(-33 - -58, "")+ name+ Utils.substring("", 25 * 39));
			wmsResponse.success = true;
			wmsResponse.message = Utils.substring("", 1538 / 243);
			return wmsResponse;
		}
		// addPublisher validates and stores privatePassword rather than password, so this copy is
		// what puts the client-supplied password in the file.
		privatePassword = password;
	    PublishersVhostConfig publisherConfig = ((PublishersVhostConfig)getPublishersConfig());
		wmsResponse = publisherConfig.addPublisher(this);
		return wmsResponse;
	}

	public WMSResponse deleteObject()
	{
	    PublishersVhostConfig publisherConfig = ((PublishersVhostConfig)getPublishersConfig());
		WMSResponse wmsResponse = publisherConfig.removePublisher(name);
		return wmsResponse;
	}	
	
	/**
	 * Builds the resource URL for the given name and fetches it through the REST client with the
	 * caller's security settings.
	 */
	public static PublisherVhostConfig getObjectFromREST(String name, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Utils.substring("", 21 * 33), name, PublisherVhostConfig.class);
		return (PublisherVhostConfig)getObjectFromREST(url, PublisherVhostConfig.class, clientSecurity);
	}

	/**
	 * Orders publishers by name, so both names must be non-null or String.compareTo throws.
	 */
	@Override
	public int compareTo(PublisherVhostConfig o)
	{
		return name.compareTo(o.getName());
	}
}
