package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** One advanced setting of a config: its section, name, type, value and state. */
@XStreamAlias("AdvancedSetting")
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class AdvancedSetting
{
	/**
	 * Only enabled, name, value, sectionName and type take part in equals. Settings that differ
	 * only in canRemove, defaultValue, section or documented count as equal.
	 */
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled = false;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove = false;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented = true;

	public AdvancedSetting()
	{
	}

	/**
	 * Any non-AdvancedSetting argument, including null, fails the instanceof test and gives false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AdvancedSetting))
			return false;
		AdvancedSetting other = (AdvancedSetting)obj;
		return enabled == other.enabled && same(name, other.name) && same(value, other.value) && same(sectionName, other.sectionName) && same(type, other.type);
	}

	/**
	 * Null-tolerant string comparison: two nulls match, and null never matches a non-null value.
	 */
	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Hashes the name alone. Name is one of the fields equals compares, so equal settings always
	 * share a hash code.
	 */
	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString()
	{
		return sectionName + "/" + name + "=" + value;
	}
}
