/*
 * Plain bean for the info block of a ResourceListing. The constructor sets title and description,
 * which have no inclusion annotation. The other four fields are marked NON_NULL and are left out
 * of the JSON until set.
 */
package com.lanteza.wms.rest.swagger.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class InfoObject {

    private String title = null;
    private String description = null;
    
    /**
     * These four optional fields stay null, and out of the output, unless their setters are
     * called.
     */
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String termsOfServiceUrl = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String contact = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String license = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String licenseUrl = null;
    
    /**
     * Title and description are the only values a caller must supply.
     */
    public InfoObject(String title, String description) {
        this.title = title;
        this.description = description;
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getTermsOfServiceUrl() {
        return termsOfServiceUrl;
    }

    public void setTermsOfServiceUrl(String termsOfServiceUrl) {
        this.termsOfServiceUrl = termsOfServiceUrl;
    }
    
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
    
    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
    
    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

}
