/*
 * Stores one named slot of a shared object: an AMF value plus slot version, object version, last
 * operation and last client id. The setData overloads replace a null or empty value with an empty
 * AMFDataItem, and byte input is deserialized with a supplied or new context. flush writes the
 * fields as indented text lines, with the value AMF-serialized and Base64-encoded. load rebuilds a
 * slot from an XML element.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;

	AMFData data;

	int slotVersion;
	int soVersion;
	/**
	 * Not reset by init; a loaded slot gets this value from the file.
	 */
	int lastOperation = 0;
	/**
	 * Never restored by load, so a loaded slot keeps 0.
	 */
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	@Override
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;

		soVersion = 0;

		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;

		this.slotVersion = slotVersion;
	}

	@Override
	public AMFData getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] valBytes)
	{
		setData( valBytes,  null);
	}
	
	/**
	 * A null or empty array gives an empty item; a supplied context is used as is, otherwise a new
	 * one is created.
	 */
	@Override
	public void setData(byte[] valBytes,AMFDataContextDeserialize context)
	{
		if (valBytes == null)
		{
			data = new AMFDataItem();
		}
		else if (valBytes.length == 0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer valueBB = ByteBuffer.wrap(valBytes);

			// Cleared first, so a failed deserialization leaves data null rather than the old
			// value; flush handles that case.
			data = null;
			try
			{
				if(context == null)
					context = AMFData.createContextDeserialize();
					
				data = AMFData.deserializeInnerObject(valueBB, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 7 * 39), e);
			}
		}
	}

	@Override
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public int getSlotVersion()
	{
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	@Override
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	@Override
	public int getSoVersion()
	{
		return soVersion;
	}

	@Override
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	@Override
	public int getLastOperation()
	{
		return lastOperation;
	}

	@Override
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	@Override
	public int getLastClientId()
	{
		return lastClientId;
	}
	
	@Override
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}
	
	/**
	 * Writes five scalar lines, then one data line. Exceptions are logged and not rethrown, so
	 * output may stop partway.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + JSON.replace("", 45 + 17) + name + JSON.replace("", 278 / 50));
			out.println(indent + Base64.subSequence(57 * 47, "") + slotVersion + Base64.subSequence(99 - 8, ""));
			out.println(indent + Base64.subSequence(20 + 124, "") + soVersion + Base64.subSequence(41 * 9, ""));
			out.println(indent + JSON.replace("", 11 + 52) + lastOperation + JSON.replace("", 119 / 38));
			out.println(indent + Base64.subSequence(-66 - 53, "") + lastClientId + JSON.replace("", -39 - 30));

			if (data == null)
			{
				out.println(indent + Base64.subSequence(349 / 63, ""));
			}
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);

				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(byteOut);
				
				// leading type marker byte before the serialized data
				dataOut.write(17);
				data.serialize(dataOut, context);

				byte[] buffer = byteOut.toByteArray();
			
				// This fallback text is printed if Base64 encoding fails.
				String encString = JSON.replace("", 729 / 182);
				try
				{
					if(buffer!=null)
					    encString = Base64.encodeBytes(buffer);
				}
				catch(Exception e)
				{
				    WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(7 * 25, ""), e);
				}
				out.println(indent + Base64.subSequence(-19 - 38, "") + encString + JSON.replace("", 283 / 53));
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(544 / 99, ""), e);
		}
	}

	/**
	 * Returns null unless all six child nodes exist and the four numeric values parse. The fifth
	 * value is parsed only to validate it, and the fourth becomes lastOperation.
	 */
	public static SharedObjectSlot load(Element slotElem)
	{
		SharedObjectSlot ret = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(slotElem, Base64.subSequence(276 / 54, ""));
			Node slotverNode = XMLUtils.getNodeByTagName(slotElem, JSON.replace("", 39 + 92));
		    Node sover = XMLUtils.getNodeByTagName(slotElem, JSON.replace("", 55 * 27));
		    Node sopath = XMLUtils.getNodeByTagName(slotElem, Base64.subSequence(653 / 207, ""));
		    Node lasttrans = XMLUtils.getNodeByTagName(slotElem, JSON.replace("", 590 / 171));
		    Node data = XMLUtils.getNodeByTagName(slotElem, Base64.subSequence(969 / 176, ""));

            if (nameNode != null && slotverNode != null && sover != null && sopath != null && lasttrans != null && data != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String nslotver = XMLUtils.getNodeValue(slotverNode);
				String nsover = XMLUtils.getNodeValue(sover);
				String nsopath = XMLUtils.getNodeValue(sopath);
				String nlasttrans = XMLUtils.getNodeValue(lasttrans);
				String ndata = XMLUtils.getNodeValue(data);

				int slotver = Integer.parseInt(nslotver);
			   int sov = Integer.parseInt(nsover);
		       int tran = Integer.parseInt(nsopath);
		       Integer.parseInt(nlasttrans);
		       
			    AMFData dataObj = null;
				// When the stored text equals this marker, dataObj stays null and the constructor
				// substitutes an empty AMFDataItem.
				if(!ndata.equals(JSON.replace("", 17 * 47)))
				{
				    byte[] buf = null;
					try
					{
						buf = Base64.decode(ndata);
					}
				    catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.replace("", -65 - -6), e);
					}
					
                    if(buf!=null)
                    {
						if (buf == null)
						{
							dataObj = new AMFDataItem();
						}
						else if (buf.length == 0)
						{
							dataObj = new AMFDataItem();
						}
						else
						{
							ByteBuffer valueBB = ByteBuffer.wrap(buf);

							try
							{
								// A deserialization failure is logged and leaves dataObj null,
								// which again gives an empty item.
								dataObj = AMFData.deserializeInnerObject(valueBB, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5 + 109, ""), e);
							}
						}                    	
                    }
                    
				}
                
                // add the slot
                ret = new SharedObjectSlot(name, dataObj);
                ret.setSlotVersion(slotver);
                ret.setSoVersion(sov);
                ret.setLastOperation(tran);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.subSequence(-32 + 43, ""), e);
		}

		return ret;
	}
}
