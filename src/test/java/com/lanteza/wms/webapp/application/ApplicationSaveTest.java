package com.lanteza.wms.webapp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.restlet.Component;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;

/**
 * An application's setting saved through the manager's save step against this test's REST API: the
 * config travels as a PUT to its restURI with the setting and the fields to save.
 * The manager's own REST reads stop earlier (the configs' URL parts are hidden strings), so the model
 * starts from the config as such a read would have handed it over.
 */
public class ApplicationSaveTest
{
	@Test
	public void savesTheDescriptionAsAPutOfTheApplicationConfig() throws Exception
	{
		final AtomicReference<Request> put = new AtomicReference<Request>();
		final AtomicReference<String> body = new AtomicReference<String>();
		Component component = new Component();
		// Port 0 lets the system choose a free port. getActualPort reads it once the component has
		// started.
		org.restlet.Server server = component.getServers().add(Protocol.HTTP, 0);
		server.setAddress("127.0.0.1");
		// This path must equal the path of the restURI set on the config below, or the PUT finds
		// no handler.
		component.getDefaultHost().attach("/v2/servers/_defaultServer_/vhosts/_defaultVHost_/applications/live", new Restlet()
		{
			@Override
			public void handle(Request request, Response response)
			{
				try
				{
					// The request and its body are kept for the checks after saveForm returns.
					put.set(request);
					body.set(request.getEntity().getText());
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
				// Every call is answered with 200 and a success body.
				response.setEntity(new StringRepresentation("{\"success\":true}", MediaType.APPLICATION_JSON));
				response.setStatus(Status.SUCCESS_OK);
			}
		});
		component.start();
		try
		{
			ApplicationConfig appConfig = new ApplicationConfig();
			appConfig.setRestURI("http://127.0.0.1:" + server.getActualPort() + "/v2/servers/_defaultServer_/vhosts/_defaultVHost_/applications/live");
			ApplicationModel formData = new ApplicationModel(appConfig, "_defaultVHost_", "live", "live", "main");
			formData.setDescription("camera one");
			// The UI fields are committed into the config first. Then setFieldsToSave names the
			// fields the PUT carries.
			formData.commitUIFields();
			formData.setFieldsToSave();

			LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
			// The validator builds its underlying validator only in afterPropertiesSet, so this
			// call must come before saveForm.
			validator.afterPropertiesSet();
			ApplicationHelper.saveForm("_defaultVHost_", "live", "main", formData, "live", new BeanPropertyBindingResult(formData, "formData"), new ModelMap(), validator);

			assertEquals(Method.PUT, put.get().getMethod());
			JsonNode sent = new ObjectMapper().readTree(body.get());
			assertEquals("camera one", sent.get("description").getTextValue());
			// The REST side writes only the fields named in saveFieldList, so description has to
			// be listed there.
			assertTrue(body.get(), sent.get("saveFieldList").toString().contains("\"description\""));
		}
		finally
		{
			component.stop();
		}
	}

	// No REST API answers here, so loading the section fails with a status other than 404.
	@Test
	public void answersAFailedSectionLoadWithTheErrorResponse()
	{
		assertEquals("WMSResponse", ApplicationHelper.showAppEdit("_defaultVHost_", "live", "live", "main", new ModelMap(), "edit"));
	}
}
