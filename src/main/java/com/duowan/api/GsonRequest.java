/*
 * Volley request that decodes a JSON body with Gson into responseType, gunzipping it first when
 * the response says Content-Encoding gzip, and delivers the result paired with a flag telling
 * whether it was parsed after a network fetch. Caching is keyed only by the caller's cacheKey:
 * shouldCache starts as key present and useCache, then is switched back on after each successful
 * parse whenever a key exists, so reads can be skipped while writes still happen. buildCacheEntry
 * turns TTLs given in seconds into the absolute millisecond times Volley's cache uses.
 */
package com.duowan.api;

import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 基于{@link Request}的通用Gson请求
 */
public class GsonRequest<T> extends Request<Pair<T, Boolean>> {
	private static final Gson gson = new Gson();
	private Map<String, String> params;
	private Type responseType;
	private Response.Listener<Pair<T, Boolean>> listener;
	private String cacheKey;
	private long softTtl;
	private long ttl;
	/**
	 * Set by addMarker when Volley tags the request network-http-complete; it is still false while
	 * a cached copy is parsed, so Pair.second is false for cache deliveries and true after a
	 * network fetch.
	 */
	private boolean networkComplete;

	/**
	 * 构造函数
	 * @param method         请求方法
	 * @param url            请求的链接
	 * @param params         post的参数
	 * @param responseType   响应的类型，是{@code Type}，通常是{@code Response}
	 * @param cacheKey       缓存时用到的key
	 * @param softTtl        如果缓存的时间没有超过softTtl，则不向网络发送请求
	 * 						 直接返回缓存
	 * @param ttl            缓存的有效期，超过期限就不能继续使用了
	 * @param useCache       是否使用缓存
	 * @param listener       收到响应时调用
	 * @param errorListener  发生错误时调用
	 */
	public GsonRequest(int method, String url, Map<String, String> params, Type responseType, String cacheKey, long softTtl, long ttl, boolean useCache,
					   Response.Listener<Pair<T, Boolean>> listener, Response.ErrorListener errorListener){
		super(method, url, errorListener);
		this.params = params;
		this.responseType = responseType;
		this.cacheKey = cacheKey;
		this.softTtl = softTtl;
		this.ttl = ttl;
		this.listener = listener;
		setShouldCache(!TextUtils.isEmpty(this.cacheKey) && useCache);
	}

	/**
	 * {@inheritDoc}
	 * Asks the server for a gzipped response
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return new HashMap<String, String>(){{
			put("Accept-Encoding","gzip");
		}};
	}


	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * Uncompress the gzipped response
	 */
	private byte[] gunzip(byte[] gzipped) throws IOException {
		try (GZIPInputStream gzIs = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
			ByteArrayOutputStream outPutStream = new ByteArrayOutputStream(gzipped.length);
			// Output starts at the compressed size and grows as needed; bytes are copied in 1 KB
			// chunks until read returns -1, and try-with-resources closes the stream on return or
			// exception.
			byte[] buffer = new byte[1024];
			while (true) {
				int i = gzIs.read(buffer, 0, buffer.length);
				if (i == -1){
					return outPutStream.toByteArray();
				}
				outPutStream.write(buffer, 0, i);
			}
		}
	}

	@Override
	public void addMarker(String tag) {
		super.addMarker(tag);
		if ("network-http-complete".equals(tag)) {
			networkComplete = true;
		}
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		byte[] body = response.data;
		// Exact, case-sensitive match on gzip; any other value leaves the body as it arrived.
		if ("gzip".equals(response.headers.get("Content-Encoding"))) {
			try {
				body = gunzip(body);
			} catch (IOException e) {
				return Response.error(new ParseError(e));
			}
		}

		try {
			String json = new String(body, HttpHeaderParser.parseCharset(response.headers));
			T result = gson.fromJson(json, responseType);
			setShouldCache(!TextUtils.isEmpty(cacheKey));
			// The cache entry keeps response.data, the raw and possibly still compressed bytes,
			// along with the headers, so a later cache parse goes through the same gunzip step.
			return Response.success(new Pair<T, Boolean>(result, networkComplete), buildCacheEntry(response, softTtl, ttl));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException ex){
			return Response.error(new ParseError(ex));
		}
	}

	@Override
	protected void deliverResponse(Pair<T, Boolean> response) {
		if (listener != null){
			listener.onResponse(response);
		}
	}

	/**
	 * 创建缓存
	 */
	public static Cache.Entry buildCacheEntry(NetworkResponse response, long softTtl, long ttl){
		if (response.data == null || response.data.length == 0){
			return null;
		}
		long currentTimeMillis = System.currentTimeMillis();
		Cache.Entry entry;
		Map<String, String> headers = response.headers;
		long serverDate = 0;
		String serverDateStr = headers.get("Date");
		if (serverDateStr != null) {
			serverDate = HttpHeaderParser.parseDateAsEpoch(serverDateStr);
		}
		entry = new Cache.Entry();
		entry.data = response.data;
		// Example: softTtl 300 gives now + 300000 ms. A value of 0 stores 0, which Volley treats
		// as already past, so softTtl 0 makes every cache hit refresh from the network and ttl 0
		// makes the entry unusable.
		entry.softTtl = (softTtl > 0 ? (currentTimeMillis + softTtl * 1000) : 0);
		entry.ttl = (ttl > 0 ? (currentTimeMillis + ttl * 1000) : 0);
		entry.serverDate = serverDate;
		entry.responseHeaders = headers;
		return entry;
	}

}
