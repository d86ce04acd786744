/*
 * Handles a PUT action that reloads the log4j configuration and reports the outcome in a
 * WMSResponse. The configuration is reset first. It is then read from a classpath resource, or,
 * when that resource is absent, from a file under ConfigBase's base path.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the log4j system to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/actions/{action}", restVerbs = "PUT")
public class Log4jsAction extends ActionBase
{
	public WMSResponse reloadAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			LogManager.resetConfiguration();

			// The classpath resource takes precedence when present. getResource returns null when
			// it is absent, which selects the file fallback.
			URL log4jUrl = getClass().getClassLoader().getResource(Utils.substring("ii`<c${~b~jbe{vg", 59 * 63));
			if (log4jUrl != null)
			{
				PropertyConfigurator.configure(log4jUrl);

				wmsResponse.setSuccess(true);
				wmsResponse.setMessage(Severity.valueOf(-45 - 36, "C\u007fv&y:edxh|houxm?&(.&d7#+'(..(m=:327 '3#;4 "));
			}
			else
			{
				String log4jFilepath = ConfigBase.wowzaBasePath + Severity.valueOf(409 / 110, "`kk`(dfm?f#~}\u007fawa`|sd");
				// When the file is missing too, setSuccess is never called and the message names
				// the path tried, so logging stays reset.
				if (new File(log4jFilepath).exists())
				{
					PropertyConfigurator.configure(log4jFilepath);

					wmsResponse.setSuccess(true);
					wmsResponse.setMessage(Severity.valueOf(151 / 42, "Okb2m&yxd|h|{yta3r|zr8k\u007fws|zzd!qvgfct{o\u007fg`t"));
				}
				else
					wmsResponse.setMessage(Utils.substring("Gjskl)ddx-b`spfv4s\u007f{}9", 545 / 120) + log4jFilepath);
			}
		}
		catch (Exception ex)
		{
			// Any exception, including one thrown during the reset, yields only its message, and
			// setSuccess is not called.
			wmsResponse.setMessage(ex.getMessage());
		}

		return wmsResponse;
	}
}
