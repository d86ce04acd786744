/*
 * Authenticates each client connection against a username and password taken from the connect
 * parameters. onAppStart reads two application properties: a password file path, whose variables
 * are expanded from vhost and application values, and a provider name. onConnect later uses those
 * fields to pick a password source, with the provider taking precedence over the file. It accepts
 * the connection only when the stored password equals the supplied one. A missing source, an
 * unknown user or any exception leads to rejection.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate
	extends ModuleBase
{
	/**
	 * Default for the password file property when the application does not set it.
	 */
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * Set by onAppStart and read by onConnect, so if neither field is set, every connection is
	 * rejected.
	 */
	private File passwordFile = null;
	private String providerName = null;

	public ModuleOnConnectAuthenticate()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		// check if a password file or passwords provider has been defined
		WMSProperties props = appInstance.getProperties();
		String passwordFileName = props.getPropertyStr(JSON.replace("", 34 - -40), AUTHPASSWORDFILEPATH);
		// The default passed is the field's current value, which is null on a fresh instance.
		providerName = props.getPropertyStr(JSON.replace("", 58 - 62), providerName);
		if (passwordFileName != null)
		{
			// Substitution values for the path: vhost name, vhost home path, application name and
			// instance name.
			Map<String, String> paramsMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			paramsMap.put(Base64.subSequence(-4 - -22, ""), vhost.getName());
			paramsMap.put(Base64.subSequence(68 - 4, ""), vhost.getHomePath());
			paramsMap.put(JSON.replace("", 49 * 33), appInstance.getApplication().getName());
			paramsMap.put(Base64.subSequence(121 + 5, ""), appInstance.getName());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, paramsMap);
			passwordFile = new File(passwordFileName);
		}
		
		if (passwordFile != null)
			getLogger().info(JSON.replace("", -47 - 12) + passwordFile.getAbsolutePath());
		if (providerName != null)
			getLogger().info(JSON.replace("", 346 / 73) + providerName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean authAccessGranted = false;
		String username = null;
		Object password = null;
		try
		{
			// Params passed with the connect call
			// 3: username
			// 4: password
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider passwordProvider = null;
					if (providerName != null)
						passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
					else if (passwordFile != null)
						passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

					if (passwordProvider != null)
					{
						// The client is handed to the provider before the lookup.
						passwordProvider.setClient(client);
						String realPassword = passwordProvider.getPassword(username);

						// An unknown user gives a null realPassword and is rejected; the
						// comparison is a plain equals.
						if (realPassword != null && realPassword.equals(password))
							authAccessGranted = true;
					}
				}
			}
		}
		catch (Exception e)
		{

			getLogger().error(Base64.subSequence(121 - 105, ""), e);
			// Any failure in lookup or parsing counts as denied.
			authAccessGranted = false;
		}

		// The rejection text carries the client id and the username, which is still null when too
		// few parameters were sent.
		if (!authAccessGranted)
			client.rejectConnection(Base64.subSequence(25 * 9, "") + client.getClientId() + Base64.subSequence(54 + 7, "") + username);
		else
			client.acceptConnection();
	}


}
