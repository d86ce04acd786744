package com.lanteza.wms.dvr.impl;

import org.apache.log4j.Level;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

/** Logs the packet holders of a dvr chunk for debugging. */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String message, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Each channel header carries its duration and is followed by its holder tree.
		logger.log(level, message + " video[" + videoDuration + "]");
		logPacketHolder(logger, level, "  ", videoHolder);
		logger.log(level, message + " audio[" + audioDuration + "]");
		logPacketHolder(logger, level, "  ", audioHolder);
		logger.log(level, message + " data[" + dataDuration + "]");
		logPacketHolder(logger, level, "  ", dataHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// Any of the three holders may be null. It logs as "null" at the current indent.
		if (holder == null)
		{
			logger.log(level, prefix + "null");
			return;
		}
		logger.log(level, prefix + "type:" + holder.getType() + " codec:" + holder.getCodec() + " config:" + holder.isCodecConfig() + " key:" + holder.isKey()
				+ " pt:" + holder.getPacketTimecode() + " pt90:" + holder.getPacketTimecode90() + " utc:" + holder.getUtcTimecode() + " len:" + holder.getDataLen()
				+ " count:" + holder.getPacketCount());
		// A group with a null holder list logs only its own line.
		if (holder.isGroup() && holder.getHolders() != null)
		{
			for (DvrPacketHolder child : holder.getHolders())
			{
				// This skips a group that lists itself among its children, which would otherwise
				// recurse without end. Each level adds two spaces of indent.
				if (child != holder)
					logPacketHolder(logger, level, prefix + "  ", child);
			}
		}
	}
}
