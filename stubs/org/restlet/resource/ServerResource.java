// Stand-in for the Restlet framework (not served by Maven Central): only the members this project calls.
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * A resource created for one call on the server side: doInit(), then the method of the verb
 * (an @Get/@Post annotated method when there is one, else get(), put(entity), post(entity),
 * delete(), options()), then doRelease(). The returned representation becomes the response entity.
 */
public abstract class ServerResource extends Resource
{
	public ServerResource()
	{
	}

	public Representation handle()
	{
		Representation result = null;
		try
		{
			doInit();
			if (getResponse().getStatus().isSuccess())
			{
				result = dispatch();
				if (result != null)
					getResponse().setEntity(result);
				else if (getResponse().getStatus() == Status.SUCCESS_OK)
					getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
			}
		}
		catch (ResourceException e)
		{
			getResponse().setStatus(e.getStatus() == null ? Status.SERVER_ERROR_INTERNAL : e.getStatus(), e.getMessage());
		}
		catch (RuntimeException e)
		{
			org.apache.log4j.Logger.getLogger(ServerResource.class).error("Error in " + getClass().getName(), e);
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
		}
		finally
		{
			try
			{
				doRelease();
			}
			catch (RuntimeException e)
			{
				org.apache.log4j.Logger.getLogger(ServerResource.class).warn("Error releasing " + getClass().getName(), e);
			}
		}
		return result;
	}

	private Representation dispatch()
	{
		org.restlet.data.Method method = getMethod();
		Representation entity = getRequest().getEntity();
		if (org.restlet.data.Method.GET.equals(method) || org.restlet.data.Method.HEAD.equals(method))
		{
			Method annotated = findAnnotated(Get.class);
			return annotated != null ? invoke(annotated, entity) : get();
		}
		if (org.restlet.data.Method.POST.equals(method))
		{
			Method annotated = findAnnotated(Post.class);
			return annotated != null ? invoke(annotated, entity) : post(entity);
		}
		if (org.restlet.data.Method.PUT.equals(method))
		{
			Method annotated = findAnnotated(Put.class);
			return annotated != null ? invoke(annotated, entity) : put(entity);
		}
		if (org.restlet.data.Method.DELETE.equals(method))
		{
			Method annotated = findAnnotated(Delete.class);
			return annotated != null ? invoke(annotated, entity) : delete();
		}
		if (org.restlet.data.Method.OPTIONS.equals(method))
			return options();
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	private Method findAnnotated(Class<? extends Annotation> annotation)
	{
		// The annotation value is ignored and the first annotated method found is taken, unlike
		// Restlet, which uses the value to choose among methods by media type.
		for (Class<?> c = getClass(); c != null && c != ServerResource.class; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(annotation) && m.getParameterCount() <= 1)
					return m;
		return null;
	}

	private Representation invoke(Method method, Representation entity)
	{
		try
		{
			method.setAccessible(true);
			Object result = method.getParameterCount() == 0 ? method.invoke(this) : method.invoke(this, entity);
			if (result == null || result instanceof Representation)
				return (Representation)result;
			if (result instanceof CharSequence)
				return new StringRepresentation((CharSequence)result);
			return new JacksonRepresentation<Object>(result);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
		}
	}

	public Representation get()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation put(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation post(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation delete()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation options()
	{
		setStatus(Status.SUCCESS_OK);
		return null;
	}
}
