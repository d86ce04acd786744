// Stand-in for MINA's org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory: picks the registered decoder that
// finds the bytes decodable (the bytes are gathered until one decodes them) and the encoder of the message's class.
package org.apache.mina.filter.codec.demux;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DemuxingProtocolCodecFactory implements ProtocolCodecFactory
{
	private final List<Object> decoderSources = new ArrayList<Object>();
	private final List<Object> encoderSources = new ArrayList<Object>();

	public DemuxingProtocolCodecFactory()
	{
	}

	// a MessageDecoder or MessageEncoder class (made once per session) or instance
	public void register(Class<?> type)
	{
		if (MessageDecoder.class.isAssignableFrom(type))
			decoderSources.add(type);
		if (MessageEncoder.class.isAssignableFrom(type))
			encoderSources.add(type);
		if (!MessageDecoder.class.isAssignableFrom(type) && !MessageEncoder.class.isAssignableFrom(type))
			throw new IllegalArgumentException("not a message decoder or encoder: " + type);
	}

	public void addMessageDecoder(Class<?> decoderClass)
	{
		decoderSources.add(decoderClass);
	}

	// the encoder class encodes messages of the given class (and the ones it names itself)
	public void addMessageEncoder(Class<?> messageType, Class<?> encoderClass)
	{
		// messageType is ignored: the encoder's own getMessageTypes alone decides what it encodes,
		// unlike MINA, which routes messages of the given class to this encoder.
		encoderSources.add(encoderClass);
	}

	public void register(MessageDecoder decoder)
	{
		decoderSources.add(decoder);
	}

	public void register(MessageEncoder encoder)
	{
		encoderSources.add(encoder);
	}

	private static Object make(Object source) throws Exception
	{
		if (source instanceof Class)
			return ((Class<?>)source).getDeclaredConstructor().newInstance();
		return source;
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		final List<MessageEncoder> encoders = new ArrayList<MessageEncoder>();
		for (Object o : encoderSources)
			encoders.add((MessageEncoder)make(o));
		return new ProtocolEncoder()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
			{
				for (MessageEncoder e : encoders)
				{
					for (Object t : e.getMessageTypes())
					{
						if (((Class<?>)t).isInstance(message))
						{
							e.encode(session, message, out);
							return;
						}
					}
				}
				throw new IllegalArgumentException("no message encoder for " + message.getClass());
			}

			public void dispose(IoSession session)
			{
			}
		};
	}

	public ProtocolDecoder getDecoder() throws Exception
	{
		final List<MessageDecoder> decoders = new ArrayList<MessageDecoder>();
		for (Object o : decoderSources)
			decoders.add((MessageDecoder)make(o));
		return new ProtocolDecoder()
		{
			private ByteBuffer pending = null;
			private MessageDecoder current = null;

			public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
			{
				ByteBuffer buf;
				if (pending == null)
					buf = in;
				else
				{
					// a new buffer starting at 0: the decoders look at absolute positions and keep the buffer they decoded
					buf = ByteBuffer.allocate(pending.remaining() + in.remaining());
					buf.put(pending);
					buf.put(in);
					buf.flip();
				}
				pending = null;
				while (buf.hasRemaining())
				{
					if (current == null)
					{
						boolean needData = false;
						for (MessageDecoder d : decoders)
						{
							int pos = buf.position();
							int limit = buf.limit();
							MessageDecoderResult r;
							try
							{
								r = d.decodable(session, buf);
							}
							finally
							{
								buf.limit(limit);
								buf.position(pos);
							}
							if (r == MessageDecoderResult.OK)
							{
								current = d;
								break;
							}
							if (r == MessageDecoderResult.NEED_DATA)
								needData = true;
						}
						if (current == null)
						{
							if (needData)
								break;
							buf.position(buf.limit());
							// MINA throws ProtocolDecoderException here and on NOT_OK below; this
							// stub throws IllegalStateException.
							throw new IllegalStateException("no message decoder for the data");
						}
					}
					int before = buf.position();
					MessageDecoderResult r = current.decode(session, buf, out);
					if (r == MessageDecoderResult.OK)
						current = null;
					else if (r == MessageDecoderResult.NEED_DATA)
					{
						if (buf.position() == before)
							break;
					}
					else
					{
						current = null;
						buf.position(buf.limit());
						throw new IllegalStateException("message decoder failed");
					}
				}
				if (buf.hasRemaining())
				{
					ByteBuffer rest = ByteBuffer.allocate(buf.remaining());
					rest.put(buf);
					rest.flip();
					pending = rest;
				}
			}

			public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
			{
				if (current != null)
					current.finishDecode(session, out);
			}

			public void dispose(IoSession session)
			{
			}
		};
	}
}
