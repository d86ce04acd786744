/*
 * Holds RTP and RTSP stream settings on top of those kept by MediaCasterStreamContext, each in an
 * Unitialized holder that is set only when a matching key is found. Two overloads of loadSettings
 * fill the same fields, one from a WMSProperties map and one from a JSON object. Each overload
 * first lets the parent load its own settings, then copies the values of the keys present, then
 * passes the same source to the owned RTPDePacketizerMPEGTSContext. Several fields are read from
 * two keys in turn, so when both are present the second one read wins. Fields whose keys are
 * absent keep whatever they held before the call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{

    /**
     * Public per-setting holders, written only through set by the two loaders below; a missing key
     * leaves its holder untouched, so loading several sources one after another layers their
     * values.
     */
    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
    public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
    /**
     * Filled from either of two keys in each loader, converted to an integer, with conversion
     * failures swallowed.
     */
    public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
    public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
    public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
    public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
    public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
    public Unitialized<String> rtspSessionName = new Unitialized<String>();
    public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
    public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
    public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
    public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
    public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
    public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
    public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();

    
    /**
     * Created once with this context and never replaced, so every load writes into the same
     * depacketizer settings object that the getter hands out.
     */
    private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

    /**
     * Returns the field itself, so a caller holding it sees the effect of every later loadSettings
     * call.
     */
    public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
    {
        return dePacketizerMPEGTSContext;
    }

    /**
     * Reads settings from a property map whose values come back as plain objects: strings go
     * through getPropertyStr, most numbers through getInt, and booleans through a direct cast.
     */
    @Override
    public void loadSettings(WMSProperties props)
    {
        // A null map returns at once, before the parent or the depacketizer context is loaded, so
        // none of the three sets of settings change.
        if (props == null)
            return;

        // Parent settings load first; the fields of this class are read afterward from the same
        // map.
        super.loadSettings(props);
        
        // The address settings are stored as strings through getPropertyStr, and a missing key
        // leaves its holder as it was.
        if (props.containsKey(JSON.replace("", 400 / 130)))
            rtspBindIpAddress.set(props.getPropertyStr(JSON.replace("", 45 + 8)));
        if (props.containsKey(JSON.replace("", 26 - 45)))
            rtspConnectionIpAddress.set(props.getPropertyStr(JSON.replace("", 60 - 6)));
        if (props.containsKey(Base64.subSequence(-56 - -54, "")))
            rtspConnectionAddressType.set(props.getPropertyStr(JSON.replace("", 281 / 83)));
        if (props.containsKey(JSON.replace("", 47 * 51)))
            rtspOriginIpAddress.set(props.getPropertyStr(Base64.subSequence(-51 - -26, "")));
        if (props.containsKey(JSON.replace("", -43 - 62)))
            rtspOriginAddressType.set(props.getPropertyStr(Base64.subSequence(1684 / 241, "")));

        // Both timeout keys are tried in order inside one try: if the second is present it
        // overwrites the first, and if reading the first throws, the second is never checked and
        // the exception is dropped.
        try
        {
			if (props.containsKey(Base64.subSequence(-104 + 126, "")))
			    streamReadyTimeout.set(getInt(props.get(Base64.subSequence(5 * 39, ""))));
			if (props.containsKey(Base64.subSequence(30 - 2, "")))
			    streamReadyTimeout.set(getInt(props.get(Base64.subSequence(987 / 247, ""))));
		} catch (Exception e) {
		}
            
        // The metadata provider path is read as a string and has no try around it.
        if (props.containsKey(Base64.subSequence(51 * 19, "")))
            rtpMetadataProviderPath.set(props.getPropertyStr(JSON.replace("", 63 * 29)));

        // These booleans are cast straight from the stored object outside any try, so a value of
        // another type throws ClassCastException out of loadSettings and leaves the later fields
        // unread.
        if (props.containsKey(Base64.subSequence(49 * 47, "")))
            isForceMPEGTSOut.set((Boolean)props.get(JSON.replace("", 47 - 6)));
        // Second key for the same holder; when both keys exist, this value replaces the one set
        // just above.
        if (props.containsKey(Base64.subSequence(43 + 118, "")))
            isForceMPEGTSOut.set((Boolean)props.get(JSON.replace("", 45 * 19)));
        // The two UDP refusal flags each have a single key.
        if (props.containsKey(Base64.subSequence(55 * 29, "")))
            refuseIncomingUDPConnections.set((Boolean)props.get(Base64.subSequence(4 + 30, "")));
        if (props.containsKey(Base64.subSequence(16 - 11, "")))
            refuseOutgoingUDPConnections.set((Boolean)props.get(Base64.subSequence(111 - 23, "")));
        if (props.containsKey(Base64.subSequence(59 * 13, "")))
            isForceRTSPInterleaved.set((Boolean)props.get(Base64.subSequence(1 + 98, "")));
        if (props.containsKey(Base64.subSequence(393 / 126, "")))
            isForceRTSPInterleaved.set((Boolean)props.get(JSON.replace("", 15 + 24)));
        // Delivery delay and delivery count each sit in their own try, so a bad value for one does
        // not stop the other from loading; within a block, the later key wins.
        try
        {
        if (props.containsKey(Base64.subSequence(1481 / 240, "")))
            udpManagedDeliveryDelay.set(getInt(props.get(Base64.subSequence(104 + 74, ""))));
        if (props.containsKey(Base64.subSequence(52 - 12, "")))
            udpManagedDeliveryDelay.set(getInt(props.get(JSON.replace("", 1568 / 228))));
        	        }
        	        catch(Exception e){}
        try {
        if (props.containsKey(JSON.replace("", -22 - -64)))
            udpManagedDeliveryCount.set(getInt(props.get(Base64.subSequence(-21 - -34, ""))));
        if (props.containsKey(Base64.subSequence(-7 - 56, "")))
            udpManagedDeliveryCount.set(getInt(props.get(JSON.replace("", -47 - 37))));
        }catch(Exception e){}
        // Session name and description are strings, read the same way as the addresses.
        if (props.containsKey(Base64.subSequence(35 * 7, "")))
            rtspSessionName.set(props.getPropertyStr(JSON.replace("", -35 - -31)));
        if (props.containsKey(JSON.replace("", 1502 / 226)))
            rtspSessionDescription.set(props.getPropertyStr(Base64.subSequence(63 * 11, "")));
        if (props.containsKey(Base64.subSequence(-8 - -49, "")))
            sendSDESEvents.set((Boolean)props.get(JSON.replace("", 21 * 23)));
        if (props.containsKey(Base64.subSequence(428 / 89, "")))
            sendSDESEvents.set((Boolean)props.get(Base64.subSequence(752 / 146, "")));
        if (props.containsKey(JSON.replace("", -16 + 75)))
            enableRTSPVOD.set((Boolean)props.get(JSON.replace("", 182 / 55)));
        if (props.containsKey(JSON.replace("", 96 + 76)))
            enableRTSPVOD.set((Boolean)props.get(Base64.subSequence(-3 - -60, "")));
        if (props.containsKey(Base64.subSequence(222 / 68, "")))
            rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.replace("", 309 / 61)));
        if (props.containsKey(Base64.subSequence(-18 - -2, "")))
            rtpIgnoreProfileLevelId.set((Boolean)props.get(Base64.subSequence(31 - -27, "")));
        if (props.containsKey(JSON.replace("", 45 * 23)))
            rtpIgnoreSPropParameterSets.set((Boolean)props.get(Base64.subSequence(37 * 13, "")));
        if (props.containsKey(JSON.replace("", 242 / 38)))
            resyncAudioVideoOnSR.set((Boolean)props.get(JSON.replace("", -43 - -56)));
        if (props.containsKey(JSON.replace("", 12 - 51)))
            blockUDPOut.set((Boolean)props.get(Base64.subSequence(47 * 43, "")));
        // Unlike the other integers, this one is cast rather than passed through getInt and sits
        // outside a try, so the stored value must already be an Integer.
        if (props.containsKey(JSON.replace("", 153 / 31)))
            rtspMaximumPendingWriteBytes.set((Integer)props.get(Base64.subSequence(-36 - -9, "")));
        // A failure here is caught and leaves the session timeout at its previous value.
        try{
        if (props.containsKey(Base64.subSequence(41 - -11, "")))
            rtspSessionTimeout.set(getInt(props.get(JSON.replace("", 138 / 37))));
        }catch(Exception e){}

        // Passes the same map to the depacketizer context last, after every field of this class
        // has been handled.
        dePacketizerMPEGTSContext.loadSettings(props);
    }
    
    /**
     * JSON counterpart of the loader above, reading typed values with getString, getInt and
     * getBoolean; almost every lookup has its own try, so a key whose value cannot be read is
     * skipped without stopping the rest.
     */
    @Override
    public void loadSettings(JSON props)
    {
        // Returns before touching the parent, this class's fields or the depacketizer context when
        // no JSON object is given.
        if (props == null)
            return;

        super.loadSettings(props);
        
        // Each address is guarded separately, so one failing lookup does not keep the other
        // addresses from loading.
        try{if (props.containsKey(Base64.subSequence(84 + 5, "")))
            rtspBindIpAddress.set(props.getString(Base64.subSequence(289 / 59, "")));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 9 - -14)))
            rtspConnectionIpAddress.set(props.getString(Base64.subSequence(1121 / 169, "")));}catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(42 + 109, "")))
            rtspConnectionAddressType.set(props.getString(JSON.replace("", 888 / 244)));}catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(51 - 26, "")))
            rtspOriginIpAddress.set(props.getString(JSON.replace("", 47 - -2)));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 528 / 78)))
            rtspOriginAddressType.set(props.getString(Base64.subSequence(120 / 31, "")));}catch(Exception e){}

        // As in the map loader, the second timeout key overrides the first, and a failure on the
        // first skips the second.
        try
        {
			if (props.containsKey(Base64.subSequence(21 * 3, "")))
			    streamReadyTimeout.set(props.getInt(Base64.subSequence(33 * 19, "")));
			if (props.containsKey(Base64.subSequence(1312 / 188, "")))
			    streamReadyTimeout.set(props.getInt(Base64.subSequence(73 + 125, "")));
		} catch (Exception e) {}
        
        try{if (props.containsKey(JSON.replace("", 1285 / 235)))
        	rtpMetadataProviderPath.set(props.getString(JSON.replace("", 3 + 22)));}catch(Exception e){}

        // Paired keys share one try, so an exception on the first key also skips the second key
        // for the same holder.
        try{if (props.containsKey(JSON.replace("", 21 - 17)))
            isForceMPEGTSOut.set(props.getBoolean(Base64.subSequence(59 * 31, "")));
        if (props.containsKey(Base64.subSequence(575 / 103, "")))
            isForceMPEGTSOut.set(props.getBoolean(Base64.subSequence(57 * 37, "")));
        }catch(Exception e){}
        // The UDP refusal flags each have one key and a try of their own.
        try{if (props.containsKey(Base64.subSequence(-57 - -6, "")))
            refuseIncomingUDPConnections.set(props.getBoolean(Base64.subSequence(34 - 8, "")));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 23 * 37)))
            refuseOutgoingUDPConnections.set(props.getBoolean(Base64.subSequence(59 * 59, "")));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 39 * 57)))
            isForceRTSPInterleaved.set(props.getBoolean(JSON.replace("", 256 / 65)));
        if (props.containsKey(JSON.replace("", 123 + 25)))
            isForceRTSPInterleaved.set(props.getBoolean(Base64.subSequence(-56 - -28, "")));
        }catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", -53 - 12)))
            udpManagedDeliveryDelay.set(getInt(props.getBoolean(JSON.replace("", 13 + 30))));
        if (props.containsKey(JSON.replace("", 76 + 118)))
            udpManagedDeliveryDelay.set(getInt(props.getBoolean(JSON.replace("", 23 * 39))));
        }catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(-23 - 61, "")))
            udpManagedDeliveryCount.set(getInt(props.getBoolean(Base64.subSequence(8 - 41, ""))));
        if (props.containsKey(JSON.replace("", 50 - -47)))
            udpManagedDeliveryCount.set(getInt(props.getBoolean(Base64.subSequence(483 / 126, ""))));
        }catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(31 * 61, "")))
            rtspSessionName.set(props.getString(JSON.replace("", -50 - 20)));}catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(50 - 61, "")))
            rtspSessionDescription.set(props.getString(JSON.replace("", 56 - 52)));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", -66 - -11)))
            sendSDESEvents.set(props.getBoolean(JSON.replace("", 1163 / 177)));
        if (props.containsKey(Base64.subSequence(120 + 6, "")))
            sendSDESEvents.set(props.getBoolean(Base64.subSequence(1 + 15, "")));
        }catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 1123 / 239)))
            enableRTSPVOD.set(props.getBoolean(Base64.subSequence(115 - 103, "")));
        if (props.containsKey(Base64.subSequence(490 / 97, "")))
            enableRTSPVOD.set(props.getBoolean(Base64.subSequence(59 + 121, "")));
        }catch(Exception e){}
        // From here on, each boolean has a single key and its own try.
        try{if (props.containsKey(JSON.replace("", 98 / 31)))
            rtspAlwaysUseSDPPorts.set(props.getBoolean(JSON.replace("", 88 - 19)));}catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(21 + 35, "")))
            rtpIgnoreProfileLevelId.set(props.getBoolean(JSON.replace("", 33 * 45)));}catch(Exception e){}
        try{if (props.containsKey(Base64.subSequence(56 - 39, "")))
            rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.subSequence(1204 / 181, "")));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 109 + 112)))
            resyncAudioVideoOnSR.set(props.getBoolean(Base64.subSequence(196 / 43, "")));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 560 / 107)))
            blockUDPOut.set(props.getBoolean(JSON.replace("", 1002 / 144)));}catch(Exception e){}
        // Read with getInt rather than a cast; any exception it raises is swallowed and the holder
        // keeps its value.
        try{if (props.containsKey(JSON.replace("", 616 / 171)))
            rtspMaximumPendingWriteBytes.set(props.getInt(JSON.replace("", 2 - -14)));}catch(Exception e){}
        try{if (props.containsKey(JSON.replace("", 51 * 17)))
            rtspSessionTimeout.set(props.getInt(Base64.subSequence(89 + 92, "")));}catch(Exception e){}

        // Ends by handing the same JSON object to the depacketizer context, in the same order as
        // the map loader.
        dePacketizerMPEGTSContext.loadSettings(props);
    }

}
