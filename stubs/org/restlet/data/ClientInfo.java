// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

/** What is known of the client: address, agent, accepted media types, authenticated user. */
public class ClientInfo
{
	private String address;
	private String agent;
	private User user;
	private final List<MediaType> acceptedMediaTypes = new ArrayList<MediaType>();
	private final List<Float> acceptedQualities = new ArrayList<Float>();

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getAgent()
	{
		return agent;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	/** the first product token of the agent, e.g. "curl" of "curl/8.0" */
	public String getAgentName()
	{
		// Only the first product token is read here, whereas Restlet also matches known browser
		// agents, so names can differ.
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int pos = first.indexOf('/');
		return pos < 0 ? first : first.substring(0, pos);
	}

	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int pos = first.indexOf('/');
		return pos < 0 ? null : first.substring(pos + 1);
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/** reads an Accept header: "type/sub;q=0.8, ..." */
	public void setAccept(String accept)
	{
		acceptedMediaTypes.clear();
		acceptedQualities.clear();
		if (accept == null || accept.trim().isEmpty())
			return;
		for (String part : accept.split(","))
		{
			String[] items = part.split(";");
			MediaType type = MediaType.valueOf(items[0]);
			if (type == null)
				continue;
			float q = 1.0f;
			for (int i = 1; i < items.length; i++)
			{
				String item = items[i].trim();
				if (item.startsWith("q="))
				{
					try
					{
						q = Float.parseFloat(item.substring(2));
					}
					catch (NumberFormatException e)
					{
						q = 0;
					}
				}
			}
			acceptedMediaTypes.add(type);
			acceptedQualities.add(q);
		}
	}

	public List<MediaType> getAcceptedMediaTypes()
	{
		return acceptedMediaTypes;
	}

	/**
	 * The best of the supported types for the Accept header: the supported instance itself is
	 * returned. Without an Accept header the first supported type is preferred.
	 */
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (acceptedMediaTypes.isEmpty())
			return supported.get(0);
		MediaType best = null;
		float bestScore = 0;
		for (MediaType candidate : supported)
		{
			for (int i = 0; i < acceptedMediaTypes.size(); i++)
			{
				MediaType accepted = acceptedMediaTypes.get(i);
				if (!accepted.includes(candidate))
					continue;
				// exact types win over ranges of the same quality
				float score = acceptedQualities.get(i) * 10 + (accepted.getMainType().equals("*") ? 0 : 2) + (accepted.getSubType().equals("*") ? 0 : 1);
				if (acceptedQualities.get(i) > 0 && score > bestScore)
				{
					best = candidate;
					bestScore = score;
				}
			}
		}
		return best;
	}
}
