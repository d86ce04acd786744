package com.lanteza.wms.media.mp4.fragment;

/**
 * The fragment writer's stack of open box start offsets.
 */
public class MP4FragmentWriterContext
{
	private int[] startLocs = new int[32];
	private int depth = 0;

	public void pushStartLoc(int loc)
	{
		// Doubles the capacity when full, so boxes can nest deeper than 32.
		if (depth == startLocs.length)
			startLocs = java.util.Arrays.copyOf(startLocs, depth * 2);
		startLocs[depth++] = loc;
	}

	public int popStartLoc()
	{
		return startLocs[--depth];
	}
}
