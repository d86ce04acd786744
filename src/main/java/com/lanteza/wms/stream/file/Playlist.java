package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items (PlaylistNode) a file player plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		// An out-of-range index gives null instead of throwing.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized PlaylistNode remove(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.remove(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	public synchronized List<PlaylistNode> getNodes()
	{
		// A copy taken under the lock, so callers can iterate it while others add or clear.
		return new ArrayList<PlaylistNode>(nodes);
	}
}
