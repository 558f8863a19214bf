/*
 * Downloads a remote file in two requests. The first GET fetches JSON metadata at the base URL
 * plus requestedFilePath and stores it in the response map under responseObject. Only when that
 * returns 200 does a second GET to the same address plus /filestream stream the bytes. The
 * multipart processor turns the metadata into a relative path, and the file is written under
 * requestedFileDestination after a canonical path check refuses targets outside that folder.
 * Streams are closed and onGetFinish is called from finally with the last status seen.
 */
package com.selmetor.framework.cloud.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulFileGETMethod extends MultiPartRESTFulMethod {
	private static final String EMPTY = "";
	private static final String TAG = "RESTFulFileGETMethod";
	// Bytes requested per transfer step
	private static final int BYTE_BUFFER_SIZE = 16 * 1024;

	public RESTFulFileGETMethod(
			HttpClient client,
			String url,
			IRESTFulMultipartProcessor<Map<String, Object>, Map<String, Object>> processor) {
		super(client, url, processor);
	}

	@Override
	public HttpUriRequest getHttpRequest(String url) {
		String metafileUrl = getResourceUrl(url);
		HttpUriRequest httpget = new HttpGet(metafileUrl);
		return httpget;
	}

	/**
	 * Shared by both requests: base b and path docs/a.txt give b/docs/a.txt for metadata and
	 * b/docs/a.txt/filestream for the bytes.
	 */
	protected String getResourceUrl(String url) {
		StringBuilder sb = new StringBuilder(url).append("/").append(
				this.getRequestResource().get("requestedFilePath"));
		String metafileUrl = sb.toString();
		return metafileUrl;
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

		int statusCode = HTTP_BADREQUEST;
		onBeforeExecution(this.requestResource);
		InputStream inputStream = null;
		ReadableByteChannel inputChannel = null;
		FileChannel outputChannel = null;
		FileOutputStream fileOutputStream = null;
		String jsonContent = EMPTY;

		this.responseResource = new HashMap<String, Object>();
		try {

			// Fetch the file metadata first
			HttpResponse response = this.client.execute(httprequest);
			HttpEntity ent;

			statusCode = response.getStatusLine().getStatusCode();
			ent = response.getEntity();

			// No metadata body: return at once, and finally still reports this status with an
			// empty response map.
			if (null == ent) {
				return statusCode;
			}
			jsonContent = EntityUtils.toString(ent);
			ObjectMapper om = new ObjectMapper();
			Object readObject = readObject(jsonContent, om);

			this.responseResource.put("responseObject", readObject);

			// Only when processing it properly
			if (HTTP_OK == statusCode) {
				// statusCode is overwritten by the stream response, so from here the callback and
				// the result reflect the second request.
				HttpUriRequest fileHttpRequest = new HttpGet(
						getResourceUrl(this.url) + "/filestream");
				HttpResponse fileHttpResponse = this.client
						.execute(fileHttpRequest);
				statusCode = fileHttpResponse.getStatusLine().getStatusCode();
				HttpEntity entity = fileHttpResponse.getEntity();
				// Only the caller's result becomes 404 here; the statusCode variable is left as
				// the stream set it.
				if (null == entity) {
					// callback still gets the stream response status
					return 404;
				}
				// The content is taken before the status check so that finally closes it even when
				// a non-200 stream reply returns early.
				inputStream = entity.getContent();
				if (HTTP_OK != statusCode) {
					return statusCode;
				}
				inputChannel = Channels.newChannel(inputStream);
				// Relies on the processor being the multipart type the constructor demands; one
				// swapped in through setProcessor that is not fails here with an uncaught
				// ClassCastException.
				@SuppressWarnings("unchecked")
				IRESTFulMultipartProcessor<Map<String, Object>, Map<String, Object>> fileprocessor = (IRESTFulMultipartProcessor<Map<String, Object>, Map<String, Object>>) this.processor;
				String filePathInformation = fileprocessor
						.getFilePathInformation(readObject);
				String destinationFileName = getDestinationFileName(filePathInformation);
				File fhdl = new File(destinationFileName);
				// Refuses a relative path such as ../x that resolves outside the destination. The
				// IOException is caught below and reported as IO_EXC, and status 200 is still
				// returned and passed to onGetFinish.
				if (!isInsideDestination(fhdl)) {
					throw new IOException(
							"Destination file is outside the destination folder: "
									+ filePathInformation);
				}
				// create paths if necessary
				fhdl.getParentFile().mkdirs();
				// Opening the stream replaces any existing file at that path.
				fileOutputStream = new FileOutputStream(fhdl);
				outputChannel = fileOutputStream.getChannel();

				// Copy the bytes...
				long offset = 0;
				long bytesRead = 0;
				// transferFrom moves up to 16 KiB at the current offset, and the loop stops at the
				// first 0. A 40960-byte stream goes 16384, 16384, 8192, then 0, leaving offset at
				// 40960.
				while ((bytesRead = outputChannel.transferFrom(inputChannel,
						offset, BYTE_BUFFER_SIZE)) > 0) {
					offset += bytesRead;
				}
			}
			return statusCode;
		} catch (JsonParseException e) {
			// Appends the raw body to the message so the unparsable text reaches the processor.
			this.processor.reportError("RESTFulFileGETMethod",
					CLIENT_UNABLE_PARSE + " " + jsonContent, e);
		} catch (ClientProtocolException e) {
			this.processor.reportError("RESTFulFileGETMethod", CLIENT_EXC, e);
		} catch (IOException e) {
			this.processor.reportError("RESTFulFileGETMethod", IO_EXC, e);
		} finally {
			// Closes what was opened and then fires the finish callback, also after the early
			// returns above.
			if (inputStream != null) {
				inputStream.close();
			}
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			onAfterExecution(statusCode);
		}

		// Reached only after a caught exception; returns the last status read, or 400 if no
		// response arrived.
		return statusCode;
	}

	/**
	 * Joins with a slash: destination out and relative x/y.bin give out/x/y.bin.
	 */
	private String getDestinationFileName(String relativeFileName) {
		return requestResource.get("requestedFileDestination") + "/"
				+ relativeFileName;
	}

	/**
	 * Compares canonical paths, which resolve .. segments. The appended separator keeps a sibling
	 * folder from matching: base /d/out becomes /d/out/, which is not a prefix of /d/out2/f.
	 */
	private boolean isInsideDestination(File file) throws IOException {
		String base = new File(requestResource.get("requestedFileDestination")
				+ "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
