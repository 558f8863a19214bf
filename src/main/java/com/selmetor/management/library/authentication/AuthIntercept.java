package com.selmetor.management.library.authentication;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds Basic credentials (name and password or auth token) to every request of a client.
 */
public class AuthIntercept implements Interceptor {
	private final String credentials;

	public AuthIntercept(String name, String password) {
		// A null password is sent as empty. The header is encoded once here, not once per request.
		this.credentials = Credentials.basic(name, password == null ? "" : password);
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request().newBuilder()
				.header("Authorization", credentials)
				.build();
		return chain.proceed(request);
	}
}
