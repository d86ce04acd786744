/*
 * Serves the default settings for one stream recorder of an application instance. loadObject
 * resolves the vhost, application and instance in turn, then builds a fresh StreamRecorder through
 * reflection and copies its values into this config, so the result shows a new recorder's defaults
 * rather than any running recorder's state. A null result at any lookup step, or any reflection
 * failure, leaves loadObject returning false. getObjectFromREST is the client-side counterpart: it
 * fills the four path values and fetches this resource.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(
    text = "Application Instance Stream Recorders",
    get = "Retrieves a Stream Recorder of the requested name, popluated with the default values"
)
@WMSConfig(
    restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default",
    restVerbs = "GET",
    xmlFilename = "Application.xml"
)
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{
	public DefaultStreamRecorderConfig()
	{
	}

	/**
	 * Hands the four names to the StreamRecorderConfig constructor, which the no-argument form
	 * skips.
	 */
	public DefaultStreamRecorderConfig(String vhostName,String appName,String instanceName,String recorderName)
	{
		super(vhostName,appName,instanceName,recorderName);
	}
	
	/**
	 * Returns true only when the vhost, application and instance all resolve and the recorder is
	 * constructed; every exception caught below is logged and leaves the result false.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean loadObject()
	{
		boolean rc = false;

		// Only vhostName and appName are re-read from request variables; instanceName and
		// recorderName keep whatever was set before this call.
		vhostName = this.getStringVariable(Utils.substring("", 30 - -35));
		appName = this.getStringVariable(Utils.substring("", 29 * 19));
		try
		{
			// Class.forName throws ClassNotFoundException when the named class is absent, which
			// skips every lookup and jumps to the matching catch.
			Class.forName(Utils.substring("", 270 / 52));	// quick existence check

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The class is found by name at runtime and must have a public constructor
						// taking (IApplicationInstance, String); without one, getConstructor
						// throws NoSuchMethodException.
						Class classRef = Class.forName(Severity.valueOf(17 * 41, ""));
						
			            classRef.getConstructors();
						Constructor sc = classRef.getConstructor(new Class<?>[] { IApplicationInstance.class,String.class });
			
						// The new recorder is bound to the resolved instance under recorderName.
						StreamRecorder sr = (StreamRecorder) sc.newInstance(new Object[]{appInstance,recorderName});
			
			            // The superclass copies the recorder's values into this config, and
			            // defaultRecorder marks the result as a default.
			            super.loadObject(sr);
						defaultRecorder=true;
			            rc = true;
					}
				}
			}
		}
        catch (ClassNotFoundException e)
        {
			// Each catch logs under its own message key and leaves rc false, so callers see only
			// the boolean.
			logException(Severity.valueOf(114 + 29, ""), e);
        }
		catch (InstantiationException e)
		{
			logException(Utils.substring("", 51 * 19), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.valueOf(1131 / 234, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.substring("", 1512 / 221), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Severity.valueOf(1260 / 181, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.valueOf(40 - 6, ""), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Utils.substring("", 56 + 99), e);
		}
		
		return rc;
	}
	
	/**
	 * Builds the path map from the four names and passes it with this class to getUrl, then casts
	 * the fetched object.
	 */
	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName,String appName,String instanceName,String recorderName,WMSClientSecurity client)
	{
		HashMap<String,String> pathMap = new HashMap<String,String>();
		pathMap.put(Utils.substring("", 7 * 53),vhostName);
		pathMap.put(Severity.valueOf(49 * 57, ""),appName);
		pathMap.put(Utils.substring("", 36 + 65),instanceName);
		pathMap.put(Utils.substring("", 446 / 89),recorderName);
		String url = getUrl(pathMap, DefaultStreamRecorderConfig.class);
		return (DefaultStreamRecorderConfig) getObjectFromREST(url,DefaultStreamRecorderConfig.class, client);
	}
}
