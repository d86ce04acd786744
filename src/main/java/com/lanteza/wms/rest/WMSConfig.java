package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A REST config resource: where it is served, the verbs it answers and the settings file it reads and writes. */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface WMSConfig
{
	// Through @Inherited, a subclass of an annotated class reports this location, verbs and file
	// unless it declares its own.
	String restLocation() default "";

	/** comma separated verbs, e.g. "GET,PUT" */
	String restVerbs() default "";

	// Empty by default.
	String xmlFilename() default "";
}
