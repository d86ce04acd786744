package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The messages waiting to go to a client, written in order with the next response.
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	public synchronized int size()
	{
		return functions.size();
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	// writes the pending messages (up to one marked doBreak); returns the bytes written
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		return output((OutputStream)out, chunkSize);
	}

	public int output(OutputStream out, int chunkSize)
	{
		int count = 0;
		while (true)
		{
			ResponseFunction f;
			synchronized (this)
			{
				if (functions.isEmpty())
					break;
				// Messages are taken one at a time under the lock and written outside it, so adds
				// can continue during output; messages added meanwhile go out in the same call.
				f = functions.remove(0);
			}
			count += f.write(out, true, chunkSize);
			// Messages after one marked doBreak stay for the next output.
			if (f.doBreak)
				break;
		}
		return count;
	}
}
