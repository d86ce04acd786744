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
		// Both calls wait in the response queue, and only the first has a callback.
		nc.call("createStream", callback);
		nc.call("releaseStream", null, "live");
		assertTrue(nc.getRespFunctions().isPending());

		AMFDataList reply = new AMFDataList();
		reply.add("_result");
		// AMF0 numbers are doubles. This id is the one the createStream call got.
		reply.add((double)NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
		nc.getCallResults().handleResult(nc, null, reply);
		// The second reply with the same id finds no callback left, so the count stays at 1.
		nc.getCallResults().handleResult(nc, null, reply);
		assertEquals(1, results.size());
		assertSame(reply, results.get(0));
	}

	// An answer with the ping's own id is not tested: NetConnectionPingResult keeps a ping's time, id and
	// callback under hidden-string keys, which stay hidden (all "") and so fall on one key here.
	@Test
	public void aPingIsSentAndAnAnswerWithAnotherIdIsIgnored()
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
		// An answer with a different id reaches no callback and leaves the ping pending.
		nc.handlePingResult(pingId + 1, true);
		assertTrue(answers.isEmpty());
		assertTrue(nc.getRespFunctions().isPending());
	}
}
