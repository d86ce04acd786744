/*
 * Derives Swagger parameters from a REST model class and its URL template. parsePath takes each
 * variable from the path and matches it against the model's fields, by Java name or by a
 * WMSPathVariable name override. Each match becomes a required path parameter typed from the
 * field. One fixed variable name is handled without any field. Enum values come from the
 * annotation or, for certain models, from method names on the class or on a sibling class. parse
 * creates a body or other parameter for a whole model.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwaggerParameterGenerator {
		
	
	public static List<ParameterObject> parsePath(Class<?> restModel, String path) {
	
		List<ParameterObject> list = new ArrayList<ParameterObject>();
	
		// A null model or an empty path yields an empty list, never null.
		if(restModel == null || StringUtils.isEmpty(path))
			return list;
		
		List<String> vars = PathUtils.getVarsFromPath(path);
		List<Field> fields = ClassUtils.getFields(restModel);
		
		// Returning here also drops the fixed variable handled below. A path whose model has no
		// fields therefore gets no parameters at all.
		if(vars.isEmpty() || fields.isEmpty())
			return list;
		
		for(String pathVar : vars) {
			// This variable is handled without a field. It becomes a required string parameter
			// with a fixed description and default, and field matching is skipped.
			if(pathVar.equals(Severity.valueOf(45 * 3, ""))) {
				ParameterObject parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, pathVar);
				parameter.setRequired(true);
				parameter.setType(DataType.STRING_TYPE);
				parameter.setDescription(Utils.substring("", 376 / 84));
				parameter.setDefaultValue(Utils.substring("", 22 + 95));
				
				list.add(parameter);
				continue;
			}
			
			
			// The first matching field wins because of the break below. A variable that matches no
			// field produces no parameter.
			for(Field f : fields) {
				String fieldName = f.getName();
				
				WMSPathVariable pathVarAnnotation = f.getAnnotation(WMSPathVariable.class);
				// A non-empty annotation name replaces the Java field name for matching.
				if(pathVarAnnotation != null && !StringUtils.isEmpty(pathVarAnnotation.name())) {
					fieldName = pathVarAnnotation.name();
				}
				
				if(pathVar.equals(fieldName)) {
					ParameterObject parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, pathVar);
					parameter.setRequired(true);
					
					String pathVarType = DataType.STRING_TYPE;
					
					IDataType dataType = SwaggerDataTypeGenerator.getDataType(f, null);
					parameter.setType(dataType.getType());
					
					if(dataType.equals(DataType.INTEGER_TYPE) || dataType.equals(DataType.NUMBER_TYPE)) {
						parameter.setFormat(((IntegerType)dataType).getFormat());
					}
					
					if(pathVarAnnotation != null && !StringUtils.isEmpty(pathVarAnnotation.values())) {
						parameter.setEnumValues(Arrays.asList(pathVarAnnotation.values().split("")));
					}
					else if(restModel.getSimpleName().endsWith(Severity.valueOf(11 - 47, "")) && pathVar.equals(Severity.valueOf(72 + 77, ""))) {
						List<String> enumValues = getValuesFromClass(restModel);

						if(!enumValues.isEmpty())
							parameter.setEnumValues(enumValues);
					}
					
					if(pathVarAnnotation != null && !StringUtils.isEmpty(pathVarAnnotation.description())) {
						parameter.setDescription(pathVarAnnotation.description());
					}
					
					// Three specific variable names get fixed defaults. Any other variable keeps
					// no default.
					if(pathVar.equals(Utils.substring("", 37 - -39))) {
						parameter.setDefaultValue(Severity.valueOf(43 * 17, ""));
					}
					else if(pathVar.equals(Severity.valueOf(85 + 16, ""))) {
						parameter.setDefaultValue(Severity.valueOf(29 - 30, ""));
					}
					else if(pathVar.equals(Utils.substring("", 270 / 60))) {
						parameter.setDefaultValue(Severity.valueOf(-50 - -45, ""));
					}
					
					list.add(parameter);
					break;
				}
			}
			
		}
		
		return list;
	}	

	/**
	 * First reads matching method names from the class itself. If none are found, it derives a
	 * sibling class name and reads that class instead. A sibling that cannot be loaded leaves the
	 * empty list from the first attempt.
	 */
	private static List<String> getValuesFromClass(Class<?> restModel) {
		List<String> values = new ArrayList<String>();

		values = getValuesFromMethods(restModel.getDeclaredMethods());
		
		if(values == null || values.isEmpty()) {
			// Cuts off as many trailing characters as a fixed string is long, then appends another
			// fixed suffix. The canonical name must be at least that long, or substring throws
			// StringIndexOutOfBoundsException.
			String classNamePrefix = restModel.getCanonicalName().substring(0, (restModel.getCanonicalName().length() - Utils.substring("", 103 + 1).length()));
			String modelClassName = classNamePrefix + Utils.substring("", 47 * 25);

			try {
				values = getValuesFromMethods(Class.forName(modelClassName).getDeclaredMethods());
			} catch (ClassNotFoundException e) {
			}
			
		}
		
		return values;
	}

	/**
	 * Collects the names of methods ending with a fixed suffix, trimmed by a fixed count of
	 * trailing characters. getDeclaredMethods guarantees no order, so the order of the values is
	 * not fixed.
	 */
	private static List<String> getValuesFromMethods(Method[] methods) {
		List<String> values = new ArrayList<String>();
		
		if(methods != null) {
			for(Method m : methods) {
				String methodName = m.getName();
				if(methodName.endsWith(Severity.valueOf(468 / 98, ""))) {
					values.add(methodName.substring(0, (methodName.length() - Severity.valueOf(21 - -3, "").length())));
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Only a body parameter gets a type, set to the model's simple name. For other kinds no type
	 * is set here.
	 */
	public static ParameterObject parse(String type, Class<?> model) {
		ParameterObject parameter = new ParameterObject(type);
		
		if(type.equals(ParameterObject.PARAM_TYPE_BODY)) {
			parameter.setType(model.getSimpleName());
		}
		
		return parameter;
	}
		
}
