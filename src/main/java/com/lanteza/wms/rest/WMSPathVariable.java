package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A {variable} of a resource's REST location, for the documentation. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
public @interface WMSPathVariable
{
	// Name of the {variable} as written in the REST location; usable on fields, methods and
	// parameters.
	String name() default "";

	String description() default "";

	/** allowed values, comma separated */
	String values() default "";
}
