/*
 * Processor that also maps parsed file metadata to a relative destination path.
 */
package com.selmetor.framework.cloud.rest;

public abstract interface IRESTFulMultipartProcessor<ID, RSC> extends
		IRESTFulProcessor<ID, RSC> {
	public String getFilePathInformation(Object resource);
}
