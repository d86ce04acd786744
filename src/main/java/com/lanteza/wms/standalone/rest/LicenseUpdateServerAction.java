/*
 * Handles PUT at /v2/servers/{serverName}/actions/{action}: restartAction returns a success
 * response immediately and schedules a JVM exit on a separate thread. The thread sleeps one second
 * before System.exit(400).
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class LicenseUpdateServerAction extends ActionBase
{
	public WMSResponse restartAction(String putObjectStr)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Severity.valueOf(-13 - -22, ""));
		// The exit runs on its own thread so this method can return the response before the
		// process ends.
		new Thread(new ExitThreadClass(400)).start();
		ConfigBase.logInfo(Severity.valueOf(44 - -4, ""));
		return wmsResponse;
	}

	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		public void run()
		{
			try
			{
				// An interrupt only cuts the pause short; the process still exits.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			System.exit(exitCode);
		}
	}
}
