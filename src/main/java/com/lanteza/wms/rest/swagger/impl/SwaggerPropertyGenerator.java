/*
 * Converts a field's generic type into a Swagger property. It resolves the type through
 * SwaggerDataTypeGenerator and copies each attribute of the result onto a new PropertyObject. It
 * returns null when no data type is resolved, for example a parameterized non-List type.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

public class SwaggerPropertyGenerator {
	
	public static PropertyObject getProperty(Field field, String defaultValue) {
		PropertyObject property = null;
	
		// The default value reaches the data type here, so the property receives it through the
		// copied attributes.
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field.getGenericType(), defaultValue);
		
		if(dataType != null) {
			property = new PropertyObject();
			
			property.getRefClass(dataType.getRefClass());
			property.setType(dataType.getType());
			property.setRef(dataType.getRef());
			property.setFormat(dataType.getFormat());
			property.setEnumValues(dataType.getEnumValues());
			property.setMinimum(dataType.getMinimum());
			property.setMaximum(dataType.getMaximum());
			property.setItems(dataType.getItems());
			property.setUniqueItems(dataType.isUniqueItems());
			
		}
		
		return property;
	}
	
}
