package com.lanteza.wms.stream.publish;

/**
 * Common base of the sources of a server-side stream (PublishingProviderLive,
 * PublishingProviderMediaReader): whether the source's onMetaData messages are passed on.
 */
public abstract class PublishingProviderBase
{
	/**
	 * Defaults to true here. Stream keeps its own flag, which defaults to false, and sets it on
	 * every provider it creates.
	 */
	protected boolean sendOnMetadata = true;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
