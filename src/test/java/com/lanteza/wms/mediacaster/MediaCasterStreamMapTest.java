package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.IoSession;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamPlay;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

public class MediaCasterStreamMapTest
{
	/** A caster the map creates by class name; it only notes its shutdown. */
	public static class IdleCaster extends MediaCaster
	{
		int shutdowns = 0;

		public void registerPlayer(IMediaStreamPlay streamPlayer) {}
		public void unregisterPlayer(IMediaStreamPlay streamPlayer) {}
		public void sessionOpened(IoSession session) {}
		public void sessionClosed(IoSession session) {}
		public void resetStreamTimecodes() {}
		public void shutdown(boolean waitForStop) { shutdowns++; }
	}

	/** A clients lock that runs a step once its write lock is next let go entirely, when another thread could step in. */
	static class SteppingLock extends WMSReentrantReadWriteLock
	{
		Runnable step = null;
		private final WriteLock writeLock = new WriteLock(this)
		{
			@Override
			public void unlock()
			{
				super.unlock();
				Runnable r = step;
				if (r != null && !isHeldByCurrentThread())
				{
					step = null;
					r.run();
				}
			}
		};

		@Override
		public WriteLock writeLock()
		{
			return writeLock;
		}
	}

	private static IApplicationInstance appInstance()
	{
		return appInstance(new WMSReentrantReadWriteLock());
	}

	// The application instance only lends the map its clients lock and the casters their properties.
	private static IApplicationInstance appInstance(final WMSReadWriteLock clientsLock)
	{
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getClientsLockObj"))
					return clientsLock;
				if (method.getName().equals("getMediaCasterProperties"))
					return new WMSProperties();
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type.isPrimitive() && type != void.class)
					return type == long.class ? (Object)0L : type == int.class ? (Object)0 : null;
				return null;
			}
		});
	}

	@Test
	public void releasedCasterIsShutDownAfterItsKeepAliveTimeAndLeavesTheMap() throws Exception
	{
		MediaCasterStreamMap map = new MediaCasterStreamMap(appInstance());
		MediaCasterItem def = new MediaCasterItem("idle", "idle", IdleCaster.class.getName());
		def.setKeepAliveTime(300);

		MediaCasterStreamItem item = map.acquire("camera1", def);
		IdleCaster caster = (IdleCaster)item.getMediaCaster();
		assertEquals(1, map.getMediaCasterCount());

		Thread.sleep(350);
		map.doWatchdog();
		assertEquals("a locked caster stays however long it waits", 1, map.getMediaCasterCount());
		assertEquals(0, caster.shutdowns);

		map.release(item);
		map.doWatchdog();
		assertEquals("just released: the keep-alive time has not passed", 1, map.getMediaCasterCount());
		assertTrue(item.isValid());

		Thread.sleep(350);
		map.doWatchdog();
		assertEquals(0, map.getMediaCasterCount());
		assertEquals(1, caster.shutdowns);
		assertFalse(item.isValid());
	}

	@Test
	public void releaseOnAnotherThreadDoesNotDropACasterBeingAcquired() throws Exception
	{
		SteppingLock lock = new SteppingLock();
		final MediaCasterStreamMap map = new MediaCasterStreamMap(appInstance(lock));
		MediaCasterItem def = new MediaCasterItem("idle", "idle", IdleCaster.class.getName());
		final MediaCasterStreamItem item = map.acquire("camera1", def);
		IdleCaster caster = (IdleCaster)item.getMediaCaster();

		// the first holder lets go, with auto-remove, the moment the second acquirer's map lookup lets go of the lock
		lock.step = () -> map.release(item, true);
		assertSame(item, map.acquire("camera1", def));
		assertTrue(item.isValid());
		assertEquals(1, item.getLockCount());
		assertEquals(1, map.getMediaCasterCount());
		assertEquals(0, caster.shutdowns);
	}
}
