/*
 * Holds one entry of a ResourceListing: a path that is always written and a description that is
 * left out while null.
 */
package com.lanteza.wms.rest.swagger.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ResourceObject {

    String path = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String description = null;
    
    /**
     * buildResourceListing receives these objects from SwaggerResourceGenerator.scan rather than
     * building them itself.
     */
    public ResourceObject(String path, String description) {
        this.path = path;
        this.description = description;
    }
    
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
