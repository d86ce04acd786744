/*
 * Lists the server's users and provides the static gateway that UserConfig uses to read and change
 * the user password file. When the password file is available, loadAdminPassword rebuilds the
 * shared static staticUsers list from it. getUser and isMemberOf reload that list before searching
 * it. updateUser, removeUser and addUser write through the same password-file object and report
 * the outcome in a WMSResponse. loadObject copies staticUsers into the instance list, narrowed to
 * the caller's own entry unless the caller is in a particular group.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Server Users",
	get = "Retrieves the list of server Users",
	post = "Adds a new server User to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users",
	restVerbs = "GET,POST",
	xmlFilename = "")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	/**
	 * Shared by every instance. It is null until a password file is first found, and each
	 * successful reload replaces it with a new list instead of editing it.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	
	@XStreamOmitField
	protected static long staticVersion = 0L;

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	
	
	@Override
	public boolean loadObject()
	{
		
		loadAdminPassword();
		// Clearing first keeps repeated loads from piling up duplicate entries.
		users.clear();
		if (restletUser == null)
		{
			// With no authenticated caller the full list is exposed, or an empty one while
			// staticUsers is still null.
			if (staticUsers != null)
			{
				users.addAll(staticUsers);
			}
		}
		else
		{
			UserConfig restUser = (UserConfig) UsersConfig.getUser(restletUser.getName());
			// Callers in the group checked here see every user, and anyone else sees only their
			// own entry.
			if (restUser.isMemberOf(Severity.valueOf(247/54,"")))
			{
				users.addAll(staticUsers);
			}
			else
			{
				users.add(restUser);
			}

		}
		return true;
	}

	public static String getUserPasswordFile()
	{
		// The base path and a fixed suffix are joined directly, and no separator is inserted here.
		String userPasswordFile = ConfigBase.wowzaBasePath+Severity.valueOf(46+67,"");
		return userPasswordFile;
	}
	
	public static boolean loadAdminPassword()
	{
		// sts never changes, so this returns true even when no file is found and staticUsers keeps
		// its old value.
		boolean sts = true;

		String pathToAdminPassword = getUserPasswordFile();

		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		if (authenticationPasswordFiles != null)
		{
			AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(pathToAdminPassword));
			if (authenticationPasswordFile != null)
			{
				staticUsers = new ArrayList<UserConfig>();

				Map passwordKeys = authenticationPasswordFile.getPasswordVals();
				Map groupLists = authenticationPasswordFile.getGroupVals();
				// Each password key becomes one UserConfig with its stored password and its
				// groups. The group map must hold a collection for every password key, because
				// addAll on a missing entry throws NullPointerException.
				for(String passwordKey : (Set<String>) passwordKeys.keySet())
				{
					UserConfig user = new UserConfig();
					user.setName(passwordKey);
					user.setPrivatePassword((String) passwordKeys.get(passwordKey));
					user.groups.addAll((Collection) groupLists.get(passwordKey));
					staticUsers.add(user);
				}
			}
		}

		return sts;
	}

	public static UserConfig getUser(String userName)
	{
		UserConfig user = null;

		// Reloading first makes each lookup follow the current password-file state. The scan is
		// linear with exact, case-sensitive matching and returns the first match or null.
		UsersConfig.loadAdminPassword();

		for(UserConfig nextUser : staticUsers)
		{
			if (nextUser.getName().equals(userName))
			{
				user = nextUser;
				break;
			}
		}

		return user;
	}

	public static boolean isMemberOf(String userName, String group)
	{
		// An unknown user gives false, the same as a non-member.
		boolean result = false;
		UserConfig user = getUser(userName);
		if (user != null)
			result = user.isMemberOf(group);
		return result;
	}


	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse rsp = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(222/66,""));
			rsp.success = true;
			rsp.message = Utils.substring("",3-44);
			return rsp;
		}

		String pathToAdminPassword = getUserPasswordFile();

		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		if (authenticationPasswordFiles != null)
		{
			AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(pathToAdminPassword));
			if (authenticationPasswordFile != null)
			{
				// Writes the password field, not privatePassword. If the password-file registry or
				// file is absent, neither success nor message is set here.
				if (authenticationPasswordFile.updateUser(user.getName(), user.getPassword(), user.getGroups()))
				{
					rsp.success = true;
				}
				else			
				{
					rsp.message = Utils.substring("",769/229);
				}
			}
		}
		return rsp;
	}

	public static WMSResponse removeUser(String userName)
	{
		WMSResponse rsp = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",1448/211));
			rsp.success = true;
			rsp.message = Severity.valueOf(1405/232,"");
			return rsp;
		}


		String pathToAdminPassword = getUserPasswordFile();

		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		if (authenticationPasswordFiles != null)
		{
			AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(pathToAdminPassword));
			if (authenticationPasswordFile != null)
			{
				// A failed delete sets a message but leaves success unset, so callers must check
				// success rather than the message alone.
				if (authenticationPasswordFile.deleteUser(userName))
				{
					rsp.success = true;
				}
				else			
				{
					rsp.message = Severity.valueOf(36+41,"");
				}

			}
		}
		return rsp;
	}

	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse rsp = new WMSResponse();

		// Only the mode check lives here, and addUser2 does the actual write.
		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",5*53));
			rsp.success = true;
			rsp.message = Severity.valueOf(3+34,"");
			return rsp;
		}
		else
			return addUser2(user);


	}

	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse rsp = new WMSResponse();

		String pathToAdminPassword = getUserPasswordFile();

		AuthenticationPasswordFiles authenticationPasswordFiles = AuthenticationPasswordFiles.getInstance();
		if (authenticationPasswordFiles != null)
		{
			AuthenticationPasswordFile authenticationPasswordFile = authenticationPasswordFiles.getPasswordFile(new File(pathToAdminPassword));
			if (authenticationPasswordFile != null)
			{
				// Relies on UserConfig.saveNewObject having copied password into privatePassword
				// before this runs.
				String tempPassword = user.getPrivatePassword();
				if (authenticationPasswordFile.addUser(user.getName(), tempPassword, user.getGroups()))
				{
					rsp.success = true;
				}
				else			
				{
					rsp.message = Utils.substring("",8+51);
				}
			}
		}
		return rsp;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh UserConfig handles the request body. Its status and any captured exception XML
		// are copied onto this response so the client sees the per-user result.
		UserConfig user = new UserConfig();
		Representation rsp = user.post(entity, getRequest());
		setStatus(user.getStatus());
		if (((ConfigBase) user).currentException != null)
			getResponse().setEntity(((ConfigBase) user).currentException.getXML(), MediaType.APPLICATION_XML);
		return rsp;
	}

	public static UsersConfig getObjectFromREST(WMSClientSecurity pWMSClientSecurity)
	{
		String url = ConfigBase.getUrl(UsersConfig.class);
		return (UsersConfig) ConfigBase.getObjectFromREST(url, UsersConfig.class, pWMSClientSecurity);
	}


}
