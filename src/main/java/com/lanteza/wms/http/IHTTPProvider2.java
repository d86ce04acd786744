package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	void init();
	boolean canHandle(String path);
	void setRequestFilters(String val);
	String getRequestFilters();
	String getAuthenticationMethod();
	void setAuthenticationMethod(String authenticationMethod);
}
