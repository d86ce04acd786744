package com.lanteza.wms.webapp.application.publishers;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;
import com.lanteza.wms.rest.vhosts.VHostConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;
import com.lanteza.wms.webapp.streamfiles.StreamFilesModel;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

/**
 * <p>
 * This class represents the MVC model for the applications/live/publishers page.  It is
 * used as a back end.
 * </p>
 * 
 */
public class PublishersModel extends ApplicationModelBase{

	
	/**
	 * Host, port, stream name and user make up the RTMP publish target for the encoder pages.
	 */
	private String hostServer;
	private String hostPort;
	private String streamName;
	private String publishUser;
	private List<String> publishUserOptions;
	private PublishersConfig publishers;
	private String publishersStreamFileName;
	/**
	 * encoderPass2 is the confirmation field; validation requires it to equal encoderPass.
	 */
	private String encoderPass;
	private String encoderPass2;
	private String cameraIpAddress;
	private String mpegTsUdpPort;
	private boolean streamCreateConnect = false;
	private boolean encoderHaveIP;
	private boolean encoderUseMpegTs;
	@Valid
	protected VHostConfig vhostConfig = new VHostConfig();



	/**
	 * <p>
	 * Default constructor
	 * </p>
	 * 
	 */
	public PublishersModel() {
	}

	/**
	 * <p>
	 * Used to get the publishers page for the given application
	 * </p>
	 * 
	 * @param vhost  the vhost name
	 * 
	 * @param appName  the application name
	 * 
	 * @param appType  the application type
	 * 
	 * @param section  the name of the html page
	 * 
	 */
	public PublishersModel(String vhost, String appName, String appType, String section) {
		super(vhost, appName, appType, section);
	}

	public String getHostServer() {
		return hostServer;
	}

	public void setHostServer(String hostServer) {
		this.hostServer = hostServer;
	}


	public String getHostPort() {
		return hostPort;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getPublishUser() {
		return publishUser;
	}

	public void setPublishUser(String publishUser) {
		this.publishUser = publishUser;
	}

	public List<String> getPublishUserOptions() {
		return publishUserOptions;
	}

	public void setPublishUserOptions(List<String> publishUsers) {
		this.publishUserOptions = publishUsers;
	}

	@Override
	/**
	 * <p>
	 * Reports warnings from the base model unless warnings are ignored.
	 * </p>
	 * @return true if we have warnings
	 */
	public boolean hasWarnings() {
		boolean retVal = false;
		// With ignoreWarnings set, base model warnings are never reported.
		if (!ignoreWarnings){
			retVal |= super.hasWarnings();
		}
		return retVal;
	}

	public boolean isEncoderHaveIP() {
		return encoderHaveIP;
	}

	public void setEncoderHaveIP(boolean encoderHaveIP) {
		this.encoderHaveIP = encoderHaveIP;
	}

	public boolean isEncoderUseMpegTs() {
		return encoderUseMpegTs;
	}

	public void setEncoderUseMpegTs(boolean encoderUseMpegTs) {
		this.encoderUseMpegTs = encoderUseMpegTs;
	}

	public String getPublishersStreamFileName() {
		return publishersStreamFileName;
	}

	public void setPublishersStreamFileName(String publishersStreamFileName) {
		this.publishersStreamFileName = publishersStreamFileName;
	}

	public String getCameraIpAddress() {
		return cameraIpAddress;
	}

	public void setCameraIpAddress(String cameraIpAddress) {
		this.cameraIpAddress = cameraIpAddress;
	}

	public String getMpegTsUdpPort() {
		return mpegTsUdpPort;
	}

	public void setMpegTsUdpPort(String mpegTsUdpPort) {
		this.mpegTsUdpPort = mpegTsUdpPort;
	}

	public String getEncoderPass() {
		return encoderPass;
	}

	public void setEncoderPass(String encoderPass) {
		this.encoderPass = encoderPass;
	}

	public String getEncoderPass2() {
		return encoderPass2;
	}

	public void setEncoderPass2(String encoderPass2) {
		this.encoderPass2 = encoderPass2;
	}

	public boolean isStreamCreateConnect() {
		return streamCreateConnect;
	}

	public void setStreamCreateConnect(boolean streamCreateConnect) {
		this.streamCreateConnect = streamCreateConnect;
	}

	/**
	 * <p>
	 * Validates form data. This is called prior to saving the data using the REST UI
	 * Service
	 * </p>
	 * 
	 * @param context  the constraint validator context
	 * 
	 * @return true or false
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context, boolean validState) {

		boolean retVal = validState; 
		loadOptions();

		// The JVC page checks stream file, camera and UDP fields; every other section checks the
		// RTMP target.
		if (section.contentEquals("publishers_jvc")) {
			//check stream file already exists
			StreamFilesModel streamFilesModel = new StreamFilesModel(vhost,uiAppName);
			streamFilesModel.loadRESTObjects();
			streamFilesModel.loadUIData();
			List<String> streamFiles = streamFilesModel.getStreamFiles();
			for (String temp: streamFiles)
			{
				// Names on the server carry the .stream suffix, so the typed name is compared with
				// it added.
				if (temp.equals(publishersStreamFileName+".stream"))
				{
					addErrorMessage(context, "publishersStreamFileName",
							"{common.StreamFileName.dup}");
					retVal = false;
				}
			}

			//is the encoder specifying an ip address?
			if (encoderHaveIP)
			{
				if (cameraIpAddress != null && !cameraIpAddress.isEmpty()) {
					String temp=isValidIP(cameraIpAddress);
					if (temp==null) {
						addErrorMessage(context, "cameraIpAddress",
								"{common.invalid.ip}");
						retVal = false;
					}
				}
				else {
					addErrorMessage(context, "cameraIpAddress",
							"{common.empty}");
					retVal = false;
				}

				// encoderPass is dereferenced here, so a null password from the form throws
				// instead of reporting an error.
				if (!encoderPass.equals(encoderPass2)) {
					addErrorMessage(context, "encoderPass",
							"{common.password.mismatched}");
					addErrorMessage(context, "encoderPass2",
							"{common.password.mismatched}");
					retVal = false;
				}
			}
			else
			{

				// Without an encoder IP the JVC feed arrives over UDP, so only the port is
				// checked.
				if (!isValidPort(mpegTsUdpPort)) {
					addErrorMessage(context, "mpegTsUdpPort",
							"{common.port.error}");
					retVal = false;
				}
			}

		}
		else {

			if (streamName != null && !streamName.isEmpty()) {
				if (!isValidStreamName(streamName)) {
					addErrorMessage(context, "streamName",
							"{common.invalidStreamName}");
					retVal = false;
				}
			}
			else {
				addErrorMessage(context, "streamName",
						"{common.empty}");
				retVal = false;
			}


			if (hostServer != null && !hostServer.isEmpty()) {
				String temp=isValidIP(hostServer);
				if (temp==null) {
					addErrorMessage(context, "hostServer",
							"{common.invalid.ip}");
					retVal = false;
				}
			}
			else {
				addErrorMessage(context, "hostServer",
						"{common.empty}");
				retVal = false;
			}

			if (hostPort==null || hostPort.isEmpty()) {
				addErrorMessage(context, "hostPort",
						"{common.empty}");
				retVal = false;
			}

			// This also runs when the port is empty, so an empty port can get both the empty and
			// the port error.
			if (!isValidPort(hostPort)) {
				addErrorMessage(context, "hostPort",
						"{common.port.error}");
				retVal = false;
			}
		}

		// The base validation always runs and can only clear retVal.
		retVal &= super.isValid(context,retVal);

		if (retVal){
			// Only a fully valid form sets action to jspAction; setUIData resets it to "false".
			action = "jspAction";
		}

		return retVal;
	}

	/**
	 * <p>
	 * Loads any options that must be present on the UI for user display
	 * </p>
	 */
	@Override
	public void loadOptions() {
	}

	@Override
	protected List <ConfigBase> getAllConfigBaseObjects(){
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(vhostConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects() {
		vhostConfig = VHostConfig.getObjectFromREST(vhost,getClientSecurity());
		publishers = PublishersConfig.getObjectFromREST(getClientSecurity());

		publishUserOptions = new ArrayList<String>();
		// publishers is dereferenced here, so a null from the REST call throws.
		for (PublisherConfig user : publishers.getPublishers())
		{
			publishUserOptions.add(user.getName());
		}
		// The trailing empty entry lets the form choose no publish user.
		publishUserOptions.add("");
		
		return true;
	}

	@Override
	public boolean loadUIData() {
		boolean retVal = super.loadUIData();
		
		retVal &= setUIData();

		return retVal;
	}
	

	/**
	 * <p>set UI Data.  Puts the loaded data into UI Controller objects to be seen by the user</p>
	 * @return Returns true if the operation was successful. False if otherwise.
	 */
	public boolean setUIData() {

		boolean retVal = false;
		action = "false";
		if (vhostConfig != null) {
			
			// The defaults come from the vhost test player address and port, with stream name
			// myStream.
			hostServer =  vhostConfig.getTestPlayerIPAddress();
			hostPort = vhostConfig.getTestPlayerPort();
			streamName = "myStream";

			if (publishUserOptions!=null && publishUserOptions.size()>0) {
			// The first option becomes the default user; when no publishers exist that is the
			// trailing empty entry.
			publishUser = publishUserOptions.get(0);
			}
			
			retVal = true;
		}

		return retVal;
	}
	
	
	
	@Override
	public boolean commitUIData() {

		if(! super.commitUIData())
		{
			return false;
		}
		
		loadOptions();
		return true;
	}

	@Override
	public void setFieldsToSave() {
	}

}
