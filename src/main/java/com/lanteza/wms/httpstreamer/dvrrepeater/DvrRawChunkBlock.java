/*
 * Converts one indexed, typed DvrChunk to a binary block and back, passing the chunk bytes through
 * LiveRepeaterKey transforms chosen by whether a repeater shared secret is set. The layout is a
 * version byte 2, a flags byte whose bit 0 marks that secret, int index, int type, int length and
 * then length transformed bytes. Reading accepts version 1 blocks, which carry no flags byte.
 * Errors are logged and not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset value; serialize writes nothing for a block with a negative index or type.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	/**
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the chunk
     */
    public DvrChunk getChunk()
    {
        return chunk;
    }

    public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream out, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		try
		{
			// An invalid block writes no bytes at all, so the byte[] form returns an empty array,
			// which the holder writes as a zero length.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte(2);
				out.writeByte((byte)(!StringUtils.isEmpty(repeaterSharedSecret) ? 1 : 0));
				out.writeInt(index);
				out.writeInt(type);

				byte[] chunkBytes = chunk.serialize(false);
				// A null or empty chunk serialization is written as length 0 with no payload;
				// reading it back leaves chunk null.
				if (chunkBytes != null && chunkBytes.length > 0)
				{
					byte[] stbytes = toRepeaterKey(chunkBytes, repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);
					out.writeInt(stbytes.length);
					out.write(stbytes);
				}
				else
				{
					out.writeInt(0);
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(13 - 6, "")+index+JSON.replace("", -30 - 22)+type+Base64.subSequence(9 * 25, "")+chunk);
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 52 + 39), e);
		}
	}

	public byte[] serialize(String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os), repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);
		return os.toByteArray();
	}

	public void deserialize(byte[] data, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		deserialize(ByteBuffer.wrap(data), repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);
	}

	public void deserialize(ByteBuffer dis, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		try
		{
			boolean encryptionKeyExchange = false;
			// Versions 1 and below have no flags byte, so the key-exchange flag stays false.
			int version = dis.get();
			if (version > 1)
			{
				int flags = dis.get();
				encryptionKeyExchange = (flags & (1 << 0)) == 1 ? true : false;
			}

			index = dis.getInt();
			type = dis.getInt();
			int length = dis.getInt();
			if (length > 0)
			{
				// Rejects a length larger than the bytes left; the exception is caught below,
				// leaving index and type set but chunk unset.
				if (length > dis.remaining())
					throw new BufferUnderflowException();
				byte[] stbytes = new byte[length];
				dis.get(stbytes, 0, length);

				// A mismatch between the local secret and the sender's flag is only logged;
				// decoding still goes on with the local configuration.
				if (!StringUtils.isEmpty(repeaterSharedSecret) && !encryptionKeyExchange)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", -24 - -52));
				}
				else if (StringUtils.isEmpty(repeaterSharedSecret) && encryptionKeyExchange)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.replace("", 274 / 50));
				}

				byte[] chunkbytes = toEncryptionKey(stbytes, repeaterSharedSecret, rpetSharedsecret, repeaterAuthenticationKey);

				chunk = new DvrChunk();
				chunk.deserialize(chunkbytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1134 / 189, "")+dis.capacity()+""+dis.position()+"", e);
		}

	}

	/**
	 * Chooses the shared-secret transform when repeaterSharedSecret is non-empty, otherwise the Ex
	 * transform with the other secret and the authentication key; this mirrors toRepeaterKey so
	 * both ends take the same path.
	 */
	private static byte[] toEncryptionKey(byte[] data, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		byte[] chunkbytes = null;

		if (!StringUtils.isEmpty(repeaterSharedSecret))
			chunkbytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(data, repeaterSharedSecret);
		else
			chunkbytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, rpetSharedsecret, repeaterAuthenticationKey);

		return chunkbytes;
	}

	private static byte[] toRepeaterKey(byte[] data, String repeaterSharedSecret, String rpetSharedsecret, String repeaterAuthenticationKey)
	{
		byte[] stbytes = null;

		if (!StringUtils.isEmpty(repeaterSharedSecret))
			stbytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, repeaterSharedSecret);
		else
			stbytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, rpetSharedsecret, repeaterAuthenticationKey);

		return stbytes;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(300 / 72, ""), index, type, chunk);
	}
}
