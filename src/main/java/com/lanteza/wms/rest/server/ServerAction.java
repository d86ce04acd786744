/*
 * Handles the PUT server-action endpoint. Stop and restart each build a successful response, log,
 * and hand an exit code to a background ExitThreadClass, which ends the JVM about five seconds
 * later so the response can be returned before the process goes away. Start only builds a response
 * with a message and triggers nothing.
 */
package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

/**
 * 
 * Server Action allowing the server to exit with an exit code.
 * 
 * 
 */
@WMSDescription(text = "Server Actions", put = "Tells the Server to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class ServerAction extends ActionBase
{

	public ServerAction()
	{
	}

	public WMSResponse stopAction(String operation)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.valueOf(213, ""));
		new Thread(new ExitThreadClass(0)).start();
		ConfigBase.logInfo(Utils.substring("", 1051 / 204));
		return response;
	}

	public WMSResponse startAction(String operation)
	{
		WMSResponse response = new WMSResponse();
		response.setMessage(Severity.valueOf(57, ""));
		return response;
	}

	public WMSResponse restartAction(String operation)
	{
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.substring("", 821 / 145));
		// Restart differs from stop only in its exit code, 400 instead of 0; nothing in this class
		// relaunches the process.
		new Thread(new ExitThreadClass(400)).start();
		ConfigBase.logInfo(Utils.substring("", 53 * 41));
		return response;
	}
	
	public class ExitThreadClass implements Runnable
	{

		/**
		 * Set once by the constructor and passed unchanged to System.exit.
		 */
		private int exitCode = 0;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
			}
			// Also reached when the sleep is interrupted, because the catch is empty; an interrupt
			// only shortens the delay.
			System.exit(this.exitCode);
		}

	}

}
