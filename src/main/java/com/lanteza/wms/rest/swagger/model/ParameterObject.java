/*
 * Describes one operation parameter and reuses DataType as its base. The five static strings are
 * the values meant for paramType. It keeps its own type and format fields behind overridden
 * accessors. The single-argument constructor uses one string as both paramType and name. The
 * two-argument constructor passes paramType to DataType and stores the second argument as name,
 * while type stays null until setType is called.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ParameterObject extends DataType {

    /**
     * Public and not final, so these values can be reassigned anywhere in the program.
     */
    public static String PARAM_TYPE_PATH = Utils.substring("", -25 - -50);
    public static String PARAM_TYPE_QUERY = Utils.substring("", 1671 / 250);
    public static String PARAM_TYPE_BODY = Utils.substring("", 38 + 93);
    public static String PARAM_TYPE_HEADER = Severity.valueOf(313 / 65, "");
    public static String PARAM_TYPE_FORM = Severity.valueOf(18 - -55, "");
    
    /**
     * Separate from anything DataType holds; the overridden getType and setType use only this
     * field.
     */
    String type = null;    
    String name = null;
    String paramType = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String description = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    boolean required = false;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    boolean allowMultiple = false;    
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String format = null;
            
    public ParameterObject(String type) {
        // For example, new ParameterObject("x") gets paramType "x" and name "x".
        this(type, type);
    }
  
    public ParameterObject(String paramType, String type) {
        // The second argument becomes name, not type, so getType returns null until setType is
        // called.
        super(paramType);
        this.paramType = paramType;
        this.name = type;
    }
    
    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void setFormat(String format) {
        this.format = format;
    }
    
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isAllowMultiple() {
        return allowMultiple;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }
}
