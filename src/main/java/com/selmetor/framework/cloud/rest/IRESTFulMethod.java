/*
 * Contract for one REST call run as a Callable whose Integer result is the HTTP status code, plus
 * the header names, media types, error messages and status codes its implementations share.
 * Implementations build the request from a base URL, notify their processor before execution and
 * report the final status after it.
 */
package com.selmetor.framework.cloud.rest;

import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpUriRequest;

public interface IRESTFulMethod<TX, RX> extends Callable<Integer> {
	public static final String CLIENT_UNABLE_PARSE = "Client was unable to parse data: ";
	public static final String CLIENT_EXC = "An error occured while performing a HTTP METHOD";
	public static final String IO_EXC = "An error occured while parsing the response from the HTTP METHOD";
	public static final String ENCODING_UNSUPPORTED = "Encoding not understood. Check Encoding type.";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCEPT = "Accept";
	public static final String UTF_8 = "UTF-8";
	public static final String MEDIA_TYPE_APP = "application/json";
	public static final String MEDIA_TYPE_TXT = "text/plain";
	/**
	 * Implementations start from this status so that an execution failing before any response
	 * still returns and reports a code.
	 */
	public static final int HTTP_BADREQUEST = 400;
	public static final int HTTP_OK = 200;

	HttpUriRequest getHttpRequest(String url);

	void onBeforeExecution(TX resource);

	void onAfterExecution(int statusCode);

	void setResponseResource(RX resource);

	RX getResponseResource();

	IRESTFulProcessor<TX, RX> getProcessor();

	void setProcessor(IRESTFulProcessor<TX, RX> processor);

	TX getRequestResource();

	void setRequestResource(TX requestResource);

	String[] getResourceIdentifiers();

	void setResourceIdentifiers(String[] ids);
}
