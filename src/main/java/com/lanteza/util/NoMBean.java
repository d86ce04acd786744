package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention so the marker can be found by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
