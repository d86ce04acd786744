/*
 * Holds one Swagger API declaration that Jackson serializes as the body of a declaration response.
 * swaggerVersion, basePath and apis have no inclusion annotation. The annotated fields are marked
 * NON_NULL so that they are left out while null. models starts null and is created by the first
 * addModel. authorizations starts as an empty map, so it is written as an empty object unless set
 * to null.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class APIDeclaration {
    
    private String swaggerVersion = null;
    private String basePath = null;
    
    /**
     * Starts as an empty list so addApi works right away; setApis replaces the list instance.
     */
    private List<APIObject> apis = new ArrayList<APIObject>();
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String apiVersion = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String resourcePath = null;

    /**
     * Stays null, and is left out of the JSON, until addModel or setModels provides a map.
     */
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private Map<String, ModelsObject> models = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String[] produces = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String[] consumes = null;

    /**
     * Non-null from the start, so the NON_NULL setting does not drop it.
     */
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private Map<String, AuthorizationObject> authorizations = new HashMap<String, AuthorizationObject>();
    
    /**
     * Only these two values are required; every other field keeps its default.
     */
    public APIDeclaration(String swaggerVersion, String basePath) {
        this.swaggerVersion = swaggerVersion;
        this.basePath = basePath;
    }
    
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
    
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
    
    public List<APIObject> getApis() {
        return apis;
    }

    public void setApis(ArrayList<APIObject> apis) {
        // Takes an ArrayList although the getter returns List; passing null makes a later addApi
        // throw NullPointerException.
        this.apis = apis;
    }
    
    public void addApi(APIObject api) {
        // Appends to whichever list is current, including one supplied by setApis.
        this.apis.add(api);
    }

    public Map<String, ModelsObject> getModels() {
        return models;
    }

    public void setModels(Map<String, ModelsObject> models) {
        this.models = models;
    }
    
    /**
     * Creates the map on first use. A repeated key replaces the earlier model, and HashMap
     * iteration gives no fixed order of models.
     */
    public void addModel(String key, ModelsObject model) {
        if(this.models == null) {
            this.models = new HashMap<String, ModelsObject>();
        }
        this.models.put(key, model);
    }

    public String[] getProduces() {
        return produces;
    }

    public void setProduces(String[] produces) {
        this.produces = produces;
    }

    public String[] getConsumes() {
        return consumes;
    }

    public void setConsumes(String[] consumes) {
        this.consumes = consumes;
    }

    public Map<String, AuthorizationObject> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(Map<String, AuthorizationObject> authorizations) {
        this.authorizations = authorizations;
    }

}
