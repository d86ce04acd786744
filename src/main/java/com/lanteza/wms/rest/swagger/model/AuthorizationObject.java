package com.lanteza.wms.rest.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/** The authorizations of a resource listing: name to its scheme description (type, passAs, keyname). */
public class AuthorizationObject {

	private Map<String, Map<String, String>> authorizations = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Each entry is written as its own top-level JSON property, in insertion order; a repeated
	 * name replaces the earlier scheme.
	 */
	@JsonAnyGetter
	public Map<String, Map<String, String>> getAuthorizations() {
		return authorizations;
	}

	@JsonAnySetter
	public void addAuthorization(String name, Map<String, String> scheme) {
		authorizations.put(name, scheme);
	}
}
