/*
 * Deletes a remote file addressed by the request map's requestedFilePath and stores the parsed
 * JSON reply in the response map under responseObject. The lifecycle is reported through the
 * processor's GET callbacks: onGetResource before, and onGetFinish from finally with the last
 * status seen. Parse, protocol and I/O failures go to reportError, and call then returns the
 * default 400 or the status already read.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulFileDELETEMethod extends MultiPartRESTFulMethod {
	private static final String TAG = "RESTFulFileDELETEMethod";

	public RESTFulFileDELETEMethod(
			HttpClient client,
			String url,
			IRESTFulProcessor<Map<String, Object>, Map<String, Object>> processor) {
		super(client, url, processor);
	}

	@Override
	public HttpUriRequest getHttpRequest(String url) {
		// Joins base URL and path with a slash: base b and path docs/a.txt give b/docs/a.txt, and
		// a missing path key yields b/null.
		StringBuilder sb = new StringBuilder(url).append("/").append(
				this.getRequestResource().get("requestedFilePath"));
		HttpUriRequest httpdel = new HttpDelete(sb.toString());
		return httpdel;
	}

	@Override
	public void onBeforeExecution(Map<String, Object> resource) {
		if (processor != null) {
			this.processor.onGetResource(resource);
		}
	}

	@Override
	public void onAfterExecution(int statusCode) {
		if (processor != null) {
			this.processor.onGetFinish(statusCode, this.responseResource,
					this.url);
		}
	}

	@Override
	public Integer call() throws Exception {
		HttpUriRequest httprequest = getHttpRequest(this.url);

		httprequest.addHeader(ACCEPT, MEDIA_TYPE_APP);

		// A fresh map per call, so a reply from an earlier call never reaches the finish callback;
		// it stays empty when the reply has no body or fails to parse.
		this.responseResource = new HashMap<String, Object>();
		int statusCode = HTTP_BADREQUEST;
		onBeforeExecution(getRequestResource());
		try {

			// Execute the HTTP method
			HttpResponse response = this.client.execute(httprequest);
			HttpEntity ent;

			statusCode = response.getStatusLine().getStatusCode();
			ent = response.getEntity();

			if (null != ent) {
				String jsonContent = EntityUtils.toString(ent);
				ObjectMapper om = new ObjectMapper();
				// Binds the body to the class under the request map's requestResourceType key,
				// using a new mapper for each call.
				Object readObject = readObject(jsonContent, om);

				this.responseResource.put("responseObject", readObject);
			}

		} catch (JsonParseException e) {
			this.processor.reportError("RESTFulFileDELETEMethod",
					"Client was unable to parse data: ", e);
		} catch (ClientProtocolException e) {
			this.processor.reportError("RESTFulFileDELETEMethod",
					"An error occured while performing a HTTP METHOD", e);
		} catch (IOException e) {
			this.processor
					.reportError("RESTFulFileDELETEMethod",
							"An error occured while parsing the response from the HTTP METHOD",
							e);
		} finally {
			onAfterExecution(statusCode);
		}

		return statusCode;
	}
}
