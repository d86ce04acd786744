/*
 * Derives suggested thread, processor and buffer sizes from the system's core count and heap size,
 * and applies either those suggestions or explicit values to the server, virtual hosts, host
 * ports, the RTP transport and the media cache. Each tune method that takes a property string
 * compares it with a fixed marker string. A match selects the matching getSuggested value;
 * anything else is parsed as a number, with byte sizes going through parseByteSize. Most
 * suggestions multiply getEffectiveCoreCount() by a per-core factor and clamp the result between a
 * paired MIN and MAX constant. The constructor captures the system tuning snapshot that every
 * suggestion reads, and init() decides whether applied values are logged.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L * 1024L * 1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L;
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L * 1024L * 1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L * 1024L * 1024L;
	
	/**
	 * Divisor that turns the heap figure into a core budget: one core is allowed per 500 units of
	 * heap.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500L;
	
	/**
	 * Snapshot read by every suggestion method; it is set once in the constructor, so the
	 * suggestions fail if BootstrapSystemTuningInfo returns null.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	/**
	 * Gates the info log line in each tune method; it stays false until init() runs.
	 */
	boolean debugLogging = false;

	public void init(IServer server)
	{
		// The current value, false, is the default when the property is absent; the logger check
		// below can only raise it, so debug-level logging always enables it.
		debugLogging = server.getProperties().getPropertyBoolean(JSON.replace("", 37 - 36), debugLogging);
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}
	
	/**
	 * The effective core count is the lesser of the actual core count and 
	 * the number of cores that could be populated in the allotted heap space.
	 * 
	 * @return int
	 */
	public int getEffectiveCoreCount()
	{
		// Example: 8 cores and a heap of 2000 give round(2000/500)=4, so min(8,4)=4; a heap of
		// 1200 gives round(2.4)=2.
		int effectiveCoreCount = (int)Math.min(systemTuningInfo.getCores(), Math.round((double)systemTuningInfo.getHeapMemory()/(double)ESTIMATE_MEG_PER_CORE));
		// A heap below 250 rounds to 0 cores, so the floor of 1 keeps every per-core product
		// positive.
		if (effectiveCoreCount < 1)
			effectiveCoreCount = 1;
		return effectiveCoreCount;
	}
	
	public int getSuggestedServerHandlerThreadCount()
	{
		// Suggest 60 threads per effective CPU core. 
		// Clamp to a max/min thread count.
		int threads = getEffectiveCoreCount()*60;
		
		// Example: 1 core gives 60, which is raised to 120; 4 cores give 240 unchanged; 12 cores
		// give 720, which is capped at 600.
		if (threads > MAX_THREADS_HANDLER)
			threads = MAX_THREADS_HANDLER;
		if (threads < MIN_THREADS_HANDLER)
			threads = MIN_THREADS_HANDLER;

		return threads;
	}
	
	/**
	 * Always returns 0.
	 * 
	 * @return int
	 */
	public int getSuggestedVHostHandlerThreadCount()
	{
		return 0;
	}

	public int getSuggestedServerTransportThreadCount()
	{
		// Suggest 40 threads per effective CPU core. 
		// Clamp to a max/min thread count.
		int threads = getEffectiveCoreCount()*40;
		
		// Example: 3 cores give 120 unchanged; 11 cores give 440, which is capped at 400; 1 core
		// gives 40, which is raised to 80.
		if (threads > MAX_THREADS_TRANSPORT)
			threads = MAX_THREADS_TRANSPORT;
		if (threads < MIN_THREADS_TRANSPORT)
			threads = MIN_THREADS_TRANSPORT;

		return threads;
	}
	
	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	public int getSuggestedHostPortAdminProcessorCount()
	{
		// Suggest 1 processor per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()*1;
		
		// Example: 1 core is raised to 2 and 8 cores are capped at 4, so admin ports get 2 to 4
		// processors.
		if (count > MAX_HOSTPORT_ADMIN_PROCESSORS)
			count = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (count < MIN_HOSTPORT_ADMIN_PROCESSORS)
			count = MIN_HOSTPORT_ADMIN_PROCESSORS;

		return count;
	}

	
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// Suggest 2 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<1;
		
		if (count > MAX_HOSTPORT_STREAMING_PROCESSORS)
			count = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (count < MIN_HOSTPORT_STREAMING_PROCESSORS)
			count = MIN_HOSTPORT_STREAMING_PROCESSORS;

		return count;
	}

	public int getSuggestedIdleWorkerCount()
	{
		// Suggest 2 workers per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<1;
		
		if (count > MAX_IDLEWORKERS_WORKERS)
			count = MAX_IDLEWORKERS_WORKERS;
		if (count < MIN_IDLEWORKERS_WORKERS)
			count = MIN_IDLEWORKERS_WORKERS;

		return count;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// Suggest 4 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<2;
		
		if (count > MAX_NETCONNECTION_PROCESSORS)
			count = MAX_NETCONNECTION_PROCESSORS;
		if (count < MIN_NETCONNECTION_PROCESSORS)
			count = MIN_NETCONNECTION_PROCESSORS;

		return count;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		// Suggest 4 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<2;
		
		if (count > MAX_MEDIACASTERS_PROCESSORS)
			count = MAX_MEDIACASTERS_PROCESSORS;
		if (count < MIN_MEDIACASTERS_PROCESSORS)
			count = MIN_MEDIACASTERS_PROCESSORS;

		return count;
	}
	
	public int getSuggestedRTPIncomingCount()
	{
		// Suggest 2 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<1;
		
		if (count > MAX_RTP_INCOMING_PROCESSORS)
			count = MAX_RTP_INCOMING_PROCESSORS;
		if (count < MIN_RTP_INCOMING_PROCESSORS)
			count = MIN_RTP_INCOMING_PROCESSORS;

		return count;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		// Suggest 2 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<1;
		
		if (count > MAX_RTP_OUTGOING_PROCESSORS)
			count = MAX_RTP_OUTGOING_PROCESSORS;
		if (count < MIN_RTP_OUTGOING_PROCESSORS)
			count = MIN_RTP_OUTGOING_PROCESSORS;

		return count;
	}
	
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		// Suggest 2 processors per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount()<<1;
		
		if (count > MAX_MEDIACACHE_THREADS_WRITER)
			count = MAX_MEDIACACHE_THREADS_WRITER;
		if (count < MIN_MEDIACACHE_THREADS_WRITER)
			count = MIN_MEDIACACHE_THREADS_WRITER;

		return count;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// Suggest 1 processor per effective CPU core. 
		// Clamp to a max/min processor count.
		int count = getEffectiveCoreCount();
		
		if (count > MAX_MEDIACACHE_THREADS_READAHEAD)
			count = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (count < MIN_MEDIACACHE_THREADS_READAHEAD)
			count = MIN_MEDIACACHE_THREADS_READAHEAD;

		return count;
	}

	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		long heapsize = systemTuningInfo.getHeapMemory();
		// Example: a heap value of 12,000,000,000 gives 600,000,000, which lies inside 524,288,000
		// to 1,048,576,000 and is returned as is.
		long maxSize = heapsize/20L;
		
		if (maxSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (maxSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			maxSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;

		return maxSize;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		long heapsize = systemTuningInfo.getHeapMemory();
		// Twice the divisor of the writer size, clamped between 26,214,400 and 52,428,800; a heap
		// value of 1,600,000,000 gives 40,000,000.
		long maxSize = heapsize/40L;
		
		if (maxSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (maxSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			maxSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;

		return maxSize;
	}
	
	public ServerTuningHandler()
	{
		// The snapshot is taken once here, so later changes to the system figures are not seen by
		// this instance.
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}
	
	public void tuneServerStart(IServer server)
	{
	}
	
	public void tuneServerStop(IServer server)
	{
	}
	
	public void tuneVHostStart(IVHost vhost)
	{
	}
	
	public void tuneVHostStop(IVHost vhost)
	{
	}

	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
	}
	
	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
	}

	public void tuneServerThreadPools(IServer server, String tunedprop_TransportThreads, String tuneprop_HandlerThreads)
	{
		// The pool's current size is the fallback when the property is neither the marker nor a
		// parseable integer.
		int transportThreads = server.getCoreTransportPoolSize();
		int handlerThreads = server.getCoreTransportPoolSize();
		boolean autotune_transport = false;
		boolean autotune_handler = false;
		
		// equals is called on the marker, so a null property fails the match, and parseInt(null)
		// then throws inside the catch, leaving the fallback.
		if (Base64.subSequence(-43 - 10, "").equals(tunedprop_TransportThreads))
		{
			transportThreads = getSuggestedServerTransportThreadCount();
			autotune_transport = true;
		}
		else
		{
			// The catch discards the NumberFormatException without a log, so a mistyped value
			// silently keeps the current size.
			try{transportThreads = Integer.parseInt(tunedprop_TransportThreads);}catch(Exception ex){}	
		}
		if (Base64.subSequence(-11 - -61, "").equals(tuneprop_HandlerThreads))
		{
			handlerThreads = getSuggestedServerHandlerThreadCount();
			autotune_handler = true;
		}
		else
		{
			try{handlerThreads = Integer.parseInt(tuneprop_HandlerThreads);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.replace("", 13 * 37)+handlerThreads+Base64.subSequence(73 - 5, "")+transportThreads);
	
		// Auto-tuned values come from the clamped suggestions, while explicit integers are applied
		// unclamped.
		server.setCoreTransportPoolSize(transportThreads);
		server.setCoreHandlerPoolSize(handlerThreads);
	}
	
	public void tuneVHostThreadPools(IVHost vhost, String tunedprop_TransportThreads, String tuneprop_HandlerThreads)
	{
		int transportThreads = vhost.getCoreTransportPoolSize();
		int handlerThreads = vhost.getCoreTransportPoolSize();
		boolean autotune_transport = false;
		boolean autotune_handler = false;

		if (JSON.replace("", 54 - 62).equals(tunedprop_TransportThreads))
		{
			// The vhost suggestions are fixed at 0, so the marker sets this pool size to 0.
			transportThreads = getSuggestedVHostTransportThreadCount();
			autotune_transport = true;
		}
		else
		{
			try{transportThreads = Integer.parseInt(tunedprop_TransportThreads);}catch(Exception ex){}				
		}

		if (JSON.replace("", 117 + 18).equals(tuneprop_HandlerThreads))
		{
			handlerThreads = getSuggestedVHostHandlerThreadCount();
			autotune_handler = true;
		}
		else
		{
			try{handlerThreads = Integer.parseInt(tuneprop_HandlerThreads);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(70 + 90, "")+vhost.getName()+Base64.subSequence(1374 / 227, "")+handlerThreads+Base64.subSequence(-1 - 10, "")+transportThreads);
	
		vhost.setCoreTransportPoolSize(transportThreads);
		vhost.setCoreHandlerPoolSize(handlerThreads);
	}

	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String tunedprop_Unicast_Incoming, String tuneprop_Unicast_Outgoing, String tunedprop_Multicast_Incoming, String tuneprop_Multicast_Outgoing)
	{
		// Each direction starts at 4, which is kept when its property fails to parse.
		int unicast_incoming = 4;
		int unicast_outgoing = 4;
		int multicast_incoming = 4;
		int multicast_outgoing = 4;
		boolean autotune_unicast_incoming = false;
		boolean autotune_multicast_incoming = false;
		boolean autotune_unicast_outgoing = false;
		boolean autotune_multicast_outgoing = false;
		
		// The four properties are decided independently; the two incoming ones share
		// getSuggestedRTPIncomingCount and the two outgoing ones share
		// getSuggestedRTPOutgoingCount.
		if (Base64.subSequence(125 + 44, "").equals(tunedprop_Unicast_Incoming))
		{
			unicast_incoming = getSuggestedRTPIncomingCount();
			autotune_unicast_incoming = true;
		}
		else
		{
			try{unicast_incoming = Integer.parseInt(tunedprop_Unicast_Incoming);}catch(Exception ex){}	
		}
		if (JSON.replace("", -19 - 62).equals(tunedprop_Multicast_Incoming))
		{
			multicast_incoming = getSuggestedRTPIncomingCount();
			autotune_multicast_incoming = true;
		}
		else
		{
			try{multicast_incoming = Integer.parseInt(tunedprop_Multicast_Incoming);}catch(Exception ex){}	
		}
		if (JSON.replace("", 57 * 9).equals(tuneprop_Unicast_Outgoing))
		{
			unicast_outgoing = getSuggestedRTPOutgoingCount();
			autotune_unicast_outgoing = true;
		}
		else
		{
			try{unicast_outgoing = Integer.parseInt(tuneprop_Unicast_Outgoing);}catch(Exception ex){}				
		}
		if (Base64.subSequence(4 + 77, "").equals(tuneprop_Multicast_Outgoing))
		{
			multicast_outgoing = getSuggestedRTPOutgoingCount();
			autotune_multicast_outgoing = true;
		}
		else
		{
			try{multicast_outgoing = Integer.parseInt(tuneprop_Multicast_Outgoing);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(13 * 57, "")+vhost.getName()+JSON.replace("", 506 / 100)+unicast_incoming+""+unicast_outgoing+Base64.subSequence(41 * 63, "")+multicast_incoming+""+multicast_outgoing);
	
		// The vhost must already have a UDP transport manager, since all four counts are written
		// to it.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager(); 
		udpTransportManager.setUnicastIncomingProcessorCount(unicast_incoming);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicast_outgoing);
		udpTransportManager.setMulticastIncomingProcessorCount(multicast_incoming);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicast_outgoing);
	}
	

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String tunedprop)
	{
		// The fallback 32 equals MAX_MEDIACASTERS_PROCESSORS, the largest value auto-tuning can
		// give.
		int processorCount = 32;
		boolean isAutoTune = false;
		
		if (Base64.subSequence(-65 - -2, "").equals(tunedprop))
		{
			processorCount = getSuggestedMediaCasterProcessorCount();
			isAutoTune = true;
		}
		else
		{
			try{processorCount = Integer.parseInt(tunedprop);}catch(Exception ex){}				
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(17 * 13, "")+vhost.getName()+Base64.subSequence(27 + 26, "")+processorCount);
	
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(processorCount);
	}

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String tunedprop)
	{
		// Fallback and explicit values are not clamped, so this 4 is below the 6 that auto-tuning
		// gives at the least.
		int processorCount = 4;
		boolean isAutoTune = false;
		
		if (Base64.subSequence(31 * 59, "").equals(tunedprop))
		{
			processorCount = getSuggestedNetConnectionProcessorCount();
			isAutoTune = true;
		}
		else
		{
			try{processorCount = Integer.parseInt(tunedprop);}catch(Exception ex){}				
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(83 + 88, "")+vhost.getName()+Base64.subSequence(-47 - -26, "")+processorCount);
	
		vhost.setNetConnectionProcessorCount(processorCount);
	}

	public void tuneVHostIdleWorkerCount(IVHost vhost, String tunedprop)
	{
		int workerCount = 4;
		boolean isAutoTune = false;
		
		if (JSON.replace("", 928 / 143).equals(tunedprop))
		{
			workerCount = getSuggestedIdleWorkerCount();
			isAutoTune = true;
		}
		else
		{
			try{workerCount = Integer.parseInt(tunedprop);}catch(Exception ex){}				
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.replace("", 54 + 25)+vhost.getName()+JSON.replace("", -14 - -42)+workerCount);
	
		vhost.setIdleWorkerCount(workerCount);
	}

	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort port, String tunedprop)
	{
		int processorCount = 4;
		boolean isAutoTune = false;
		
		if (Base64.subSequence(23 * 35, "").equals(tunedprop))
		{
			// Admin ports get the 2 to 4 admin range; every other port gets the 4 to 24 streaming
			// range.
			processorCount = port.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount();
			isAutoTune = true;
		}
		else
		{
			try{processorCount = Integer.parseInt(tunedprop);}catch(Exception ex){}				
		}
		
		// vhost is used only in this log line and is checked for null here, so a port without a
		// vhost can be tuned; port itself must be non-null.
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(16 - -56, "")+(vhost!=null?""+vhost.getName()+"":"")+""+port.getAddressStr()+""+port.getPort()+JSON.replace("", 11 - 45)+processorCount);
	
		port.setProcessorCount(processorCount);
	}
	
	private final long parseByteSize(String byteSize)
	{
		// Starting at 0 means any exception, including a null argument or leftover non-digits,
		// returns 0.
		long mult = 0L;
		try
		{
			String byteSizeL = byteSize.toLowerCase(Locale.ENGLISH);
			long scale = 1L;
			if (byteSizeL.endsWith(""))
			{
				byteSize = byteSize.substring(0,byteSize.length()-1).trim();
				byteSizeL = byteSize.toLowerCase();
			}
			// The chain picks at most one scale, 1024, 1024², 1024³ or 1024⁴, and drops one
			// trailing character and trims before the number is parsed.
			if (byteSizeL.endsWith(""))
			{
				scale=1024;
				byteSize = byteSize.substring(0,byteSize.length()-1).trim();
			}
			else if (byteSizeL.endsWith(""))
			{
				scale=1024*1024;
				byteSize = byteSize.substring(0,byteSize.length()-1).trim();
			}
			else if (byteSizeL.endsWith(""))
			{
				scale=1024*1024*1024;
				byteSize = byteSize.substring(0,byteSize.length()-1).trim();
			}
			else if (byteSizeL.endsWith(""))
			{
				// The long literals are needed because 1024⁴ exceeds the int range, whereas 1024³
				// still fits.
				scale=1024L*1024L*1024L*1024L;
				byteSize = byteSize.substring(0,byteSize.length()-1).trim();
			}
			
			// Example: "2" left with a scale of 1024 gives 2048; a decimal such as "1.5" makes
			// parseLong throw, so the result is 0.
			mult = Long.parseLong(byteSize)*scale;
		}
		catch(Exception ex)
		{
		}
		return mult;
	}

	
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String tuneprop)
	{
		// default to 500M
		long byteSize = 500L * 1024L * 1024L;
		boolean autotune = false;

		if (JSON.replace("", 3 * 21).equals(tuneprop))
		{
			// Only this path is clamped to the MIN/MAX size constants; an explicit size is applied
			// as parsed.
			byteSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autotune = true;
		}
		else
		{
			try{byteSize = parseByteSize(tuneprop);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.replace("", 15 * 9)+byteSize);
		
		mediaCacheConfig.setMaxPendingWriteRequestSize(byteSize);
	}

	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String tuneprop)
	{
		// default to 25M
		long byteSize = 25L * 1024L * 1024L;
		boolean autotune = false;

		if (JSON.replace("", 57 + 5).equals(tuneprop))
		{
			// The suggestion divides the heap by 40 and clamps it to 25 to 50 MiB in bytes.
			byteSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autotune = true;
		}
		else
		{
			try{byteSize = parseByteSize(tuneprop);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(43 - 34, "")+byteSize);

		mediaCacheConfig.setMaxPendingReadAheadRequestSize(byteSize);
	}

	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String tuneprop)
	{
		int workerCount = 4;
		boolean autotune = false;

		if (Base64.subSequence(774 / 130, "").equals(tuneprop))
		{
			// The suggestion gives 2 threads per effective core, clamped to 4 to 24; an
			// unparseable value keeps 4.
			workerCount = getSuggestedMediaCacheThreadsWriterCount();
			autotune = true;
		}
		else
		{
			try{workerCount = Integer.parseInt(tuneprop);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(63 * 41, "")+workerCount);

		mediaCacheConfig.setCacheWriterPoolSize(workerCount);
	}
	
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String tuneprop)
	{
		int workerCount = 4;
		boolean autotune = false;

		if (Base64.subSequence(-63 - -25, "").equals(tuneprop))
		{
			// The suggestion gives 1 thread per effective core, clamped to 2 to 12; an unparseable
			// value keeps 4.
			workerCount = getSuggestedMediaCacheThreadsReadAheadCount();
			autotune = true;
		}
		else
		{
			try{workerCount = Integer.parseInt(tuneprop);}catch(Exception ex){}				
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.subSequence(808 / 188, "")+workerCount);

		mediaCacheConfig.setCacheReadAheadPoolSize(workerCount);
	}
	
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}

}
