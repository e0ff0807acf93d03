/*
 * Adapts GsonRequest for forum calls by building fixed request headers and routing the parsed
 * result to a listener it keeps itself. The superclass receives no listener, so delivery happens
 * only through this class's deliverResponse.
 */
package com.duowan.bbs.request;

import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.duowan.api.GsonRequest;
import com.duowan.bbs.config.ApiConfig;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Forum request: a {@link GsonRequest} with no form params (subclasses override getParams or
 * getBody) and the forum headers. The listener gets the Pair, except for a MultipartRequest,
 * whose listener gets the parsed response alone.
 */
public class BaseRequest<T> extends GsonRequest<T> {
	/**
	 * Raw type so one field can take listeners of the Pair or of the bare result.
	 */
	private Response.Listener listener;

	public BaseRequest(int method, String url, Type type, String cacheKey, long softTtl, long ttl, boolean useCache,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		// Passes null for the listener so the superclass cannot deliver on its own; the caller's
		// listener is held in listener instead.
		super(method, url, null, type, cacheKey, softTtl, ttl, useCache, null, errorListener);
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A new map on each call holding only these four headers; Host and User-Agent are read at
		// call time, so changes to them reach later requests.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Host", ApiConfig.hostName);
		headers.put("Connection", "keep-alive");
		headers.put("Accept-Encoding", "gzip");
		headers.put("User-Agent", ForumApi.getUserAgent());
		return headers;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(Pair<T, Boolean> response) {
		if (listener != null) {
			// With a null listener the result is dropped without notice.
			listener.onResponse(this instanceof ForumApi.MultipartRequest ? response.first : response);
		}
	}
}
