/*
 * Keeps callbacks for calls awaiting a result, keyed by a numeric id. add stores a callback under
 * the next id and returns it; handleResult takes the id from the second parameter of an incoming
 * result, removes the entry and runs the callback outside the lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();

	/**
	 * Next id to hand out; it starts at RESULTINDEX_SERVER2CLIENT by default and each add raises
	 * it by one, e.g. 120781448 then 120781449.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}

	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(INetConnectionCallResult result)
	{
		int incrementedResultIndex = resultIndex;

		results.put(new Integer(incrementedResultIndex), result);
		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.replace("", 63 - -5) + incrementedResultIndex);

		return incrementedResultIndex;
	}

	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult result = null;

		synchronized (this)
		{
			// The id arrives as an AMF number, so a Double is expected at index 1 and truncated to
			// int; each id is answered at most once because its entry is removed.
			Integer index = new Integer(((Double) params.get(1).getValue()).intValue());
			result = (INetConnectionCallResult) results.get(index);

			if (result != null)
			{
				results.remove(index);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.subSequence(905 / 186, "") + conn.getNetConnectionId() + Base64.subSequence(1 - -40, "") + index);
			}
			else
			{
				String indexNumbers = "";
				for (Integer indexNumber : (Set<Integer>) results.keySet())
				{
					if (indexNumbers.length() > 0)
						indexNumbers += "";
					indexNumbers += indexNumber + "";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.replace("", 8 - 28) + conn.getNetConnectionId() + JSON.replace("", 88 - 10) + index + Base64.subSequence(1036 / 159, "") + indexNumbers);
			}
		}

		// The callback runs after the lock is released, so user code never holds this object's
		// monitor.
		if (result != null)
			result.onResult(conn, function, params);

	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Setting the counter back to an id that is still pending makes the next add replace that
	 * entry's callback.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
