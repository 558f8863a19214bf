/*
 * Serializes requestResource to JSON, POSTs it and parses the JSON reply into an RSC, notifying
 * the processor through onPostResource and onPostFinish. Everything from onBeforeExecution to
 * storing the response sits in one try. Each IOException-family failure is therefore reported
 * through processor.reportError, and the finally block always delivers the final status to
 * onPostFinish. call returns that same status, which is 400 when no response arrived.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulPOSTMethod<RSC> extends AbsRESTFulMethod<RSC, RSC> {

	private static final String TAG = "RESTFulPostMethod";

	public RESTFulPOSTMethod(HttpClient client, String url, IRESTFulProcessor<RSC, RSC> processor) {
		super(client, url, processor);
	}

	@Override
	public HttpUriRequest getHttpRequest(String url) {
		HttpPost httpPost = new HttpPost(url);
		return httpPost;
	}

	@Override
	public void onBeforeExecution(RSC resource) {
		processor.onPostResource(resource);
	}

	@Override
	public void onAfterExecution(int statusCode) {
		processor.onPostFinish(statusCode, responseResource, url);
	}

	@Override
	public Integer call() throws Exception {
		
		int statuscode = 400;
		HttpPost httpPost = (HttpPost)getHttpRequest(url);
		// Starts empty, so a parse error message shows the received body, or nothing if the
		// failure came before the body was read.
		String jsonContent = "";
		
		try {
			
			// This is inside the try, so if the processor's hook throws, onAfterExecution still
			// runs with the default 400.
			onBeforeExecution(requestResource);
			ObjectMapper om = this.getObjectMapper();
			String jsonString = om.writeValueAsString(requestResource);

			// The body is encoded as UTF-8 explicitly; an unsupported-encoding failure is reported
			// by the second catch.
			StringEntity entity = new StringEntity(jsonString,"UTF-8");
			
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			
			// Disable the Expect: 100-Continue handshake
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			// These timeouts are written into the client's own parameters, so they also apply to
			// every later request made through the same client. 360 * 1000 is 360000 ms, which is
			// six minutes, both for connecting and for waiting on socket reads.
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 360 * 1000);
			HttpConnectionParams.setSoTimeout(params, 360 * 1000);

			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
		    
			statuscode = response.getStatusLine().getStatusCode();

		    jsonContent = EntityUtils.toString(response.getEntity());
			// The cast is unchecked, so a type that getResponseType gives that is not RSC is not
			// detected here.
			RSC obj = (RSC) om.readValue(jsonContent, this.getResponseType());
			
			setResponseResource(obj);
			entity.getContent().close();
			
		} catch(JsonParseException e){
			processor.reportError(TAG, "Client was unable to parse data: " + jsonContent, e);
		} catch (UnsupportedEncodingException e) {
			processor.reportError(TAG, "Encoding not understood. Check Encoding type.", e);
		} catch (ClientProtocolException e) {
			processor.reportError(TAG, "An error occured while performing a HTTP METHOD", e);
		} catch (IOException e) {
			processor.reportError(TAG, "An error occured while parsing the response from the HTTP METHOD", e);
		} finally{
			onAfterExecution(statuscode);
		}

		
		return statuscode;
	}
}
