/*
 * Fetches resources by identifier with an HTTP GET, turns the JSON body into an RX and reports
 * each stage to the processor. call builds the URL through getHttpRequest, adds an Accept header
 * from getMediaType and fires onBeforeExecution. It then executes the request, parses any body
 * through readObject and stores the result with setResponseResource. Transport and parse failures
 * go to processor.reportError rather than out of call. onAfterExecution always runs last, and the
 * status it receives is also the value call returns.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulGETMethod<RX> extends AbsRESTFulMethod<RX,RX>{

	private static final String TAG = "RESTFulGETMethod";
	
	public RESTFulGETMethod(HttpClient client, String url, IRESTFulProcessor<RX,RX> processor) {
		super(client, url, processor);
	}

		
	@Override
	public HttpUriRequest getHttpRequest(String url){
		StringBuilder sb = new StringBuilder(url).append("?");
		String[] identifiers = getResourceIdentifiers();
		
		for (String param : identifiers) {
			sb.append("id=").append(param).append("&");
		}
		
		String requestUrl = sb.toString();
		
		HttpGet httpget = new HttpGet(requestUrl);
		return httpget; 
	}


	@Override
	public void onBeforeExecution(RX resource) {
		if(processor != null){
			processor.onGetResource(resource);
		}
	}


	@Override
	public void onAfterExecution(int statusCode) {
		if(processor != null){
			processor.onGetFinish(statusCode,responseResource,url);
		}
	}

	@Override
	public Integer call() throws Exception {
		
		HttpUriRequest httprequest = this.getHttpRequest(url);
		
		httprequest.addHeader("Accept", this.getMediaType());
		
		// Stays 400 when execute throws before a status line arrives, so the caller and processor
		// see 400 for transport failures.
		int statusCode = 400;
		
		onBeforeExecution(requestResource);
		
		try {
			
		String jsonContent = null;
			
		try {
			HttpResponse response = client.execute(httprequest);
			
			statusCode = response.getStatusLine().getStatusCode();
			
			HttpEntity ent = response.getEntity();	

			// With no entity the body is not parsed, the response resource is left as it was, and
			// the status from the response is kept.
			if(ent != null){
				
				jsonContent = EntityUtils.toString(ent);
				
				ObjectMapper om = this.getObjectMapper();
			 
				RX obj = readObject(jsonContent, om);
				
				setResponseResource(obj);
				
				statusCode = response.getStatusLine().getStatusCode();
			}
			
		} catch(JsonParseException e){
			// JsonParseException is a subclass of IOException, so this catch must stay ahead of
			// the IOException one or the code will not compile; JsonMappingException is not caught
			// here and falls to the IOException branch.
			processor.reportError(TAG, "Client was unable to parse data:  "+jsonContent, e);
		} catch (ClientProtocolException e) {
			processor.reportError(TAG, "An error occured while performing a HTTP METHOD", e);
		} catch (IOException e) {
			processor.reportError(TAG, "An error occured while parsing the response from the HTTP METHOD", e);
		}
		
		} finally{
			// Runs even if an uncaught runtime exception escapes, so the processor is told the
			// finish status on every path that got past onBeforeExecution.
			onAfterExecution(statusCode);
		}
		
		return statusCode;
	}

	/**
	 * The cast is unchecked: if getResponseType yields a type other than RX, the mismatch only
	 * shows up where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	public RX readObject(String jsonContent, ObjectMapper om) throws IOException, JsonParseException, JsonMappingException {
		RX obj = (RX) om.readValue(jsonContent, this.getResponseType());
		return obj;
	}

}
