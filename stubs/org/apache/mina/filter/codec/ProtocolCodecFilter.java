// Stand-in for MINA's org.apache.mina.filter.codec.ProtocolCodecFilter: bytes in become messages, messages out become bytes.
package org.apache.mina.filter.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class ProtocolCodecFilter extends IoFilterAdapter
{
	private static final String ENCODER = ProtocolCodecFilter.class.getName() + ".encoder";
	private static final String DECODER = ProtocolCodecFilter.class.getName() + ".decoder";

	private final ProtocolCodecFactory factory;

	public ProtocolCodecFilter(ProtocolCodecFactory factory)
	{
		this.factory = factory;
	}

	private ProtocolDecoder decoder(IoSession session) throws Exception
	{
		synchronized (session)
		{
			ProtocolDecoder d = (ProtocolDecoder)session.getAttribute(DECODER);
			if (d == null)
			{
				d = factory.getDecoder();
				session.setAttribute(DECODER, d);
			}
			return d;
		}
	}

	private ProtocolEncoder encoder(IoSession session) throws Exception
	{
		synchronized (session)
		{
			ProtocolEncoder e = (ProtocolEncoder)session.getAttribute(ENCODER);
			if (e == null)
			{
				e = factory.getEncoder();
				session.setAttribute(ENCODER, e);
			}
			return e;
		}
	}

	public void messageReceived(final NextFilter nextFilter, final IoSession session, Object message) throws Exception
	{
		if (!(message instanceof ByteBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		final List<Object> messages = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object m) { messages.add(m); }
			public void flush() { }
		};
		ProtocolDecoder d = decoder(session);
		try
		{
			// Decoder exceptions pass up unwrapped here, unlike MINA, which wraps them in
			// ProtocolDecoderException.
			d.decode(session, (ByteBuffer)message, out);
		}
		finally
		{
			for (Object m : messages)
				nextFilter.messageReceived(session, m);
		}
	}

	public void filterWrite(final NextFilter nextFilter, final IoSession session, final WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		ProtocolEncoderOutput out = new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf) { buffers.add(buf); }
			public void mergeAll() { }
			public void flush() { }
		};
		encoder(session).encode(session, message, out);
		if (buffers.isEmpty())
		{
			if (writeRequest.getFuture() != null)
				writeRequest.getFuture().setWritten(true);
			return;
		}
		for (int i = 0; i < buffers.size(); i++)
		{
			boolean last = i == buffers.size() - 1;
			nextFilter.filterWrite(session, last
					? new IoFilter.WriteRequest(writeRequest.getId(), buffers.get(i), writeRequest.getFuture(), writeRequest.getDestination())
					: new IoFilter.WriteRequest(buffers.get(i), null, writeRequest.getDestination()));
		}
	}

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		try
		{
			ProtocolDecoder d = (ProtocolDecoder)session.getAttribute(DECODER);
			if (d != null)
			{
				final List<Object> messages = new ArrayList<Object>();
				d.finishDecode(session, new ProtocolDecoderOutput()
				{
					public void write(Object m) { messages.add(m); }
					public void flush() { }
				});
				for (Object m : messages)
					nextFilter.messageReceived(session, m);
				// Only the decoder is disposed here; MINA also disposes the encoder when the
				// session closes.
				d.dispose(session);
			}
		}
		finally
		{
			nextFilter.sessionClosed(session);
		}
	}
}
