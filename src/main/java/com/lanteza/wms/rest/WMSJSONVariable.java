package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field carried in the JSON/XML body only (not stored in a settings file). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSJSONVariable
{
	String name() default "";

	// Annotation members cannot be null, so this flag tells whether defaultBoolean or defaultInt
	// apply; false and 0 alone cannot.
	boolean hasDefault() default false;

	boolean defaultBoolean() default false;

	int defaultInt() default 0;
}
