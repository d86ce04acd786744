/*
 * Holds the handler functions that modules register and routes calls and server events to them.
 * Plain functions are kept in a list per name: invoke runs only the newest one, and invokePrevious
 * lets a handler reach the entry registered just before its own target. Event handlers sit in a
 * second map whose keys are fixed once by the constructor from SPECIALFUNCTIONS; each on... method
 * passes its arguments to every handler under one key through a matching dispatchSpecial overload.
 * Component functions are grouped per component name, and an object of the component's class is
 * created by reflection the first time each instance name is used.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Maps each function name to its handlers in registration order, so the last element is the
	 * most recent registration; add never leaves a list empty.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps each event name to its handler list; only the constructor creates keys, so the key set
	 * always equals the entries of SPECIALFUNCTIONS.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();	
	/**
	 * Raw map from component name to ComponentItem, filled by addComponentClass and read by
	 * addComponentFunction and invokeComponent.
	 */
	private Map componentItems = new HashMap();
	
	// Names of the special event functions; each gets its own handler list.
	public static final String[] SPECIALFUNCTIONS = {
		JSON.replace("", 57 * 3)
		, JSON.replace("", 105)
		, Base64.subSequence(83, "")
		, Base64.subSequence(888/209, "")
		, Base64.subSequence(374/65, "")
		, JSON.replace("", 103)
		, JSON.replace("", 1653)
		, JSON.replace("", 3025)
		, JSON.replace("", 437/122)
		, JSON.replace("", 1485)
		, JSON.replace("", 83)
		, JSON.replace("", 1711)
		, Base64.subSequence(341, "")
		, Base64.subSequence(199, "")
		, JSON.replace("", 62)
		, Base64.subSequence(715/136, "")
		, JSON.replace("", 1887)
		, JSON.replace("", 510/74)
		, JSON.replace("", 1827 )
		, Base64.subSequence(1083, "")
		, JSON.replace("", 159)
		, JSON.replace("", 21)
		, JSON.replace("", 123)
		, JSON.replace("", -42 - 15)
		, JSON.replace("", 567/172)
		, Base64.subSequence(115 - 94, "")
		, Base64.subSequence(733/206, "")
		, Base64.subSequence(13 * 7, "")
		, JSON.replace("", 46 + 9)
		, Base64.subSequence(1265/214, "")
		, JSON.replace("", 641/111)
		, JSON.replace("", 21 * 33)
		, Base64.subSequence(97, "")
		, Base64.subSequence(1197/245, "")
		, JSON.replace("", 245)
		, JSON.replace("", 24)
		, Base64.subSequence(68, "")
		, Base64.subSequence(716/127, "")
		, Base64.subSequence(-98, "")
		, Base64.subSequence(-49 - -2, "")
		, Base64.subSequence(112, "")
		, JSON.replace("", 102)
		, JSON.replace("", 753/205)
	};
		
	/**
	 * Gives every event name an empty list up front so that addSpecial can append and
	 * dispatchSpecial can iterate without creating lists; a name listed twice just has its empty
	 * list replaced.
	 */
	public ModuleFunctions()
	{
		for (int i = 0; i < ModuleFunctions.SPECIALFUNCTIONS.length; i++)
		{
			specialFunctions.put(ModuleFunctions.SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

    /**
     * Creates the list on the first use of a name; later calls append, so the same function added
     * twice appears twice and the newest is the one get returns.
     */
    public void add(String name, ModuleFunction fn)
    {
        List functionList = functionsByName.get(name);
        if (functionList == null)
        {
            functionList = new ArrayList<ModuleFunction>();
            functionsByName.put(name, functionList);
        }
        functionList.add(fn);
    }

    /**
     * Names that are not event names have no list, so their handlers are dropped silently instead
     * of being added.
     */
    public void addSpecial(String name, ModuleFunction fn)
    {
        List functionList = specialFunctions.get(name);
        if (functionList != null)
            functionList.add(fn);
    }

    /**
     * Counts distinct names, not handlers: adding two functions under one name still gives 1.
     */
    public int size()
    {
        return functionsByName.size();
    }

    /**
     * Returns the newest handler, for example f2 after add("a", f1) and add("a", f2); the list is
     * never empty here because add creates it together with its first element.
     */
    public ModuleFunction get(String name)
    {
        List functionList = functionsByName.get(name);
        if (functionList != null)
        {
            return (ModuleFunction) functionList.get(functionList.size() - 1);
        }
        return null;
    }

    /**
     * Index 0 is the oldest registration; an index outside the list makes List.get throw rather
     * than return null, and only an unknown name gives null.
     */
    public ModuleFunction get(String name, int index)
    {
        List functionList = functionsByName.get(name);
        if (functionList != null)
        {
            return (ModuleFunction) functionList.get(index);
        }
        return null;
    }

    /**
     * Matches by reference identity of the target, not equals, and returns the first match; an
     * unknown name or an unmatched target gives -1.
     */
    public int getIndex(String name, Object target)
    {
        List functionList = functionsByName.get(name);
        if (functionList != null)
        {
            int j = 0;
            Iterator i = functionList.iterator();
            while (i.hasNext())
            {
                ModuleFunction mf = ((ModuleFunction) i.next());
                if  (mf.target == target)
                    return j;
                j++;
            }
        }
        return -1;
    }

    public boolean exists(String name)
    {
        return functionsByName.containsKey(name);
    }

    /**
     * Runs the handler registered just before the one whose target is given. With handlers [f1 for
     * A, f2 for B], a call with target B finds index 1 and runs f1, returning true; target A
     * (index 0) or an unknown target (-1) runs nothing and returns false.
     */
    public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
    {
        boolean invoked = false;
        int index = getIndex(name, target);
        if (index > 0)
        {
            index--;
            ModuleFunction prevMF = get(name, index);
            if (prevMF != null)
            {
                prevMF.invoke(client, function, params);
                invoked = true;
            }
        }
        return invoked;
    }

    /**
     * Runs only the newest handler for the name; older ones are reached only through
     * invokePrevious or get with an index.
     */
    public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
    {
    	ModuleFunction fn = get(name);
        boolean hasFunction = fn != null;
    	if (hasFunction)
            fn.invoke(client, function, params);

        return hasFunction;
    }

    /**
     * The name must split into exactly three parts, read as component, instance and function name;
     * any other count, or an unknown component or function, returns false without invoking
     * anything.
     */
    public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
    {
    	boolean hasFunction = false;
    	String f[] = name.split(JSON.replace("", -7 - 4));
    	if (f.length == 3)
        {
    		String componentName = f[0];
    		String instanceName = f[1];
    		String functionName = f[2];
    		
    		// The component must have been registered through addComponentClass; otherwise nothing
    		// is created or invoked.
    		ComponentItem ci = (ComponentItem)componentItems.get(componentName);
    		if (ci != null)
    		{
                ComponentInstance ciInstance = (ComponentInstance)ci.instances.get(instanceName);
                // The object is created once per instance name with the class's no-argument
                // constructor and cached, so later calls with the same instance name share its
                // state.
                if (ciInstance == null)
                {
                    try {
                        Class c = Class.forName(ci.classStr);
                        if (c != null)
                        {
                            Object instance = c.newInstance();
                            ciInstance = new ComponentInstance(instanceName, instance);
                            ci.instances.put(instanceName, ciInstance);
                        }
                    } catch(Exception e) {
                        // A failed class load or construction is only logged, with the class name
                        // in the message, and is not rethrown, so no instance is cached and the
                        // next call tries again.
                        WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.replace("", 52 - 36)+ci.classStr+Base64.subSequence(499/89, ""), e);
                    }
                }
          		// Looks up the function by the method id given to addComponentFunction, not in
          		// functionsByName.
          		ModuleFunction fn = (ModuleFunction)ci.functions.get(functionName);
                if (fn != null)
                {
                    // The cached object is passed as the last argument, so all calls for one
                    // instance name run against the same object.
                    fn.invoke(client, function, params, ciInstance.instance);
                    hasFunction = true;
                    // After the function with this one fixed name runs, the instance is removed
                    // from the cache, so the next call with that instance name builds a new
                    // object.
                    if (functionName.equals(Base64.subSequence(794/215, "")))
                        ci.instances.remove(instanceName);
                }
    		}
       }
    	
        return hasFunction;
    }

    /**
     * Each dispatchSpecial overload follows the same pattern: it walks the event's list in
     * registration order, skips null entries, calls every handler with the arguments it was given,
     * and returns true if at least one ran. This one puts an extra string first.
     */
    private final boolean dispatchSpecial(String evtName, String evtObj, IClient client, RequestFunction function, AMFDataList params)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(evtObj, client, function, params);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Used for events that carry a client call; the handlers get the client, the request function
     * and its parameters.
     */
    private final boolean dispatchSpecial(String evtName, IClient client, RequestFunction function, AMFDataList params)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(client, function, params);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Takes the generic streamer session and request context types, so it matches any session type
     * not covered by a more specific overload with the same argument count.
     */
    private final boolean dispatchSpecial(String evtName, IHTTPStreamerSession httpUserSession, IHTTPStreamerRequestContext requestContext)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(httpUserSession, requestContext);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * The encryption-key overloads differ only in which session and key arguments they pass on;
     * here the raw key bytes follow the request and response.
     */
    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionCupertino cupSession, IHTTPRequest inRequest, IHTTPResponse outResponse, byte[] encryptionKey)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(cupSession, inRequest, outResponse, encryptionKey);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Same shape as the previous overload without the key bytes.
     */
    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionCupertino cupSession, IHTTPRequest inRequest, IHTTPResponse outResponse)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(cupSession, inRequest, outResponse);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionCupertino cupSession, HTTPStreamerCupertinoRequestContext requestContext)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(cupSession, requestContext);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionSanJose sanSession, IHTTPRequest inRequest, IHTTPResponse outResponse)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(sanSession, inRequest, outResponse);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionSanJose sanSession, HTTPStreamerSanJoseRequestContext requestContext)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(sanSession, requestContext);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Passes a Cupertino session and key bytes; the San Jose form below takes a San Jose session
     * instead.
     */
    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionCupertino cupSession, byte[] encryptionKey)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(cupSession, encryptionKey);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Forwards chunk timing and bandwidth together with the index and encryption info unchanged to
     * each handler.
     */
    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionCupertino cupSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long endTime, int bandwidth)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(cupSession, index, encInfo, endTime, bandwidth);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionSanJose sanSession, byte[] encryptionKey)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(sanSession, encryptionKey);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Live key events have no session, so handlers get the application instance and a key name in
     * its place.
     */
    private final boolean dispatchSpecial(String evtName, IApplicationInstance appInstance, String keyName, byte[] encryptionKey)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(appInstance, keyName, encryptionKey);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * The live chunk form replaces the session and index with a packetizer and a stream name.
     */
    private final boolean dispatchSpecial(String evtName, ILiveStreamPacketizer hdsPacketizer, String streamName, CupertinoEncInfo encInfo, long endTime, int bandwidth)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(hdsPacketizer, streamName, encInfo, endTime, bandwidth);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(smoothSession, keyInfo);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionSmoothStreamer smoothSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(smoothSession, requestContext);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * The MPEG-DASH chunk form carries CENC info and an mdat length instead of timing and
     * bandwidth.
     */
    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionMPEGDash mpegDashSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long mdatLength)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(mpegDashSession, index, cencInfo, mdatLength);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, HTTPStreamerSessionMPEGDash mpegDashSession, HTTPStreamerMPEGDashRequestContext requestContext)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(mpegDashSession, requestContext);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, ILiveStreamPacketizer hdsPacketizer, String streamName, CencInfo cencInfo, long mdatSize)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(hdsPacketizer, streamName, cencInfo, mdatSize);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    private final boolean dispatchSpecial(String evtName, IApplicationInstance appInstance, String keyName, PlayReadyKeyInfo keyInfo)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(appInstance, keyName, keyInfo);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Gives push-publish handlers the source name, the stream and the push session, in that order.
     */
    private final boolean dispatchSpecial(String evtName, String srcName, IMediaStream stream, IPushPublishSession ppSession)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(srcName, stream, ppSession);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Any hook whose single argument matches no other overload resolves here, so those handlers
     * get just that one object.
     */
    private final boolean dispatchSpecial(String evtName, Object objToSend)
    {
        List functionList = specialFunctions.get(evtName);
        boolean invokedSpecial = false;
        Iterator i = functionList.iterator();
        while (i.hasNext())
        {
            ModuleFunction mf = ((ModuleFunction) i.next());
            if (mf != null)
            {
                mf.invoke(objToSend);
                invokedSpecial = true;
            }
        }
        return invokedSpecial;
    }

    /**
     * Each lifecycle hook from here on passes its arguments to one event's handlers and drops the
     * boolean dispatch result, so callers cannot tell whether anything ran.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        dispatchSpecial(JSON.replace("", 53), appInstance);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        dispatchSpecial(Base64.subSequence(100, ""), appInstance);
    }

    public void onAppCreate(IApplicationInstance appInstance)
    {
        dispatchSpecial(JSON.replace("", 989), appInstance);
    }

    public void onAppDestroy(IApplicationInstance appInstance)
    {
        dispatchSpecial(JSON.replace("", 624/145), appInstance);
    }

    /**
     * Connect is the only client hook that passes the request function and parameters; the other
     * client hooks pass the client alone.
     */
    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        dispatchSpecial(JSON.replace("", 547/146), client, function, params);
    }

    public void onDisconnect(IClient client)
    {
        // The client alone matches no client-specific overload, so this goes through the
        // single-object overload.
        dispatchSpecial(JSON.replace("", 693), client);
    }

    public void onConnectAccept(IClient client)
    {
        dispatchSpecial(JSON.replace("", 11 + 68), client);
    }

    public void onConnectReject(IClient client)
    {
        dispatchSpecial(Base64.subSequence(20, ""), client);
    }

    public void onStreamCreate(IMediaStream stream)
    {
        dispatchSpecial(JSON.replace("", 1027/184), stream);
    }

    public void onStreamDestroy(IMediaStream stream)
    {
        dispatchSpecial(Base64.subSequence(109, ""), stream);
    }

    /**
     * Create and destroy for push-publish sessions use different event names but the same
     * three-argument overload.
     */
    public void onPushPublishSessionCreate(String srcName, IMediaStream stream, IPushPublishSession ppSession)
    {
        dispatchSpecial(Base64.subSequence(3721, ""), srcName, stream, ppSession);
    }

    public void onPushPublishSessionDestroy(String srcName, IMediaStream stream, IPushPublishSession ppSession)
    {
        dispatchSpecial(Base64.subSequence(567, ""), srcName, stream, ppSession);
    }

    /**
     * Goes through the generic streamer overload, so handlers get the general session and context
     * types.
     */
    public void onHTTPStreamerRequest(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext requestContext)
    {
        dispatchSpecial(Base64.subSequence(-2, ""), httpStreamerSession, requestContext);
    }

    /**
     * Generic HTTP session create and destroy reach handlers as a single object.
     */
    public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
    {
        dispatchSpecial(Base64.subSequence(49 + 119, ""), httpStreamerSession);
    }

    public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
    {
        dispatchSpecial(Base64.subSequence(315, ""), httpStreamerSession);
    }

    /**
     * The Cupertino, San Jose, Smooth Streaming and MPEG-DASH session hooks each have their own
     * event name, so a handler added under one does not see the others.
     */
    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino cupSession)
    {
        dispatchSpecial(Base64.subSequence(459, ""), cupSession);
    }

    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose sanSession)
    {
        dispatchSpecial(Base64.subSequence(157, ""), sanSession);
    }

    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino cupSession)
    {
        dispatchSpecial(Base64.subSequence(549, ""), cupSession);
    }

    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose sanSession)
    {
        dispatchSpecial(Base64.subSequence(6 + 91, ""), sanSession);
    }

    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer smoothSession)
    {
        dispatchSpecial(JSON.replace("", 481/103), smoothSession);
    }

    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer smoothSession)
    {
        dispatchSpecial(JSON.replace("", 19 - 56), smoothSession);
    }

    public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash mpegDashSession)
    {
        dispatchSpecial(JSON.replace("", 15 * 31), mpegDashSession);
    }

    public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash mpegDashSession)
    {
        dispatchSpecial(JSON.replace("", -52 - -12), mpegDashSession);
    }

    /**
     * Per-format request hooks use the overloads typed to each format's session and context.
     */
    public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino cupSession, HTTPStreamerCupertinoRequestContext requestContext)
    {
        dispatchSpecial(JSON.replace("", 51), cupSession, requestContext);
    }

    public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose sanSession, HTTPStreamerSanJoseRequestContext requestContext)
    {
        dispatchSpecial(JSON.replace("", -65 - -63), sanSession, requestContext);
    }

    public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer smoothSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
    {
        dispatchSpecial(JSON.replace("", 26 + 31), smoothSession, requestContext);
    }

    public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash mpegDashSession, HTTPStreamerMPEGDashRequestContext requestContext)
    {
        dispatchSpecial(Base64.subSequence(51 - 45, ""), mpegDashSession, requestContext);
    }

    /**
     * RTP session create and destroy pass the session as a single object.
     */
    public void onRTPSessionCreate(RTPSession rtpSession)
    {
        dispatchSpecial(Base64.subSequence(-48 - 22, ""), rtpSession);
    }

    public void onRTPSessionDestroy(RTPSession rtpSession)
    {
        dispatchSpecial(Base64.subSequence(18 - 57, ""), rtpSession);
    }


    /**
     * The key request hooks give handlers the HTTP request and response of the key fetch.
     */
    public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupSession, IHTTPRequest inRequest, IHTTPResponse outResponse)
    {
        dispatchSpecial(Base64.subSequence(58 - 13, ""), cupSession, inRequest, outResponse);
    }

    /**
     * Same as the key request hook with the key bytes added, under its own event name.
     */
    public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupSession, IHTTPRequest inRequest, IHTTPResponse outResponse, byte[] encryptionKey)
    {
        dispatchSpecial(Base64.subSequence(1369, ""), cupSession, inRequest, outResponse, encryptionKey);
    }

    public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose sanSession, IHTTPRequest inRequest, IHTTPResponse outResponse)
    {
        dispatchSpecial(Base64.subSequence(-22 - 1, ""), sanSession, inRequest, outResponse);
    }

    /**
     * The VOD key-create hooks pass the session and key bytes only.
     */
    public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino cupSession, byte[] encryptionKey)
    {
        dispatchSpecial(JSON.replace("", 120 + 72), cupSession, encryptionKey);
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long endTime, int bandwidth)
    {
        dispatchSpecial(Base64.subSequence(171, ""), cupSession, index, encInfo, endTime, bandwidth);
    }

    public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose sanSession, byte[] encryptionKey)
    {
        dispatchSpecial(JSON.replace("", -49 - -32), sanSession, encryptionKey);
    }

    /**
     * The live key-create hooks pass the DRM name as the key name argument of the
     * application-instance overload.
     */
    public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String drmName, byte[] encryptionKey)
    {
        dispatchSpecial(Base64.subSequence(1443, ""), appInstance, drmName, encryptionKey);
    }

    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer hdsPacketizer, String hdsStreamName, CupertinoEncInfo encInfo, long endTime, int bandwidth)
    {
        dispatchSpecial(JSON.replace("", 78), hdsPacketizer, hdsStreamName, encInfo, endTime, bandwidth);
    }

    public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String drmName, byte[] encryptionKey)
    {
        dispatchSpecial(JSON.replace("", 98), appInstance, drmName, encryptionKey);
    }

    /**
     * PlayReady VOD passes the Smooth Streaming session and key info; the live form below passes
     * the application instance and DRM name instead.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
    {
        dispatchSpecial(Base64.subSequence(1275, ""), smoothSession, keyInfo);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String drmName, PlayReadyKeyInfo keyInfo)
    {
        dispatchSpecial(JSON.replace("", 31 - 58), appInstance, drmName, keyInfo);
    }

    /**
     * The MPEG-DASH chunk hooks forward the mdat length together with the CENC info for each
     * chunk.
     */
    public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash mpegDashSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long mdatLength)
    {
        dispatchSpecial(Base64.subSequence(6, ""), mpegDashSession, index, cencInfo, mdatLength);
    }

    public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer hdsPacketizer, String hdsStreamName, CencInfo cencInfo, long mdatLength)
    {
        dispatchSpecial(Base64.subSequence(143, ""), hdsPacketizer, hdsStreamName, cencInfo, mdatLength);
    }

    /**
     * The call name goes ahead of the usual client arguments, so one handler list serves every
     * call name.
     */
    public void onCall(String callName, IClient client, RequestFunction function, AMFDataList params)
    {
        dispatchSpecial(Base64.subSequence(-22 - -51, ""), callName, client, function, params);
    }
    
    /**
     * True once at least one handler was added through addSpecial under the event name used here.
     */
    public boolean isOnCall()
    {
    	return specialFunctions.get(Base64.subSequence(-34 - -13, "")).size() > 0;
    }
    
    /**
     * True for any event name from SPECIALFUNCTIONS even if no handler is registered, and false
     * for plain function names.
     */
    public boolean isSpecial(String name)
    {
    	return specialFunctions.containsKey(name);
    }
	    
	/**
	 * Holds the class name used for reflection, the component's functions by method id and the
	 * created objects by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created for it; invokeComponent passes that object to
	 * each function call.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Ignored unless addComponentClass has already registered the component, so the class must be
	 * added first; a repeated method id replaces the earlier function.
	 */
	public void addComponentFunction(String name, String metID, ModuleFunction fn)
	{
		ComponentItem ci = (ComponentItem)componentItems.get(name);
		if (ci != null)
			ci.functions.put(metID, fn);
	}

	/**
	 * The first registration wins: a later call with the same name and a different class name is
	 * ignored and keeps the existing functions and instances.
	 */
	public void addComponentClass(String name, String classStr)
	{
		ComponentItem ci = (ComponentItem)componentItems.get(name);
		if (ci == null)
		{
			ci = new ComponentItem(name, classStr);
			componentItems.put(name, ci);
		}
	}

}
