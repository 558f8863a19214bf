/*
 * Holds the shared state of a typed REST call: the HTTP client, target URL, callback processor,
 * request and response bodies, their classes, resource identifiers and a JSON ObjectMapper. The
 * constructor rejects a null client, a null or empty URL and a null processor, then creates the
 * mapper. Subclasses build the request in getHttpRequest and drive call. They read the identifiers
 * and response class set here beforehand and store the parsed body through setResponseResource.
 */
package com.selmetor.framework.cloud.rest;

import org.apache.http.client.HttpClient;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbsRESTFulMethod<TX, RSC> implements
		IRESTFulMethod<TX, RSC> {
	/**
	 * Pieces of a query string of the form ?id=a&id=b&.
	 */
	protected static final String ID = "id=";
	protected static final String QUERY = "?";
	protected static final String DELIM = "&";
	protected TX requestResource;
	private Class<TX> requestType;
	private String[] resourceIdentifiers;
	protected RSC responseResource;
	/**
	 * Class the response JSON is bound to; RESTFulDELETEMethod passes it to readValue, so it has
	 * to be set before call runs.
	 */
	private Class<RSC> responseType;
	private ObjectMapper objectMapper;
	protected HttpClient client;
	protected String url;
	protected IRESTFulProcessor<TX, RSC> processor;

	public AbsRESTFulMethod(HttpClient client, String url,
			IRESTFulProcessor<TX, RSC> processor) {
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

		// One mapper per instance, replaceable through setObjectMapper; RESTFulDELETEMethod
		// reaches it through getObjectMapper.
		this.objectMapper = new ObjectMapper();

		this.client = client;
		this.url = url;
		this.processor = processor;
	}

	@Override
	public void setResponseResource(RSC resource) {
		this.responseResource = resource;
	}

	@Override
	public RSC getResponseResource() {
		return this.responseResource;
	}

	@Override
	public IRESTFulProcessor<TX, RSC> getProcessor() {
		return this.processor;
	}

	@Override
	public void setProcessor(IRESTFulProcessor<TX, RSC> processor) {
		this.processor = processor;
	}

	@Override
	public TX getRequestResource() {
		return this.requestResource;
	}

	@Override
	public void setRequestResource(TX requestResource) {
		this.requestResource = requestResource;
	}

	public Class<TX> getRequestType() {
		return this.requestType;
	}

	public Class<RSC> getResponseType() {
		return this.responseType;
	}

	public void setResponseType(Class<RSC> responseType) {
		this.responseType = responseType;
	}

	public void setRequestType(Class<TX> requestType) {
		this.requestType = requestType;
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

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
}
