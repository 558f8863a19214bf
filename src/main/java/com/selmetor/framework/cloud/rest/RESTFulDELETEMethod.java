/*
 * Sends an HTTP DELETE for a list of identifiers and parses any JSON reply into the typed response
 * class. call builds the request, sets the Accept header and fires the processor's delete hook
 * with the request body. It then executes and fires the finish hook from finally with the last
 * known status, which stays 400 if execution fails before a status line is read.
 */
package com.selmetor.framework.cloud.rest;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class RESTFulDELETEMethod<RX> extends AbsRESTFulMethod<RX, RX>
{
  private static final String TAG = "RESTFulDELETEMethod";

  public RESTFulDELETEMethod(HttpClient client, String url, IRESTFulProcessor<RX, RX> processor)
  {
    super(client, url, processor);
  }

  /**
   * Appends every identifier as an id parameter followed by a separator. Base u with identifiers 7
   * and 9 becomes u?id=7&id=9&, an empty array gives u?, and a null array throws
   * NullPointerException.
   */
  public HttpUriRequest getHttpRequest(String url)
  {
    StringBuilder sb = new StringBuilder(url).append("?");
    for (String param : getResourceIdentifiers()) {
      sb.append("id=").append(param).append("&");
    }
    HttpUriRequest httpdel = new HttpDelete(sb.toString());
    return httpdel;
  }

  public void onBeforeExecution(RX resource)
  {
    this.processor.onDeleteResource(resource);
  }

  public void onAfterExecution(int statusCode)
  {
    this.processor.onDeleteFinish(statusCode, this.responseResource, this.url);
  }

  public Integer call()
    throws Exception
  {
    HttpUriRequest httprequest = getHttpRequest(this.url);

    httprequest.addHeader("Accept", "application/json");
    // Default returned and reported when execute throws before a status is read.
    int statusCode = 400;

    onBeforeExecution(getRequestResource());
    try {
      HttpResponse response = this.client.execute(httprequest);
      HttpEntity ent;
      
      
      statusCode = response.getStatusLine().getStatusCode();
      ent = response.getEntity();

      if (null != ent) {
        // Reads the whole body as text; the mapper then binds it to the class from
        // getResponseType.
        String jsonContent = EntityUtils.toString(ent); 
        ObjectMapper om = getObjectMapper();
        RX obj = (RX) om.readValue(jsonContent, getResponseType());
        setResponseResource(obj);
        statusCode = response.getStatusLine().getStatusCode(); 
      }

    }
    catch (JsonParseException e)
    {
      this.processor.reportError("RESTFulDELETEMethod", "Client was unable to parse data: ", e);
    }
    catch (ClientProtocolException e)
    {
      this.processor.reportError("RESTFulDELETEMethod", "An error occured while performing a HTTP METHOD", e);
    }
    catch (IOException e)
    {
      this.processor.reportError("RESTFulDELETEMethod", "An error occured while parsing the response from the HTTP METHOD", e);
    }
    finally
    {
      onAfterExecution(statusCode);
    }

    return Integer.valueOf(statusCode);
  }
}
