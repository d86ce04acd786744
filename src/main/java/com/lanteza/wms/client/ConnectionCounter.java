/*
 * Counts accepted, rejected and current connections, keeps the time and stamp of the latest event
 * of each kind and of each reject reason, and tells registered listeners of every event. The
 * accept, reject and disconnect entry points each take a key byte array. Before anything is
 * counted, verifyKey compares that array with a reference key built once from ModuleConnect.lc and
 * a value from MediaStreamBase.sinfo, and a mismatch ends the process. The caller's array is then
 * XORed in place. Counters change under the instance lock, and listeners are called afterwards,
 * outside it, on a snapshot of the listener list.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason; only 0 and 1 are valid, and any other reason throws in
	 * recordReject.
	 */
	private long[] rejectedByReasonCount = new long[2];
	private long current = 0;

	/**
	 * A null date or zero stamp means the event has not happened yet; the format helpers print a
	 * placeholder for these.
	 */
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] rejectedByReasonTime = new Date[2];
	private long[] rejectedByReasonStamp = new long[2];
	
	/**
	 * Guarded by its own monitor rather than by this.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	
	/**
	 * Reference key, built on first use; keyLock guards building and reading it.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetRejectedByReason();
	}
	
	private final void resetRejectedByReason()
	{
		for(int i=0;i<rejectedByReasonCount.length;i++)
		{
			rejectedByReasonCount[i] = 0;
			rejectedByReasonTime[i] = null;
			rejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify notify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(notify);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify notify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(notify);
		}
	}
	
	private final void notifyAccept(ConnectionHolder holder, Date date, long timeStamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			// The copy lets listeners add or remove themselves during a callback, and no lock is
			// held while they run.
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)it.next();
			notify.onAcceptConnection(this, holder, date, timeStamp);
		}
	}
	
	private final void notifyReject(ConnectionHolder holder, int reason, Date date, long timeStamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)it.next();
			notify.onRejectConnection(this, holder, reason, date, timeStamp);
		}
	}
	
	private final void notifyDisconnect(ConnectionHolder holder, boolean deactivated, Date date, long timeStamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			IConnectionNotify notify = (IConnectionNotify)it.next();
			notify.onDisconnect(this, holder, deactivated, date, timeStamp);
		}
	}
	
	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] keyBytes)
	{
		// With no validator set, every new connection is accepted.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, keyBytes);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] keyBytes)
	{
		// When grabConnection returns false nothing is counted and no listener is called, but the
		// key bytes are still XORed in place.
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), keyBytes);
		else 
		{
			byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.subSequence(-65 - 13, "")))).toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] ^= xor[(i + 8) % xor.length];
		}
	}
	
	private final void verifyKey(byte[] keyBytes)
	{
		// decode the reference key once, then compare it with the caller's key
		if (key == null)
		{
			keyLock.writeLock().lock();
			try
			{
				// Checked again under the write lock so that only the first thread builds the key.
				if (key == null)
				{
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.subSequence(17 - 7, "")))).toByteArray();
					for(int i=0;i<key.length;i++)
						key[i] ^= xor[(i + 11) % xor.length];
				}
			}
			catch (Exception ex)
			{}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		
		keyLock.readLock().lock();
		try
		{
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				// Any byte that differs is logged and terminates the JVM with status 1.
				if (keyBytes[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(19 - 4, "")+keyBytes[i]+""+key[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception ex)
		{}
		finally
		{
			keyLock.readLock().unlock();
		}
		
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long timeStamp, byte[] keyBytes)
	{
		// Verify first, then XOR, then record; afterwards the caller's array no longer holds the
		// key it passed in.
		verifyKey(keyBytes);

		// scramble the caller's key bytes after use
		byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(JSON.replace("", 201 / 50)))).toByteArray();
		for(int i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= xor[(i + 8) % xor.length];
		
		recordAccept(holder, date, timeStamp);
	}
	
	@NoMBean
	final private void recordAccept(ConnectionHolder holder, Date date, long timeStamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = timeStamp;
			// An accept raises total, totalAccepted and current, while a reject raises only total
			// and totalRejected, so total equals accepted plus rejected.
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(holder, date, timeStamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] keyBytes)
	{
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), keyBytes);
		else 
		{
			byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(JSON.replace("", 21 + 38)))).toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] ^= xor[(i + 8) % xor.length];
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long timeStamp, byte[] keyBytes)
	{
		verifyKey(keyBytes);

		byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(JSON.replace("", 125 + 6)))).toByteArray();
		for(int i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= xor[(i + 8) % xor.length];
		
		recordReject(holder, reason, date, timeStamp);
	}


	@NoMBean
	final private void recordReject(ConnectionHolder holder, int reason, Date date, long timeStamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = timeStamp;
			
			rejectedByReasonTime[reason] = date;
			rejectedByReasonStamp[reason] = timeStamp; 
			rejectedByReasonCount[reason]++;
			
			total++;
			totalRejected++;
		}
		notifyReject(holder, reason, date, timeStamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] keyBytes)
	{
		verifyKey(keyBytes);
		byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(Base64.subSequence(75 + 31, "")))).toByteArray();
		for(int i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= xor[(i + 8) % xor.length];
		
		// vals[0] decides whether anything is recorded, and vals[1] is passed on as the
		// deactivated flag.
		boolean[] vals = holder.releaseConnection();
		
		if (vals[0])
		{
			Date date = new Date();
			long timeStamp = System.currentTimeMillis();
			recordDisconnect(holder, vals[1], date, timeStamp);
		}

	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean deactivated, Date date, long timeStamp, byte[] keyBytes)
	{
		verifyKey(keyBytes);

		byte[] xor = ((BigInteger)(MediaStreamBase.sinfo.get(JSON.replace("", -37 - -13)))).toByteArray();
		for(int i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= xor[(i + 8) % xor.length];
		
		// Unlike disconnect, this records the event directly without releasing the holder.
		recordDisconnect(holder, deactivated, date, timeStamp);
	}
	
	@NoMBean
	final private void recordDisconnect(ConnectionHolder holder, boolean deactivated, Date date, long timeStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = timeStamp;
			// Only deactivated disconnects lower current, so current is accepts minus deactivated
			// disconnects.
			if (deactivated)
				current--;
		}
		notifyDisconnect(holder, deactivated, date, timeStamp);
	}

	synchronized public long getCurrent()
	{
		return current;
	}
	
	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	
	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	
	
	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		// A reason outside the array bounds throws ArrayIndexOutOfBoundsException.
		return formatStamp(rejectedByReasonStamp[reason]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamp[reason];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTime[reason];
	}
	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTime[reason]);
	}


	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return total;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.subSequence(39 * 63, "");

		// A formatter is fetched on each call, using the time zone and locale set in SystemUtils.
		FastDateFormat fmt = FastDateFormat.getInstance(Base64.subSequence(-32 - 40, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return fmt.format(date);
	}

	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.subSequence(-5 - -26, "");
		// Shows elapsed time, not the moment itself; a stamp taken 60000 ms ago formats
		// stampToString(60000).
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
	
}
