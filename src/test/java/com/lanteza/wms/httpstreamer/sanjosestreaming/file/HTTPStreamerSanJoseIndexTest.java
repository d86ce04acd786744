package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.LivePacketizerFeed;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.IVHost;

/** HDS VOD index of a media list (SMIL): each video rendition becomes an item of the index. */
public class HTTPStreamerSanJoseIndexTest
{
	/** A media list reader answering one media list with two video renditions. */
	public static class TwoRenditionReader implements IMediaListReader
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession) {}
		public void setMediaReaderItem(MediaReaderItem item) {}
		public String getMediaExtension() { return "smil"; }
		public IHTTPStreamerSession getHTTPStreamerSession() { return null; }
		public void setHTTPStreamerSession(IHTTPStreamerSession httpSession) {}
		public void open(String mediaName, String mediaExtension) {}
		public boolean isOpen() { return true; }
		public void close() {}
		public void setProperties(WMSProperties props) {}
		public String getPath() { return null; }

		public MediaList getMediaList()
		{
			MediaListSegment segment = new MediaListSegment();
			for (int bitrate : new int[] { 400000, 800000 })
			{
				MediaListRendition rendition = new MediaListRendition();
				rendition.setName("mp4:sample_" + bitrate + ".mp4");
				rendition.setType(9);
				rendition.setBitrateTotal(bitrate);
				segment.addRendition(rendition);
			}
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}
	}

	@Test
	public void playlistRenditionItemsKeepTheRequestedTranscodeGroup()
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", TwoRenditionReader.class.getName()));
		IVHost vhost = LivePacketizerFeed.proxy(IVHost.class, Map.of("getMediaReaders", readers));
		IApplication application = LivePacketizerFeed.proxy(IApplication.class, Map.of("getName", "vod"));
		IApplicationInstance appInstance = LivePacketizerFeed.proxy(IApplicationInstance.class, Map.of("getVHost", vhost, "getApplication", application, "getName", "_definst_", "getMediaReaderContentType", 2));
		IHTTPStreamerApplicationContext appContext = LivePacketizerFeed.proxy(IHTTPStreamerApplicationContext.class, Map.of("getAppInstance", appInstance));

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init(appContext, null, "vod/_definst_/smil:sample.smil", "smil", "sample.smil", 0, -1, 0, null, "mp4_360p");

		assertEquals(2, index.items.size());
		for (HTTPStreamerSanJoseIndexItem item : index.items.values())
			assertEquals("mp4_360p", item.getVODTranscodeNGRP());
	}
}
