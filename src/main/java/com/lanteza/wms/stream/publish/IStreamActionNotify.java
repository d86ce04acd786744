package com.lanteza.wms.stream.publish;

/**
 * Told when a server-side stream starts and stops a playlist item.
 */
public interface IStreamActionNotify
{
	/**
	 * Called without the Stream's lock held, so a listener may call back into the Stream.
	 */
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);
	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
