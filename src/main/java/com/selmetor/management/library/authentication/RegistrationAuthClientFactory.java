/*
 * Builds Retrofit clients for the server's registration and auth endpoints, both aimed at a base
 * URL made from the app's host and port settings. getInstance puts an AuthIntercept holding the
 * given name and password on every request and logs only basic lines.
 * getRegistrationClientInstance leaves out that interceptor and logs full bodies. Each call builds
 * a new OkHttpClient and Retrofit with a one-minute read timeout.
 */
package com.selmetor.management.library.authentication;

import android.content.Context;

import com.selmetor.framework.cloud.registration.Installation;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.ServiceParams;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class RegistrationAuthClientFactory {

	// The registration service lives on the app's server: the host setting.
	private static String getUrl() {
		Context ctx = SelmetorApplication.getContext();
		// The URL is the scheme constant, then host, ":" and port; host myhost and port 8443 end
		// in myhost:8443. Settings are read on each call, so a changed host only affects clients
		// built afterwards.
		return ServiceParams.HTTP_PORT_SCHEME + ApplicationSettings.getHostUrl(ctx) + ":" + ApplicationSettings.getHostPort(ctx);
	}
	
	/**
	 * The credentials stay fixed for the life of the returned proxy; to use new ones, build
	 * another client.
	 */
	public static RegistrationAuthClient getInstance(final String name, final String passwd) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		// AuthIntercept is added before the logging interceptor, so logged requests already carry
		// whatever it adds; only the request line and response status are logged.
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new AuthIntercept(name, passwd))
				.readTimeout(1, TimeUnit.MINUTES)
				.addInterceptor(logging)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.client(client)
				.addConverterFactory(JacksonConverterFactory.create())
				.baseUrl(getUrl())
				.build();
		// Retrofit generates the interface implementation, and Jackson maps Installation objects
		// to and from JSON.
		return retrofit.create(RegistrationAuthClient.class);
	}
	
	// Used for registration services where no auth information exists yet
	public static RegistrationAuthClient getRegistrationClientInstance() {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// BODY level writes full headers and bodies of each request and response to the log.
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient client = new OkHttpClient.Builder()
				.readTimeout(1, TimeUnit.MINUTES)
				.addInterceptor(logging)
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.client(client)
				.addConverterFactory(JacksonConverterFactory.create())
				.baseUrl(getUrl())
				.build();
		return retrofit.create(RegistrationAuthClient.class);
	}
	
	public interface RegistrationAuthClient {
		/**
		 * Both values become URL path segments, so whatever is passed for auth is part of the
		 * request path.
		 */
		@POST("/rest/registration/{name}/{auth}")
		public Call<ResponseBody> postRegistration(@Path("name") String name, @Path("auth") String auth);
		
		/**
		 * The list is sent as a JSON array body, and an Installation array is expected back.
		 */
		@POST("/rest/auth")
		public Call<Installation[]> postInstall(@Body List<Installation> installs);
	}

}
