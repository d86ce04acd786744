package com.lanteza.wms.webapp.models;

import java.util.HashMap;

/**
 * A chart of the statistics pages: its metrics by key.
 */
public class Category extends HashMap<String, Metric>
{
	/**
	 * HashMap is Serializable, so this class carries a version id.
	 */
	private static final long serialVersionUID = 1L;
}
