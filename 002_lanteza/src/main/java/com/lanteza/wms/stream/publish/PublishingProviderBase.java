package com.lanteza.wms.stream.publish;

/**
 * Common base of the sources of a server-side stream (PublishingProviderLive,
 * PublishingProviderMediaReader).
 */
public abstract class PublishingProviderBase
{
}
