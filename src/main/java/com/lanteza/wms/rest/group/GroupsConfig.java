package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	@XStreamOmitField
	protected static long staticVersion = 0L;

	public GroupsConfig()
	{

	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> vh)
	{
		groups = vh;
	}

	public boolean loadObject()
	{
		return loadGroups();
	}

	public static boolean loadGroups()
	{
		boolean success = true;
		groups = new ArrayList<GroupConfig>();

		GroupConfig gi0 = new GroupConfig();
		gi0.name = Utils.substring("fr`t~ggo", 622 / 173);
		gi0.accessList.add(Utils.substring(",%34&694je", -7 - 26));
		groups.add(gi0);

		GroupConfig gi1 = new GroupConfig();
		gi1.name = Utils.substring("jh`ga", 14 - 3);
		gi1.accessList.add(Severity.valueOf(1054 / 210, "vcu~lxw~zv"));
		groups.add(gi1);

		GroupConfig gi2 = new GroupConfig();
		gi2.name = Utils.substring("ioja}|biz", 969 / 187);
		gi2.accessList.add(Severity.valueOf(-8 - -64, "nquhh'mz#.,'\u0012-)4<58fa"));
		gi2.accessList.add(Severity.valueOf(59 - -42, "$67$ )*8$!!j\"70;;2\u000106)/f3;(VNF\u007fv(+"));
		gi2.accessList.add(Utils.substring("gwxechmyg`~+avwzxsNquhh'pz7$&$!94je", 45 - 7));
		groups.add(gi2);

		return success;
	}

	public static GroupConfig getGroup(String group)
	{
		GroupConfig ret = null;

		if (groups == null || groups.size() == 0)
			loadGroups();

		for (GroupConfig gc : groups)
		{
			if (gc.getName().equals(group))
			{
				ret = gc;
				break;
			}
		}

		return ret;
	}

	public static boolean CanRead(String group, String scope)
	{
		boolean canRead = false;
		if (group != null)
		{
			GroupConfig gc = getGroup(group);
			if (gc != null)
				canRead = gc.CanRead(scope);
		}
		return canRead;
	}

	public static boolean CanWrite(String group, String scope)
	{
		boolean canWrite = false;
		if (group != null)
		{
			GroupConfig gc = getGroup(group);
			if (gc != null)
				canWrite = gc.CanWrite(scope);
		}
		return canWrite;
	}

	public static GroupsConfig getObjectFromREST(String sessionId, WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(Utils.substring("{f`ce\\ryp", 35 * 15), sessionId, GroupsConfig.class);
		return (GroupsConfig) getObjectFromREST(url, GroupsConfig.class, wmsClientSecurity);
	}

}
