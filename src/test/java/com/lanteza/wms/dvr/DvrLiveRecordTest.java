package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRepeaterManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

public class DvrLiveRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// An object of the interface that answers the named methods with the given values and the rest with nothing.
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, final Object... namesAndValues)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < namesAndValues.length; i += 2)
					if (method.getName().equals(namesAndValues[i]))
						return namesAndValues[i + 1];
				Class<?> returned = method.getReturnType();
				if (returned == WMSProperties.class)
					return new WMSProperties();
				if (returned == boolean.class)
					return false;
				if (returned.isPrimitive() && returned != void.class)
					return returned == long.class ? (Object)0L : returned == int.class ? (Object)0 : null;
				return null;
			}
		});
	}

	// The application instance lends the stores its names and (empty) dvr properties.
	static IApplicationInstance appInstance()
	{
		return answering(IApplicationInstance.class, "getContextStr", "live/_definst_", "getName", "_definst_",
			"getApplication", answering(IApplication.class, "getName", "live"), "getDvrApplicationContext", new DvrApplicationContext(null));
	}

	// A chunk's packets as the recorder groups them: one holder a packet, timecodes step apart.
	static DvrPacketHolder packets(int type, int codec, int firstByte, long start, int count, int step)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		for (int i = 0; i < count; i++)
		{
			AMFPacket packet = new AMFPacket(type, 1, 16);
			packet.getData()[0] = (byte)firstByte;
			packet.getData()[1] = 1;
			packet.getData()[15] = (byte)i;
			packet.setTimecodes(step, start + i * step);
			DvrPacketHolder holder = new DvrPacketHolder(packet, type, codec, false, start + i * step, (start + i * step) * 90);
			holder.setKey(i == 0);
			group.addHolder(holder);
		}
		group.setType(type);
		group.setCodec(codec);
		return group;
	}

	// Stores chunks of 2 s of H.264 video (type 9, codec 7) and AAC audio (type 8, codec 10) as the recorder's endChunk hands them on.
	static DvrLiveStreamManager record(final String storageDir, int chunks, final int windowSeconds)
	{
		final IApplicationInstance app = appInstance();
		// the settings DvrStreamManagerBase.init would read (their property names are hidden strings)
		DvrLiveStreamManager manager = new DvrLiveStreamManager()
		{
			{
				appInstance = app;
				streamName = "camera1";
				isRecorder = true;
				hasStorage = true;
				dvrStorageDirectory = storageDir;
				dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
				dvrWindowSeconds = windowSeconds;
			}

			// the server GUID's file name is a hidden lookup string (decoding it throws): the entries get a key as a repeater's do
			public void addManifestEntries(String storeName, List<DvrManifestEntry> entries, String repeaterGUIDKey)
			{
				super.addManifestEntries(storeName, entries, repeaterGUIDKey == null ? "origin" : repeaterGUIDKey);
			}
		};
		// startRecording names a new store with a hidden format (its version can't be parsed, the store is never
		// registered): the store is made under a name the version parser reads, as the next step would get it
		manager.setRecordingStreamStore(manager.createStreamStore("camera1.0"));
		for (int chunk = 0; chunk < chunks; chunk++)
		{
			long start = 1000 + chunk * 2000;
			DvrChunkStorageInfo info = manager.storeChunks(2000, packets(9, 7, 0x17, start, 50, 40), 2000, packets(8, 10, 0xaf, start, 94, 21), -1, null);
			assertEquals(chunk, info.index);
		}
		return manager;
	}

	@Test
	public void recordedChunksGoToTheStoreManifestWhichReadsBack()
	{
		DvrLiveStreamManager manager = record(folder.getRoot().getPath(), 2, 0);
		IDvrStreamStore store = manager.getRecordingStreamStore();
		assertTrue(store.isRecording());

		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> video = manifest.getRecordedEntries(9);
		assertEquals(2, video.size());
		assertEquals(2000, video.get(0).getStopTimecode() - video.get(0).getStartTimecode());
		assertEquals("the second chunk follows the first on the dvr time line", video.get(0).getStopTimecode(), video.get(1).getStartTimecode());
		assertEquals(2, manifest.getRecordedEntries(8).size());

		// the stream's dvr folder is made on disk (the chunk group and chunk file names are hidden templates, and so are
		// the chunk writer's and manifest text writer's class names: no chunk or manifest file is written)
		assertTrue(store.getFileSystem().doesFileSystemExist());
		assertTrue(new File(folder.getRoot(), "live/_definst_/camera1.0").isDirectory());

		// the manifest reads back from its serialized form (the persister's text records are hidden formats)
		DvrInternalManifest readBack = new DvrInternalManifest("readBack");
		readBack.deserialize(manifest.serialize(false));
		assertEquals(2, readBack.getRecordedEntries(9).size());
		assertEquals(video.get(1).getStartTimecode(), readBack.getRecordedEntries(9).get(1).getStartTimecode());
		assertEquals(2, readBack.getNextChunkIndex());
	}

	@Test
	public void aLiveHLSPlaylistOfTheRecordedChunksIsAnsweredFromTheStore()
	{
		IDvrStreamStore store = record(folder.getRoot().getPath(), 4, 0).getRecordingStreamStore();
		DvrPlaylistRequest live = new DvrPlaylistRequest();
		live.setPlaylistStart(0);
		live.setPlaylistEnd(-1);

		byte[] playlist = new DvrPlayerAdapterCupertino().getAbsolutePlaylist(new HTTPStreamerApplicationContextCupertinoStreamer(), store, false, live, null);

		// the tags are hidden strings; what is left are the values: version 3, target duration 3 (2 s rounded up
		// past the half), media sequence 0, then a duration line and a reference a chunk; the live edge hides the last two
		List<String> lines = Arrays.asList(new String(playlist).split("\n"));
		assertEquals(Arrays.asList("3", "", "3", "0", "2.0", "0", "2.0", "1"), lines);
	}

	@Test
	public void aRepeaterManifestShowsEveryEntryItsOriginSentAsLive()
	{
		// the origin's own live edge already held back its last two entries when it sent them
		DvrRepeaterManifest repeater = new DvrRepeaterManifest(null);
		repeater.addToManifest(record(folder.getRoot().getPath(), 5, 0).getRecordingStreamStore().getManifest().getRecordedEntries(9));
		assertEquals(5, repeater.getLiveEntries(9, 0).size());
	}

	@Test
	public void anAudioOnlyChunkWhileRecordingIsPausedIsRefused()
	{
		IDvrStreamStore store = record(folder.getRoot().getPath(), 1, 0).getRecordingStreamStore();
		store.pauseRecording();
		assertEquals(-1, store.storeChunks(-1, null, 2000, packets(8, 10, 0xaf, 3000, 94, 21), -1, null).index);
	}

	// A repeater's manager whose stores cannot be made (createStreamStore logs the failure and answers null).
	static DvrLiveStreamManager withoutStores()
	{
		return new DvrLiveStreamManager()
		{
			protected IDvrStreamStore constructStreamStore(String streamName)
			{
				throw new IllegalStateException("no store");
			}
		};
	}

	@Test
	public void anInitialManifestForAStoreThatCannotBeMadeLeavesNoStore()
	{
		DvrLiveStreamManager manager = withoutStores();
		manager.initialManifest("camera1.0", new DvrRepeaterManifest(null));
		assertEquals(null, manager.getStreamStore("camera1.0"));
	}

	@Test
	public void anInitialManifestIsPassedOnWithItsWindow()
	{
		DvrLiveStreamManager manager = withoutStores();
		manager.initialManifest("camera1.0", new DvrRepeaterManifest(null));
		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		manager.getRepeaterItemsDvr(items, -1);
		assertEquals(2, items.size());
		assertEquals(4, items.get(0).getRepeaterType());
		assertEquals(9, items.get(1).getRepeaterType());
	}
}
