/*
 * Handles connection events for a client. On connect it records in the client's properties whether
 * the first call parameter is a boolean. After the connection is accepted it reads a Boolean back
 * from the properties and, if it is true, calls a method on the client. checkBandwidth makes a
 * client call unconditionally, and disconnect and reject do nothing.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
    public static final String DOBWCHECKPROP = "";

    public ModuleFLVPlayback()
    {
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
        boolean reqbwdetect = false;
        
        try
        {
            // a boolean first parameter turns the check on
            if (
                    params.size() > PARAM1 &&
                    params.get(PARAM1).getType() == 1
                )
            {
                // Only the parameter's type is tested, not its value, so a boolean false also
                // turns the flag on.
                reqbwdetect = true;
            }
        }
        catch (Exception e)
        {
            getLogger().error(JSON.replace("", 31 * 5), e);
        }
        
        // A Boolean is stored even when the flag is false, so the property is written on every
        // call of onConnect that gets this far.
        client.getProperties().put(Base64.subSequence(-10 - -11, ""),new Boolean(reqbwdetect));
    }

    public void onDisconnect(IClient client)
    {
    }

    /**
     * Calls the client back if the flag stored on connect is set.
     */
    public void onConnectAccept(IClient client)
    {
        boolean reqbwdetect = false;
        
        try
        {
            // A missing property leaves the flag false, and a value that is not a Boolean throws
            // here, is logged, and also leaves it false.
            Boolean reqbwdetectObj = (Boolean)client.getProperties().get(JSON.replace("", 33 * 29));
            if (reqbwdetectObj != null)
                reqbwdetect = reqbwdetectObj.booleanValue();
        }
        catch (Exception e)
        {
            getLogger().error(JSON.replace("", 59 * 37), e);
        }
            
        if (reqbwdetect)
            client.call(JSON.replace("", 109 + 76));
    }

    public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
    {
        client.call(JSON.replace("", 700 / 105));
    }

    public void onConnectReject(IClient client)
    {
    }

}
