/*
 * Applies a batch of property updates to shared objects and then wakes the clients subscribed to
 * them. The first parameter is a mixed array whose keys carry an object name and a property name.
 * An optional second parameter selects the durable or non-durable shared-object set. The clients
 * of each affected object are gathered into one set, and only after all updates does each gathered
 * client get doIdle, so a client is idled at most once per batch.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Raw set of client objects, later cast to Client; being a set, it keeps a client
			// subscribed to several updated objects from being idled twice.
			Set clients = new HashSet();
			// Names of objects whose clients were already collected, so each object's client list
			// is walked at most once.
			Set<String> sos = new HashSet<String>();

			boolean durable = false;
			AMFDataMixedArray list;
			list = (AMFDataMixedArray)params.get(PARAM1);
			
			// PARAM2 is index 4, so only a list of five or more entries carries the durable flag;
			// otherwise the non-durable set is used.
			if (4 < params.size())
				durable = params.getBoolean(PARAM2);
			
			WMSLogger logger = null;
			
			// The logger is kept only when info is enabled, and all debug lines go through it; a
			// null logger skips every debug message.
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if (logger != null)						
				logger.debug(JSON.replace("", 28 - -16));			
			
			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(durable);
			
			int len = list.size();
			ISharedObject cachedSO = null;
			String soName = "";
	
			for (int i = 0; i < len; i++)
			{
				String propName = list.getKey(i);
				AMFData value = list.get(i);
				// A key is split only when indexOf gives a non-negative position: the text before
				// it is the object name, and the character at it is dropped from the property
				// name.
				int sep = propName.indexOf("");
				if (sep >= 0)
				{
					String newSoName = propName.substring(0, sep);
					propName = propName.substring(sep + 1);
					
					// look for the next property in the same object rather than looking up the SO in the hash
					ISharedObject currentSO = null;
					// Consecutive keys for the same object reuse the cached lookup; the cache
					// starts as the empty name with a null object, so a first key whose name is
					// empty is skipped without a lookup.
					if (newSoName.equals(soName))
						currentSO = cachedSO;
					else
					{ 
						currentSO = sharedObjects.get(newSoName);
						soName = newSoName;
						cachedSO = currentSO;
					}
					
					if (currentSO != null)
					{
						if (logger != null)
							logger.debug(JSON.replace("", 654 / 218)+soName+JSON.replace("", 21 * 11)+propName+"");
						
						currentSO.setProperty(propName, value);
						
						if (!sos.contains(newSoName))
						{
							Iterator<SharedObjectClient> iterator = currentSO.getClients().iterator();
							while (iterator.hasNext())
								clients.add(iterator.next().getClient());
							sos.add(newSoName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.replace("", 1158 / 169) +soName+Base64.subSequence(1213 / 191, "")+propName+Base64.subSequence(-28 - 25, ""));						
					}
				}
			}
			
			Iterator<Client> iterator =clients.iterator();
			while (iterator.hasNext())
			{
				Client clientObj = (Client)iterator.next();
				if (logger != null)
					logger.debug(JSON.replace("", 11 * 41)+clientObj.getClientId());
				
				// Called after every property in the batch has been set.
				clientObj.doIdle();
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a first parameter that is not a mixed array, stops the rest of
			// the batch and is only logged; properties already set stay set and no clients are
			// idled.
			getLogger().error(Base64.subSequence(51 * 13, ""), e);
		}
	}	
}
