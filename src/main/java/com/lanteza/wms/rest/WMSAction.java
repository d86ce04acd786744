package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A REST action resource: called as {@code <action>Action(String)}. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface WMSAction
{
	// WMSAction has no @Inherited, so a subclass of an annotated type does not carry it.
	String restLocation() default "";

	/** comma separated verbs, e.g. "PUT" */
	String restVerbs() default "";
}
