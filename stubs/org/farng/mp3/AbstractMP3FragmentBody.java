// Stand-in for jid3lib's frame body: the decoded fields of one ID3v2 frame.
package org.farng.mp3;

import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	protected Map<String, Object> objects = new HashMap<String, Object>();
	protected String briefDescription = null;

	public AbstractMP3FragmentBody(String briefDescription)
	{
		this.briefDescription = briefDescription;
	}

	/** The text of a text frame, else a short description of the frame. */
	public String getBriefDescription()
	{
		return briefDescription;
	}

	/** A field of the body by name; null if the body has no such field. */
	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}

	public void setObject(String identifier, Object value)
	{
		objects.put(identifier, value);
	}
}
