/*
 * Sends one file together with a JSON-encoded object as a multipart POST, then parses the JSON
 * reply and hands it to the processor. call builds the request through getHttpRequest and reads
 * two entries from requestResource: "requestedFilePath" and "requestObject". It posts them as the
 * parts "file" and "fileObject". It then stores the parsed reply under "responseObject" in a new
 * responseResource map and calls onAfterExecution, so the processor's onPostFinish sees the
 * status, that map and the url.
 */
package com.selmetor.framework.cloud.rest;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulFilePOSTMethod extends MultiPartRESTFulMethod {

	
	public RESTFulFilePOSTMethod(
			HttpClient client,
			String url,
			IRESTFulProcessor<Map<String,Object>,Map<String,Object>> processor) {
		super(client, url, processor);
	}

	@Override
	public HttpUriRequest getHttpRequest(String url){
		
		// Nothing is appended, so requestUrl equals url exactly and no query string is added.
		StringBuilder sb = new StringBuilder(url);
		String requestUrl = sb.toString();
		
		HttpPost httpPost = new HttpPost(requestUrl);
		return httpPost;
	}
	
	@Override
	public void onBeforeExecution(Map<String,Object> resource) {
		processor.onPostResource(resource);
	}

	@Override
	public void onAfterExecution(int statusCode) {
		processor.onPostFinish(statusCode, responseResource, url);
	}

	@Override
	public Integer call() throws Exception {
		HttpPost httpPost = (HttpPost)getHttpRequest(url);
		
		// Disable the Expect: 100-Continue handshake
		httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// STRICT mode writes each part's headers in full MIME form rather than the
		// browser-compatible subset.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
		// If requestResource has no "requestedFilePath" entry, toString throws a
		// NullPointerException before any request is built.
		FileBody file = new FileBody(new File(requestResource.get("requestedFilePath").toString()));
		
		ObjectMapper om = new ObjectMapper();
		String valueAsString = om.writeValueAsString(requestResource.get("requestObject"));
	
		// The JSON part is encoded with the JVM's default charset, so non-ASCII text in the object
		// depends on that platform setting.
		StringBody object = new StringBody(valueAsString,"application/json",Charset.defaultCharset());
		
		entity.addPart("file", file);
		entity.addPart("fileObject", object);
		
		httpPost.setEntity(entity);
		// There is no try block here, so a failure in execute, in reading the body or in
		// readObject propagates out of call, and onAfterExecution is not reached.
		HttpResponse response = client.execute(httpPost);
	    int statuscode = response.getStatusLine().getStatusCode();
	    
		String jsonContent = EntityUtils.toString(response.getEntity());
		
		Object obj = readObject(jsonContent, om);
		// A fresh map replaces any earlier response, so only this call's reply is visible to the
		// processor.
		responseResource = new HashMap<String,Object>();
		responseResource.put("responseObject", obj);
		onAfterExecution(statuscode);
		return statuscode;
	}	

	

}
