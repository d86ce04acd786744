package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field shown as an advanced setting (section + name). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLAdvSetting
{
	String sectionName() default "";

	String name() default "";

	String xpath() default "";

	boolean documented() default true;

	boolean hidden() default false;

	// There is one typed default member per field type. hasDefault is false unless it is set.
	boolean hasDefault() default false;

	boolean defaultBoolean() default false;

	int defaultInt() default 0;

	long defaultLong() default 0;

	String defaultString() default "";
}
