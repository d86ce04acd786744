/*
 * Carries out start, stop and restart actions on a virtual host, taking PUT requests at the
 * annotated action location. Each action parses the inherited request uri against the annotation's
 * restLocation to get the path values, stores the vhost name in a field, and calls the Server
 * singleton. The outcome goes into a WMSResponse message and success flag and is logged as info or
 * error. restartAction chains stopAction and then startAction.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", 
		restVerbs = "PUT"
	)
public class VHostAction extends ActionBase
{
	/**
	 * Shared by the action methods; each one overwrites it from its own URI parse.
	 */
	private String vhostName = null;
	public VHostAction()
	{
		
	}
	
	/**
	 * Stops and then starts the vhost, and starts it only if the stop succeeded. It returns the
	 * stop response on a failed stop and the start response otherwise, replacing the message only
	 * when both steps succeed.
	 */
	public WMSResponse restartAction(String param)
	{
		WMSResponse resp = new WMSResponse();
		
		Class<?> clazz = VHostAction.class;

		WMSAction annotation = clazz.getAnnotation(WMSAction.class);
		HashMap<String, String> uriVars = null;
		if(annotation != null)
		{
			// Matches the request uri against the path template to get path-variable values keyed
			// by name.
			uriVars = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), uri);
		}
		
		this.vhostName = uriVars.get(Severity.valueOf(645 / 199, ""));
		resp = this.stopAction(param);
		if(resp.isSuccess())
		{
			resp = this.startAction(param);
			if(resp.isSuccess())
			{
				resp.message = Utils.substring("", 802 / 233) + this.vhostName + Severity.valueOf(59 + 83, "");
			}
		}
		
		return resp;
	}
	
	public WMSResponse stopAction(String param)
	{
		WMSResponse resp = new WMSResponse();
		Class<?> clazz = VHostAction.class;

		WMSAction annotation = clazz.getAnnotation(WMSAction.class);
		HashMap<String, String> uriVars = null;
		if(annotation != null)
		{
			uriVars = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), uri);
		}
		
		try
		{
			// Checks that a class can be loaded; if it cannot, the catch below sets an error
			// message and the server is never called.
			Class.forName(Utils.substring("", 27 * 53));
			this.vhostName = uriVars.get(Utils.substring("", 29 * 51));
			IServer server = Server.getInstance();
			// When there is no server instance, only an error message is set and success is left
			// unset.
			if(server != null)
			{
				resp.message = Severity.valueOf(51 * 51, "") + this.vhostName + Severity.valueOf(66 - 9, "");
				server.stopVHost(this.vhostName);
				// Success is set only if stopVHost returns without throwing; a thrown exception's
				// message becomes the response message.
				resp.success = true;
			}
			else
			{
				resp.message = Utils.substring("", 15 * 57);
			}
		}
		catch (ClassNotFoundException cnf)
		{
			resp.message = Severity.valueOf(41 * 53, "");
		}
		catch(Exception e)
		{
			resp.message = e.getMessage();
		}
		
		// The log level follows the outcome, and the response message is appended to the log text.
		if(resp.isSuccess())
		{
			ConfigBase.logInfo(Severity.valueOf(56 - 15, "") + resp.message);
		}
		else
		{
			ConfigBase.logError(Utils.substring("", 25 * 33) + resp.message);
		}

		return resp;
	}
	
	/**
	 * Follows the same steps as stopAction but calls startVHost.
	 */
	public WMSResponse startAction(String param)
	{
		WMSResponse resp = new WMSResponse();
		Class<?> clazz = VHostAction.class;

		WMSAction annotation = clazz.getAnnotation(WMSAction.class);
		HashMap<String, String> uriVars = null;
		if(annotation != null)
		{
			uriVars = ConfigBase.fillStringKeyMapFromUri(annotation.restLocation(), uri);
		}
		
		try
		{
			Class.forName(Severity.valueOf(-55 - 57, ""));
			this.vhostName = uriVars.get(Utils.substring("", 1578 / 252));
			IServer server = Server.getInstance();
			if(server != null)
			{
				resp.message = Severity.valueOf(-26 - 48, "") + this.vhostName + Utils.substring("", -14 - -39);
				server.startVHost(this.vhostName);
				resp.success = true;
			}
			else
			{
				resp.message = Severity.valueOf(98 + 87, "");
			}
		}
		catch (ClassNotFoundException cnf)
		{
			resp.message = Utils.substring("", 357 / 113);
		}
		catch(Exception e)
		{
			resp.message = e.getMessage();
		}
		
		if(resp.isSuccess())
		{
			ConfigBase.logInfo(Utils.substring("", -14 - -57) + resp.message);
		}
		else
		{
			ConfigBase.logError(Utils.substring("", 5 + 18) + resp.message);
		}

		return resp;
	}
}
