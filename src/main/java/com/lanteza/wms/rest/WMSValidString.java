package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSValidString
{
	// Both length bounds default to -1, which is below any real length.
	int min() default -1;

	int max() default -1;

	String regexp() default "";
}
