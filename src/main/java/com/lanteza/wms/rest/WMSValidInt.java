package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSValidInt
{
	// Both bounds default to the extremes of the int range.
	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;
}
