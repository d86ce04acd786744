/*
 * Represents one access group, serialized to JSON and XML, with a name, a description and a list
 * of access entries. In doInit, a REST resource copies a request value into the string key map.
 * loadObject then reads the name from that map and copies the matching group's entries from the
 * static GroupsConfig list. The CanRead, CanWrite and CanExecute checks scan those entries.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	/**
	 * checkAccess splits each entry into a name part and a rights part. The list starts empty, so
	 * no access is granted until entries are added.
	 */
	@JsonProperty("accessList")
	@XStreamAlias("AccessList")
	protected List<String> accessList = new ArrayList<String>();

	public GroupConfig()
	{
		addFieldForKeyMap(Utils.substring("cwirx", 1168 / 242), "name");
	}

	public GroupConfig(String name)
	{
		addFieldForKeyMap(Severity.valueOf(1607 / 235, "aug|z"), "name");

		this.name = name;
		addToStringKeyMap(Severity.valueOf(-53 - -21, "'3-64"), name);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(868 / 246, "dvjsw"));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	public boolean loadObject()
	{
		boolean success = false;
		// The key map is filled first, and the name is then read from it. The looked-up entries
		// are appended, so any entries already in the list stay.
		fillStringKeyMap();

		name = getStringVariable(Severity.valueOf(99 - 32, "$6*37"));
		// getGroup loads the default groups when the shared list is empty. It returns null when no
		// name matches, which leaves success false and the list unchanged.
		GroupConfig gc = GroupsConfig.getGroup(name);
		if (gc != null)
		{
			accessList.addAll(gc.getAccessList());
			success = true;
		}
		return success;
	}

	public boolean CanRead(String scope)
	{
		return checkAccess(scope, "r");
	}

	public boolean CanWrite(String scope)
	{
		return checkAccess(scope, "w");
	}

	public boolean CanExecute(String scope)
	{
		return checkAccess(scope, "x");
	}

	private final boolean checkAccess(String scope, String right)
	{
		boolean isAccess = false;
		for (String curAccess : accessList)
		{
			// Index 1 is read for every entry, so each entry has to contain the separator. The
			// rights part is tested with contains, so rights "rw" checked for right "w" grants
			// access.
			String accessRightsEntry[] = curAccess.split(Severity.valueOf(520 / 84, "Z{"));
			String accessName = accessRightsEntry[0];
			String accessRights = accessRightsEntry[1];

			if (scope.equals(Severity.valueOf(236 / 59, "w`tqm{")))
			{
				if (accessName.equals(Severity.valueOf(1308 / 226, "vcu~lx")))
					isAccess = accessRights.contains(right);
			}
			else if (scope.startsWith(Severity.valueOf(48 - -24, ">!%88w")))
			{

			}
			else if (scope.startsWith(Severity.valueOf(300 / 62, "euvkajk\u007feb`")))
			{

			}

			// Stops at the first entry that grants access, so a later entry can't take it away.
			if (isAccess)
				break;
		}

		return isAccess;
	}

	public static GroupConfig getObjectFromREST(String sessionId, WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(Utils.substring("|nrko", 31 * 5), sessionId, GroupConfig.class);
		return (GroupConfig) getObjectFromREST(url, GroupConfig.class, wmsClientSecurity);
	}

	/**
	 * Orders groups by name.
	 */
	@Override
	public int compareTo(GroupConfig otherGroupConfig)
	{
		// The name on this object must be non-null, or the call throws NullPointerException.
		return name.compareTo(otherGroupConfig.getName());
	}
}
