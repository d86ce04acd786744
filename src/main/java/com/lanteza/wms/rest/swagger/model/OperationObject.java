/*
 * Describes one operation of an API for Swagger output. Each new operation starts with a fresh
 * response list that holds the shared MESSAGE_200, 400, 402, 404 and 415 instances; 201 and 409
 * are defined but are added only when a caller asks. The static message fields are public and not
 * final, so every operation's default list refers to the same objects, and reassigning a field
 * affects only operations built afterwards.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.submodels.ResponseMessageObject;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class OperationObject {
    
    /**
     * Built once at class load and shared by every operation that lists it.
     */
    public static ResponseMessageObject MESSAGE_200 = new ResponseMessageObject(200, Utils.substring("", 19 * 39));
    public static ResponseMessageObject MESSAGE_201 = new ResponseMessageObject(201, Severity.valueOf(304 / 99, ""));
    public static ResponseMessageObject MESSAGE_400 = new ResponseMessageObject(400, Utils.substring("", 45 * 7));
    public static ResponseMessageObject MESSAGE_402 = new ResponseMessageObject(402, Severity.valueOf(1075 / 187, ""));
    public static ResponseMessageObject MESSAGE_404 = new ResponseMessageObject(404, Severity.valueOf(-52 - -44, ""));
    public static ResponseMessageObject MESSAGE_409 = new ResponseMessageObject(409, Severity.valueOf(56 + 94, ""));
    public static ResponseMessageObject MESSAGE_415 = new ResponseMessageObject(415, Severity.valueOf(316 / 46, ""));
    
    /**
     * Default type, kept until setType is called.
     */
    private String type = Severity.valueOf(94 - 26, "");
    private String method = null;
    private String nickname = null;
    /**
     * Non-null from the start, so addParameter needs no null check.
     */
    private List<ParameterObject> parameters = new ArrayList<ParameterObject>();

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String summary = null;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String notes = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private List<ResponseMessageObject> responseMessages = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String[] produces = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private String[] consumes = null;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private boolean deprecated = false;
    
    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    private List<AuthorizationObject> authorizations = null;

    public OperationObject(String method, String nickname) {
        this.method = method;
        this.nickname = nickname;
        // Runs last, after method and nickname are stored.
        addDefaultResponseMessages();
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
    
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }    
  
    public void addParameter(ParameterObject parameter) {
        parameters.add(parameter);
    }  
    
    public List<ResponseMessageObject> getResponseMessages() {
        return responseMessages;
    }

    public void setResponseMessages(List<ResponseMessageObject> responseMessages) {
        // Replaces the defaults entirely; a null argument removes responseMessages from the
        // output.
        this.responseMessages = responseMessages;
    }

    public void addResponseMessage(ResponseMessageObject responseMessage) {
        // A null list is recreated before adding; no duplicate check is made, so adding
        // MESSAGE_200 again lists it twice.
        if(responseMessages == null) {
            responseMessages = new ArrayList<ResponseMessageObject>();
        }
        responseMessages.add(responseMessage);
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

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
    
    public List<ParameterObject> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterObject> parameters) {
        this.parameters = parameters;
    }

    public List<AuthorizationObject> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(List<AuthorizationObject> authorizations) {
        this.authorizations = authorizations;
    }
    
    private final void addDefaultResponseMessages() {
        // Builds a new list instead of appending, so any earlier list is discarded.
        responseMessages = new ArrayList<ResponseMessageObject>();
        responseMessages.add(MESSAGE_200);
        responseMessages.add(MESSAGE_400);
        responseMessages.add(MESSAGE_402);
        responseMessages.add(MESSAGE_404);
        responseMessages.add(MESSAGE_415);
    }
}
