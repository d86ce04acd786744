package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", restVerbs = "PUT")
public class Log4jAction extends ActionBase
{
	private String loggerName = null;

	protected void doInit() throws ResourceException
	{
		super.doInit();

		loggerName = (String) getRequestAttributes().get(Utils.substring("gcjijb_s~q", 114 + 25));
	}

	public WMSResponse reloadAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			LogManager.resetConfiguration();

			URL log4jUrl = getClass().getClassLoader().getResource(Utils.substring("zx\u007f-p5loqoesvjav", -66 - 40));
			if (log4jUrl != null)
			{
				PropertyConfigurator.configure(log4jUrl);

				wmsResponse.setSuccess(true);
				wmsResponse.setMessage(Severity.valueOf(776 / 172, "Hja3b'zyc}k}dxw`4s\u007f{}9h~pr\u007f{ee\"pqfeb{zl~`aw"));
			}
			else
				wmsResponse.setMessage(Utils.substring("\u0011<!92w66.{02=>t!nlc1l)x{e{i\u007fzfub2u}ys", 2 + 112));
		}
		catch (Exception ex)
		{
			wmsResponse.setMessage(ex.getMessage());
		}

		return wmsResponse;
	}

	public WMSResponse debugAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			wmsResponse.setMessage(Utils.substring("Okbabz)", 125 + 6) + loggerName + Utils.substring("c *#4h'%?l(6&#%", 27 + 72));
		else
		{
			logger.setLevel(Level.DEBUG);

			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.valueOf(117 - 13, "\u0004&-,%#)o6> s") + loggerName + Severity.valueOf(61 - 9, "4fsc8mu;xx|j'"));
		}

		return wmsResponse;
	}

	public WMSResponse infoAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			wmsResponse.setMessage(Severity.valueOf(51 * 23, "Yyp\u007f|h;") + loggerName + Utils.substring("k(\"+<p?='t0.>+-", 37 - -38));
		else
		{
			logger.setLevel(Level.INFO);

			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Utils.substring("Uu|{tpx gmq$", -12 - -37) + loggerName + Utils.substring("}-:4a6,d,(!'", 40 - -53));
		}

		return wmsResponse;
	}

	public WMSResponse warnAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			wmsResponse.setMessage(Severity.valueOf(451 / 117, "Okbabz)") + loggerName + Severity.valueOf(33 * 41, "i.$)>n!?%r6,<%#"));
		else
		{
			logger.setLevel(Level.WARN);

			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Utils.substring("\u00120'&+-#e (:i", -60 - -26) + loggerName + Severity.valueOf(31 + 63, "~,%5b7+e1&:'"));
		}

		return wmsResponse;
	}

	public WMSResponse errorAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			wmsResponse.setMessage(Severity.valueOf(-53 - -16, "\u00173:9:2a") + loggerName + Severity.valueOf(11 + 92, "g,&/8l#!;p4*:'!"));
		else
		{
			logger.setLevel(Level.ERROR);

			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.valueOf(43 * 61, "S/&%**\"f!';j") + loggerName + Utils.substring("m=*$q&<t0$%7+", 123 - 46));
		}

		return wmsResponse;
	}

	public WMSResponse fatalAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			wmsResponse.setMessage(Severity.valueOf(71 - 62, "Eelkh|/") + loggerName + Utils.substring(",iajc1||`5soqjn", 64 - 20));
		else
		{
			logger.setLevel(Level.FATAL);

			wmsResponse.setSuccess(true);
			wmsResponse.setMessage(Severity.valueOf(891 / 201, "Hja`agm+jb|/") + loggerName + Utils.substring("%ub|)~d,ko{q}", 1409 / 254));
		}

		return wmsResponse;
	}
}
