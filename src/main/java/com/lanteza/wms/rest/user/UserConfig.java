/*
 * Represents one user in the server's password-file user list as a REST resource, addressed by
 * userName, that supports get, put, post and delete. Loading, updating, adding and deleting all go
 * through UsersConfig's static methods, which read and write the shared password file. This class
 * adds rules based on the requesting restletUser's group membership. password is the field
 * exchanged over REST, while privatePassword holds the stored value. groups feeds the read and
 * write checks made through GroupsConfig, and users sort by name.
 */
package com.lanteza.wms.rest.user;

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
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("User")
@WMSDescription(text = "Server User",
	get = "Retrieves the specified User configuration",
	put = "Updates the specified User configuration",
	post = "Adds the specified User configuration",
	delete = "Deletes the specified User configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}",
	restVerbs = "GET,PUT,POST,DELETE",
	xmlFilename = "")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "userName",
		description = "The user name")
	protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	/**
	 * Starts as an empty list, so isMemberOf and addToGroup work on a fresh instance.
	 */
	@JsonProperty("groups")
	@XStreamAlias("Groups")
	protected List<String> groups = new ArrayList<String>();
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	@XStreamOmitField
	protected String privatePassword;

	/**
	 * Sets no name and skips initUrl. UsersConfig.loadAdminPassword builds users with this
	 * constructor and calls setName afterwards.
	 */
	public UserConfig()
	{
		addFieldForKeyMap(Utils.substring("", 19*49), "name");
	}

	/**
	 * Unlike the default constructor, this records the name in the string key map before initUrl
	 * runs.
	 */
	public UserConfig(String name)
	{
		addFieldForKeyMap(Utils.substring("", -9-(-40)), "name");
		this.name = name;
		addToStringKeyMap(Utils.substring("",1120/199), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(48+118, ""));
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

	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		boolean valid = true;

		valid = super.isValid(constraintContext);

		return valid;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean exists()
	{
		// With no restletUser, or a caller not in the stored list, the result stays true without
		// checking that this user is stored. Otherwise it is true only if this name is stored and
		// the caller is in the checked group or is this same user. For example, caller A asking
		// for stored user B while outside that group gets false.
		boolean sts = true;

		if (restletUser != null)
		{
			UserConfig existingUser = UsersConfig.getUser(restletUser.getName());
			if (existingUser != null)
			{
				String myName = getName();
				UserConfig gotUser = UsersConfig.getUser(myName);
				sts = gotUser != null;
				
				// users outside this group may only manage themselves
				if (!existingUser.isMemberOf(Severity.valueOf(-27-(-60), "")) && !existingUser.getName().equals(name))
				{
					sts = false;
				}
			}
		}

		return sts;
	}

	@Override
	public boolean loadObject()
	{
		boolean sts = super.loadObject();
		if (sts)
		{
			UserConfig loadedUser = UsersConfig.getUser(name);
			if (loadedUser != null)
			{
				// Stored groups are appended with addAll, so entries already present after the
				// base load are not deduplicated. An unknown name leaves the list as loaded.
				groups.addAll(loadedUser.getGroups());
			}
		}
		return sts;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

	
		// In this mode nothing is written, and the response reports success with a fixed message.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(283/67,""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.valueOf(33*63,"Lawgg");
			return wmsResponse;
		}
		// Updates require exists(), which also applies the caller permission rule. Otherwise only
		// an error message is set on the response.
		if (this.exists())
		{
			if (!saveFieldList.contains(Utils.substring("",10-(-20))))
			{
				// keep the stored password
				password = UsersConfig.getUser(name).privatePassword;
			}
			if (restletUser != null)
			{
				UserConfig currentUser = UsersConfig.getUser(restletUser.getName());
				if (currentUser != null && !currentUser.isMemberOf(Severity.valueOf(-27-(-60), "")))
				{
					// users outside this group keep their stored groups
					groups = new ArrayList<String>(UsersConfig.getUser(name).getGroups());
				}
			}
			// Writes name, password and groups through the password file, and the response from
			// that replaces the local one.
			wmsResponse = UsersConfig.updateUser(this);
		}			
		else
		{
			wmsResponse.message = Utils.substring("",22-36);
		}

		return wmsResponse;
	}
	
	@Override
	public WMSResponse saveNewObject()
	{
		// addUser2 writes getPrivatePassword, so the REST-supplied password must be copied here
		// first.
		privatePassword = password;
		WMSResponse wmsResponse = UsersConfig.addUser(this);
		return wmsResponse;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// Removal is by name only. No exists or permission check runs here.
		WMSResponse wmsResponse = UsersConfig.removeUser(name);
		return wmsResponse;
	}

	public boolean CanRead(String group)
	{
		// True when any of this user's groups grants read on the given group, and false for an
		// empty group list. CanWrite below follows the same rule through GroupsConfig.CanWrite.
		boolean result = false;
		for(String grp : groups)
		{
			result |= GroupsConfig.CanRead(grp, group);
			if (result)
				break;	// no realy need for this just a time savings
		}
		return result;
	}

	public boolean CanWrite(String group)
	{
		boolean result = false;
		for(String grp : groups)
		{
			result |= GroupsConfig.CanWrite(grp, group);
			if (result)
				break;	// no realy need for this just a time savings
		}
		return result;
	}

	public boolean isMemberOf(String group)
	{
		return groups.contains(group);
	}

	public boolean removeFromGroup(String group)
	{
		// Always returns true whether or not the group was present. List.remove drops only the
		// first occurrence.
		boolean result = true;
		groups.remove(group);
		return result;
	}

	public boolean addToGroup(String group)
	{
		// Adds the group only when it is absent, so repeated calls leave a single entry. The
		// method always returns true.
		boolean result = true;
		if (!groups.contains(group))
			groups.add(group);
		return result;
	}

	public static UserConfig getObjectFromREST(String name, WMSClientSecurity pWMSClientSecurity)
	{
		String url = ConfigBase.getUrl(Severity.valueOf(14-12, "wpawHfel"), name, UserConfig.class);
		return (UserConfig) ConfigBase.getObjectFromREST(url, UserConfig.class, pWMSClientSecurity);
	}

	@Override
	public int compareTo(UserConfig other)
	{
		// Uses case-sensitive String.compareTo, so "Zed" sorts before "adam". A null name on this
		// side throws NullPointerException.
		return name.compareTo(other.getName());
	}

}
