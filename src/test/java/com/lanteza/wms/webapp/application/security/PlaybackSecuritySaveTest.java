package com.lanteza.wms.webapp.application.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;

/**
 * The playback security page's save: the REST API writes only the fields whose names are in the
 * config's saveFieldList (ConfigBase compares them with the field names). The write of these settings
 * stops on hidden strings (their property XPath parts), so this checks the list the save hands on.
 */
public class PlaybackSecuritySaveTest
{
	@Test
	public void namesEachSettingToSaveByItsFieldName()
	{
		ApplicationConfig appConfig = new ApplicationConfig();
		// The model writes its settings into this security config, which is read back below.
		appConfig.setSecurityConfig(new SecurityConfig());
		OutgoingSecurityModel formData = new OutgoingSecurityModel(appConfig, "_defaultVHost_", "live", "live", "securityplayback");
		formData.setUseTEAForRTMP(true);
		formData.commitUIFields();
		formData.setFieldsToSave();

		SecurityConfig security = appConfig.getSecurityConfig();
		assertTrue(security.isSecureTokenUseTEAForRTMPSecurity());
		// getDeclaredField sees only fields declared in SecurityConfig itself. Each listed name
		// must be one of those, not an inherited field.
		for (String name : security.getSaveFieldList())
		{
			try
			{
				SecurityConfig.class.getDeclaredField(name);
			}
			catch (NoSuchFieldException ex)
			{
				fail("no field " + name);
			}
		}
	}
}
