package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the CEA-608 caption messages (registered user data with the A/53 caption header) among SEI messages.
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOAD_TYPE_USER_DATA_REGISTERED = 4;

	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message.getPayloadType() != SEI_PAYLOAD_TYPE_USER_DATA_REGISTERED)
			return false;
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// Needs the start code plus one more byte, the user data type code, so the reads below
		// stay inside the payload.
		if (message.getPayloadLen() < startCode.length + 1)
			return false;
		byte[] buf = message.getPayloadBuffer();
		int off = message.getPayloadOffset();
		for (int i = 0; i < startCode.length; i++)
			if (buf[off + i] != startCode[i])
				return false;
		return buf[off + startCode.length] == 0x03; // user data type code: cc_data
	}

	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		// Walks backwards so that removing message i does not shift the indexes still to be
		// checked.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
			if (isCEA608Caption(messages.getMessage(i)))
				messages.removeMessage(i);
	}
}
