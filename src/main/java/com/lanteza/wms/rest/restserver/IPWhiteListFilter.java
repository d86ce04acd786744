/*
 * Lets a request through only when its client address matches an entry in the allowed set, and
 * denies it otherwise. Each entry is tried first as an exact match, then split into parts and
 * compared position by position. The first match continues the chain. With no match, the request
 * gets 403 Forbidden with the address in the reason, and the method, address and resource are
 * logged. The set is a copy-on-write set exposed by its getter, so callers can change it while
 * requests iterate a snapshot.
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

public class IPWhiteListFilter extends Filter
{
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPWhiteListFilter(Context context)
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
		// Starting from STOP means an empty allowed set rejects every request.
		int status = STOP;
		String incomingAddress = request.getClientInfo().getAddress();
		
		for (String allowedAddress : getAllowedAddresses())
		{
			if (allowedAddress.equals(""))
				status = CONTINUE;
			if (incomingAddress.equals(allowedAddress))
			{
				status = CONTINUE;
			}
			else
			{
				// compare the addresses part by part

				if (allowedAddress.contains(""))
				{
					String[] allowedOctets = allowedAddress
							.split(Utils.substring("", 288/44));
					String[] incomingOctets = incomingAddress
							.split(Utils.substring("", 34+113));
					// The entry and the client address must split into the same number of parts,
					// or the entry is not a match.
					if (allowedOctets.length == incomingOctets.length)
					{
						boolean match = true;
						for(int i=0;i<allowedOctets.length;i++)
						{
							// Entry parts that fail this test are skipped and match any client
							// part; every other part must equal the client's part at the same
							// index.
							if(!allowedOctets[i].equals(""))
								match &= allowedOctets[i].equals(incomingOctets[i]); // need that to match otherwise its no match
						}
						if (match)
							status = CONTINUE;
					}
				}
			}
			// The first matching entry wins, and the remaining entries are not checked.
			if (status == CONTINUE)
				break; // we are done
		}
		
		if (status == STOP)
		{	
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN,
					Utils.substring("", 209/63) + incomingAddress
							+ Utils.substring("", 51-(-51)));
			ConfigBase.logError(Utils.substring("", 91+1) + request.getMethod().toString()
					+ Severity.valueOf(85+22,"")
					+ incomingAddress
					+ Severity.valueOf(84+90,"")
					+ request.getResourceRef().toString());
		}
		return status;
	}
	
    public Set<String> getAllowedAddresses()
    {
        return allowedAddresses;
    }

}
