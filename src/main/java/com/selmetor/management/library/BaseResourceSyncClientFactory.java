/*
 * Builds Retrofit clients for the sync API. Each client is an OkHttp client with an optional
 * Basic-credential interceptor, a timeout and basic logging, bound to the server URL that the
 * settings hold at that moment. getInstance and getTimedInstance build a fresh client on every
 * call. getCredentializedInstance keeps one client in two static fields, keyed on name, token and
 * base URL, so a change to any of the three replaces it. clearCredentializedInstance empties that
 * cache, and both methods that touch the cache are synchronized on the class.
 */
package com.selmetor.management.library;

import android.content.Context;

import com.selmetor.framework.cloud.SyncResource;
import com.selmetor.framework.cloud.bigcookie.BigCookieSync;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.authentication.AuthIntercept;

import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Builds Retrofit clients for the sync resources of the server, without credentials (featured
 * items) or with the account's name and auth token. The server is the host setting:
 * HTTP_PORT_SCHEME + host url + ":" + host port.
 */
public class BaseResourceSyncClientFactory {

	/**
	 * The cached credentialed client. It is only read or written together with credentializedKey,
	 * inside the two synchronized methods.
	 */
	private static BaseSyncResourceClient credentializedInstance;
	private static String credentializedKey;

	/**
	 * The host is read on every call, so a changed host setting applies to the next client built.
	 * For example, host h and port 8080 give HTTP_PORT_SCHEME + "h:8080".
	 */
	private static String getBaseUrl() {
		Context context = SelmetorApplication.getContext();
		return ServiceParams.HTTP_PORT_SCHEME + ApplicationSettings.getHostUrl(context) + ":" + ApplicationSettings.getHostPort(context);
	}

	private static BaseSyncResourceClient create(String name, String token, Long timeOutInSecs) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// A null name means no Authorization header is added. The token is passed as the password,
		// and AuthIntercept turns a null token into an empty password.
		if (name != null) {
			builder.addInterceptor(new AuthIntercept(name, token));
		}
		// A null timeout falls back to 60 seconds, used for both connect and read. For example,
		// getTimedInstance(name, token, 300L) waits up to five minutes for each.
		long secs = timeOutInSecs == null ? 60 : timeOutInSecs;
		// At BASIC level the logging interceptor records only the request and response lines, not
		// headers or bodies.
		builder.connectTimeout(secs, TimeUnit.SECONDS).readTimeout(secs, TimeUnit.SECONDS).addInterceptor(logging);
		Retrofit retrofit = new Retrofit.Builder()
				.client(builder.build())
				.addConverterFactory(JacksonConverterFactory.create())
				.baseUrl(getBaseUrl())
				.build();
		// Retrofit returns a proxy implementing the interface; each method gives back a Call that
		// has not been executed yet.
		return retrofit.create(BaseSyncResourceClient.class);
	}

	// Used for the featured items, which need no account
	public static BaseSyncResourceClient getInstance() {
		// Builds a new client without credentials on every call; nothing is cached.
		return create(null, null, null);
	}

	/**
	 * Kept until the name, token or host changes, or clearCredentializedInstance is called.
	 */
	public static synchronized BaseSyncResourceClient getCredentializedInstance(String name, String token) {
		// The base URL is part of the key, so a host change with the same name and token still
		// builds a new client. For example, "n:t@" + base URL.
		String key = name + ":" + token + "@" + getBaseUrl();
		if (credentializedInstance == null || !key.equals(credentializedKey)) {
			credentializedInstance = create(name, token, null);
			credentializedKey = key;
		}
		return credentializedInstance;
	}

	/**
	 * Not cached: each call builds a new client with its own timeout, and the cached credentialed
	 * client is left untouched.
	 */
	public static BaseSyncResourceClient getTimedInstance(String name, String token, Long timeOutInSecs) {
		return create(name, token, timeOutInSecs);
	}

	/**
	 * Makes the next getCredentializedInstance call build a new client, even when the key is
	 * unchanged.
	 */
	public static synchronized void clearCredentializedInstance() {
		credentializedInstance = null;
		credentializedKey = null;
	}

	public interface BaseSyncResourceClient {
		@GET(ServiceParams.SYNC_URL_TYPE)
		Call<SyncResource[]> getSyncResources(@Path("type") String type, @Path("status") String status, @Query("installId") String installId);

		@PUT(ServiceParams.SYNC_URL_)
		Call<SyncResource[]> putSyncResources(@Body SyncResource[] syncResources);

		@POST(ServiceParams.BIG_SYNC_URL)
		Call<BigCookieSync> postBigCookieSyncResources(@Path("installId") String installId, @Body BigCookieSync bigCookie);

		@Multipart
		@POST(ServiceParams.FILE_POST_URL)
		Call<FileObject> postFileObjectResource(@Path("installId") String installId, @Part MultipartBody.Part file, @Part("fileObject") FileObject fileObject);

		@GET(ServiceParams.FILE_SYNC_URL)
		Call<FileObject[]> getFileObjectResource(@Path("fileId") String fileId);

		@GET(ServiceParams.FEATURED_FILE_URL)
		Call<FileObject[]> getFeaturedFileObjectResource(@Path("fileId") String fileId);

		@Streaming
		@GET(ServiceParams.FILE_STREAM_URL)
		Call<ResponseBody> getFileStream(@Path("fileId") String fileId);

		@Streaming
		@GET(ServiceParams.FEATURED_FILE_STREAM_URL)
		Call<ResponseBody> getFeaturedFileStream(@Path("fileId") String fileId);

		@GET(ServiceParams.TEMPLATES_URL)
		Call<Template[]> getFeaturedTemplates();

		@GET(ServiceParams.PROFILE_SYNC_URL)
		Call<Profile[]> getProfiles(@Query("id") String id);

		@GET(ServiceParams.PROFILE_CONTAINING_URL)
		Call<Profile[]> getProfilesContaining(@Query("filter") String filter);
	}
}
