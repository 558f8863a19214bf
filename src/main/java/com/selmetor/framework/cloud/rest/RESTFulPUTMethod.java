/*
 * Serializes requestResource to JSON, sends it with an HTTP PUT and parses the JSON reply into an
 * RX, notifying the processor through onPutResource and onPutFinish. onBeforeExecution runs before
 * the try, so an exception from it leaves call without any finish callback. Inside the try,
 * failures are reported through processor.reportError, and the finally block always passes the
 * last known status to onAfterExecution.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulPUTMethod<RX> extends AbsRESTFulMethod<RX,RX>{

	private static final String TAG = "RESTFulPUTMethod";
	
	public RESTFulPUTMethod(HttpClient client, String url, IRESTFulProcessor<RX, RX> processor) {
		super(client, url, processor);
	}
	
	@Override
	public HttpUriRequest getHttpRequest(String url){
		HttpPut httpput = new HttpPut(url);
		return httpput;
	}

	@Override
	public void onBeforeExecution(RX resource) {
		processor.onPutResource(resource);
	}

	@Override
	public void onAfterExecution(int statusCode) {
		processor.onPutFinish(statusCode,responseResource,url);
	}
	
	@Override
	public Integer call() throws Exception {
		
		HttpUriRequest httprequest = getHttpRequest(url);
		onBeforeExecution(requestResource);
		httprequest.addHeader("Accept", "application/json");
		httprequest.addHeader("Content-Type", "application/json");
		// Kept at 400 when execute fails, so that value reaches both the processor and the caller.
		int statusCode = 400;
		
		try {
			
			ObjectMapper om = this.getObjectMapper();
			
			// This check only runs when assertions are enabled with -ea; otherwise a null resource
			// goes straight to the serializer.
			assert requestResource != null;
			String jsonString = om.writeValueAsString(requestResource);
			
		    StringEntity entity = new StringEntity(jsonString,"UTF-8");
		    entity.setContentType("application/json");
		    ((HttpPut)httprequest).setEntity(entity);
		    HttpResponse response = client.execute(httprequest);
		    statusCode = response.getStatusLine().getStatusCode();
		    String jsonContent = EntityUtils.toString(response.getEntity());
			// There is no separate JsonParseException catch here, so a malformed reply is reported
			// through the generic IOException message.
			RX obj = (RX) om.readValue(jsonContent, this.getResponseType());
			setResponseResource(obj);
		    entity.getContent().close();

		} catch (UnsupportedEncodingException e) {
			processor.reportError(TAG, "Encoding not understood. Check Encoding type.", e);
		} catch (ClientProtocolException e) {
			processor.reportError(TAG, "An error occured while performing a HTTP METHOD", e);
		} catch (IOException e) {
			processor.reportError(TAG, "An error occured while parsing the response from the HTTP METHOD", e);
		} finally{
			onAfterExecution(statusCode);
		}
		
		return statusCode;
	}

}
