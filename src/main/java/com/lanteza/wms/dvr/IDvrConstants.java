package com.lanteza.wms.dvr;

/** Constants shared by the dvr classes. */
public interface IDvrConstants
{
	/** The time line a dvr time value is given in. */
	public enum DvrTimeScale
	{
		/**
		 * This is the target scale of DvrTimeScaleUtils. Requests already in it are returned
		 * unconverted.
		 */
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
