package com.lanteza.wms.stream.live;

/**
 * State of one live stream switch of a LivePlayer: the stream switched to, the transition asked
 * for and how far the switch has got (sequence numbers are -1 until found).
 */
public class LivePlayerSwitch
{
	protected String name = null;
	protected String oldName = null;
	protected int playerTransition = 0;

	/**
	 * Public progress fields changed from outside; -1 means not yet found.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	/**
	 * Starts at 0, not -1, unlike the other progress fields.
	 */
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	/**
	 * Starts false until the target timecode is reached.
	 */
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getOldName()
	{
		return oldName;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
