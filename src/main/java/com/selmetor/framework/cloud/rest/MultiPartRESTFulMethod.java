/*
 * Map-based variant of the REST call state for file operations, where request and response bodies
 * are string-keyed maps instead of typed objects. The request map carries the settings subclasses
 * read, such as requestedFilePath, requestedFileDestination and requestResourceType, and each
 * subclass's call fills the response map under responseObject. The constructor applies the same
 * null and empty checks as the typed base. readObject is the shared JSON step: subclasses pass it
 * the body text and a mapper.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class MultiPartRESTFulMethod implements
		IRESTFulMethod<Map<String, Object>, Map<String, Object>> {
	protected Map<String, Object> requestResource;
	private String[] resourceIdentifiers;
	protected Map<String, Object> responseResource;
	protected HttpClient client;
	protected String url;
	protected IRESTFulProcessor<Map<String, Object>, Map<String, Object>> processor;

	public MultiPartRESTFulMethod(HttpClient client, String url,
			IRESTFulProcessor<Map<String, Object>, Map<String, Object>> processor) {
		super();

		if (client == null) {
			throw new IllegalArgumentException("Client cannot be null");
		}
		if ((url == null) || (url.length() == 0)) {
			throw new IllegalArgumentException("URL invalid");
		}
		if (null == processor) {
			throw new IllegalArgumentException(
					"Processor for the REST Method cannot be null");
		}

		this.client = client;
		this.url = url;
		this.processor = processor;
	}

	@Override
	public void setResponseResource(Map<String, Object> resource) {
		this.responseResource = resource;
	}

	@Override
	public Map<String, Object> getResponseResource() {
		return this.responseResource;
	}

	@Override
	public IRESTFulProcessor<Map<String, Object>, Map<String, Object>> getProcessor() {
		return this.processor;
	}

	@Override
	public void setProcessor(
			IRESTFulProcessor<Map<String, Object>, Map<String, Object>> processor) {
		this.processor = processor;
	}

	@Override
	public Map<String, Object> getRequestResource() {
		return this.requestResource;
	}

	@Override
	public void setRequestResource(Map<String, Object> requestResource) {
		this.requestResource = requestResource;
	}

	protected String getMediaType() {
		return IRESTFulMethod.MEDIA_TYPE_APP;
	}

	@Override
	public String[] getResourceIdentifiers() {
		return this.resourceIdentifiers;
	}

	@Override
	public void setResourceIdentifiers(String[] resourceIdentifiers) {
		this.resourceIdentifiers = resourceIdentifiers;
	}

	/**
	 * Binds jsonContent to the class stored under the request map's requestResourceType key, so
	 * that key must hold a Class before call runs, and a null request map throws
	 * NullPointerException. The cast is unchecked; callers in this package bind T to Object.
	 */
	public <T> T readObject(String jsonContent, ObjectMapper om)
			throws IOException, JsonParseException, JsonMappingException {
		T obj = om.readValue(jsonContent,
				(Class<T>) this.requestResource.get("requestResourceType"));
		return obj;
	}
}
