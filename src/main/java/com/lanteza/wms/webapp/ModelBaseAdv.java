package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBaseAdv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the models of the advanced settings pages: the settings of a ConfigBaseAdv as one table
 * per section, edited on the page (rows added, removed, changed) and written back on commit.
 */
public class ModelBaseAdv extends ModelBase
{
	/**
	 * "*" is the default sub-section, used when none is chosen. getAppDataAdv passes the same
	 * value when its caller names none.
	 */
	protected String advSection = "*";
	/**
	 * A LinkedHashMap keeps the sections in the order they were first put, so the tables and the
	 * path options follow the config's order.
	 */
	protected Map<String, List<AdvancedRow>> advancedTables = new LinkedHashMap<String, List<AdvancedRow>>();

	public String getAdvSection()
	{
		return advSection;
	}

	public void setAdvSection(String advSection)
	{
		this.advSection = advSection;
	}

	public Map<String, List<AdvancedRow>> getAdvancedTables()
	{
		return advancedTables;
	}

	public void setAdvancedTables(Map<String, List<AdvancedRow>> advancedTables)
	{
		this.advancedTables = advancedTables;
	}

	/** The sections a new setting can go to (the add dialog's path list). */
	public List<String> getAdvPathOptions()
	{
		return new ArrayList<String>(advancedTables.keySet());
	}

	/** Fills the tables from the config's settings, by section name. */
	public void loadAdvancedData(ConfigBaseAdv configAdv)
	{
		// Only the rows are cleared and the section keys stay, so a section left with no settings
		// still shows as an empty table and a path option.
		for (List<AdvancedRow> rows : advancedTables.values())
			rows.clear();
		if (configAdv == null || configAdv.advancedSettingsList == null)
			return;
		int idx = 0;
		for (AdvancedSetting setting : configAdv.advancedSettingsList)
		{
			// A setting with a null sectionName goes into a table under the null key.
			List<AdvancedRow> rows = advancedTables.get(setting.sectionName);
			if (rows == null)
			{
				rows = new ArrayList<AdvancedRow>();
				advancedTables.put(setting.sectionName, rows);
			}
			AdvancedRow row = new AdvancedRow();
			// orgIdx counts across the whole settings list, not per table. For example, settings
			// in sections x, y, x get orgIdx 0, 1, 2, so table x holds rows 0 and 2.
			row.orgIdx = idx++;
			row.section = setting.section;
			row.sectionName = setting.sectionName;
			row.name = setting.name;
			row.type = setting.type;
			row.value = setting.value;
			row.defaultValue = setting.defaultValue;
			row.enabled = setting.enabled;
			row.documented = setting.documented;
			rows.add(row);
		}
	}

	/** Writes the edited tables into the config: new rows added, removed rows taken out, others updated. */
	public boolean commitUIDataAdv(ConfigBaseAdv configAdv)
	{
		if (configAdv == null)
			return false;
		for (List<AdvancedRow> rows : advancedTables.values())
		{
			for (AdvancedRow row : rows)
			{
				// A row without a name can be neither looked up nor added, so it is skipped
				// whatever its flags say.
				if (row.name == null)
					continue;
				String sectionName = row.sectionName != null ? row.sectionName : "";
				// The order of the tests matters. Removal wins over every other flag. A row
				// missing from the config is added even when it is not marked added. Only after
				// that does enabled choose between update and disable, and disable does not write
				// the row's value.
				if (row.removed)
				{
					// A row that is both added and removed never reached the config, so there is
					// nothing to remove.
					if (!row.added)
						configAdv.removeAdvSetting(sectionName, row.name);
				}
				else if (row.added || configAdv.getAdvSetting(sectionName, row.name) == null)
					configAdv.add(row.section != null ? row.section : sectionName, row.name, row.value, row.defaultValue, row.type);
				else if (row.enabled)
					configAdv.update(sectionName, row.name, row.value);
				else
					configAdv.disable(sectionName, row.name);
			}
		}
		// This returns false only for a null config. The results of the single add, update and
		// disable calls are not reflected here.
		return true;
	}

	/** One advanced setting as the page's table holds it. */
	public static class AdvancedRow
	{
		protected int orgIdx;
		protected boolean added;
		protected boolean removed;
		/**
		 * enabled starts true, so a row whose flag is never set is updated rather than disabled.
		 */
		protected boolean enabled = true;
		protected boolean documented;
		protected String section;
		protected String sectionName;
		protected String name;
		protected String type;
		protected String value;
		protected String defaultValue;

		public int getOrgIdx() { return orgIdx; }
		public void setOrgIdx(int orgIdx) { this.orgIdx = orgIdx; }
		public boolean isAdded() { return added; }
		public void setAdded(boolean added) { this.added = added; }
		public boolean isRemoved() { return removed; }
		public void setRemoved(boolean removed) { this.removed = removed; }
		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public boolean isDocumented() { return documented; }
		public void setDocumented(boolean documented) { this.documented = documented; }
		public String getSection() { return section; }
		public void setSection(String section) { this.section = section; }
		public String getSectionName() { return sectionName; }
		public void setSectionName(String sectionName) { this.sectionName = sectionName; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value; }
		public String getDefaultValue() { return defaultValue; }
		public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
	}
}
