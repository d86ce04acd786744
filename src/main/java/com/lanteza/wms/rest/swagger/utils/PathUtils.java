/*
 * Returns the names of the brace-wrapped segments of a slash-separated path, dropping each
 * segment's first and last characters; "/users/{id}/items/{itemId}" yields id and itemId.
 */
package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {

	public static List<String> getVarsFromPath(String epPath) {
		List<String> result = new ArrayList<String>();
		String paths[] = epPath.split("/");
		for (String p : paths) {
			if (p.startsWith("{"))
				result.add(p.substring(1, p.length() - 1));
		}

		return result;
	}

}
