// The server's own listener type in MINA's package: told when a write is queued, partly written and done.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest request);

	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesOnWire);

	public void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
