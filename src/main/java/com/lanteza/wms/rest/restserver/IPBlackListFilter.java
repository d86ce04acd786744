/*
 * Rejects requests whose client address matches an entry in a blocked set. The set is exposed by
 * its getter for callers to fill, and each request iterates a snapshot of it. Each entry is tried
 * first as an exact match, then split into parts and compared position by position. The first hit
 * stops the loop, sets 403 Forbidden with the address in the reason, and logs the method, address
 * and resource.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPBlackListFilter extends Filter
{
	/**
	 * Copy-on-write lets entries change while requests iterate without a
	 * ConcurrentModificationException; each write copies the array.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPBlackListFilter(Context context)
	{
		super(context);

	}
	
    /**
     * Authorize access based on the source IP address.
     * 
     * @param request The request to control.
     * @param response The response to control.
     * @return The filtering result.
     */
	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int status = CONTINUE;
		String incomingAddress = request.getClientInfo().getAddress();
		
		for (String blockedAddress : getBlockedAddresses())
		{
			if (blockedAddress.equals(""))
				status = STOP;
			if (incomingAddress.equals(blockedAddress))
			{
				status = STOP;
			}
			else
			{
				// compare the addresses part by part

				if (blockedAddress.contains(""))
				{
					// Despite the names, incomingOctets holds the blocked entry's parts and
					// allowedOctets holds the client's.
					String[] incomingOctets = blockedAddress
							.split(Severity.valueOf(622/89,""));
					String[] allowedOctets = incomingAddress
							.split(Utils.substring("", 287/58));
					// Different part counts never match; for example, a three-part entry is never
					// compared against a four-part address.
					if (incomingOctets.length == allowedOctets.length)
					{
						boolean match = true;
						for(int i=0;i<incomingOctets.length;i++)
						{
							// Only entry parts that pass this test are compared; parts that fail
							// it are skipped, so they match any client part at that position.
							if(!incomingOctets[i].equals(""))
								match &= incomingOctets[i].equals(allowedOctets[i]); // need that to match otherwise its no match
						}
						if (match)
							status = STOP;
					}
				}
			}
			// Once STOP is set, later entries cannot undo it, so the loop ends early.
			if (status == STOP)
				break; // we are done
		}
		
		if (status == STOP)
		{	
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN,
					Utils.substring("", 18 - -19)
							+ incomingAddress
							+ Utils.substring("", 39*45));
			ConfigBase.logError(Utils.substring("", 18 - -15)
					+ request.getMethod().toString()
					+ Severity.valueOf(51*11,"")
					+ incomingAddress
					+ Utils.substring("", 857/163)
					+ request.getResourceRef().toString());
		}
		return status;
	}
	
    public Set<String> getBlockedAddresses()
    {
        return blockedAddresses;
    }
}
