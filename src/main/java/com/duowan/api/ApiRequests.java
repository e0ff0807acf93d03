/*
 * Builds and sends the app's HTTP API calls through one shared Volley RequestQueue, each as a
 * HeaderRequest that parses JSON into a Rsp subtype via GsonRequest. GET calls put their arguments
 * in the URL through buildQueryString, which also appends app_id and version; POST calls send a
 * form map instead and skip those two fields. Every call uses a 30-second timeout with no retries.
 * On success or failure it posts one event to the default EventBus with an echo of the request
 * arguments, so subscribers can tell which call a result belongs to; checkRegister alone reports
 * through a callback instead. Only the comment list and reply list calls pass a cache key, so only
 * they can read or write the Volley cache that clearCache empties.
 */
package com.duowan.api;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.duowan.EgameApplication;
import com.duowan.api.comm.Rsp;
import com.duowan.api.event.CheckRegisterEvent;
import com.duowan.api.event.CheckUpdateEvent;
import com.duowan.api.event.CommentCallbackEvent;
import com.duowan.api.event.GetCommentEvent;
import com.duowan.api.event.GetCommentReplyEvent;
import com.duowan.api.event.GetGameEvent;
import com.duowan.api.event.GetMatchEvent;
import com.duowan.api.event.GetMessageEvent;
import com.duowan.api.event.GetNewsDetailEvent;
import com.duowan.api.event.GetUserInfoEvent;
import com.duowan.api.event.LoginCallbackEvent;
import com.duowan.api.event.LogoutCallbackEvent;
import com.duowan.api.event.ModifyAddressInfoEvent;
import com.duowan.api.event.ModifyUserInfoEvent;
import com.duowan.api.event.ReadMessageEvent;
import com.duowan.api.event.ReplyEvent;
import com.duowan.api.event.ShareCallbackEvent;
import com.duowan.api.event.ZanEvent;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * API 请求管理
 */
public class ApiRequests {

	/**
	 * Created once when the class loads, from the application context; every method here queues
	 * into it, so its disk cache and worker threads are shared by all calls.
	 */
	private static RequestQueue requestQueue = Volley.newRequestQueue(EgameApplication.getInstance());

	/**
	 * Used by checkRegister instead of an EventBus event; onResult receives null when the request
	 * fails, so a null rsp means a network or parse error rather than an answer from the server.
	 */
	public interface CheckRegisterCallback{
		void onResult(CheckRegisterEvent.CheckRegisterRsp rsp);
	}

	/**
	 * Adds keep-alive and User-Agent headers to {@link GsonRequest}.
	 */
	public static class HeaderRequest<T extends Rsp> extends GsonRequest<T> {
		/**
		 * Wraps the caller's listener so GsonRequest's Pair is unwrapped: only the parsed body
		 * (first) is passed on and the from-network flag (second) is dropped, so listeners cannot
		 * tell a cached delivery from a network one. A null listener is allowed and the result is
		 * then ignored.
		 */
		public HeaderRequest(int method, String url, Map<String, String> params, Type responseType, String cacheKey, long softTtl, long ttl, boolean useCache, final Response.Listener<T> listener, Response.ErrorListener errorListener){
			super(method, url, params, responseType, cacheKey, softTtl, ttl, useCache, new Response.Listener<Pair<T, Boolean>>() {
				@Override
				public void onResponse(Pair<T, Boolean> response) {
					final T rsp = response.first;
					if (listener != null){
						listener.onResponse(rsp);
					}
				}
			}, errorListener);
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Connection","keep-alive");
			headers.put("Accept-Encoding","gzip");
			headers.put("User-Agent", getUserAgent());
			return headers;
		}
	}

	/**
	 * Filled on the first getUserAgent call and reused afterwards, since the package and device
	 * values do not change while the process runs.
	 */
	private static String userAgent;

	static String getUserAgent() {
		if (userAgent == null) {
			PackageInfo packageInfo = EgameApplication.getInstance().getPackageInfo();
			String versionName = "/" + packageInfo.versionName + "_" + packageInfo.versionCode;
			String androidVersion = "/" + Build.VERSION.RELEASE; // OS number, e.g. 4.4.2
			String phoneModel = "/" + Build.MODEL;
			// Example: version name 2.1, version code 21 on Android 4.4.2 gives
			// dweg-android/2.1_21/4.4.2/<model>.
			userAgent = "dweg-android" + versionName + androidVersion + phoneModel;
		}
		return userAgent;
	}

	/**
	 * Every pair is written as &key=value, with the value passed through String.valueOf and
	 * URL-encoded as UTF-8, so the result begins with '&' and is appended straight after the
	 * endpoint URL. Pair order follows HashMap iteration, not insertion order. A null map yields
	 * an empty string with no app_id or version.
	 */
	public static String buildQueryString(HashMap<String, Object> args){
		String paramString = "";
		if (args == null){
			paramString = "";
		} else {
			// Mutates the caller's map: app_id and version=1 are put last, so a caller key with
			// either name is overwritten. Example: {page=2} becomes
			// &page=2&app_id=<appId>&version=1, in whatever order the hash map iterates.
			args.put("app_id", ApiUrls.appId);
			args.put("version", 1);
			StringBuilder paramBuilder = new StringBuilder();
			Object val;
			for (Map.Entry<String, Object> param : args.entrySet()) {
				try {
					// Null values are not dropped; String.valueOf turns them into the literal text
					// null.
					val = param.getValue();
					paramBuilder.append('&')
							.append(param.getKey())
							.append('=')
							.append(URLEncoder.encode(String.valueOf(val), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this branch is not reached in
					// practice; if it were, the pair would be left out silently.
					continue;
				}
			}
			paramString = paramBuilder.toString();
		}
		return paramString;
	}


	/**
	 * Empties the whole shared cache, which only the comment and reply list calls fill; their next
	 * call then goes to the network even with useCache true.
	 */
	public static void clearCache(){
		requestQueue.getCache().clear();
	}

	/**
	 * 赛事列表
	 */
	public static void requestMatch(final int gameId, final int state, final int page){
		// gameId, state and page are final so both listeners can rebuild the same GetMatchReq for
		// the posted event.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("game_id", gameId);
		params.put("state", state);
		params.put("page", page);
		String url = ApiUrls.eventListUrl + buildQueryString(params);
		Type type = new TypeToken<GetMatchEvent.GetMatchRsp>(){}.getType();
		// With a null cacheKey GsonRequest keeps shouldCache false, so the 300-second soft TTL and
		// one-day TTL only shape a cache entry that Volley never stores.
		Request request = new HeaderRequest<GetMatchEvent.GetMatchRsp>(Request.Method.GET, url, null, type, null, 300, 24 * 3600, false,
				new Response.Listener<GetMatchEvent.GetMatchRsp>() {
					@Override
					public void onResponse(GetMatchEvent.GetMatchRsp response) {
						EventBus.getDefault().post(new GetMatchEvent(new GetMatchEvent.GetMatchReq(gameId, state, page), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetMatchEvent(new GetMatchEvent.GetMatchReq(gameId, state, page), error));
					}
				}
		);
		// 30-second timeout, zero retries, backoff multiplier 1.0: the request is tried once and,
		// if no answer arrives in time, the timeout error is posted through the error listener.
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 游戏列表
	 */
	public static void requestGame(){
		// No arguments, so the URL has no query string and, unlike calls that go through
		// buildQueryString, carries no app_id or version.
		String url = ApiUrls.gameListUrl;
		Type type = new TypeToken<GetGameEvent.GetGameRsp>(){}.getType();
		Request request = new HeaderRequest<GetGameEvent.GetGameRsp>(Request.Method.GET, url, null, type, null, 300, 24 * 3600, false,
				new Response.Listener<GetGameEvent.GetGameRsp>() {
					@Override
					public void onResponse(GetGameEvent.GetGameRsp response) {
						EventBus.getDefault().post(new GetGameEvent(new GetGameEvent.GetGameReq(), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetGameEvent(new GetGameEvent.GetGameReq(), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	public static void requestUpdateCheck(boolean autoCheck){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The channel and the installed version code are both sent, and the same values are kept
		// in the request echo for update subscribers.
		String channel = EgameApplication.getMetaData("HIIDO_CHANNEL");
		int version = EgameApplication.getVersionCode();
		params.put("vchannel_name", channel);
		params.put("version_code", version);
		String url = ApiUrls.vchannelUpdateUrl + buildQueryString(params);

		// The autoCheck flag is only carried in the event for subscribers; it is not sent to the
		// server.
		final CheckUpdateEvent.CheckUpdateReq req = new CheckUpdateEvent.CheckUpdateReq(version,
				channel, ApiUrls.appId, autoCheck);
		Type type = new TypeToken<CheckUpdateEvent.CheckUpdateRsp>(){}.getType();
		// Null cacheKey, so every check is a fresh network call.
		Request request = new HeaderRequest<CheckUpdateEvent.CheckUpdateRsp>(Request.Method.GET, url, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<CheckUpdateEvent.CheckUpdateRsp>() {
					@Override
					public void onResponse(CheckUpdateEvent.CheckUpdateRsp response) {
						EventBus.getDefault().post(new CheckUpdateEvent(req, response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new CheckUpdateEvent(req, error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 拉取用户信息
	 */
	public static void requestUserInfo(){
		// The URL carries no parameters, and GetUserInfoEvent has no request echo, so subscribers
		// receive only the response or the error.
		String url = ApiUrls.userInfoUrl;
		Type type = new TypeToken<GetUserInfoEvent.UserInfoRsp>(){}.getType();
		Request request = new HeaderRequest<GetUserInfoEvent.UserInfoRsp>(Request.Method.GET, url, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<GetUserInfoEvent.UserInfoRsp>() {
					@Override
					public void onResponse(GetUserInfoEvent.UserInfoRsp response) {
						EventBus.getDefault().post(new GetUserInfoEvent(response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetUserInfoEvent(error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 检查用户是否注册了账号
	 */
	public static void checkRegister(final long yyuid, final CheckRegisterCallback callback){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// yyuid is a long; buildQueryString writes it in decimal via String.valueOf.
		params.put("yyuid", yyuid);
		String url = ApiUrls.isRegisterUrl + buildQueryString(params);
		Type type = new TypeToken<CheckRegisterEvent.CheckRegisterRsp>(){}.getType();
		Request request = new HeaderRequest<CheckRegisterEvent.CheckRegisterRsp>(Request.Method.GET, url, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<CheckRegisterEvent.CheckRegisterRsp>() {
					@Override
					public void onResponse(CheckRegisterEvent.CheckRegisterRsp response) {
						// Runs on Volley's delivery thread, which for a queue made by
						// Volley.newRequestQueue is the main thread.
						if (callback != null) {
							callback.onResult(response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are flattened to null; the VolleyError itself is not passed on.
						if (callback != null) {
							callback.onResult(null);
						}
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 修改用户信息
	 */
	public static void modifyUserInfo(final String fieldName, final String fieldValue){
		// POST parameters go in the form body through GsonRequest.getParams rather than the URL,
		// and buildQueryString is not called, so app_id and version are not sent with this
		// request.
		Map<String, String> param = new HashMap<String, String>();
		param.put("field_name", fieldName);
		param.put("field_value", fieldValue);
		// The base Rsp type is parsed, with no call-specific fields.
		Type type = new TypeToken<Rsp>(){}.getType();
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.modifyFieldInfoUrl, param, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new ModifyUserInfoEvent(
								new ModifyUserInfoEvent.ModifyUserInfoReq(fieldName, fieldValue),
								response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ModifyUserInfoEvent(
								new ModifyUserInfoEvent.ModifyUserInfoReq(fieldName, fieldValue),
								error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 修改邮寄信息
	 */
	public static void modifyAddressInfo(final String consignee, final String consigneePhone, final String consigneeAddress){
		// All three consignee fields travel together in one POST body and are echoed together in
		// ModifyAddressInfoReq.
		Map<String, String> param = new HashMap<String, String>();
		param.put("consignee", consignee);
		param.put("consignee_phone", consigneePhone);
		param.put("consignee_address", consigneeAddress);
		Type type = new TypeToken<Rsp>(){}.getType();
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.modifyConsigneeInfoUrl, param, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new ModifyAddressInfoEvent(
								new ModifyAddressInfoEvent.ModifyAddressInfoReq(consignee, consigneePhone, consigneeAddress),
								response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ModifyAddressInfoEvent(
								new ModifyAddressInfoEvent.ModifyAddressInfoReq(consignee, consigneePhone, consigneeAddress),
								error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 拉取消息列表
	 */
	public static void requestMessages(final int page){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// page is echoed in GetMessageReq so subscribers know which page a result or error belongs
		// to.
		params.put("page", page);
		String url = ApiUrls.messageListUrl + buildQueryString(params);
		Type type = new TypeToken<GetMessageEvent.GetMessageRsp>(){}.getType();
		Request request = new HeaderRequest<GetMessageEvent.GetMessageRsp>(Request.Method.GET, url, null, type, null, 300, 24 * 3600, false,
				new Response.Listener<GetMessageEvent.GetMessageRsp>() {
					@Override
					public void onResponse(GetMessageEvent.GetMessageRsp response) {
						EventBus.getDefault().post(new GetMessageEvent(
								new GetMessageEvent.GetMessageReq(page), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetMessageEvent(
								new GetMessageEvent.GetMessageReq(page), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 标志已读
	 */
	public static void markMessageRead(final int msgId){
		HashMap<String, String> params = new HashMap<String, String>();
		// POST parameters form a String map, so msgId is turned into its decimal text, e.g. 42
		// becomes "42".
		params.put("msg_id", msgId + "");
		Type type = new TypeToken<Rsp>(){}.getType();
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.readMessageUrl, params, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new ReadMessageEvent(
								new ReadMessageEvent.ReadMessageReq(msgId), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ReadMessageEvent(
								new ReadMessageEvent.ReadMessageReq(msgId), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 通知后台登录成功
	 */
	public static void loginCallback(final String channelId){
		HashMap<String, String> params = new HashMap<String, String>();
		// device_type is the fixed value "1" here and in logoutCallback.
		params.put("channel_id", channelId);
		params.put("device_type", "1");
		Type type = new TypeToken<Rsp>(){}.getType();
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.loginSuccessfulUrl, params, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new LoginCallbackEvent(
								new LoginCallbackEvent.LoginCallbackReq(channelId), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new LoginCallbackEvent(
								new LoginCallbackEvent.LoginCallbackReq(channelId), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 登出
	 */
	public static void logoutCallback(){
		HashMap<String, String> params = new HashMap<String, String>();
		// Only device_type is sent; the request echo carries no fields.
		params.put("device_type", "1");
		Type type = new TypeToken<Rsp>(){}.getType();
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.logoutUrl, params, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new LogoutCallbackEvent(
								new LogoutCallbackEvent.LogoutCallbackReq(), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new LogoutCallbackEvent(
								new LogoutCallbackEvent.LogoutCallbackReq(), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 通知后台分享成功
	 */
	public static void shareCallback(){
		Type type = new TypeToken<Rsp>(){}.getType();
		// Params are null, so the POST has no form body and, as with the other POST calls, no
		// app_id or version.
		Request request = new HeaderRequest<Rsp>(Request.Method.POST, ApiUrls.shareSuccessfulUrl, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new ShareCallbackEvent(
								new ShareCallbackEvent.ShareCallbackReq(), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ShareCallbackEvent(
								new ShareCallbackEvent.ShareCallbackReq(), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 通知后台触发评论
	 */
	public static void commentCallback(){
		Type type = new TypeToken<Rsp>(){}.getType();
		// Unlike the login, logout and share notifications this one is a GET, to a fixed URL with
		// no query parameters.
		Request request = new HeaderRequest<Rsp>(Request.Method.GET, ApiUrls.commentSuccessfulUrl, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<Rsp>() {
					@Override
					public void onResponse(Rsp response) {
						EventBus.getDefault().post(new CommentCallbackEvent(
								new CommentCallbackEvent.CommentCallbackReq(), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new CommentCallbackEvent(
								new CommentCallbackEvent.CommentCallbackReq(), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 拉取新闻详情
	 */
	public static void requestNewsDetail(final String channelId, final String articleId){
		// Both arguments go into the query string unchecked; a null one is sent as the text null.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("article_id", articleId);
		params.put("channelId", channelId);
		String url = ApiUrls.appCodeUrl + buildQueryString(params);
		Type type = new TypeToken<GetNewsDetailEvent.GetAppcodeRsp>(){}.getType();
		// The one-hour soft TTL has no effect while cacheKey is null; the detail is always fetched
		// from the network.
		Request request = new HeaderRequest<GetNewsDetailEvent.GetAppcodeRsp>(Request.Method.GET, url, null, type, null, 60 * 60, 24 * 3600, false,
				new Response.Listener<GetNewsDetailEvent.GetAppcodeRsp>() {
					@Override
					public void onResponse(GetNewsDetailEvent.GetAppcodeRsp response) {
						EventBus.getDefault().post(new GetNewsDetailEvent(
								new GetNewsDetailEvent.GetAppcodeReq(channelId, articleId), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetNewsDetailEvent(
								new GetNewsDetailEvent.GetAppcodeReq(channelId, articleId), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 请求评论详情
	 * @param articleId 文章id
	 * @param postUrl 帖子url
	 * @param page 页码
	 * @param previousCommentId 上一条评论id
	 * @param useCache 是否使用缓存
	 */
	public static void requestComments(String articleId, final String postUrl, final int page, final String previousCommentId, boolean useCache){
		// articleId only shapes the cache key and is never sent; the query carries postUrl as url
		// and page as p, plus app_id and version. previousCommentId is not sent either and is only
		// echoed in GetCommentReq.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", postUrl);
		params.put("p", page);
		String url = ApiUrls.commentUrl + buildQueryString(params);
		String cacheKey = null;
		// Only the first page gets a cache key, so later pages always go to the network. Example
		// key: "<appId>_<articleId>_commentlist".
		if (page == 1){
			cacheKey = ApiUrls.appId + "_" + articleId + "_commentlist";
		} else {
			cacheKey = null;
		}
		Type type = new TypeToken<GetCommentEvent.GetCommentRsp>(){}.getType();
		// With useCache true on page 1, a cached copy less than a day old is delivered first;
		// because softTtl is 0 the entry is always stale, so Volley then refetches and subscribers
		// can get two GetCommentEvents for one call. With useCache false caching starts disabled,
		// but parseNetworkResponse re-enables it whenever cacheKey is set, so a fresh page-1
		// result still overwrites the stored copy.
		Request request = new HeaderRequest<GetCommentEvent.GetCommentRsp>(Request.Method.GET, url, null, type, cacheKey, 0, 24 * 3600, useCache,
				new Response.Listener<GetCommentEvent.GetCommentRsp>() {
					@Override
					public void onResponse(GetCommentEvent.GetCommentRsp response) {
						EventBus.getDefault().post(new GetCommentEvent(
								new GetCommentEvent.GetCommentReq(postUrl, previousCommentId, page), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetCommentEvent(
								new GetCommentEvent.GetCommentReq(postUrl, previousCommentId, page), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 拉取楼中楼评论列表
	 */
	public static void requestCommentReplies(final String postUrl, final String parentId, final String flagId, boolean useCache){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", postUrl);
		params.put("parent_id", parentId);
		params.put("flag_id", flagId);
		String url = ApiUrls.commentReplyUrl + buildQueryString(params);
		// The cache key depends only on parentId, so different postUrl or flagId values with the
		// same parentId share one entry.
		String cacheKey = ApiUrls.appId + "_" + parentId + "_replylist";
		Type type = new TypeToken<GetCommentReplyEvent.GetCommentReplyRsp>(){}.getType();
		// cacheKey is set on every call, so useCache alone decides whether the cache is read; as
		// in requestComments, the network result is written back either way and a stale hit can
		// produce two events.
		Request request = new HeaderRequest<GetCommentReplyEvent.GetCommentReplyRsp>(Request.Method.GET, url, null, type, cacheKey, 0, 24 * 3600, useCache,
				new Response.Listener<GetCommentReplyEvent.GetCommentReplyRsp>() {
					@Override
					public void onResponse(GetCommentReplyEvent.GetCommentReplyRsp response) {
						EventBus.getDefault().post(new GetCommentReplyEvent(
								new GetCommentReplyEvent.GetCommentReplyReq(postUrl, parentId, flagId), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new GetCommentReplyEvent(
								new GetCommentReplyEvent.GetCommentReplyReq(postUrl, parentId, flagId), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 点赞
	 * @param postUrl 帖子url
	 * @param sessionId 会话id
	 * @param commentId 评论id
	 * @param parentId 父评论id
	 * @param flagId 父评论的flag id
	 */
	public static void doZan(final String postUrl, final String sessionId, final String commentId, final String parentId, final String flagId){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// All five values go in the GET query, with sessionId under the key PID. flagId is sent
		// but not put in DoZanReq, so subscribers see only postUrl, commentId, parentId and
		// sessionId.
		params.put("url", postUrl);
		params.put("cid", commentId);
		params.put("PID", sessionId);
		params.put("parent_id", parentId);
		params.put("flag_id", flagId);
		String url = ApiUrls.commentSupportUrl + buildQueryString(params);
		Type type = new TypeToken<ZanEvent.DoZanRsp>(){}.getType();
		// Null cacheKey, so each call reaches the server; nothing here stops the same like from
		// being sent twice.
		Request request = new HeaderRequest<ZanEvent.DoZanRsp>(Request.Method.GET, url, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<ZanEvent.DoZanRsp>() {
					@Override
					public void onResponse(ZanEvent.DoZanRsp response) {
						EventBus.getDefault().post(new ZanEvent(
								new ZanEvent.DoZanReq(postUrl, commentId, parentId, sessionId), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ZanEvent(
								new ZanEvent.DoZanReq(postUrl, commentId, parentId, sessionId), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * 评论或回复评论
	 * @param sessionId 会话id
	 * @param postUrl 新闻url
	 * @param contentKey 评论内容的参数名
	 * @param text 评论内容
	 */
	public static void reply(final String postUrl, final String sessionId, final String contentKey, final String text){
		// Top-level comment: parentId and flagId are null. Both are sent as the text "null" by
		// buildQueryString.
		replyWithField(postUrl, null, null, sessionId, contentKey, text);
	}

	/**
	 * 评论或回复评论
	 * @param postUrl 新闻url
	 * @param parentId 父评论id
	 * @param flagId 父评论的flag id
	 * @param sessionId 会话id
	 * @param contentKey 评论内容的参数名
	 * @param text 评论内容
	 */
	public static void replyWithField(final String postUrl, final String parentId, final String flagId, final String sessionId, final String contentKey, final String text){
		// contentKey is both the value of key and the name of the text parameter: contentKey
		// "content" with text "hi" gives &key=content&content=hi, in hash order. contentKey must
		// not equal url, parent_id, flag_id, key, PID, app_id or version, or one value overwrites
		// the other in the map.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", postUrl);
		params.put("parent_id", parentId);
		params.put("flag_id", flagId);
		params.put("key", contentKey);
		params.put(contentKey, text);
		params.put("PID", sessionId);
		// The comment text travels in the GET URL, URL-encoded as UTF-8, so a long comment makes a
		// long URL.
		String url = ApiUrls.commentAddUrl + buildQueryString(params);
		Type type = new TypeToken<ReplyEvent.ReplyRsp>(){}.getType();
		Request request = new HeaderRequest<ReplyEvent.ReplyRsp>(Request.Method.GET, url, null, type, null, 0, 24 * 3600, false,
				new Response.Listener<ReplyEvent.ReplyRsp>() {
					@Override
					public void onResponse(ReplyEvent.ReplyRsp response) {
						EventBus.getDefault().post(new ReplyEvent(
								new ReplyEvent.ReplyReq(postUrl, parentId, flagId, sessionId, contentKey, text), response));
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ReplyEvent(
								new ReplyEvent.ReplyReq(postUrl, parentId, flagId, sessionId, contentKey, text), error));
					}
				}
		);
		request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,
				0,
				1.0F));
		requestQueue.add(request);
	}

}
