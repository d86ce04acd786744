/*
 * Runtime-retained annotation for fields and types. It carries one general text plus one text per
 * HTTP verb, each empty by default so any subset can be given.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface WMSDescription
{
	String text() default "";
	
	String get() default "";
	
	String put() default "";
	
	String post() default "";
	
	String patch() default "";
	
	String delete() default "";
	
}
