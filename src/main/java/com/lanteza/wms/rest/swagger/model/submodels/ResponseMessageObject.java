package com.lanteza.wms.rest.swagger.model.submodels;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * HTTP status code and message object 
 *
 */
public class ResponseMessageObject {
	
	/**
	 * <p>code</p>
	 * <ul>
	 * 	<li>The HTTP status code</li>
	 * </ul>
	 */
	private int code = 200;
	
	/**
	 * <p>message</p>
	 * <ul>
	 * 	<li>The HTTP response message</li>
	 * </ul>
	 */
	private String message = null;
	
	/**
	 * <p>responseModel</p>
	 * <ul>
	 * 	<li>Response model, left out of the output when null</li>
	 * </ul>
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String responseModel = null;
	
	/**
	 * Code and message are required here; responseModel is optional and only written when set.
	 */
	public ResponseMessageObject(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResponseModel() {
		return responseModel;
	}

	public void setResponseModel(String responseModel) {
		this.responseModel = responseModel;
	}

}
