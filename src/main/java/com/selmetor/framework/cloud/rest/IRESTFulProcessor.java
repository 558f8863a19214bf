/*
 * Callbacks a REST method fires before a request (with the request body) and after it (with the
 * status, parsed response and base URL), one pair per HTTP verb, plus an error sink taking a tag,
 * message and exception.
 */
package com.selmetor.framework.cloud.rest;

public interface IRESTFulProcessor<ID, RSC> {
	public void onGetResource(ID resource);

	public void onGetFinish(int statusCode, RSC resource, String url);

	public void onPostResource(ID resource);

	public void onPostFinish(int statusCode, RSC resource, String url);

	public void onPutResource(ID resource);

	public void onPutFinish(int statusCode, RSC resource, String url);

	public void onDeleteResource(ID resource);

	public void onDeleteFinish(int statusCode, RSC resource, String url);

	public void reportError(String tag, String message, Exception e);
}
