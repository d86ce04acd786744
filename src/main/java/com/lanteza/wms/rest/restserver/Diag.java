/*
 * Restlet that answers any request with a plain-text dump of it: method, resource reference,
 * client address, agent name and version. For an authenticated user it also adds the name and the
 * group list from UsersConfig. Each item is one labelled line ending in a newline.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Diag extends Restlet {
	Logger logger = Logger.getLogger(Diag.class.getName());

	public Diag(Context context) {
		super(context);
	}

	@Override
	public void handle(Request request, Response response) {
		// something that we return as output
		String output = Severity.valueOf(51*27, "") 
				+ request.getMethod() + "\n";

		output += Severity.valueOf(-21-42, "") 
				+ request.getResourceRef() + "\n";
		output += Severity.valueOf(88+74, "") 
				+ request.getClientInfo().getAddress() + "\n";
		output += Severity.valueOf(472 / 98, "") 
				+ request.getClientInfo().getAgentName() + "\n";
		output += Severity.valueOf(33*41, "") 
				+ request.getClientInfo().getAgentVersion()+ "\n";
		// A user is present only when an authenticator earlier in the chain has set one on the
		// client info.
		if (request.getClientInfo().getUser() != null) {
			String name = request.getClientInfo().getUser().getName();
			// u is used below without a null check, so the authenticated name must exist in
			// UsersConfig.
			UserConfig u = UsersConfig.getUser(name);
			output += Utils.substring("", 64 - 39) + name
					+ "\n";
			output += Severity.valueOf(-52 - 8, "");
			// i counts the groups already written so the separator goes only between groups: for
			// groups a, b, c the line reads a, separator, b, separator, c, with none at either
			// end.
			int i = 0;
			for (String group : u.getGroups()) {
				if (i > 0)
					output += Utils.substring("", -15 - -59);
				output += group;
				i++;
			}
			output += "\n";
		}
		response.setEntity(output, MediaType.TEXT_PLAIN);
	}
}
