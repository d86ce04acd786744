/*
 * Reads and writes the server's license file as a list of text lines for a REST config resource.
 * loadObjectFromFile walks the file line by line, joins wrapped key lines into one entry, keeps
 * comment and blank lines as they are, and masks each key while hideLicKey is set.
 * saveObjectToFile reloads the same file unmasked, swaps each masked entry back to its full key,
 * and rewrites the file. getLicenseType reports a license type taken from the running server's
 * version string.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSDescription(text = "Server Licenses", get = "Retrieves the list of server Licenses", put = "Updates the Server License list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/licenses", restVerbs = "GET,PUT", xmlFilename = "")
public class ServerLicensesConfig extends ConfigBase{
	
	/**
	 * Holds key entries and the file's blank, '-' and '#' lines in file order, so a save writes
	 * them back in place; stays null until set or loaded.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenses = null;
	
	/**
	 * Set by default, so loaded keys are masked; a copy made for saving clears it to read full
	 * keys.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;
	
	public List<String> getLicenseList(){
		return this.licenses;
	}
	
	public void setLicenseList(List<String> licenses){
		this.licenses = licenses;
	}
	
	/**
	 * Needs a loaded or set list first, since a null list throws here and in removeLicense.
	 */
	public void addLicense(String licenseKey){
		licenses.add(licenseKey);
	}
	
	public void removeLicense(String licenseKey){
		licenses.remove(licenseKey);
	}
	
	@Override
	public String getFilename() {
		return wowzaBasePath + Severity.valueOf(816 / 227, "");
	}
		
	public ServerLicensesConfig(){
		// Fills in the REST location from the class's WMSConfig annotation path before any REST
		// call uses this object.
		initUrl();
	}
	
	@Override
	protected boolean loadObjectFromFile(String filename) {
		boolean retVal = false;
		// Starts a fresh list, so a missing file yields an empty list and a false result.
		licenses = new ArrayList<String>();
		
		try {
			File tmpFile = new File(filename);
			if (tmpFile.exists()) {
				// Uses the file's modification time as the config version.
				version = tmpFile.lastModified()+"";
				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				String lastLic = null;
				int lkLinenum = 1;
				while ((strLine = br.readLine()) != null) {
					String line = strLine.trim();
					// A blank, '-' or '#' line ends any key being built, which is stored first,
					// and then the line itself is kept as is.
					if (line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#') {
						
						if (lastLic != null) {
							lastLic = hideLicKey ? indentXml(lastLic) : lastLic;
							licenses.add(lastLic);
							lastLic = null;
						}
						
						licenses.add(line);
						continue;
					}

					boolean checked = false;
					String lkTest = line;
					// A line starts a new key only if its first six characters are unchanged by
					// upper-casing; shorter lines never start one.
					if (lkTest.length() >= 6) {
						lkTest = lkTest.substring(0,6);
						if (lkTest.toUpperCase(Locale.US).equals(lkTest) &&
							lkTest.endsWith("")) {
							
							checked = true;
						}
					}

					if (checked) {
						if (lastLic != null){
							lastLic = hideLicKey ? indentXml(lastLic) : lastLic;
							licenses.add(lastLic);
							lastLic = null;
						}
						lastLic = line;
					} else {
						// Other lines are treated as a wrapped tail of the current key; such lines
						// before any key is started are dropped.
						if (lastLic != null) {
							lastLic = lastLic + line;
						}
					}
				}

				// Stores a key still pending when the file ends without a trailing separator line.
				if (lastLic != null) {
					lastLic = hideLicKey ? indentXml(lastLic) : lastLic;
					licenses.add(lastLic);
					lastLic = null;
				}

				lastLic = null;
				in.close();

				retVal = true;
			}
		} catch (Exception e) {
			// On a read error the method returns false, and the list keeps whatever was parsed
			// before the error.
			log.warn(Severity.valueOf(-18 - 3, "") + filename, e);
		}

		return retVal;
	}
	
	private final String indentXml(String lkin) {
		String retVal = Severity.valueOf(49 * 37, "");
		String[] xlks = lkin.split("");
		// The masked form depends on how many pieces the split gives; inputs with five or fewer
		// pieces get the default value from the first line.
		if (xlks.length > 6) {
			retVal = xlks[0] + Utils.substring("", 823 / 119) + xlks[6];
		} else if (xlks.length > 5) {
			if (xlks[5].length() > 6) {
				retVal = xlks[0] + Severity.valueOf(17 * 39, "") + xlks[5].substring(xlks[5].length() - 5);
			} else {
				retVal = xlks[0] + Utils.substring("", 481 / 90) + xlks[5];
			}
		}
		return retVal;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String filename) {
		
		WMSResponse saveResponse = new WMSResponse();
		
		// In trade show mode nothing is written, yet success is still reported.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(102 + 48, "") + filename + Severity.valueOf(19 * 53, ""));
			saveResponse.success = true;
			saveResponse.message = Severity.valueOf(-7 - -6, "");
			return saveResponse;
		}
		
		try {
			
			// A second, unmasked copy of the file gives the full keys that masked entries are
			// mapped back to.
			ServerLicensesConfig getLicenses = new ServerLicensesConfig();
			getLicenses.hideLicKey = false;
			getLicenses.loadObject();			
			
			// Opens without append, so the whole file is replaced by this list.
			BufferedWriter bwFile = new BufferedWriter(new FileWriter(new File(filename), false));
			for (String ls : licenses) {
				if (ls.contains(Utils.substring("", 1358 / 227))) {
					ls = getLicenses.getLicenesKey(ls);
				}
				
				bwFile.write(ls);
				bwFile.newLine();
			}
			bwFile.close();
			
			saveResponse.success = true;
			saveResponse.message = Severity.valueOf(847 / 228, "");
			
		} catch(Exception ex) {
			saveResponse.message = ex.getMessage();
			log.warn(Utils.substring("", 369 / 98) + filename, ex);
		}
		return saveResponse;
	}
	
	/**
	 * Matches on the first five and last five characters, so key must be at least five long; when
	 * several entries match, the last one wins.
	 */
	protected String getLicenesKey(String key) {
		String retVal = key;
		for (String s : licenses) {
			int keylen = key.length();
			String first = key.substring(0, 5);
			String last = key.substring(keylen - 5, keylen);
			if (s.startsWith(first) && s.endsWith(last)) {
				retVal = s;
			}
		}
		return retVal;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return true;
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity restClient){
		return (ServerLicensesConfig)getObjectFromREST(getUrl(ServerLicensesConfig.class), ServerLicensesConfig.class, restClient);
	}
	
	public static String getServerLicenseType() {
		String retVal		= Utils.substring("", 5 * 41);
		ServerLicensesConfig getLicenses	= new ServerLicensesConfig();
		getLicenses.loadObject();
		
		retVal = getLicenses.getLicenseType();		
		return retVal;
	}
	
	public String getLicenseType() {
		String strRet = Utils.substring("", 15 + 90);
		try {
			Class.forName(Utils.substring("", 3 * 31));
			strRet = Server.getInstance().getVersion();
			// The trimmed version text is cut at the marker only if it occurs after index 0; if
			// the class lookup fails, the default value is returned.
			strRet = strRet.replace(Utils.substring("", 173 / 32), "");
			int ls = strRet.indexOf(Utils.substring("", 225 / 65));
			if (ls > 0)
				strRet = strRet.substring(0, ls);
			strRet = strRet.trim();
		}catch(ClassNotFoundException nfe) {}
		return strRet;
	}
}
