package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A list field read from repeated XML elements: xpath of the items, xpath and name of their key. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLList
{
	// All members default to the empty string. keyName names the key read at keyxpath within each
	// item.
	String xpath() default "";

	String keyxpath() default "";

	String keyName() default "";
}
