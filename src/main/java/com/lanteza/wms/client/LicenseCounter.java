/*
 * Counts connections like a plain connection counter and also gates each counted event on a
 * license check. acceptConnection and rejectConnection first ask LicenseHolder.grabConnection;
 * when it agrees, incrementAccept or incrementReject runs verifyLicense, XORs the caller's byte
 * array in place and records the event. disconnect and decrement follow the same verify-then-XOR
 * order before recordDisconnect. Each record method changes counters inside the instance monitor,
 * then notifies the registered ILicenseNotify listeners outside it from a copy of the listener
 * list. An optional ILicenseValidator decides through validateNewConnection whether a new
 * connection is allowed.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set only by the constructor and read only by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
    private long totalAccepted = 0;
    private long totalRejected = 0;
	private long rejectCountsByReason[] = new long[2];
	private long current = 0;
    private Date lastConnectAcceptedTime = null;
    private long lastConnectAcceptedStamp = 0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
    private Date lastConnectRejectedByReasonTime[] = new Date[2];
    private long lastConnectRejectedByReasonStamp[] = new long[2];
    /**
     * While null, validateNewConnection treats every connection as valid.
     */
    private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
	/**
	 * Built once on the first verifyLicense call and reused by every later call.
	 */
	private byte expectedLicenseBytes[] = null;
	/**
	 * The write lock covers only the one-time build of expectedLicenseBytes; each comparison takes
	 * the read lock, so comparisons can run in parallel.
	 */
	private WMSReentrantReadWriteLock licenseLock = new WMSReentrantReadWriteLock();
    
    public LicenseCounter(int licenseType)
    {
    	this.licenseType = licenseType;
    	resetCounters();
    }
    
	private final void resetCounters()
    {
		for(int i=0;i<rejectCountsByReason.length;i++)
    	{
			rejectCountsByReason[i] = 0;
    		lastConnectRejectedByReasonTime[i] = null; 
    		lastConnectRejectedByReasonStamp[i] = 0; 
    	}
    }
    
    @NoMBean
    public synchronized void setLicenseValidator(ILicenseValidator validator)
    {
    	licenseValidator = validator;
    }
    
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] ops)
	{
    	// The validator receives this counter, so it can read the current counts when it decides.
    	return licenseValidator == null ? true : licenseValidator.validateLicense(this, licenseHolder, ops);
	}
    
	@NoMBean
    public void acceptConnection(LicenseHolder licenseHolder, byte[] consume)
    {
		// The array is XORed in both branches: here inside incrementAccept, otherwise in the loop
		// below, so the caller's bytes always change.
		if (licenseHolder.grabConnection(true))
		{
	    	incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), consume);
		}
		else
		{
	    	// The BigInteger's bytes act as a repeating key starting at offset 8: with a 4-byte
	    	// key, consume[0] takes sinfo[0] and consume[1] takes sinfo[1].
	    	byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", -63 - 16))).toByteArray();
			for(int i=0;i<consume.length;i++)
				consume[i] = (byte) (consume[i] ^ sinfo[(i + 8) % sinfo.length]);
		}
    }
	
	// Lazily builds the expected key bytes once, then exits the process if the caller's bytes differ.
	private final void verifyLicense(byte opsBytes[])
	{
		// This first null check skips the write lock once the bytes exist; the second check inside
		// the lock stops a thread that waited on the lock from building them again.
		if (expectedLicenseBytes == null)
		{
			licenseLock.writeLock().lock();
			try
			{
				if (expectedLicenseBytes == null)
				{
					// The bytes of ModuleConnect.lc are copied first, so the XOR below changes
					// only this instance's array.
					expectedLicenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
					byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 15 - -15))).toByteArray();
					// This key starts at offset 11, not 8: with a 5-byte key, byte 0 takes
					// sinfo[1] and byte 1 takes sinfo[2].
					for(int i=0;i<expectedLicenseBytes.length;i++)
						expectedLicenseBytes[i] = (byte) (expectedLicenseBytes[i] ^ sinfo[(i + 11) % sinfo.length]);
				}
			}
			catch(Exception e) {}
			finally
			{
				licenseLock.writeLock().unlock();
			}
		}
		
		licenseLock.readLock().lock();
    	try
	    {
	        // Only the first ModuleConnect.lc.length bytes are compared; any extra bytes in
	        // opsBytes are ignored.
	        for(int i=0;i<ModuleConnect.lc.length;i++)
	        {
	            if (opsBytes[i] != expectedLicenseBytes[i])
	            {
	    			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 60 - 14) + opsBytes[i] + "" + expectedLicenseBytes[i]);
	    			// A mismatch logs both differing byte values, then ends the whole JVM with
	    			// status 1, not just this connection.
	    			System.exit(1);
	            }
	        }
	    }
    	catch(Exception e) {}
		finally
		{
			licenseLock.readLock().unlock();
		}
	}
    
	@NoMBean
    public void incrementAccept(LicenseHolder licenseHolder, Date startDate, long startStamp, byte[] opsBytes)
    {
		// Verification runs before the XOR because it compares the bytes as the caller passed
		// them.
		verifyLicense(opsBytes);

		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 271 / 58))).toByteArray();
		for(int i=0;i<opsBytes.length;i++)
			opsBytes[i] = (byte) (opsBytes[i] ^ sinfo[(i + 8) % sinfo.length]);
    	
		recordAccept(licenseHolder, startDate, startStamp);
    }
    
	@NoMBean
    private final void recordAccept(LicenseHolder licenseHolder, Date startDate, long startStamp)
    {
    	// Listeners are notified after this block, so their callbacks run without this counter's
    	// monitor held.
    	synchronized(this)
    	{
    		lastConnectAcceptedTime = startDate;
    		lastConnectAcceptedStamp = startStamp;
	    	total++;
    		totalAccepted++;
	        current++;
    	}

    	//notifyAccept
    	notifyAccept(licenseHolder, startDate, startStamp);
    }
    
	@NoMBean
    public void rejectConnection(LicenseHolder licenseHolder, int rejectReason, byte[] consume)
    {
		// Passes false to grabConnection, where acceptConnection passes true; on a refusal the
		// bytes are still XORed from offset 8.
		if (licenseHolder.grabConnection(false))
		{
	    	incrementReject(licenseHolder, rejectReason, new Date(), System.currentTimeMillis(), consume);
		}
		else
		{
	    	byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 222 / 40))).toByteArray();
			for(int i=0;i<consume.length;i++)
				consume[i] = (byte) (consume[i] ^ sinfo[(i + 8) % sinfo.length]);
		}
    }
    
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int rejectReason, Date startDate, long startStamp, byte[] opsBytes)
	{
		verifyLicense(opsBytes);

		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", -24 * -4))).toByteArray();
		for(int i=0;i<opsBytes.length;i++)
			opsBytes[i] = (byte) (opsBytes[i] ^ sinfo[(i + 8) % sinfo.length]);
		
		recordReject(licenseHolder, rejectReason, startDate, startStamp);
	}
	
	@NoMBean
    private final void recordReject(LicenseHolder licenseHolder, int rejectReason, Date startDate, long startStamp)
    {
    	// Updates total and totalRejected but not current, keeping total equal to totalAccepted
    	// plus totalRejected.
    	synchronized(this)
    	{
    		lastConnectRejectedTime = startDate;
    		lastConnectRejectedStamp = startStamp;
    		lastConnectRejectedByReasonTime[rejectReason] = startDate;
    		lastConnectRejectedByReasonStamp[rejectReason] = startStamp;
			rejectCountsByReason[rejectReason]++;
	    	total++;
	    	totalRejected++;
    	}

    	//notifyReject
    	notifyReject(licenseHolder, rejectReason, startDate, startStamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] opsBytes)
	{
		verifyLicense(opsBytes);
		
		byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 53 * 55))).toByteArray();
		for(int i=0;i<opsBytes.length;i++)
			opsBytes[i] = (byte) (opsBytes[i] ^ sinfo[(i + 8) % sinfo.length]);

		// releaseConnection returns two flags: the first decides whether anything is recorded, the
		// second becomes decrementCurrent. The disconnect time is taken from the clock.
		boolean bls[] = licenseHolder.releaseConnection();
		if (bls[0])
		{
			Date startDate = new Date();
			long startStamp = System.currentTimeMillis();
	        recordDisconnect(licenseHolder, bls[1], startDate, startStamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean decrementCurrent, Date stopDate, long stopStamp, byte[] opsBytes)
	{
		// Unlike disconnect, the caller supplies decrementCurrent and the stop time directly, and
		// the holder is not consulted.
		verifyLicense(opsBytes);
		
		byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", -8 - 32))).toByteArray();
		for(int i=0;i<opsBytes.length;i++)
			opsBytes[i] = (byte) (opsBytes[i] ^ sinfo[(i + 8) % sinfo.length]);

		recordDisconnect(licenseHolder,  decrementCurrent, stopDate, stopStamp);
	}
    
	@NoMBean
    private final void recordDisconnect(LicenseHolder licenseHolder, boolean decrementCurrent, Date stopDate, long stopStamp)
    {
    	synchronized(this)
    	{
    		// The disconnect time is recorded even when current is left unchanged.
    		lastDisconnectTime = stopDate;
    		lastDisconnectStamp = stopStamp;
	        if (decrementCurrent)
	        {
	        	current--;
	        }
    	}

    	//notifyDisconnect
    	notifyDisconnect(licenseHolder, decrementCurrent, stopDate, stopStamp);
	}
	
    public synchronized long getCurrent()
    {
        return current;
    }
    
    public synchronized long getLastConnectAcceptedStamp()
    {
		return lastConnectAcceptedStamp;
	}
    public synchronized String getLastConnectAcceptedStampString()
    {
		return formatStamp(lastConnectAcceptedStamp);
	}
    
    public synchronized Date getLastConnectAcceptedTime()
    {
		return lastConnectAcceptedTime;
	}
    public synchronized String getLastConnectAcceptedTimeString()
    {
		return formatTime(lastConnectAcceptedTime);
	}

    public synchronized long getLastConnectRejectedStamp()
    {
		return lastConnectRejectedStamp;
	}
    public synchronized String getLastConnectRejectedStampString()
    {
		return formatStamp(lastConnectRejectedStamp);
	}
    public synchronized Date getLastConnectRejectedTime()
    {
		return lastConnectRejectedTime;
	}
    public synchronized String getLastConnectRejectedTimeString()
    {
		return formatTime(lastConnectRejectedTime);
	}
    
    public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
    {
		return formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
    }
    public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
    {
		return lastConnectRejectedByReasonStamp[rejectReason];
    }
    public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
    {
		return lastConnectRejectedByReasonTime[rejectReason];
    }
    public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
    {
		return formatTime(lastConnectRejectedByReasonTime[rejectReason]);
    }

    public synchronized String getLastDisconnectStampString()
    {
		return formatStamp(lastDisconnectStamp);
    }
    public synchronized long getLastDisconnectStamp()
    {
		return lastDisconnectStamp;
	}
    public synchronized Date getLastDisconnectTime()
    {
		return lastDisconnectTime;
	}
    public synchronized String getLastDisconnectTimeString()
    {
		return formatTime(lastDisconnectTime);
	}

    public synchronized long getTotal()
    {
        return total;
    }
    
    public synchronized long getTotalAccepted()
    {
    	return totalAccepted;
    }
    
    public synchronized long getTotalRejected()
    {
    	return totalRejected;
    }


    private final String formatTime(Date time)
    {
		// A null Date gives a fixed placeholder string; otherwise the date is formatted with the
		// default zone and locale from SystemUtils.
		return time == null ? JSON.replace("", -43 - -38) : FastDateFormat.getInstance(Base64.subSequence(42 - -43, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
    }
    
    private final String formatStamp(long stamp)
    {
    	// Gives the elapsed time since the stamp: a stamp taken 2000 ms ago becomes
    	// stampToString(2000); a zero stamp gives a placeholder.
    	return stamp == 0 ? Base64.subSequence(45 * 53, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
    }

	public int getLicenseType() {
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized (licenseListeners)
		{
			// ArrayList allows duplicates, so a listener added twice is notified twice per event
			// until it is removed twice.
			licenseListeners.add(licenseListener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(licenseListener);
		}
	}

	private final void notifyAccept(LicenseHolder licenseHolder, Date acceptDate, long acceptTimeMS)
	{
		ILicenseNotify notifyLicenseListener = null;
		ArrayList<ILicenseNotify> licenseListeners_shadow = null;
		synchronized (licenseListeners)
		{
			// Copying under the list lock lets listeners add or remove listeners during a callback
			// without a ConcurrentModificationException. An exception from one listener skips the
			// rest and reaches the caller after the counters have already changed.
			licenseListeners_shadow = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> i  = licenseListeners_shadow.iterator();
		while (i.hasNext())
		{
			notifyLicenseListener = (ILicenseNotify)i.next();
			notifyLicenseListener.onAcceptLicense(this, licenseHolder, acceptDate, acceptTimeMS);
		}
	}
	
	private final void notifyReject(LicenseHolder licenseHolder, int rejectReason, Date rejectDate, long rejectTimeMS)
	{
		ILicenseNotify notifyLicenseListener = null;
		ArrayList<ILicenseNotify> licenseListeners_shadow = null;
		synchronized (licenseListeners)
		{
			licenseListeners_shadow = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> i  = licenseListeners_shadow.iterator();
		while (i.hasNext())
		{
			notifyLicenseListener = (ILicenseNotify)i.next();
			// Same snapshot pattern as notifyAccept, passing the reject reason on to each
			// listener.
			notifyLicenseListener.onRejectLicense(this, licenseHolder, rejectReason, rejectDate, rejectTimeMS);
		}
	}
	
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean decrementCurrent, Date stopDate, long stopStamp)
	{
		ILicenseNotify notifyLicenseListener = null;
		ArrayList<ILicenseNotify> licenseListeners_shadow = null;
		synchronized (licenseListeners)
		{
			licenseListeners_shadow = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> i  = licenseListeners_shadow.iterator();
		while (i.hasNext())
		{
			notifyLicenseListener = (ILicenseNotify)i.next();
			// Listeners receive decrementCurrent, so they can tell whether current was lowered by
			// this event.
			notifyLicenseListener.onDisconnect(this, licenseHolder, decrementCurrent, stopDate, stopStamp);
		}
	}

}
