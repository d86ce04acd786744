package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

/**
 * One named value in a shared object, with its slot version, the soVersion, and the last operation
 * and client id recorded on it.
 */
public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(byte[] valBytes);
	public void setData(byte[] valBytes,AMFDataContextDeserialize context);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter out, String indent);
}
