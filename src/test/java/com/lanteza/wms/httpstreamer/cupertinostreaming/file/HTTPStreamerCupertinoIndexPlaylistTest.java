package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;

/** HLS playlist of a media list: the caption renditions it collects. */
public class HTTPStreamerCupertinoIndexPlaylistTest
{
	@Test
	public void captionNodesFindALanguageAnEarlierCaptionRenditionDeclared()
	{
		// indexFile asks this for each language of a caption rendition, to leave out one already declared
		HTTPStreamerCupertinoIndexPlaylist playlist = new HTTPStreamerCupertinoIndexPlaylist();
		HTTPStreamerCupertinoIndexPlaylist.CaptionNodes nodes = playlist.new CaptionNodes();
		nodes.add(playlist.new CaptionNode("captions", new ArrayList<String>(List.of("eng", "spa")), new WMSProperties()));

		assertTrue(nodes.containsKey("spa"));
		assertFalse(nodes.containsKey("fra"));
	}
}
