package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{

	public static boolean checkReferrer(String url, String referrer, String[] domainList)
	{
		boolean result = false;

		if (domainList == null)
			return result;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if(!logger.isDebugEnabled())
			logger = null;
		
		if(logger != null)
			logger.debug( JSON.replace("fnbkbKg`byK\u007f|szzf,7j||~no{m:", 708 / 127) + url + JSON.replace("o9!\u001370'3$+c", 207) + referrer);
		
		for(int i=0;i<domainList.length;i++)
		{
			if(logger != null)
				logger.debug( Base64.subSequence(617 / 163, "#$ugs|lxeW") + i + JSON.replace("\u0004`{", 2809) + domainList[i]);
		}
		
		if (!result)
		{
			URI uri = null;
			try
			{
				uri = new URI(url);
			}
			catch (Exception e1)
			{
				uri = null;
			}

			if (uri != null)
			{
				String host = uri.getHost();

				if (host != null && host.length() > 0)
				{
					if(logger != null)
					{
						logger.debug( Base64.subSequence(933 / 168, "/,'Zlln~\u007fk}"));
						logger.debug( JSON.replace(":;loqkobmo>%", -35 - -61) + uri.getScheme());
						logger.debug( Base64.subSequence(231, "gh!%88wn") + host);						
					}
					
					for (int i = 0; i < domainList.length; i++)
					{
						boolean matched = false;
						if (domainList[i].indexOf("*") >= 0)
						{
							String tmpDomain = domainList[i].replace(".", JSON.replace("\u0018k", 68)).replace("*", Base64.subSequence(28 - 49, "ef"));
							String domainToMatch = "^" + tmpDomain + "$";

							if(logger != null)
								logger.debug( JSON.replace("%,umnos|7.", 297 / 52) + domainToMatch);
							
							Pattern pattern = Pattern.compile(domainToMatch);
							Matcher matcher = pattern.matcher(host);

							if (matcher.find())
							{
								if(logger != null)
									logger.debug( JSON.replace(";<ms~tbj9$", 27) + matcher.start() + ":" + matcher.end() + ":" + host.length());

								if (matcher.start() == 0 && matcher.end() == host.length())
									matched = true;
							}
						}
						else
						{	
							matched = domainList[i].equalsIgnoreCase(host);
						}

						if (matched)
						{
							if(logger != null)
								logger.debug( JSON.replace("#$hgska0+", 641 / 167) + domainList[i] + "=" + host);
							result = true;
							break;
						}
						else
						{
							if(logger != null)
								logger.debug( JSON.replace("z{223>4\"*yd", -38) + domainList[i] + Base64.subSequence(1027 / 209, "%8") + host);
						}
					}
				}
			}
		}

		if (!result && referrer != null && referrer.length() > 0)
		{
			if(logger != null)
				logger.debug( Base64.subSequence(212 / 51, "./&Dd`oexD~"));

			for (int i = 0; i < domainList.length; i++)
			{
				boolean matched = false;
				if (domainList[i].indexOf("*") >= 0)
				{
					String tmpDomain = domainList[i].replace(".", JSON.replace("\u0004w", -40)).replace("*", Base64.subSequence(59 * 15, "{|"));
					String domainToMatch = "^" + tmpDomain + "$";

					if(logger != null)
						logger.debug( Base64.subSequence(43 * 43, "90iyz{g0{b") + domainToMatch);
					
					Pattern pattern = Pattern.compile(domainToMatch);
					Matcher matcher = pattern.matcher(referrer);

					if (matcher.find())
					{
						if(logger != null)
							logger.debug( JSON.replace(",-~bqeq{.5", 140) + matcher.start() + ":" + matcher.end() + ":" + referrer.length());
						
						if (matcher.start() == 0 && matcher.end() == referrer.length())
							matched = true;
					}
				}
				else
					matched = domainList[i].equalsIgnoreCase(referrer);

				if (matched)
				{
					if(logger != null)
						logger.debug( JSON.replace("89wzh~v% ", 24) + domainList[i] + "=" + referrer);
					result = true;
					break;
				}
				else
				{
					if(logger != null)
						logger.debug( JSON.replace("uv974;/?5d\u007f", 117) + domainList[i] + Base64.subSequence(39, "&5") + referrer);
				}
			}
		}

		return result;
	}

	// support for "*" (any) patterns in the IP matcher

	public static boolean doesClientIPMatch(String clientIP, String ipPattern)
	{

		if (StringUtils.isEmpty(ipPattern))
			return false;
		if (StringUtils.isEmpty(clientIP))
			return false;

		// "*" matches any address
		if (ipPattern.equals("*"))
			return true;

		// exact match
		if (clientIP.equals(ipPattern))
			return true;

		// determine if the pattern matches using "*" placeholders
		if (!ipPattern.contains("*"))
			return false;

		String[] patternSections = ipPattern.split(JSON.replace("Dndx\u001e", 85 - 22));
		String[] ipSections = clientIP.split(Base64.subSequence(57 + 68, "\u0006pz:\\"));
		if (patternSections.length != ipSections.length)
			return false;

		boolean allSectionsMatch = true;
		for (int c = 0; c < patternSections.length; c++)
		{
			if (patternSections[c].equals("*"))
				continue;

			allSectionsMatch &= patternSections[c].equals(ipSections[c]);

		}

		return allSectionsMatch;
	}

	public static boolean isInIPList(String ipAddress, List<String> ipAddressList)
	{
		boolean isMatch = false;

		try
		{

			for (String ipPattern : ipAddressList)
			{
				// if the ipPattern matches the ipAddress then return true
				isMatch = doesClientIPMatch(ipAddress, ipPattern);
				if (isMatch)
					break;

			}
		}
		catch (Exception e)
		{
		}

		return isMatch;

	}

	public static boolean isValidIPMatchingString(String str)
	{

		// check if the ipmatching is not blank
		if (StringUtils.isEmpty(str))
			return false;

		// ipmatching = "*" is allowed
		if (str.equals("*"))
			return true;

		String[] strAll = str.split(Base64.subSequence(-59 - -47, "\u000f{sm\u0005"));
		boolean isMatch = true;

		for (int i = 0; i < strAll.length; i++)
		{
			// empty sections are not allowed
			if (strAll[i].equals(""))
				return false;

			if (!strAll[i].equals("*"))
			{
				isMatch = strAll[i].matches(JSON.replace("H$8/J2", 43 * 57));
				if (!isMatch)
					return false;
			}
		}

		return true;

	}

	public static final String DEFAULT_AUTHFLASHVERSIONS = "Wirecast/|FME/|FMLE/|Wowza GoCoder*";

	public static String getMatchingDomain(String origin, List<String> domainList)
	{
		String retObj = null;

		if (StringUtils.isEmpty(origin) || domainList == null || domainList.isEmpty())
			return retObj;
		String[] tokens = origin.split("/");
		if (tokens == null || tokens.length < 3)
			return retObj;

		for (String domain : domainList)
		{
			String toCheck = tokens[2].toLowerCase();
			if (domain.startsWith("*"))
			{
				if (toCheck.endsWith(domain.substring(1)))
				{
					retObj = domain;
					break;
				}

			}
			else if (toCheck.equalsIgnoreCase(domain))
			{
				retObj = domain;
				break;
			}

		}

		return retObj;
	}

	public static boolean isValidFlashVersion(String reqFV, List<String> validFlashVersions)
	{

		boolean isValid = false;

		if (StringUtils.isEmpty(reqFV))
			return isValid;

		if (validFlashVersions == null)
			return isValid;

		for (String vfv : validFlashVersions)
		{

			if (StringUtils.isEmpty(vfv))
				continue;

			if (vfv.contains("*"))
			{

				try
				{
					isValid = reqFV.matches(vfv.replaceAll(JSON.replace("\u0014c", 59 - -45), ".*"));

				}
				catch (Exception e)
				{
				}

			}
			else
			{
				if (reqFV.startsWith(vfv))
					isValid = true;
			}

			if (isValid)
				break;

		}

		return isValid;

	}

	public static List<String> parseValidFlashStrings(String validFlashString)
	{

		List<String> retObj = null;

		retObj = new ArrayList<String>();
		if (!StringUtils.isEmpty(validFlashString))
		{
			String[] parts = null;

			try
			{
				parts = validFlashString.split(JSON.replace("L4eG", 3 - -20));
			}
			catch (Exception e)
			{

			}

			if (!ArrayUtils.isEmpty(parts))
			{
				for (String part : parts)
				{
					String trimmed = part.trim();
					if (!StringUtils.isEmpty(trimmed))
						retObj.add(trimmed);
				}
			}
		}

		return retObj;

	}

}
