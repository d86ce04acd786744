package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field stored as a Property (name) under the Properties of the element at root. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLProperty
{
	String root() default "";

	String name() default "";

	// defaultValue is a string whatever the type of the field. It is empty unless set.
	String defaultValue() default "";
}
