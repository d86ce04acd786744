package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

//CHECKSTYLE:OFF
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHostAdv")
@WMSDescription(text = "Server VHost, Advanced settings", get = "Retrieves the specified advanced VHost configuration", put = "Updates the specified advanced VHost configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv {

	public VHostConfigAdv() {
		super();
	}

	public VHostConfigAdv(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.valueOf(93 - 75, "d{{fbYyt\u007f"), vhostName);
		initUrl();
	}

	@Override
	protected void subConstructor(boolean restricted) {
		super.subConstructor(restricted);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.substring("\"\\`\u007fe=E\\zec", 60 - 15));
	}

	@XStreamOmitField
	protected String vhostName;

	public int getApplicationTimeout()  {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	public int getPingTimeout()  {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;

	public int getValidationFrequency()  {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency;

	public int getMaximumPendingWriteBytes()  {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes;

	public int getMaximumSetBufferTime()  {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;

	public int getIdleFrequency()  {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	protected int idleFrequency;

	public int getReceiveBufferSize()  {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	public int getReadBufferSize()  {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	public int getSendBufferSize()  {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	public boolean isKeepAlive()  {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	public int getTrafficClass()  {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = true, defaultInt = 1234567890)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;

	public boolean isOobInline()  {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;

	public int getSoLingerTime()  {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;

	public boolean isTcpNoDelay()  {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;

	public int getAcceptorBackLog()  {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove=true)
	protected int acceptorBackLog;

	public int getKeepAliveTimeout()  {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout", hasDefault = true, defaultInt = 30000)
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;

	public boolean isReuseAddress_in()  {
		return reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in) {
		this.reuseAddress_in = reuseAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "reuseAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	protected boolean reuseAddress_in;

	public int getReceiveBufferSize_in()  {
		return receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in) {
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "receiveBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	protected int receiveBufferSize_in;

	public int getSendBufferSize_in()  {
		return sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in) {
		this.sendBufferSize_in = sendBufferSize_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "sendBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	protected int sendBufferSize_in;

	public boolean isMulticastBindToAddress_in()  {
		return multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in) {
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastBindToAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_in;

	public int getMulticastInterfaceAddress_in()  {
		return multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastInterfaceAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_in;

	public int getTrafficClass_in()  {
		return trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in) {
		this.trafficClass_in = trafficClass_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "trafficClass_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove=true)
	protected int trafficClass_in;

	public int isMulticastTimeout_in()  {
		return multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in) {
		this.multicastTimeout_in = multicastTimeout_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastTimeout_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	protected int multicastTimeout_in;

	public int getDatagramMaximumPacketSize_in()  {
		return datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "datagramMaximumPacketSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_in;

	public boolean isReuseAddress_out()  {
		return reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out) {
		this.reuseAddress_out = reuseAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "reuseAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	protected boolean reuseAddress_out;

	public int getReceiveBufferSize_out()  {
		return receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out) {
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "receiveBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	protected int receiveBufferSize_out;

	public int getSendBufferSize_out()  {
		return sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out) {
		this.sendBufferSize_out = sendBufferSize_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "sendBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	protected int sendBufferSize_out;

	public boolean isMulticastBindToAddress_out()  {
		return multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out) {
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastBindToAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_out;

	public int getMulticastInterfaceAddress_out()  {
		return multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastInterfaceAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_out;

	public int getTrafficClass_out()  {
		return trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out) {
		this.trafficClass_out = trafficClass_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "trafficClass_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove=true)
	protected int trafficClass_out;

	public int isMulticastTimeout_out()  {
		return multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out) {
		this.multicastTimeout_out = multicastTimeout_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastTimeout_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	protected int multicastTimeout_out;

	public int getDatagramMaximumPacketSize_out()  {
		return datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_out;

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.valueOf(12 + 56, "2-)4<\u0007+&)"));
	}

	@Override
	public String getFilename() {
		String vhostDirString = VHostsConfig.getVHostDir(getStringVariable(Severity.valueOf(47 + 51, "4++62\t)$/")));
		return vhostDirString + Utils.substring(",gjha'", 0x70 - 0x4d) + getXMLFilename();
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	public static VHostConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(getUrl(Severity.valueOf(39 * 53, "e|zecVxw~"), vhostName, VHostConfigAdv.class), VHostConfigAdv.class, clientSecurity);
	}

	public static VHostConfigAdv getObjectFromREST(String vhostName, String query, WMSClientSecurity clientSecurity) {
		String url = getUrl(Severity.valueOf(31 * 5, "mtrmkN`of"), vhostName, VHostConfigAdv.class);
		if (query != null && !query.isEmpty()) {
			url += "?" + query;
		}
		return (VHostConfigAdv) VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, clientSecurity);
	}
}
