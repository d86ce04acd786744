/*
 * Holds the top-level listing that handle returns for the documentation root. The apis list holds
 * one ResourceObject per documented API. buildResourceListing overwrites both version defaults and
 * replaces apis with its own list. authorizations holds a single AuthorizationObject, unlike the
 * map in APIDeclaration. info and authorizations stay null, and out of the output, unless set.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ResourceListing {
    
    /**
     * Default value that holds only until setSwaggerVersion is called.
     */
    String swaggerVersion = Utils.substring("?!\"", 25 + 21);
    /**
     * Starts empty so addApi works without setApis.
     */
    List<ResourceObject> apis = new ArrayList<ResourceObject>();
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    String apiVersion = Severity.valueOf(34 - 28, "7)8':");

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    InfoObject info = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    AuthorizationObject authorizations = null;
    
    public String getSwaggerVersion() {
        return swaggerVersion;
    }

    public void setSwaggerVersion(String swaggerVersion) {
        this.swaggerVersion = swaggerVersion;
    }
    
    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
    
    public InfoObject getInfo() {
        return info;
    }

    public void setInfo(InfoObject info) {
        this.info = info;
    }

    public AuthorizationObject getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(AuthorizationObject authorizations) {
        this.authorizations = authorizations;
    }
    
    public List<ResourceObject> getApis() {
        return apis;
    }

    public void setApis(List<ResourceObject> apis) {
        // Replaces the list; a null argument makes a later addApi throw NullPointerException.
        this.apis = apis;
    }
    
    public void addApi(ResourceObject api) {
        this.apis.add(api);
    }
}
