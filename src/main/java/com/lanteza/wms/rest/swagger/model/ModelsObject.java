/*
 * Describes one model for an APIDeclaration's models map. properties maps property names to their
 * data types, and required lists the names that must be present. The fields have no access
 * modifier, so other classes in this package can read and change them directly.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ModelsObject {
    String id = null;
    /**
     * HashMap keyed by property name, so addProperty with an existing name replaces its data type,
     * and property order is not fixed.
     */
    Map<String, IDataType> properties = new HashMap<String, IDataType>();
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String description = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    List<String> required = new ArrayList<String>();
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    List<String> subTypes = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String discriminator = null;
    
    public ModelsObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public Map<String, IDataType> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, IDataType> properties) {
        this.properties = properties;
    }

    public void addProperty(String key, IDataType dataType) {
        this.properties.put(key, dataType);
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }    
    
    public List<String> getRequired() {
        return required;
    }

    public void setRequired(List<String> required) {
        this.required = required;
    }
    
    public void addRequired(String key) {
        // No duplicate check is made, so adding a name twice lists it twice.
        this.required.add(key);
    }

    public List<String> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(List<String> subTypes) {
        this.subTypes = subTypes;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }
}
