package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeekerTest
{
	/**
	 * Reader calls in order; JUnit builds a new test object per test, so each test starts empty.
	 */
	private final List<String> readerCalls = new ArrayList<String>();

	// A reader that finds the given timecode (or nothing when it is negative) and notes what it was asked.
	private IMediaReader reader(final long foundTimecode)
	{
		return (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[] { IMediaReader.class }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("seek"))
				{
					readerCalls.add("seek " + args[0] + " " + args[1]);
					if (foundTimecode < 0)
						return null;
					// Built with the requested timecode; the found one is set apart.
					PlaylistSeekResult result = new PlaylistSeekResult((Long)args[0]);
					result.setResultTimecode(foundTimecode);
					return result;
				}
				readerCalls.add(method.getName());
				return null;
			}
		});
	}

	private static IMediaStream stream()
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// A null for a primitive return type would throw, so these seeks call no stream
				// method returning one.
				return null;
			}
		});
	}

	@Test
	public void seekMovesTheReaderAndRestartsPlayAtTheFoundTimecode()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream(), reader(4800), cursor);

		seeker.seek(5000, 2);
		// The cursor stays seeking between seek() and run().
		assertTrue("seeking while the seek is pending", cursor.isSeeking());
		seeker.run();

		// The requested seek type 2 reaches the reader as 1.
		assertEquals("[seek 5000 1]", readerCalls.toString());
		assertFalse(cursor.isSeeking());
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(4800, cursor.getSeekResLocation());
		assertEquals(2, cursor.getSeekType());
		assertTrue(cursor.isStartPlaying());
	}

	@Test
	public void seekThatFindsNothingRewindsToTheStart()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream(), reader(-1), cursor);

		seeker.seek(9000, 1);
		seeker.run();

		// Here type 1 reaches the reader as 3; finding nothing, the seeker rewinds the reader and
		// reports 0.
		assertEquals("[seek 9000 3, rewind]", readerCalls.toString());
		assertEquals(9000, cursor.getSeekReqLocation());
		assertEquals(0, cursor.getSeekResLocation());
		assertTrue(cursor.isStartPlaying());
	}
}
