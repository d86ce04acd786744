package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetConnectionTest
{
	@Test
	public void callResultsGoToTheCallbackOfTheirTransactionOnce()
	{
		NetConnection nc = new NetConnection(null, 7);
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		INetConnectionCallResult callback = new INetConnectionCallResult()
		{
			public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		};
		nc.call("createStream", callback);
		nc.call("releaseStream", null, "live");
		assertTrue(nc.getRespFunctions().isPending());

		AMFDataList reply = new AMFDataList();
		reply.add("_result");
		reply.add((double)NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
		nc.getCallResults().handleResult(nc, null, reply);
		nc.getCallResults().handleResult(nc, null, reply);
		assertEquals(1, results.size());
		assertSame(reply, results.get(0));
	}

	@Test
	public void pingsAreAnsweredByTheirIdOnly()
	{
		NetConnection nc = new NetConnection(null, 8);
		final List<Boolean> answers = new ArrayList<Boolean>();
		int pingId = nc.ping(new INetConnectionPingResult()
		{
			public void onResult(INetConnection netConnection, long pingTime, int id, boolean result)
			{
				answers.add(result);
			}
		});
		nc.handlePingResult(pingId + 1, true);
		assertTrue(answers.isEmpty());
		nc.handlePingResult(pingId, true);
		assertEquals(1, answers.size());
		assertTrue(answers.get(0));
		nc.handlePingResult(pingId, false);
		assertEquals(1, answers.size());
		assertTrue(nc.getRespFunctions().isPending());
	}
}
