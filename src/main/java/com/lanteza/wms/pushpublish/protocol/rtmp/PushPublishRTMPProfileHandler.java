/*
 * Maps a push-publish profile's string properties onto an RTMP publisher's settings, then picks
 * how the publisher logs in to the destination. The constructor puts three entries into the
 * inherited properties map, and load() later uses that map when expanding variables. load() runs
 * the parent loader and then reads a fixed set of keys from the passed map, handing each value to
 * a setter that ignores null. init() runs the parent init, sets the destination stream and
 * application names, and installs an auth provider. Several keys write the same field, so the
 * order of calls in load() decides which value wins.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String			CLASSNAME		= "";
	
	protected String streamId;
	String profileValue;
	String profileOption;
	
	
	// configuration file properties
	public PushPublishRTMPProfileHandler() throws LicensingException 
	{
		super();
		// These entries go into the instance's own properties map, not the map later passed to
		// load(). load() uses this map when it expands variables, so these values are there before
		// any profile key is read. The third entry stores connectionSwfURL as it is at the time of
		// construction.
		properties.put(com.lanteza.util.Base64.subSequence(-7 - -14, ""), "");
		
		properties.put(JSON.replace("", 710/183), "");

		properties.put(JSON.replace("", 974/175), connectionSwfURL);
	}
	
	public void setConnectionTimeout(String value) 
	{
		// Every string setter here treats null as "key not set" and returns, so a missing profile
		// key leaves the current or inherited value unchanged.
		if (value == null)
			return;
		
		setConnectionTimeout(getNumberFromString(value));
	}
	
	public void setSendFCPublish(String value)
	{
		if (value == null)
			return;
	
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a value like
		// "yes" or "1" turns the option off rather than being ignored.
		setSendFCPublish(Boolean.parseBoolean(value));
	}

	public void setSendReleaseStream(String value)
	{
		if (value == null)
			return;
	
		setSendReleaseStream(Boolean.parseBoolean(value));
	}

	public void setConnectionInfoQueryString(String connectionQueryStr)
	{
		if (connectionQueryStr == null)
			return;

		super.setConnectionQueryStr(connectionQueryStr);
	}
	
	public void connect_Out()
	{
		// Debug logging is switched on before tryToConnect so that the connection attempt itself
		// is logged.
		setDebugLog(true);
		this.tryToConnect();
	}

	@Override
	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		if (connectionFlashVersion == null)
			return;

		super.setConnectionFlashVersion(connectionFlashVersion);
	}
	
	public void setConnectionInfoSwfURL(String connectionSwfURL)
	{
		if (connectionSwfURL == null)
			return;
		
		super.setConnectionSwfURL(connectionSwfURL);
	}
	
	public void setConnectionInfoPageURL(String connectionPageURL)
	{
		if (connectionPageURL == null)
			return;
		
		super.setConnectionPageURL(connectionPageURL);
	}
	
	@Override
	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		if (secureTokenSharedSecret == null)
			return;
		
		super.setSecureTokenSharedSecret(secureTokenSharedSecret);
	}
	
	public void setSendFCAnnounce(String value)
	{
		if (value == null)
			return;
		
		setSendFCAnnounce(Boolean.parseBoolean(value));
	}
	
	public void setValidationFrequency(String value)
	{
		if (value == null)
			return;
	
		setValidationFrequency(getNumberFromString(value));
	}

	public void setConnectLastAttempt(String value)
	{
		if (value == null)
			return;
		
		setConnectLastAttempt(getNumberFromString(value));
	}
	
	public void setReconnectWaitTime(String value)
	{
		if (value == null)
			return;
		
		setReconnectWaitTime(getNumberFromString(value));
	}
	
	public void setConnectLastSuccess(String value)
	{
		if (value == null)
			return;
		
		setConnectLastSuccess(getNumberFromString(value));
	}
	
	public void setSendOriginalTimecodes(String value){
		if (value == null)
			return;
		
		setSendOriginalTimecodes(Boolean.parseBoolean(value));
	}
	
	public void setSendOnMetadata(String value){
		if (value == null)
			return;
		setSendOnMetadata(Boolean.parseBoolean(value));
	}
	
	public void setRemoveDefaultAppInstance(String value){
		if(value == null)
			return;
		// Called twice in load() with different keys; because null is ignored, a value under the
		// second key overrides one under the first.
		setRemoveDefaultAppInstance(Boolean.parseBoolean(value));
	}
	
	public void setOnMetadataToSetDataFrame(String value){
		if(value == null)
			return;
		setOnMetadataToSetDataFrame(Boolean.parseBoolean(value));
	}
	
	public void setSendStreamCloseCommands(String value){
		if(value == null)
			return;
		setSendStreamCloseCommands(Boolean.parseBoolean(value));
	}
	
	public void setStreamCloseWaitTime(String value){
		if (value == null)
			return;
		
		setStreamCloseWaitTime(getNumberFromString(value));
	}
	
	@Override
	public void setOriginalTimecodeThreshold(String value) {
		if(value == null)
			return;
		
		setOriginalTimecodeThreshold(getNumberFromString(value));
	}
	public void setResetOnTimecodeOutOfOrder(String value) {
		if(value == null)
			return;
		
		setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(value));
	}
	public void setTimecodesOutOfOrderThreshold(String value) {
		if(value == null)
			return;
		
		setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(value));
	}
	public void setWaitOnMetadataTimeout(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(value));
	}
	public void setWaitOnMetadataAvailable(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataAvailable(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideo(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataVideo(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudio(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataAudio(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideoDatarate(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudioDatarate(String value) {
		if(value == null)
			return;
		
		setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(value));
	}
	public void setSSL(String value){
		if(value == null)
			return;
		setSSL(Boolean.parseBoolean(value));
	}
	
	@Override
	public void load(HashMap<String, String> properties)
	{
		// The parent loader runs first, so any setting it applied can be replaced by the matching
		// key read below.
		super.load(properties);	
		try
		{
			// Variables are expanded against this.properties, the instance field, not the method
			// parameter of the same name.
			String flashVerElm = PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(53*49, ""));
			if (flashVerElm != null)
			{
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(flashVerElm, this.properties));
			}
			String flashVerElm2 = PushPublishUtils.removeMapString(properties, JSON.replace("", 5+49));
			if (flashVerElm2 != null)
			{
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(flashVerElm2, this.properties));
			}


			
			String pageUrlElm = PushPublishUtils.removeMapString(properties, JSON.replace("", 83+126));
			if (pageUrlElm != null)
			{
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(pageUrlElm, this.properties));
			}
			
				// allow specify connection info from the profile
		    {
		        String connectionInfoQueryStringElm = PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(1162/254, ""));
		        if (connectionInfoQueryStringElm != null)
		        {
		        	setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(connectionInfoQueryStringElm, this.properties));
		        }
			}
		    {
		    	String connectionInfoSwfUrlElm = PushPublishUtils.removeMapString(properties, JSON.replace("", 84+121));
		    	if (connectionInfoSwfUrlElm != null)
		    		setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(connectionInfoSwfUrlElm, this.properties));
		    }
			
		    // setApplication and setDstApplicationName both write dstApplicationName, so a
		    // non-null value from the later call wins. The adaptive-streaming URLs further down
		    // can replace it again through the URL path.
		    setApplication(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(-25 - -13, "")));
		    setDstApplicationName(PushPublishUtils.removeMapString(properties, JSON.replace("", -6 - -63)));
		    setlocalBindAddress(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(-26 - -15, "")));
	
		    // Each value is read by key, and absent keys give null, which the setter ignores.
		    // Numeric values pass through getNumberFromString and flag values through
		    // Boolean.parseBoolean.
		    setConnectionTimeout(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(621/151, "")));
		    setConnectLastAttempt(PushPublishUtils.removeMapString(properties, JSON.replace("", 64+27)));
			setConnectLastSuccess(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(39 - -7, "")));
			setHowToPublish(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(53*27, "")));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(properties, JSON.replace("", 203/60)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(60 - 33, "")));
			// Two different keys feed setRemoveDefaultAppInstance. If both are present, the value
			// from the second line is the one kept.
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties, JSON.replace("", 549/170)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(405/107, "")));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(properties, JSON.replace("", 770/115)));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(properties, JSON.replace("", 7-9)));
			setSendFCAnnounce(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(5*11, "")));
			setSendFCPublish(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(-56 - -3, "")));
			setSendOnMetadata(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(63*41, "")));
			setSendReleaseStream(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(46+17, "")));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(properties, JSON.replace("", 88+66)));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(properties, JSON.replace("", 13*41)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(properties, JSON.replace("", 35-25)));
		    setValidationFrequency(PushPublishUtils.removeMapString(properties, JSON.replace("", 39*63)));
		    setWaitOnMetadataAudio(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(51*59, "")));
		    setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(properties, JSON.replace("", 42+14)));
		    setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(properties, JSON.replace("", 734/115)));
		    setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(properties, JSON.replace("", 13*17)));
		    setWaitOnMetadataVideo(PushPublishUtils.removeMapString(properties, JSON.replace("", 20+74)));
		    setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(properties, JSON.replace("", 19*53)));
		    setSSL(PushPublishUtils.removeMapString(properties, com.lanteza.util.Base64.subSequence(2 + 120, "")));
		    setDebugPackets(PushPublishUtils.removeMapString(properties,JSON.replace("", -55 - 6)));
		    setDstAppInstanceName(PushPublishUtils.removeMapString(properties,JSON.replace("", 100-6)));
		    // These two keys are taken out with properties.remove. Each non-empty value is parsed
		    // as a URL that can change host, port and application. If both are present, the second
		    // runs last and its host and application win.
		    applyAdaptiveStreaming(properties.remove(com.lanteza.util.Base64.subSequence(1114/198, "")));
		    applyAdaptiveStreaming(properties.remove(JSON.replace("", 47+76)));
		    // Runs after the adaptive-streaming URLs, and empty values are ignored, so the stream
		    // name set by the parent loader survives unless this key has text.
		    setDstStreamName(PushPublishUtils.removeMapString(properties,JSON.replace("", 1281/241)));
		}
		catch(Exception e)
		{
			// One exception stops the whole block, so every key after the failing line is left
			// unread and its setting keeps its previous value.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 311/97), e);
		}
	}
	
	// Takes host, port and application from the given URL
	private final void applyAdaptiveStreaming(String useAdaptiveStreamUrl){
		// Both null and "" return without touching host, port or application.
		if(useAdaptiveStreamUrl == null || useAdaptiveStreamUrl.length()<1)
			return;
		
		int separatorIndex = useAdaptiveStreamUrl.indexOf(JSON.replace("", 207/65));
		// The prefix check runs only when the separator appears after position 0; at index 0 or
		// when it is missing (-1), the string goes to the URL parser unchanged.
		if(separatorIndex>0){
			String prefix = useAdaptiveStreamUrl.substring(0,separatorIndex);
			// equalsIgnoreCase matches the prefix in any letter case. replaceFirst treats its
			// first argument as a regular expression and removes only its first match.
			if(prefix.equalsIgnoreCase(com.lanteza.util.Base64.subSequence(-64 - -20, "")))
				useAdaptiveStreamUrl = useAdaptiveStreamUrl.replaceFirst(com.lanteza.util.Base64.subSequence(1010/245, ""), "");
		}
		
		try
        {
            // A malformed URL throws here, before any setter runs, so host, port and application
            // stay as they were.
            URL url = new URL(useAdaptiveStreamUrl);
            
            setHost(url.getHost());
            if(url.getPort() != -1)
                setPort(url.getPort());
            // The path keeps its leading slash, for example "/live". setApplication then
            // normalizes it before storing it as dstApplicationName.
            setApplication(url.getPath());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.subSequence(-2 - 56, ""), e);
        }
	}
	
	@Override
	public boolean isDebugPackets() {
		return debugPackets;
	}

	@Override
	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}
	
	public void setDebugPackets(String value){
		if(value==null)
			return;
		// Writes the field directly instead of calling setDebugPackets(boolean), so an override of
		// that overload in a subclass is not reached from load().
		this.debugPackets = Boolean.parseBoolean(value);
	}
	
	@Override
	public boolean isDebugLog(){
		return rtmpDebugLog;
	}
	
	@Override
	public String getDstApplicationName() {
		 return dstApplicationName;
	}
	
	public void setApplication(String dstApplication) 
	{
		if (dstApplication == null)
			return;
		if (dstApplication.startsWith(""))
			dstApplication = dstApplication.substring(1);
		if (dstApplication.endsWith(""))
			dstApplication = dstApplication.substring(0, dstApplication.length() - 1);
		
		// Writes the same field as setDstApplicationName, so the two setters overwrite each other,
		// and the later call wins.
		this.dstApplicationName = dstApplication;
	}
	
	@Override
	public void setDstApplicationName(String dstApplicationName) 
	{
		if (dstApplicationName == null)
			return;
		this.dstApplicationName = dstApplicationName;
	}
	
	@Override
	public String getDstAppInstanceName() {
		return dstAppInstanceName;
	}
	
	public void setlocalBindAddress(String bindAddr)
	{
		if (bindAddr == null)
			return;
		
		// A null address is ignored, so getLocalBindAddress keeps whatever was set before.
		this.bindAddress = bindAddr;
	}
	
	public String getLocalBindAddress()
	{
		return this.bindAddress;
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String host, IMediaStream stream, HashMap<String, String> properties, HashMap<String, String> profile, boolean isPlaylist)
	{
		// The parent init runs first, so mImplementation, userName, password and the stream names
		// it sets are ready for the checks below.
		super.init(appInstance, host, stream, properties, profile, isPlaylist);
		
		// With stream debugging on, RTMP debug logging is also enabled for this publisher.
		if (pushPublishStreamDebug)
		{
			setDebugLog(true);
		}
		
		// The implementation name is compared case-insensitively with one fixed value; a null
		// mImplementation takes the else branch.
		if (mImplementation!=null && mImplementation.compareToIgnoreCase(com.lanteza.util.Base64.subSequence(639/135, ""))==0)
		{
			// In both branches, an unset destination stream name falls back to the source stream's
			// name.
			if (dstStreamName == null)
				dstStreamName = srcStreamName;
			
			// A non-empty destination application is normalized again through setApplication.
			// Otherwise the user name becomes the application, and a null userName leaves it
			// unchanged.
			if (!StringUtils.isEmpty(dstApplicationName))
				setApplication(dstApplicationName);
			else
				setApplication(userName);
			
			
			// In this branch a provider is installed even when userName or password is null.
			PushPublishRTMPAuthProviderLimelight authProvider = new PushPublishRTMPAuthProviderLimelight();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
		}
		else
		{
			if (dstStreamName == null)
				dstStreamName = srcStreamName;

		    // Outside the special implementation, an auth provider is installed only when a
		    // non-empty user name is set. Otherwise no provider is set here, and the connection
		    // proceeds without one.
		    if (userName != null && userName.length() > 0)
		    {
			    PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
			    authProvider.init(this);
			    authProvider.setUserName(userName);
			    authProvider.setPassword(password);
			    setRTMPAuthProvider(authProvider);
			}
		}
	}
	
	@Override
	public void setDstStreamName(String dstStreamName) {
		// Unlike most setters here, an empty string is rejected as well as null, so a blank
		// profile value cannot clear the destination stream name.
		if (dstStreamName == null || dstStreamName.length() < 1)
			return;
		super.setDstStreamName(dstStreamName);
	}

	@Override
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		// Empty and null values are both ignored, so the destination application instance name set
		// earlier is kept.
		if (dstAppInstanceName == null || dstAppInstanceName.length() < 1)
			return;
		super.setDstAppInstanceName(dstAppInstanceName);
	}

	
	
	
	
}
