/*
 * Manages the named application instances under one virtual host: it creates them on first lookup
 * and disposes of them on shutdown or when the watchdog finds them idle. The appInstances map is
 * guarded by the vhost's shared application read-write lock. Reads take the read lock, and
 * creation or removal takes the write lock. Bulk operations snapshot the map first so per-instance
 * work can run with less lock time. Per-instance I/O figures are summed into application-level
 * counters on demand, and inner notifier and validator classes route each instance's connection
 * and license events into application-level counters and the vhost.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
    public final static String APPLICATION_RELATIVEPATH = "";

    private String name = "";
    /**
     * Keyed by the instance name after ApplicationInstance.fixName. It is read under
     * vhost.getApplicationLock()'s read lock and changed only under its write lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost;
    protected WMSProperties properties = new WMSProperties();
    /**
     * Guarded by its own monitor. The notify methods copy it under that monitor and call listeners
     * outside it, so a listener may add or remove listeners without a
     * ConcurrentModificationException.
     */
    private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();

    //
    // Performance counters
    //
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * One counter per connection type, indexes 0 to 7. updateIOPerformance(int) and
     * getIoPerformanceCounter(int) index it directly, so a type outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private IOPerformanceCounter[] ioPerformanceTypes = new IOPerformanceCounter[8];
    /**
     * Snapshot of ioPerformance taken by the previous addIOPerformance call; it is null until that
     * first call.
     */
    private IOPerformanceCounter ioPerformanceLast = null;
    private IOPerformanceCounter[] ioPerformanceTypesLast = new IOPerformanceCounter[8];

    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type 0 to 19. Each is built with its own index and wired to
     * licenseValidator in the constructor, and getAppInstance attaches one LicenseNotifier per
     * index to every new instance.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * Per-connection-type counters, also eight long. The constructor fills them in the same loop
     * as ioPerformanceTypes, so the two arrays must keep the same length.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Set to false by shutdown or setRunningToFalse. Once false, getAppInstance only returns
     * existing instances and getApplicationPath stops creating directories.
     */
    private boolean running = true;
    
    public Application(String appname, IVHost vhost)
    {
        this.name = appname;
        this.vhost = vhost;
        
        // Fills both eight-slot arrays in one pass; if connectionCounters were shorter than
        // ioPerformanceTypes this would throw.
        for (int i = 0; i < ioPerformanceTypes.length; i++)
        {
        	ioPerformanceTypes[i] = new IOPerformanceCounter();
        	connectionCounters[i] = new ConnectionCounterSimple();
        }
        for (int i = 0; i < licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
    }
    
    public void shutdown(boolean immediate)
    {
        List<String> list = new ArrayList<String>();
        // Cleared before the lock is taken, so getAppInstance (called below) sees running as false
        // and cannot create a fresh instance for a key during shutdown.
        running = false;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.writeLock().lock();
        try
        {
            // Keys are copied first because disposeAppInstance removes entries from appInstances,
            // and removing while iterating keySet directly would throw
            // ConcurrentModificationException.
            for (String key : appInstances.keySet())
                list.add(new String(key));
            Iterator<String> ii = list.iterator();
            while (ii.hasNext())
            {
                String key = ii.next();
                IApplicationInstance instance = getAppInstance(key);
                // The logging context is cleared before and after each instance so one instance's
                // context does not carry over to the next one or to the caller.
                VHostUtils.clearLoggingContext();

                if (instance != null)
                	disposeAppInstance(instance, immediate);
                VHostUtils.clearLoggingContext();
            }
            list.clear();
        }
        catch (Exception e)
        {
            // An exception here ends the loop, so the remaining keys are not processed; the write
            // lock is still released in finally.
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(43 * 25, ""), e);
        }
        finally
        {
            sharedLockObj.writeLock().unlock();
        }      
    }

    public void shutdownAppInstance(String key)
    {
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.writeLock().lock();
        try
        {
            // Normalized the same way getAppInstance stores keys, so a call with an unnormalized
            // name still finds the stored instance.
            key = ApplicationInstance.fixName(key);
            ApplicationInstance instance = (ApplicationInstance) appInstances.get(key);
            if (instance != null)
            {
            	// Packetizers are stopped and clients disconnected before disposal, so the
            	// instance has no live streams or client sessions when its own shutdown runs.
            	instance.shutdownLiveStreamPacketizers();
                instance.disconnectAllClients();
                disposeAppInstance(instance, false);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(41 * 3, ""), e);
        }
        finally
        {
            sharedLockObj.writeLock().unlock();
        }
    }

    public int getInstanceCount()
    {
        int count = 0;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            count = appInstances.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 25 * 43), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }
        return count;
    }
    
    public List<String> getAppInstanceNames()
    {
        List<String> keys = new ArrayList<String>();
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            // Returns a copy, so the list stays usable after the lock is released and changes to
            // it do not touch the map.
            keys.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 32 + 121), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }
        return keys;
    }
    
    public void removeAppInstance(IApplicationInstance appInstance)
    {
        // Delegates with immediate set to false, the same mode shutdownAppInstance uses after
        // disconnecting clients.
        disposeAppInstance(appInstance, false);
    }

    private final void disposeAppInstance(IApplicationInstance appInstance, boolean immediate)
    {
        // Callers such as shutdown, shutdownAppInstance and doWatchdog already hold this write
        // lock when they call here, so the same thread takes it again.
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.writeLock().lock();
        try
        {
            // The instance's I/O totals are added into ioPerformance before it shuts down, so the
            // application counter keeps them after the instance is gone.
            String key = appInstance.getName();
            ((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
            WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + key, null, JSON.replace("", 61 * 9), "", 200, key);
            appInstance.shutdown(immediate, true);
            // Listeners hear of the destroy while the instance is still in appInstances; the map
            // removal comes last. If any earlier step throws, the error is logged and the entry
            // stays in the map.
            notifyApplicationInstanceDestroy(appInstance);
            appInstances.remove(key);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(511 / 147, ""), e);
        }
        finally
        {
            sharedLockObj.writeLock().unlock();
        }
    }
    
    public void doWatchdog()
    {
        List<String> keys = new ArrayList<String>();
        // Read once, before any lock is taken, and used for every instance's idle test in this
        // pass.
        long now = System.currentTimeMillis();
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            // Keys are snapshotted under the read lock so the scan below can take the write lock
            // one instance at a time instead of holding it for the whole pass.
            keys.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(53 * 41, ""), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }

        Iterator<String> ii = keys.iterator();
        while (ii.hasNext())
        {
            boolean disposed = false;
            IApplicationInstance instance = null;
            String key = ii.next();
            VHostUtils.clearLoggingContext();
            sharedLockObj.writeLock().lock();
            try
            {
                // Looked up again under the write lock because the instance may have been disposed
                // between the snapshot and now; a missing key is skipped.
                instance = appInstances.get(key);
                if (instance != null)
                {
                    WMSReadWriteLock clientsLockObj = instance.getClientsLockObj();
                    // The clients write lock is held while the counts are read and the instance is
                    // disposed, so a client cannot join in between.
                    clientsLockObj.writeLock().lock();
                    int clientCount = 0;
                    int clientCountTotal = 0;
                    long clientRemoveTime = 0;
                    long casterCount = 0;
                    long rtpSessionCount = 0;
                    long httpsessionCount = 0;
                    long publisherCount = 0;
                    long lastTouchTime = 0;
                    
                    try
                    {
                    	clientCount = instance.getClientCount();
                    	clientCountTotal = instance.getClientCountTotal();
                    	clientRemoveTime = ((ApplicationInstance) instance).getClientRemoveTime();
                    	casterCount = instance.getMediaCasterStreams().getMediaCasterCount();
                    	rtpSessionCount = instance.getRTPSessionCount();
                    	httpsessionCount = instance.getHTTPStreamerSessionCount();
                    	publisherCount = instance.getPublisherCount();
                    	lastTouchTime = instance.getLastTouchTime();
                    	int applicationInstanceTouchTimeout = instance.getApplicationInstanceTouchTimeout();
                    	
                    	// Time since the last client left. The test below requires
                    	// clientRemoveTime > 0, so an instance with no recorded removal time is
                    	// never disposed here.
                    	long idletime = now - clientRemoveTime;
                    	long appTimeout = instance.getApplicationTimeout();
                    	
                    	if (instance.isDebugAppTimeout())
                        {
                        	WMSLoggerFactory.getLogger(Application.class).info(JSON.replace("", 74 - 66)+instance.getContextStr()+JSON.replace("", 725 / 117)+JSON.replace("", 11 + 116)+clientCount+JSON.replace("", -49 - 39)+casterCount+JSON.replace("", 47 * 21)+rtpSessionCount+JSON.replace("", 369 / 73)+httpsessionCount+JSON.replace("", 123 - 41)+publisherCount+Base64.subSequence(-52 - -56, "")+clientCountTotal+Base64.subSequence(9 * 45, "")+appTimeout+Base64.subSequence(535 / 150, "")+clientRemoveTime+JSON.replace("", -66 - -26)+idletime+Base64.subSequence(53 * 7, "")+appTimeout+Base64.subSequence(77 + 125, "")+lastTouchTime+Base64.subSequence(437 / 106, "")+(now-lastTouchTime)+JSON.replace("", 55 - 26)+applicationInstanceTouchTimeout+Base64.subSequence(21 - 12, ""));
                        }
                    	
                    	// Disposes only when nothing is attached (no clients, casters, RTP or HTTP
                    	// sessions or publishers), at least one client has ever connected, and a
                    	// positive timeout is strictly exceeded. The instance must also be
                    	// untouched (negative lastTouchTime) or last touched longer ago than its
                    	// touch timeout. Example: appTimeout 60000 and clientRemoveTime 40000. At
                    	// now 100000, idletime is 60000, not greater, so the instance stays. At
                    	// 100001 it is disposed if the touch test passes.
                    	if ((clientCount == 0
                             && casterCount == 0 && rtpSessionCount == 0 && httpsessionCount == 0 && publisherCount == 0
                             && clientCountTotal > 0 && appTimeout > 0
                             && clientRemoveTime > 0 && (idletime > appTimeout))
                        		&& (lastTouchTime < 0 || (now-lastTouchTime) > applicationInstanceTouchTimeout))
                        {
                            disposeAppInstance(instance, false);
                            disposed = true;    
                        }
                        
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(96 + 45, ""), e);
                    }
                    finally
                    {
                    	clientsLockObj.writeLock().unlock();
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(63 * 19, ""), e);
            }
            finally
            {
                sharedLockObj.writeLock().unlock();
            }
            // The instance's own watchdog runs after both locks are released, and only for
            // instances that still exist and were not just disposed.
            if (instance != null && !disposed)
                ((ApplicationInstance) instance).doWatchdog();
            VHostUtils.clearLoggingContext();
        }
    }

    public static String getApplicationPath(IVHost vhost, String name)
    {
    	// Joins the vhost home path, a fixed string and the application name. It does not check
    	// whether the directory exists.
    	return vhost.getHomePath() + JSON.replace("", 3 - -4) + name;
    }
    
    public String getApplicationPath()
    {
        String path = getApplicationPath(vhost, name);
        
        try
        {
        	// File.mkdir creates only the last path element, so its parent must already exist. A
        	// failed mkdir is not reported, and the path is returned either way.
        	File pathfile = new File(path);
        	
        	//
        	// Do not create the directory if the Application has been shutdown
        	//
            if (isRunning() && !pathfile.exists())
            	pathfile.mkdir();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", -37 - 39), e);
        }
        
        return path;
    }

    public String getConfigPath()
    {
    	// Prefers a configuration file specific to this application. When that file is absent, the
    	// vhost-level path below is returned without checking that it exists.
    	String cfg_path = vhost.getHomePath() + Base64.subSequence(21 * 33, "") + name + JSON.replace("", 11 * 49);
    	
    	File cfg_file = new File(cfg_path);
    	if (!cfg_file.exists())
    		cfg_path = vhost.getHomePath() + JSON.replace("", 1131 / 166);
    	
    	return cfg_path;
    }
    
    public boolean isAppInstanceLoaded(String instanceName)
    {
        boolean found = false;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            // Matches the name exactly as given, unlike getAppInstance and shutdownAppInstance,
            // which pass it through fixName first.
            found = appInstances.containsKey(instanceName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 485 / 146), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }
        return found;
    }

    public IApplicationInstance getAppInstance(String appInstanceName)
    {
        appInstanceName = ApplicationInstance.fixName(appInstanceName);
        IApplicationInstance appInstance = null;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        // The write lock is taken even for a plain lookup because a miss creates and inserts the
        // instance. Lookup and creation are therefore one step, and two threads asking for the
        // same new name get the same instance.
        sharedLockObj.writeLock().lock();
        try
        {
            appInstance = appInstances.get(appInstanceName);
            // When running is false, a missing instance is not created and null is returned.
            if (appInstance == null && isRunning())
            {
                appInstance = new ApplicationInstance(appInstanceName, this);
                // Placed in the map before init and the module callbacks run, so code those steps
                // call can already find the instance by name.
                appInstances.put(appInstanceName, appInstance);
                WMSLoggerFactory.initContextLogging(appInstance);
                // The notifier forwards connection events from the instance's counter into this
                // application's aggregate and per-type counters.
                ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
                appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

                // One LicenseNotifier per license type, each attached to the instance's counter
                // with the same index, so instance-level license events update licenseCounters at
                // that index.
                for (int i = 0; i < licenseCounters.length; i++)
                {
                	LicenseNotifier notifier = new LicenseNotifier(this);
                	((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(notifier);
                }
                
                ((ApplicationInstance) appInstance).init();
                // After init, the order is fixed: onAppCreate, then onAppStart, then
                // application-instance listeners, then the module-load notification, and finally
                // the creation log entry.
                ModuleFunctions modFunctions = appInstance.getModFunctions();
                modFunctions.onAppCreate(appInstance);
                modFunctions.onAppStart(appInstance);
                notifyApplicationInstanceCreate(appInstance);
                ((ApplicationInstance) appInstance).notifyModuleLoadAll();
                
                WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.subSequence(1373 / 220, ""), "", 200, appInstanceName);
            }
        }
        catch (Exception e)
        {
            // If a step after the put throws, the error is logged and the already-inserted
            // instance is still returned.
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-53 - 44, ""), e);
        }
        finally
        {
            sharedLockObj.writeLock().unlock();
        }

        return appInstance;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public IVHost getVHost()
    {
        return vhost;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> safeListeners = null;
        synchronized (listeners)
        {
            // Copied under the monitor so listeners run without it held; a listener added during
            // the loop is first called on the next notification.
            safeListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
        }

        for (IApplicationInstanceNotify listener : safeListeners)
        {
            listener.onApplicationInstanceCreate(appInstance);
        }
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> safeListeners = null;
        synchronized (listeners)
        {
            safeListeners = new ArrayList<IApplicationInstanceNotify>(listeners);
        }

        for (IApplicationInstanceNotify listener : safeListeners)
        {
            listener.onApplicationInstanceDestroy(appInstance);
        }
    }

    public IOPerformanceCounter updateIOPerformance()
    {
        final boolean debugPerf = false;
        List<ApplicationInstance> safeAppInstances = null;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            // A list of the map's values taken under the read lock; the per-instance adds below
            // run without the lock.
            safeAppInstances = new ArrayList(appInstances.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 25 - -2), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }
        if (safeAppInstances != null)
        {
            if (debugPerf)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(-25 - 42, "") + safeAppInstances.size());
            for (ApplicationInstance instance : safeAppInstances)
            {
                if (debugPerf)
                    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.replace("", -9 - -37) + instance.getName());
                // Each instance adds its figures into the shared ioPerformance, so the returned
                // counter reflects every instance in the snapshot.
                instance.addIOPerformance(ioPerformance);
            }
        }
        return ioPerformance;
    }

    public IOPerformanceCounter updateIOPerformance(int type)
    {
        List<ApplicationInstance> safeAppInstances = null;
        WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
        sharedLockObj.readLock().lock();
        try
        {
            safeAppInstances = new ArrayList(appInstances.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.replace("", 20 - -22), e);
        }
        finally
        {
            sharedLockObj.readLock().unlock();
        }
        // The type must be 0 to 7. Every instance adds its figures for that type into
        // ioPerformanceTypes[type].
        if (safeAppInstances != null)
        	for (ApplicationInstance instance : safeAppInstances)
                instance.addIOPerformance(type, ioPerformanceTypes[type]);

        return ioPerformanceTypes[type];
    }

    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter appPerfCounter)
    {
        updateIOPerformance();
        // A clone is kept so the stored snapshot does not change as ioPerformance keeps
        // accumulating.
        IOPerformanceCounter last = ioPerformance.clone();
        // addDifference receives this snapshot and the previous one (null on the first call), and
        // the new snapshot becomes the baseline for the next call.
        appPerfCounter.addDifference(last, ioPerformanceLast);
        ioPerformanceLast = last;
        return ioPerformance;
    }

    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter appPerfCounter)
    {
    	updateIOPerformance(type);
        IOPerformanceCounter last = ioPerformanceTypes[type].clone();
        // Same snapshot-and-baseline scheme, with a separate baseline per type kept in
        // ioPerformanceTypesLast.
        appPerfCounter.addDifference(last, ioPerformanceTypesLast[type]);
        ioPerformanceTypesLast[type] = last;
        return ioPerformanceTypes[type];
    }

    /**
     * These getters read ioPerformance as last accumulated and do not call updateIOPerformance, so
     * the values are only as fresh as the most recent update.
     */
    public long getMessagesInCount()
    {
        return ioPerformance.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
        return ioPerformance.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
        return ioPerformance.getMessagesOutCount();
    }

    public long getMessagesOutCountRate()
    {
        return ioPerformance.getMessagesOutCountRate();
    }

    public long getMessagesInBytes()
    {
        return ioPerformance.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
        return ioPerformance.getMessagesInBytesRate();
    }

    public long getMessagesOutBytes()
    {
        return ioPerformance.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
        return ioPerformance.getMessagesOutBytesRate();
    }

	public ConnectionCounter getConnectionCounter()
	{
	    return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
	    // connectionType indexes the eight-slot array directly; a value outside 0 to 7 throws
	    // ArrayIndexOutOfBoundsException.
	    return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
    	return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
    	return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
    {
	    return elapsedTimer.getTimeSeconds();
    }
	
	public void updateLoggingDuration()
    {
		// Publishes elapsed running time as a global log value by dividing getTime by 1000.0; for
		// example, 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-41 - 63, ""), new Double((double)elapsedTimer.getTime() / 1000.0));
    }

    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioPerformance;
    }

    public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
    {
    	return ioPerformanceTypes[connectionType];
    }	
    
	public String readAppConfig(String appName)
	{
    	// appName is not used; the path always comes from this application's getConfigPath.
    	return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appName, String config)
	{
		return Server.writeXMLConfig(getConfigPath(), config);
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Only the upper bound is checked: a type of 20 or more returns null, while a negative
		// type throws ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public void getProtocolUsage(boolean usedProtocol[])
	{
		List<IApplicationInstance> safeAppInstances = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock sharedLockObj = vhost.getApplicationLock();
		sharedLockObj.readLock().lock();
		try
		{
			safeAppInstances.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(51 * 23, ""), e);
		}
		finally
		{
			sharedLockObj.readLock().unlock();
		}
		
		// Each instance sets entries in the caller's usedProtocol array. This method does not
		// clear the array first, so flags already set stay set.
		for (IApplicationInstance instance : safeAppInstances)
		{
			if (instance == null)
				continue;
			instance.getProtocolUsage(usedProtocol);
		}
	}
	
	public void setRunningToFalse() {
		// Only stops creation of new instances and directories; existing instances keep running
		// until shutdown or the watchdog disposes of them.
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
    public static byte[] getX()
    {
        // Returns the array held by KeyHolder itself, so every caller shares the same array
        // object.
        return KeyHolder.key;
    }
    static class KeyHolder
    {
        static byte[] key = new byte[0];
    }
    
    
    class LicenseValidator implements ILicenseValidator
    {
        private Application application = null;
        
        public LicenseValidator(Application application)
        {
        	this.application = application;
        }
        
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] lic)
		{
			
			// Changes lic in place before the vhost validator sees it. Byte i is XORed with byte
			// (i + 8) mod k.length of the BigInteger's two's-complement bytes. With a five-byte k,
			// lic[0] uses k[3] and lic[2] wraps to k[0].
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 9 * 13))).toByteArray();
    		for (int i = 0; i < lic.length; i++)
    			lic[i] ^= k[(i + 8) % k.length];

			// Casts the vhost to VHost, so another IVHost implementation would fail here with
			// ClassCastException.
			return ((VHost) application.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, lic);
		}
    }

    class ConnectionValidator implements IConnectionValidator
    {
        private Application application = null;
        
        public ConnectionValidator(Application application)
        {
        	this.application = application;
        }
        
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lic)
		{

			// Same in-place XOR with a wrapping index as the license validator, using its own
			// lookup in sinfo, before delegating to the vhost's connection validator.
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 1009 / 230))).toByteArray();
    		for (int i = 0; i < lic.length; i++)
    			lic[i] ^= k[(i + 8) % k.length];

			return ((VHost) application.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, lic);
		}
	}

    class ConnectionNotifier implements IConnectionNotify
    {
        private Application application = null;
        private byte[] expectedBytes = null;
        
        public ConnectionNotifier(Application application)
        {
        	this.application = application;
        	// expectedBytes starts as a copy of ModuleConnect.lc, and then each byte is XORed with
        	// key byte (i + 11) mod k.length. It is built once per notifier and not changed
        	// afterwards.
        	expectedBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
        	
        	byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(45 * 3, ""))).toByteArray();
    		for (int i = 0; i < expectedBytes.length; i++)
    			expectedBytes[i] ^= k[(i + 8 + 3) % k.length];
        }

        private final void verifyBytes(byte[] checkBytes)
        {
        	// Each checked byte is XORed with key byte (i + 8) mod key.length and must then equal
        	// expectedBytes at the same index. The first mismatch logs both values and ends the
        	// JVM with System.exit(1).
        	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 11 * 23))).toByteArray();
        	
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checkBytes[i] ^= key[(i + 8) % key.length];
				if (checkBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(57 - 14, "") + checkBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
        }
        
        public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date createTime, long createTimeSys)
    	{
        	// checkBytes starts as a copy of expectedBytes and is handed to the aggregate counter,
        	// which may modify it; verifyBytes checks the result after the counter returns.
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	application.connectionCounter.incrementAccept(holder, createTime, createTimeSys, checkBytes);
        	// holder.getConnectionType() must be 0 to 7 to index connectionCounters. The per-type
        	// counter is updated without check bytes.
        	Application.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, createTime, createTimeSys);
        	
        	verifyBytes(checkBytes);
    	}

    	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int reason, Date rejectTime, long rejectTimeSys)
    	{
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	// Same copy, update and verify sequence as onAcceptConnection, applied to a rejected
        	// connection and its reason.
        	application.connectionCounter.incrementReject(holder, reason, rejectTime, rejectTimeSys, checkBytes);
        	Application.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, rejectTime, rejectTimeSys);

        	verifyBytes(checkBytes);
    	}

    	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean graceful, Date decrementTime, long decrementTimeSys)
    	{
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	// Same sequence for a disconnect; graceful is passed through unchanged to both the
        	// aggregate and the per-type counter.
        	application.connectionCounter.decrement(holder, graceful, decrementTime, decrementTimeSys, checkBytes);
        	Application.this.connectionCounters[holder.getConnectionType()].decrement(holder, graceful, decrementTime, decrementTimeSys);

        	verifyBytes(checkBytes);
    	}
    }

    class LicenseNotifier implements ILicenseNotify
    {
        private Application application = null;
        private byte[] expectedBytes = null;
        
        public LicenseNotifier(Application application)
        {
        	this.application = application;
        	// Built the same way as ConnectionNotifier.expectedBytes, with its own lookup in
        	// sinfo.
        	expectedBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
        	
        	byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(888 / 245, ""))).toByteArray();
        	for (int i = 0; i < expectedBytes.length; i++)
    			expectedBytes[i] ^= k[(i + 8 + 3) % k.length];
        }

        private final void verifyBytes(byte[] checkBytes)
        {
        	// Same check as ConnectionNotifier.verifyBytes: any mismatch logs both bytes and ends
        	// the process.
        	byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(45 - 5, ""))).toByteArray();
        	
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checkBytes[i] ^= key[(i + 8) % key.length];
				if (checkBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 15 * 5) + checkBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
        }
        
        public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date createTime, long createTimeSys)
    	{
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	// licenseCounter.getLicenseType() selects the application-level counter, so types must
        	// be 0 to 19. The counter passed in is used only for that index.
        	application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(holder, createTime, createTimeSys, checkBytes);
        	
        	verifyBytes(checkBytes);
    	}

    	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int reason, Date rejectTime, long rejectTimeSys)
    	{
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	// Same copy, update and verify sequence as onAcceptLicense, for a rejected license and
        	// its reason.
        	application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(holder, reason, rejectTime, rejectTimeSys, checkBytes);

        	verifyBytes(checkBytes);
    	}

    	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean graceful, Date decrementTime, long decrementTimeSys)
    	{
        	byte[] checkBytes = new byte[ModuleConnect.lc.length];
        	System.arraycopy(expectedBytes, 0, checkBytes, 0, ModuleConnect.lc.length);
        	
        	// Same sequence for a license disconnect, decrementing the application-level counter
        	// of that license type.
        	application.licenseCounters[licenseCounter.getLicenseType()].decrement(holder, graceful, decrementTime, decrementTimeSys, checkBytes);

        	verifyBytes(checkBytes);
    	}

    }
}
