/*
 * Collects the declared fields of a class and its superclasses, ancestors first. Getting them
 * through getDeclaredFields takes in private and static fields too. The walk stops after the first
 * superclass whose simple name equals one of two runtime-built strings; otherwise it continues up
 * to Object.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassUtils {

	public static List<Field> getFields(Class<?> sourceClass) {
		Class<?> currentClass = sourceClass;
		List<Field> fields = new LinkedList<Field>();
		fields.addAll(Arrays.asList(currentClass.getDeclaredFields()));

		Class<?> superClass = currentClass.getSuperclass();
		while (superClass != null) {
			// Inserting at index 0 puts each ancestor's fields ahead; for C extends B extends A
			// the order is A, then B, then C.
			fields.addAll(0, Arrays.asList(superClass.getDeclaredFields()));
			// The matching superclass's own fields are already in the list before the loop breaks.
			if (superClass.getSimpleName().equals(Severity.valueOf(1, "BmmblaEizo"))
					|| superClass.getSimpleName().equals(Utils.substring("Rwa\u007fxv[{hy",19)))
				break;

			superClass = superClass.getSuperclass();
		}
		
		return fields;
	}

}
