/*
 * Wraps the forum's HTTP endpoints in static calls that build a query string or a multipart form,
 * queue it on one shared Volley queue, and report the outcome either as an EventBus event or
 * through a ResponseListener callback. Reads mostly go through RspRequest, which feeds notice
 * counts, the server's form hash and the server's login state back into the app before the
 * caller's listener runs. Writes go through MultipartRequest, which adds the stored form hash to
 * the POST fields. The form hash kept in AppSettings is the state that links the two: responses
 * refresh it and later posts send it. Image posting is a two-stage chain: images are compressed
 * off the main thread, then uploaded one at a time.
 */
package com.duowan.bbs.request;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.AppSettings;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.comm.AddFriendReq;
import com.duowan.bbs.comm.AttentionReq;
import com.duowan.bbs.comm.AttentionVar;
import com.duowan.bbs.comm.CancelAttentionReq;
import com.duowan.bbs.comm.ChatUserReq;
import com.duowan.bbs.comm.DeleteAttachReq;
import com.duowan.bbs.comm.EditPostReq;
import com.duowan.bbs.comm.EditProfileReq;
import com.duowan.bbs.comm.FavorThreadReq;
import com.duowan.bbs.comm.ForumDisplayNewsReq;
import com.duowan.bbs.comm.ForumDisplayNewsVar;
import com.duowan.bbs.comm.ForumDisplayReq;
import com.duowan.bbs.comm.ForumDisplayVar;
import com.duowan.bbs.comm.ForumDisplayVideosReq;
import com.duowan.bbs.comm.ForumDisplayVideosVar;
import com.duowan.bbs.comm.ForumIndexVar;
import com.duowan.bbs.comm.GetAttentionListReq;
import com.duowan.bbs.comm.GetAttentionListVar;
import com.duowan.bbs.comm.GetChatListReq;
import com.duowan.bbs.comm.GetChatListVar;
import com.duowan.bbs.comm.GetChatReq;
import com.duowan.bbs.comm.GetChatVar;
import com.duowan.bbs.comm.GetCommentReq;
import com.duowan.bbs.comm.GetCommentVar;
import com.duowan.bbs.comm.GetFriendReq;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.GetMessageListVar;
import com.duowan.bbs.comm.GetPostReq;
import com.duowan.bbs.comm.GetPostVar;
import com.duowan.bbs.comm.GetRecommendForumListVar;
import com.duowan.bbs.comm.GetUserCollectionsReq;
import com.duowan.bbs.comm.GetUserCollectionsVar;
import com.duowan.bbs.comm.GetUserProfileReq;
import com.duowan.bbs.comm.GetUserProfileVar;
import com.duowan.bbs.comm.GetUserRepliesReq;
import com.duowan.bbs.comm.GetUserRepliesVar;
import com.duowan.bbs.comm.GetUserSubscribeListReq;
import com.duowan.bbs.comm.GetUserSubscribeListVar;
import com.duowan.bbs.comm.GetUserThreadsReq;
import com.duowan.bbs.comm.GetUserThreadsVar;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.comm.PublishThreadReq;
import com.duowan.bbs.comm.PublishThreadVar;
import com.duowan.bbs.comm.ReportThreadEvent;
import com.duowan.bbs.comm.ReportThreadReq;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SearchReq;
import com.duowan.bbs.comm.SearchThreadListVar;
import com.duowan.bbs.comm.SearchUserListVar;
import com.duowan.bbs.comm.SendCommentReq;
import com.duowan.bbs.comm.SendReplyReq;
import com.duowan.bbs.comm.SignReq;
import com.duowan.bbs.comm.SignVar;
import com.duowan.bbs.comm.SubscribeUserEvent;
import com.duowan.bbs.comm.SubscribeUserReq;
import com.duowan.bbs.comm.UploadAttachVar;
import com.duowan.bbs.comm.ViewThreadReq;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.comm.ZanReq;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.event.ActionResultEvent;
import com.duowan.bbs.event.AttentionListEvent;
import com.duowan.bbs.event.ChatEvent;
import com.duowan.bbs.event.ChatListEvent;
import com.duowan.bbs.event.ChatSendEvent;
import com.duowan.bbs.event.CollectionListEvent;
import com.duowan.bbs.event.CommentEvent;
import com.duowan.bbs.event.DeleteAttachEvent;
import com.duowan.bbs.event.EditPostEvent;
import com.duowan.bbs.event.FavorEvent;
import com.duowan.bbs.event.FollowEvent;
import com.duowan.bbs.event.ForumDisplayEvent;
import com.duowan.bbs.event.ForumIndexEvent;
import com.duowan.bbs.event.ForumNewsEvent;
import com.duowan.bbs.event.ForumVideosEvent;
import com.duowan.bbs.event.FriendListEvent;
import com.duowan.bbs.event.LikeEvent;
import com.duowan.bbs.event.MessageListEvent;
import com.duowan.bbs.event.NoticeEvent;
import com.duowan.bbs.event.PostCommentEvent;
import com.duowan.bbs.event.PostEvent;
import com.duowan.bbs.event.PostReplyEvent;
import com.duowan.bbs.event.PublishThreadEvent;
import com.duowan.bbs.event.RecommendForumsEvent;
import com.duowan.bbs.event.RspEvent;
import com.duowan.bbs.event.SearchThreadEvent;
import com.duowan.bbs.event.SearchUserEvent;
import com.duowan.bbs.event.SendReplyEvent;
import com.duowan.bbs.event.SignEvent;
import com.duowan.bbs.event.SubscribersEvent;
import com.duowan.bbs.event.ThreadLoadEvent;
import com.duowan.bbs.event.UnfollowEvent;
import com.duowan.bbs.event.UserProfileEvent;
import com.duowan.bbs.event.UserRepliesEvent;
import com.duowan.bbs.event.UserThreadsEvent;
import com.duowan.bbs.util.ImageCompressor;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.protocol.HTTP;

public class ForumApi {

	/**
	 * Stores the form hash that MultipartRequest adds to every POST; a null argument is ignored,
	 * so the previously stored hash stays in place instead of being cleared.
	 */
	static void setFormHash(String formHash) {
		if (formHash != null) {
			AppSettings.putString("form_hash", formHash);
		}
	}

	/**
	 * Reads back whatever setFormHash last stored under "form_hash"; RspRequest compares against
	 * this value, and MultipartRequest sends it when the caller did not supply its own "formhash".
	 */
	static String getFormHash() {
		return AppSettings.getString("form_hash");
	}

	/**
	 * Lazily built and then reused for every request header; it stays null until getUserAgent
	 * first runs.
	 */
	private static String userAgent;

	/**
	 * Builds the string once per process from package and device data, so a version change only
	 * shows up after a restart. With versionName "2.1", versionCode 21, Android release "9" and
	 * model "X1", the result is "ExampleForum_Android/2.1_21/9/X1/" followed by the app's unique
	 * id.
	 */
	static String getUserAgent() {
		if (userAgent == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("ExampleForum_Android/");
			PackageInfo info = AppContext.getInstance().getPackageInfo();
			sb.append(info.versionName).append("_").append(info.versionCode);
			sb.append("/").append(android.os.Build.VERSION.RELEASE);
			sb.append("/").append(android.os.Build.MODEL);
			sb.append("/").append(AppContext.getInstance().getUniqueId());
			userAgent = sb.toString();
		}
		return userAgent;
	}

	/**
	 * Turns the map into "&key=value" pairs for appending to a base URL. For {fid=3, page=1} the
	 * result is "&fid=3&page=1" or "&page=1&fid=3", because HashMap iteration order is not fixed.
	 * A null or empty map yields "", so the base URL is used unchanged.
	 */
	public static String buildQueryString(HashMap<String, Object> params) {
		String queryString = "";
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				try {
					// Only the value passes through URLEncoder; the key is appended as given.
					// Values go through String.valueOf first, so ints become their decimal text
					// and a null value becomes "null".
					sb.append('&').append(entry.getKey()).append('=');
					sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			queryString = sb.toString();
		}
		return queryString;
	}

	/**
	 * Created when the class is first loaded, so AppContext.getInstance() must already return the
	 * application context before any ForumApi member is touched. Every request in this class
	 * shares this single queue and its cache.
	 */
	private static RequestQueue requestQueue = Volley.newRequestQueue(AppContext.getInstance());

	/**
	 * Empties the queue's shared response cache, which affects every cached read in this class at
	 * once.
	 */
	public static void clearCache() {
		requestQueue.getCache().clear();
	}

	/**
	 * Posts login credentials as form fields and passes only the parsed response to the listener.
	 * It builds a BaseRequest directly rather than an RspRequest, so no NoticeEvent, form-hash
	 * update or logout check runs for this call.
	 */
	public static void validateToken(String appId, long yyuid, String appToken, String deviceId, Response.Listener<Rsp<Rsp.Variables>> listener, Response.ErrorListener errorListener) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("yyuid", String.valueOf(yyuid));
		params.put("appToken", appToken);
		params.put("deviceId", deviceId);
		params.put("appid", appId);
		// The null cache key, zero TTLs and false useCache argument match what MultipartRequest
		// passes for its POSTs; the Boolean in the Pair is ignored here.
		Request request = new BaseRequest<Rsp<Rsp.Variables>>(Request.Method.POST, ApiConfig.verifyLoginUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), null, 0, 0, false, new Response.Listener<Pair<Rsp<Rsp.Variables>, Boolean>>() {
					@Override
					public void onResponse(Pair<Rsp<Rsp.Variables>, Boolean> response) {
						// A null listener is allowed: the response is then dropped, while errors
						// still reach errorListener.
						if (listener != null) {
							listener.onResponse(response.first);
						}
					}
				}, errorListener) {
			// Same header set as RspRequest.getHeaders(); keep the copies in validateToken, updateProfile
			// and RspRequest in step.
			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Host", ApiConfig.hostName);
				headers.put("Connection", "keep-alive");
				headers.put("Accept-Encoding", "gzip");
				headers.put("User-Agent", getUserAgent());
				return headers;
			}

			// Volley builds the POST form body from this map; it is the final map filled above,
			// captured by the anonymous subclass.
			@Override
			protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
				return params;
			}
		}.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Same request shape as validateToken, with the nickname and sex added as "usernamenew" and
	 * "gendernew"; sex is sent as its decimal text, so 1 becomes "1".
	 */
	public static void updateProfile(String appId, String nickname, int sex, long yyuid, String appToken, String deviceId,
			Response.Listener<Rsp<Rsp.Variables>> listener, Response.ErrorListener errorListener) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("usernamenew", nickname);
		params.put("gendernew", String.valueOf(sex));
		params.put("yyuid", String.valueOf(yyuid));
		params.put("appToken", appToken);
		params.put("deviceId", deviceId);
		params.put("appid", appId);
		Request request = new BaseRequest<Rsp<Rsp.Variables>>(Request.Method.POST, ApiConfig.updateProfileUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), null, 0, 0, false, new Response.Listener<Pair<Rsp<Rsp.Variables>, Boolean>>() {
					@Override
					public void onResponse(Pair<Rsp<Rsp.Variables>, Boolean> response) {
						if (listener != null) {
							listener.onResponse(response.first);
						}
					}
				}, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Host", ApiConfig.hostName);
				headers.put("Connection", "keep-alive");
				headers.put("Accept-Encoding", "gzip");
				headers.put("User-Agent", getUserAgent());
				return headers;
			}

			@Override
			protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
				return params;
			}
		}.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches the home data with no cache key, no TTLs and useCache false, and posts a RspEvent
	 * holding either the response or the VolleyError, never both.
	 */
	public static void fetchHomeData() {
		Request request = new RspRequest<Rsp<Rsp.Variables>>(Request.Method.GET, ApiConfig.homeDataUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), null, 0, 0, false, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new RspEvent(response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new RspEvent(error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Always sends type=randforums. Subscribers tell success from failure by which
	 * RecommendForumsEvent constructor was used.
	 */
	public static void fetchRecommendForums() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "randforums");

		// With only one parameter, the URL is the base URL followed by "&type=randforums".
		String url = ApiConfig.forumListUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetRecommendForumListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetRecommendForumListVar>>() {
				}.getType(), null, 0, 60 * 60 * 24, false, new Response.Listener<Rsp<GetRecommendForumListVar>>() {
					@Override
					public void onResponse(Rsp<GetRecommendForumListVar> response) {
						EventBus.getDefault().post(new RecommendForumsEvent(response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new RecommendForumsEvent(error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Uses the fixed cache key "forumindex" with 5 * 60 = 300 as the soft TTL argument and 60 * 60
	 * * 24 = 86400 as the TTL argument, and passes fromCache through as useCache.
	 */
	public static void fetchForumIndex(boolean fromCache) {
		Request request = new RspRequest<Rsp<ForumIndexVar>>(Request.Method.GET, ApiConfig.forumIndexUrl,
				new com.google.gson.reflect.TypeToken<Rsp<ForumIndexVar>>() {
				}.getType(), "forumindex", 5 * 60, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<ForumIndexVar>>() {
					@Override
					public void onResponse(Rsp<ForumIndexVar> response) {
						EventBus.getDefault().post(new ForumIndexEvent(response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ForumIndexEvent(error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Builds one forum list request from a set of flags that all compete for the single "filter"
	 * parameter. Each set flag also adds its own parameter, so several can be sent together while
	 * only the last filter name survives.
	 */
	public static void fetchForumThreads(int fid, int typeId, boolean digest, boolean hot, boolean newthread, int page,
			boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", fid);
		params.put("page", page);
		// A typeId of 0 means "no type filter"; any other value, negative included, is sent.
		if (typeId != 0) {
			params.put("filter", "typeid");
			params.put("typeid", typeId);
		}
		// The flags are applied in the order type, hot, digest, newthread, so the last set one
		// decides "filter". For typeId=5 with digest=true the request carries filter=digest plus
		// typeid=5 and digest=1.
		if (hot) {
			params.put("filter", "editorrecommend");
			params.put("editorrecommend", 1);
		}
		if (digest) {
			params.put("filter", "digest");
			params.put("digest", 1);
		}
		// newthread comes last, so when it is set, filter is always "author" whatever other flags
		// are set, and orderby=dateline is added.
		if (newthread) {
			params.put("filter", "author");
			params.put("orderby", "dateline");
		}

		String url = ApiConfig.forumThreadsUrl + buildQueryString(params);

		String key;
		// Only the unfiltered first page gets a cache key; any filter or a page other than 1 uses
		// null. For fid=12, page 1 and no flags the key is "getPostList2-12".
		if (typeId != 0 || digest || hot || newthread || page != 1) {
			key = null;
		} else {
			key = String.format("getPostList2-%d", fid);
		}

		// The soft TTL argument is 0 here, unlike the 300 used for the forum index, news and
		// videos.
		Request request = new RspRequest<Rsp<ForumDisplayVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<ForumDisplayVar>>() {
				}.getType(), key, 0, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<ForumDisplayVar>>() {
					@Override
					public void onResponse(Rsp<ForumDisplayVar> response) {
						// The event carries a ForumDisplayReq rebuilt from the same arguments, so
						// a subscriber can tell which page and filter combination this result
						// answers. The error path below builds the same request.
						EventBus.getDefault().post(
								new ForumDisplayEvent(new ForumDisplayReq(fid, typeId, digest, hot, newthread, page),
										response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new ForumDisplayEvent(new ForumDisplayReq(fid, typeId, digest, hot, newthread, page),
										error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches one forum's news list under the per-forum key "getForumNewsList-<fid>", for example
	 * "getForumNewsList-8", with soft TTL argument 300 and TTL argument 86400.
	 */
	public static void fetchForumNews(int fid, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", fid);
		String url = ApiConfig.forumNewsUrl + buildQueryString(params);

		String key = String.format("getForumNewsList-%d", fid);

		Request request = new RspRequest<Rsp<ForumDisplayNewsVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<ForumDisplayNewsVar>>() {
				}.getType(), key, 5 * 60, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<ForumDisplayNewsVar>>() {
					@Override
					public void onResponse(Rsp<ForumDisplayNewsVar> response) {
						EventBus.getDefault().post(new ForumNewsEvent(new ForumDisplayNewsReq(fid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ForumNewsEvent(new ForumDisplayNewsReq(fid), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Same as fetchForumNews but for the videos endpoint, with the key "getForumVideosList-<fid>"
	 * and ForumVideosEvent results.
	 */
	public static void fetchForumVideos(int fid, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", fid);
		String url = ApiConfig.forumVideosUrl + buildQueryString(params);

		String key = String.format("getForumVideosList-%d", fid);

		Request request = new RspRequest<Rsp<ForumDisplayVideosVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<ForumDisplayVideosVar>>() {
				}.getType(), key, 5 * 60, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<ForumDisplayVideosVar>>() {
					@Override
					public void onResponse(Rsp<ForumDisplayVideosVar> response) {
						EventBus.getDefault().post(new ForumVideosEvent(new ForumDisplayVideosReq(fid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ForumVideosEvent(new ForumDisplayVideosReq(fid), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Loads one page of a thread's replies, or the page holding a given reply when pid is set.
	 * isReLoad is never sent to the server; it is only echoed back in the ViewThreadReq of the
	 * event.
	 */
	public static void fetchThreadReplies(int tid, int pid, int filterAuthorId, boolean viewLatest, int page,
			boolean fromCache, boolean isReLoad) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		params.put("parsesmile", "yes");
		// A non-zero pid switches to quoteReplyNoticePid mode, in which page, filterAuthorId and
		// viewLatest are all left out of the query.
		if (pid != 0) {
			params.put("quoteReplyNoticePid", pid);
		} else {
			params.put("page", page);
			// Only a positive author id is sent; 0 and negative values mean no author filter.
			if (filterAuthorId > 0) {
				params.put("authorid", filterAuthorId);
			}
			if (viewLatest) {
				params.put("ordertype", 1);
			}
		}

		String url = ApiConfig.threadRepliesUrl + buildQueryString(params);

		String key;
		// Caching by key only covers the plain first page. Note that the test here is
		// filterAuthorId != 0 while the parameter test above is > 0, so a negative author id gets
		// no key although no author filter is sent. For tid=55 the key is "getReplyList2-55".
		if (pid != 0 || filterAuthorId != 0 || viewLatest || page != 1) {
			key = null;
		} else {
			key = String.format("getReplyList2-%d", tid);
		}

		Request request = new RspRequest<Rsp<ViewThreadVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<ViewThreadVar>>() {
				}.getType(), key, 0, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<ViewThreadVar>>() {
					@Override
					public void onResponse(Rsp<ViewThreadVar> response) {
						EventBus.getDefault().post(
								new ThreadLoadEvent(new ViewThreadReq(tid, pid, filterAuthorId, viewLatest, page,
										isReLoad), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new ThreadLoadEvent(new ViewThreadReq(tid, pid, filterAuthorId, viewLatest, page,
										isReLoad), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches one page of comments on the reply pid within thread tid; tid, pid and page are
	 * always sent.
	 */
	public static void fetchComments(int tid, int pid, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		params.put("pid", pid);
		params.put("page", page);

		String url = ApiConfig.commentsUrl + buildQueryString(params);

		String key;
		// Only page 1 is cached by key; for tid=7 and pid=42 the key is "getPostComment2-7-42".
		if (page != 1) {
			key = null;
		} else {
			key = String.format("getPostComment2-%d-%d", tid, pid);
		}

		Request request = new RspRequest<Rsp<GetCommentVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetCommentVar>>() {
				}.getType(), key, 0, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<GetCommentVar>>() {
					@Override
					public void onResponse(Rsp<GetCommentVar> response) {
						EventBus.getDefault().post(new CommentEvent(new GetCommentReq(tid, pid, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new CommentEvent(new GetCommentReq(tid, pid, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Prepares the images in a background AsyncTask, then starts the upload chain on the main
	 * thread. paths is built in the same order as items, one entry per item. items must be
	 * non-empty, because the chain begins by reading paths.get(0).
	 */
	public static void uploadImages(final ArrayList<ImageItem> items, final ResponseListener<SendReplyEvent> listener) {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> paths = new ArrayList<String>();
				for (ImageItem item : items) {
					// Images not marked isOriginal are compressed into the thumbnail cache with
					// 1280 and 1280 passed as the size limits. Images marked original are uploaded
					// from their own path.
					if (!item.isOriginal) {
						try {
							String thumbPath = ImageCompressor.compress(item.path, AppContext.getInstance()
									.getThumbCachePath(), 1280, 1280);
							paths.add(thumbPath);
						} catch (Exception e) {
							paths.add(item.path);
						}
					} else {
						paths.add(item.path);
					}
				}
				return paths;
			}

			@Override
			protected void onPostExecute(ArrayList<String> paths) {
				// Runs on the main thread once all images are prepared, so the whole upload chain
				// is started from there.
				uploadImageAt(items, paths, 0, listener);
			}
		}.execute();
	}

	/**
	 * Uploads paths[index], and on success recurses to index + 1, so files go up strictly one
	 * after another. Each success overwrites paths[index] with the returned attachment id as text,
	 * so on full success paths holds only attachment ids. listener is called without a null check
	 * and must be non-null.
	 */
	private static void uploadImageAt(final ArrayList<ImageItem> items, final ArrayList<String> paths, final int index,
			final ResponseListener<SendReplyEvent> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "image");
		HashMap<String, File> files = new HashMap<String, File>();
		// Each upload sends exactly one file, under the form field "Filedata", together with
		// type=image and the stored form hash.
		files.put("Filedata", new File(paths.get(index)));

		MultipartRequest<Rsp<UploadAttachVar>> request = new MultipartRequest<Rsp<UploadAttachVar>>(ApiConfig.uploadImageUrl,
				new com.google.gson.reflect.TypeToken<Rsp<UploadAttachVar>>() {
				}.getType(), params, files, new Response.Listener<Rsp<UploadAttachVar>>() {
					@Override
					public void onResponse(Rsp<UploadAttachVar> response) {
						// A positive uploadstatus is taken as the new attachment id; 0 or a
						// negative value counts as failure. If Variables is null, this line throws
						// instead.
						int attachId = response.Variables.uploadstatus;
						if (attachId > 0) {
							paths.set(index, String.valueOf(attachId));
							// Only after the last index does the listener get a success event.
							// With three images and ids 101, 102 and 103, paths ends as
							// ["101","102","103"] and index is 2.
							if (index < paths.size() - 1) {
								uploadImageAt(items, paths, index + 1, listener);
							} else {
								listener.onResult(new SendReplyEvent(items, paths, index, true, response));
							}
						} else {
							// The chain stops at the first failure and reports the index that
							// failed; earlier entries already hold ids and later ones still hold
							// file paths. If the second of three fails, paths is ["101", path1,
							// path2] with index 1.
							listener.onResult(new SendReplyEvent(items, paths, index, false, response));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error also ends the chain, with the same partly converted
						// paths list and the failing index.
						listener.onResult(new SendReplyEvent(items, paths, index, error));
					}
				});
		// 1分钟超时
		request.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Sends the attachment ids as one comma-joined field; req.aids must be non-null. For aids {4,
	 * 9} the field is "4,9", and an empty array sends "".
	 */
	public static void deleteAttachments(DeleteAttachReq req, final ResponseListener<DeleteAttachEvent> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", req.tid);
		params.put("pid", req.pid);

		StringBuilder sb = new StringBuilder();
		// The comma is written only between items, so there is no trailing separator.
		for (int i = 0; i < req.aids.length; i++) {
			sb.append(req.aids[i]);
			if (i < req.aids.length - 1) {
				sb.append(",");
			}
		}
		params.put("aids", sb.toString());

		Request request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.deleteAttachUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						listener.onResult(new DeleteAttachEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onResult(new DeleteAttachEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Posts a new thread and reports the result through the listener rather than EventBus.
	 * topicsubmit=yes is always sent. The form hash is added by MultipartRequest.
	 */
	public static void publishThread(PublishThreadReq req, final ResponseListener<PublishThreadEvent> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("subject", req.subject);
		params.put("message", req.message);
		params.put("fid", req.fid);
		params.put("typeid", req.typeid);
		params.put("topicsubmit", "yes");
		ArrayList<String> attachlist = req.attachlist;
		// attachlist is left out entirely when it is null or empty; otherwise ["101","102"]
		// becomes "101,102". These entries are the attachment ids that uploadImageAt writes into
		// paths.
		if (attachlist != null && attachlist.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < attachlist.size(); i++) {
				sb.append(attachlist.get(i));
				if (i < attachlist.size() - 1) {
					sb.append(",");
				}
			}
			params.put("attachlist", sb.toString());
		}

		Request request = new MultipartRequest<Rsp<PublishThreadVar>>(ApiConfig.publishThreadUrl,
				new com.google.gson.reflect.TypeToken<Rsp<PublishThreadVar>>() {
				}.getType(), params, null, new Response.Listener<Rsp<PublishThreadVar>>() {
					@Override
					public void onResponse(Rsp<PublishThreadVar> response) {
						listener.onResult(new PublishThreadEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onResult(new PublishThreadEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Posts a reply with replysubmit=yes and the same comma-joined attachlist rule as
	 * publishThread, and reports the result as a PostReplyEvent on EventBus.
	 */
	public static void sendReply(final SendReplyReq req) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message", req.message);
		params.put("fid", req.fid);
		params.put("tid", req.tid);
		params.put("replysubmit", "yes");
		ArrayList<String> attachlist = req.attachlist;
		if (attachlist != null && attachlist.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < attachlist.size(); i++) {
				sb.append(attachlist.get(i));
				if (i < attachlist.size() - 1) {
					sb.append(",");
				}
			}
			params.put("attachlist", sb.toString());
		}

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.sendReplyUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new PostReplyEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new PostReplyEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Posts a comment on reply pid; commentsubmit and comment are both always "yes".
	 */
	public static void sendComment(final SendCommentReq req) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message", req.message);
		params.put("tid", req.tid);
		params.put("pid", req.pid);
		// reply_commentid is only sent when it is positive, so 0 posts a top-level comment rather
		// than a reply to another comment.
		if (req.reply_commentid > 0) {
			params.put("reply_commentid", req.reply_commentid);
		}
		params.put("commentsubmit", "yes");
		params.put("comment", "yes");

		Request request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.sendCommentUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new PostCommentEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new PostCommentEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches a single post with no cache key and useCache false, though 86400 is still passed as
	 * the TTL argument.
	 */
	public static void fetchPost(final GetPostReq req) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", req.tid);
		params.put("pid", req.pid);
		String url = ApiConfig.postUrl + ForumApi.buildQueryString(params);

		Request request = new RspRequest<Rsp<GetPostVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetPostVar>>() {
				}.getType(), null, 0, 60 * 60 * 24, false, new Response.Listener<Rsp<GetPostVar>>() {
					@Override
					public void onResponse(Rsp<GetPostVar> response) {
						EventBus.getDefault().post(new PostEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new PostEvent(req, error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Edits a post and reports the result through the listener. typeid and subject are always
	 * sent, even when unchanged, and attachlist follows the same omit-when-empty rule as
	 * publishThread.
	 */
	public static void editPost(final EditPostReq req, final ResponseListener<EditPostEvent> listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", req.tid);
		params.put("pid", req.pid);
		params.put("subject", req.subject);
		params.put("message", req.message);
		params.put("typeid", req.typeid);
		params.put("editsubmit", "yes");
		ArrayList<String> attachlist = req.attachlist;
		if (attachlist != null && attachlist.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < attachlist.size(); i++) {
				sb.append(attachlist.get(i));
				if (i < attachlist.size() - 1) {
					sb.append(",");
				}
			}
			params.put("attachlist", sb.toString());
		}

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.editPostUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						listener.onResult(new EditPostEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onResult(new EditPostEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Likes either a whole thread or one post. A positive pid selects action recommend_post and
	 * sends the pid; otherwise the action is recommend and no pid is sent.
	 */
	public static void recommendPost(final int tid, int pid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		// The event's ZanReq is built from the raw pid argument, so a subscriber sees 0 or a
		// negative value when the thread itself was liked.
		if (pid > 0) {
			params.put("pid", pid);
			params.put("action", "recommend_post");
		} else {
			params.put("action", "recommend");
		}

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.recommendUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new LikeEvent(new ZanReq(tid, pid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new LikeEvent(new ZanReq(tid, pid), error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * favor adds the thread to the user's favourites; otherwise it is removed by its thread id.
	 */
	public static void favorThread(int tid, boolean favor) {
		// Unfavouriting is delegated to removeFavorite with isId false, so both paths post a
		// FavorEvent.
		if (!favor) {
			removeFavorite(tid, false);
			return;
		}
		// The request object is built with true as its second argument, while removeFavorite
		// passes its isId flag in that position.
		final FavorThreadReq req = new FavorThreadReq(tid, true);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("tid", tid);
		params.put("type", "thread");
		params.put("favoritesubmit", "true");

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.favoriteUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new FavorEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new FavorEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Removes a favourite by one of two keys. With isId true, only "id" is sent; otherwise tid is
	 * sent together with type=thread, delfavorite=true and op=delete. Both forms go to the same
	 * favorites URL that favorThread uses.
	 */
	public static void removeFavorite(int tidOrId, boolean isId) {
		final FavorThreadReq req = new FavorThreadReq(tidOrId, isId);

		HashMap<String, Object> params = new HashMap<String, Object>();
		if (isId) {
			params.put("id", tidOrId);
		} else {
			params.put("tid", tidOrId);
			params.put("type", "thread");
			params.put("delfavorite", "true");
			params.put("op", "delete");
		}

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.favoriteUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new FavorEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new FavorEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Signs in to forum fid. The params map is final only so it can be captured; the event reports
	 * a SignReq rebuilt from fid.
	 */
	public static void signIn(final int fid) {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", fid);

		MultipartRequest<Rsp<SignVar>> request = new MultipartRequest<Rsp<SignVar>>(ApiConfig.signInUrl,
				new com.google.gson.reflect.TypeToken<Rsp<SignVar>>() {
				}.getType(), params, null, new Response.Listener<Rsp<SignVar>>() {
					@Override
					public void onResponse(Rsp<SignVar> response) {
						EventBus.getDefault().post(new SignEvent(new SignReq(fid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new SignEvent(new SignReq(fid), error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * A null or empty array returns at once, so no request is made and no FollowEvent is posted.
	 */
	public static void followForums(final int[] fids) {
		if (fids == null || fids.length == 0) {
			return;
		}

		// Seeding with the first id and prefixing the rest with a comma gives {1, 2, 3} as
		// "1,2,3", with no trailing separator.
		StringBuilder sb = new StringBuilder();
		sb.append(fids[0]);
		for (int i = 1; i < fids.length; i++) {
			sb.append(",").append(fids[i]);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fids", sb.toString());
		params.put("type", "attention");

		MultipartRequest<Rsp<AttentionVar>> request = new MultipartRequest<Rsp<AttentionVar>>(ApiConfig.attentionUrl,
				new com.google.gson.reflect.TypeToken<Rsp<AttentionVar>>() {
				}.getType(), params, null, new Response.Listener<Rsp<AttentionVar>>() {
					@Override
					public void onResponse(Rsp<AttentionVar> response) {
						EventBus.getDefault().post(new FollowEvent(new AttentionReq(fids), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new FollowEvent(new AttentionReq(fids), error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Mirror of followForums against the cancel URL with type=cancel; null or empty input likewise
	 * posts no UnfollowEvent.
	 */
	public static void unfollowForums(final int[] fids) {
		if (fids == null || fids.length == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(fids[0]);
		for (int i = 1; i < fids.length; i++) {
			sb.append(",").append(fids[i]);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fids", sb.toString());
		params.put("type", "cancel");

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.cancelAttentionUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new UnfollowEvent(new CancelAttentionReq(fids), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new UnfollowEvent(new CancelAttentionReq(fids), error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * uid is sent only when positive, so 0 asks for the list without a uid. useCache is always
	 * true here, while the cache key is null.
	 */
	public static void fetchAttentionList(final int uid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}
		params.put("type", "forumlist");

		String url = ApiConfig.forumListUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetAttentionListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetAttentionListVar>>() {
				}.getType(), null, 0, 60 * 60 * 24, true, new Response.Listener<Rsp<GetAttentionListVar>>() {
					@Override
					public void onResponse(Rsp<GetAttentionListVar> response) {
						EventBus.getDefault().post(new AttentionListEvent(new GetAttentionListReq(uid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new AttentionListEvent(new GetAttentionListReq(uid), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches one page of a user's subscription list of the given type; uid is omitted when not
	 * positive, while type and page are always sent.
	 */
	public static void fetchSubscribers(final int uid, final String type, final int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}
		params.put("type", type);
		params.put("page", page);

		String url = ApiConfig.subscribeUrl + buildQueryString(params);

		String key;
		if (page != 1) {
			key = null;
		} else {
			// The key keeps the uid even when it was not sent, so uid 0 and type "fans" give
			// "getSubscriberList_0_fans". Pages other than 1 get no key.
			key = String.format("getSubscriberList_%s_%s", uid, type);
		}

		Request request = new RspRequest<Rsp<GetUserSubscribeListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetUserSubscribeListVar>>() {
				}.getType(), key, 0, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<GetUserSubscribeListVar>>() {
					@Override
					public void onResponse(Rsp<GetUserSubscribeListVar> response) {
						EventBus.getDefault().post(
								new SubscribersEvent(new GetUserSubscribeListReq(uid, type, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new SubscribersEvent(new GetUserSubscribeListReq(uid, type, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Subscribes to or unsubscribes from a user. isSubscribe is sent as given, and touid is left
	 * out when uid is not positive.
	 */
	public static void subscribeUser(int uid, String isSubscribe) {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("touid", uid);
		}
		params.put("is_subscribe", isSubscribe);

		final SubscribeUserReq req = new SubscribeUserReq(uid, isSubscribe);

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.subscribeUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new SubscribeUserEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new SubscribeUserEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * uid is converted to text here, although MultipartRequest would convert it anyway.
	 */
	public static void addFriend(int uid, String message) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", String.valueOf(uid));
		// An empty or null message switches the form: add2submit alone instead of note plus
		// addsubmit. AddFriendReq still keeps the original message argument.
		if (!TextUtils.isEmpty(message)) {
			params.put("note", message);
			params.put("addsubmit", "true");
		} else {
			params.put("add2submit", "true");
		}

		final AddFriendReq req = new AddFriendReq(uid, message);

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.addFriendUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new ActionResultEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ActionResultEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * uid is sent only when positive, so 0 requests the profile without a uid. There is no cache
	 * key; fromCache goes through as useCache.
	 */
	public static void fetchUserProfile(int uid, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}

		String url = ApiConfig.userProfileUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetUserProfileVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetUserProfileVar>>() {
				}.getType(), null, 0, 60 * 60 * 24, fromCache, new Response.Listener<Rsp<GetUserProfileVar>>() {
					@Override
					public void onResponse(Rsp<GetUserProfileVar> response) {
						EventBus.getDefault().post(new UserProfileEvent(new GetUserProfileReq(uid), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new UserProfileEvent(new GetUserProfileReq(uid), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Both parts are optional. A nickname is sent only when non-empty and an avatar file only when
	 * the path is non-empty; with neither, only the form hash is posted, if one is stored.
	 */
	public static void editProfile(String nickname, String avatarPath) {
		final EditProfileReq req = new EditProfileReq(avatarPath, nickname);

		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(nickname)) {
			params.put("nickname", nickname);
		}
		HashMap<String, File> files = new HashMap<String, File>();
		// The avatar uses the same "Filedata" field name as the image upload in uploadImageAt.
		if (!TextUtils.isEmpty(avatarPath)) {
			files.put("Filedata", new File(avatarPath));
		}

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.editProfileUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, files, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new AvatarUploadEvent(req, response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new AvatarUploadEvent(req, error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Fetches the message list with 60 * 60 = 3600 as the TTL argument and no cache key.
	 */
	public static void fetchMessages(boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The map stays empty, so buildQueryString returns "" and the URL is the base URL
		// unchanged.
		String url = ApiConfig.messageListUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetMessageListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetMessageListVar>>() {
				}.getType(), null, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetMessageListVar>>() {
					@Override
					public void onResponse(Rsp<GetMessageListVar> response) {
						EventBus.getDefault().post(new MessageListEvent(response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new MessageListEvent(error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Pages the chat list by the offset start, with a fixed page size of 20 sent as "pnum".
	 */
	public static void fetchChatList(final int start, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("start", start);
		params.put("pnum", 20);
		String url = ApiConfig.chatListUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetChatListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetChatListVar>>() {
				}.getType(), null, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetChatListVar>>() {
					@Override
					public void onResponse(Rsp<GetChatListVar> response) {
						EventBus.getDefault().post(new ChatListEvent(new GetChatListReq(start), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ChatListEvent(new GetChatListReq(start), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * userId is never sent; it only goes into the GetChatReq of the event. maxmsgid selects where
	 * the page of 20 messages ("pernum") starts.
	 */
	public static void fetchChat(final int userId, final int talkerUid, final int maxMsgId, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("talker_bbsuid", talkerUid);
		params.put("maxmsgid", maxMsgId);
		params.put("pernum", 20);

		String url = ApiConfig.chatUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<GetChatVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetChatVar>>() {
				}.getType(), null, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetChatVar>>() {
					@Override
					public void onResponse(Rsp<GetChatVar> response) {
						EventBus.getDefault().post(
								new ChatEvent(new GetChatReq(userId, talkerUid, maxMsgId), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ChatEvent(new GetChatReq(userId, talkerUid, maxMsgId), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Sends item.content to item.talker_bbsusername, addressing the recipient by username rather
	 * than uid, and echoes the item back in ChatSendEvent.
	 */
	public static void sendChatMessage(final GetChatVar.ChatItem item) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message", item.content);
		params.put("msgto", item.talker_bbsusername);

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(ApiConfig.sendChatUrl,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
						EventBus.getDefault().post(new ChatSendEvent(new ChatUserReq(item), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new ChatSendEvent(new ChatUserReq(item), error));
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * searchsubmit=yes is always sent, and SearchReq records it as "yes" so subscribers can tell
	 * thread searches apart from user searches.
	 */
	public static void searchThreads(String keyword, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("srchtxt", keyword);
		params.put("searchsubmit", "yes");
		params.put("page", page);
		String url = ApiConfig.searchThreadsUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<SearchThreadListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<SearchThreadListVar>>() {
				}.getType(), null, 0, 60 * 60, fromCache, new Response.Listener<Rsp<SearchThreadListVar>>() {
					@Override
					public void onResponse(Rsp<SearchThreadListVar> response) {
						// User searches build their SearchReq with null in the same position,
						// which is the only difference between the two request objects apart from
						// the keyword and page.
						EventBus.getDefault().post(
								new SearchThreadEvent(new SearchReq(keyword, page, "yes"), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new SearchThreadEvent(new SearchReq(keyword, page, "yes"), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Searches users by name through the "username" field; the results use no cache key, and
	 * fromCache goes through as useCache.
	 */
	public static void searchUsers(String keyword, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", keyword);
		params.put("page", page);
		String url = ApiConfig.searchUsersUrl + buildQueryString(params);

		Request request = new RspRequest<Rsp<SearchUserListVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<SearchUserListVar>>() {
				}.getType(), null, 0, 60 * 60, fromCache, new Response.Listener<Rsp<SearchUserListVar>>() {
					@Override
					public void onResponse(Rsp<SearchUserListVar> response) {
						EventBus.getDefault().post(new SearchUserEvent(new SearchReq(keyword, page, null), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new SearchUserEvent(new SearchReq(keyword, page, null), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Unlike the other per-user lists, uid is always sent, even when it is 0 or negative.
	 */
	public static void fetchFriends(int uid, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		params.put("page", page);
		String url = ApiConfig.friendListUrl + buildQueryString(params);

		String key;
		if (page != 1) {
			key = null;
		} else {
			// Only page 1 gets a key; for uid 15 it is "getFriendList_15".
			key = String.format("getFriendList_%s", uid);
		}

		Request request = new RspRequest<Rsp<GetFriendVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetFriendVar>>() {
				}.getType(), key, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetFriendVar>>() {
					@Override
					public void onResponse(Rsp<GetFriendVar> response) {
						EventBus.getDefault().post(new FriendListEvent(new GetFriendReq(uid, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(new FriendListEvent(new GetFriendReq(uid, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * uid is sent only when positive, but the key still includes it, so uid 0 on page 1 gives
	 * "getCollectionList_0".
	 */
	public static void fetchCollections(int uid, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}
		params.put("page", page);
		String url = ApiConfig.collectionListUrl + buildQueryString(params);

		String key;
		if (page != 1) {
			key = null;
		} else {
			key = String.format("getCollectionList_%s", uid);
		}

		Request request = new RspRequest<Rsp<GetUserCollectionsVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetUserCollectionsVar>>() {
				}.getType(), key, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetUserCollectionsVar>>() {
					@Override
					public void onResponse(Rsp<GetUserCollectionsVar> response) {
						EventBus.getDefault().post(new CollectionListEvent(new GetUserCollectionsReq(uid, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault()
								.post(new CollectionListEvent(new GetUserCollectionsReq(uid, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Same paging and key rule as fetchCollections, with the key pattern "getThreadList_<uid>".
	 */
	public static void fetchUserThreads(int uid, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}
		params.put("page", page);
		String url = ApiConfig.userThreadsUrl + buildQueryString(params);

		String key;
		if (page != 1) {
			key = null;
		} else {
			key = String.format("getThreadList_%s", uid);
		}

		Request request = new RspRequest<Rsp<GetUserThreadsVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetUserThreadsVar>>() {
				}.getType(), key, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetUserThreadsVar>>() {
					@Override
					public void onResponse(Rsp<GetUserThreadsVar> response) {
						EventBus.getDefault().post(
								new UserThreadsEvent(new GetUserThreadsReq(uid, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new UserThreadsEvent(new GetUserThreadsReq(uid, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Same paging and key rule as fetchUserThreads, with the key pattern "getReplyList_<uid>". Its
	 * prefix differs from the thread-reply key "getReplyList2-<tid>" used in fetchThreadReplies,
	 * so the two do not share a key.
	 */
	public static void fetchUserReplies(int uid, int page, boolean fromCache) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (uid > 0) {
			params.put("uid", uid);
		}
		params.put("page", page);
		String url = ApiConfig.userRepliesUrl + buildQueryString(params);

		String key;
		if (page != 1) {
			key = null;
		} else {
			key = String.format("getReplyList_%s", uid);
		}

		Request request = new RspRequest<Rsp<GetUserRepliesVar>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<GetUserRepliesVar>>() {
				}.getType(), key, 0, 60 * 60, fromCache, new Response.Listener<Rsp<GetUserRepliesVar>>() {
					@Override
					public void onResponse(Rsp<GetUserRepliesVar> response) {
						EventBus.getDefault().post(
								new UserRepliesEvent(new GetUserRepliesReq(uid, page), response));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						EventBus.getDefault().post(
								new UserRepliesEvent(new GetUserRepliesReq(uid, page), error));
					}
				}).setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Reports push registration data as a GET query, with platform fixed at 0 and the app version
	 * code sent as release_version.
	 */
	public static void reportDeviceInfo(String type, String pushChannelId, String pushUid, int versionCode) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("channel_id", pushChannelId);
		params.put("user_id", pushUid);
		params.put("platform", 0);
		params.put("release_version", versionCode);
		String url = ApiConfig.reportDeviceUrl + buildQueryString(params);

		// Both listeners are empty, so the result is never delivered to a caller. RspRequest's own
		// processing of notices, form hash and login state still runs on success.
		RspRequest<Rsp<Rsp.Variables>> request = new RspRequest<Rsp<Rsp.Variables>>(Request.Method.GET, url,
				new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
				}.getType(), null, 0, 60 * 60, false, new Response.Listener<Rsp<Rsp.Variables>>() {
					@Override
					public void onResponse(Rsp<Rsp.Variables> response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		int socketTimeout = 30000;
		request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * The reply being reported goes out as "rid" rather than "pid", and reportsubmit=yes is always
	 * sent.
	 */
	public static void reportThread(int fid, int pid, int tid, String rtype, String message) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", fid);
		// ReportThreadReq keeps only tid, so the event does not say which reply or report type was
		// involved.
		params.put("rid", pid);
		params.put("tid", tid);
		params.put("rtype", rtype);
		params.put("message", message);
		params.put("reportsubmit", "yes");

		final ReportThreadReq req = new ReportThreadReq(tid);

		MultipartRequest<Rsp<Rsp.Variables>> request = new MultipartRequest<Rsp<Rsp.Variables>>(
				ApiConfig.reportThreadUrl, new com.google.gson.reflect.TypeToken<Rsp<Rsp.Variables>>() {
		}.getType(), params, null, new Response.Listener<Rsp<Rsp.Variables>>() {
			@Override
			public void onResponse(Rsp<Rsp.Variables> response) {
				EventBus.getDefault().post(new ReportThreadEvent(req, response));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				EventBus.getDefault().post(new ReportThreadEvent(req, error));
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		requestQueue.add(request);
	}

	/**
	 * Request that processes the common response variables (notices, formhash, login state)
	 * before handing the response to the listener. Method: 0 = GET, 1 = POST.
	 */
	public static class RspRequest<T extends Rsp> extends BaseRequest<T> {

		/**
		 * Wraps the caller's listener so that shared per-response work happens before it.
		 * errorListener is passed through untouched, so failures skip all of that processing.
		 */
		public RspRequest(int method, String url, final Type type, String cacheKey, long softTtl, long ttl,
				boolean useCache, Response.Listener<T> listener, Response.ErrorListener errorListener) {

			super(method, url, type, cacheKey, softTtl, ttl, useCache, new Response.Listener<Pair<T, Boolean>>() {
				@Override
				public void onResponse(Pair<T, Boolean> response) {
					Rsp result = response.first;
					// The processing runs only when BaseRequest marks the Pair's Boolean true and
					// Variables is present. In that case a NoticeEvent with the new notice and
					// private-message counts is posted on every such response, even when both
					// counts are zero.
					if (response.second && result.Variables != null) {
						// 消息提醒
						EventBus.getDefault().post(new NoticeEvent(result.Variables.newnotice, result.Variables.newpm));

						// formhash
						if (result.Variables.formhash != null
								&& !result.Variables.formhash.equals(ForumApi.getFormHash())) {
							// The hash is written only when the server sends a non-null value that
							// differs from the stored one, which avoids a settings write on every
							// response.
							ForumApi.setFormHash(result.Variables.formhash);
						}

						// 登录态
						if (result.Variables.member_uid != LoginManager.getInstance().getUid()
								&& result.Variables.member_uid == 0) {
							// The two tests together mean the server reports uid 0 while the local
							// uid is not 0. For example, local uid 123 and server 0 logs out,
							// while local 0 and server 0 does nothing.
							LoginIntents.getInstance().logout();
						}
					}
					// The caller's listener runs after the processing above, so it already sees
					// any updated form hash or logged-out state.
					if (listener != null) {
						listener.onResponse(response.first);
					}
				}
			}, errorListener);
		}

		/**
		 * Each request gets the same fixed headers: Host from ApiConfig, keep-alive, gzip, and the
		 * shared user agent built by getUserAgent.
		 */
		@Override
		public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Host", ApiConfig.hostName);
			headers.put("Connection", "keep-alive");
			headers.put("Accept-Encoding", "gzip");
			headers.put("User-Agent", getUserAgent());
			return headers;
		}
	}

	/**
	 * Always a POST with no cache key and caching off. Files and text fields are sent as one
	 * multipart body.
	 */
	public static class MultipartRequest<T extends Rsp> extends BaseRequest<T> {
		/**
		 * Filled once, in the constructor, and turned into an HttpEntity again on each getBody
		 * call.
		 */
		private MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		/**
		 * Assigned only in getBody.
		 */
		private HttpEntity entity;
		private final Map<String, String> params;
		private final Map<String, File> files;

		/**
		 * The caller's keyValuePairs map is modified in place: when it has no "formhash" entry and
		 * a hash is stored, the hash is put into that same map. Every value is then converted with
		 * String.valueOf, so an int becomes its decimal text and a null becomes "null".
		 */
		public MultipartRequest(String url, Type type, HashMap<String, Object> keyValuePairs,
				HashMap<String, File> files, Response.Listener<T> listener, Response.ErrorListener errorListener) {
			super(Request.Method.POST, url, type, null, 0, 0, false, listener, errorListener);
			this.files = files;
			HashMap<String, String> hashMap = new HashMap<String, String>();
			if (keyValuePairs == null) {
				keyValuePairs = new HashMap<String, Object>();
			}
			// A caller-supplied formhash wins; with no stored hash and none supplied, the form
			// goes out without one.
			if (keyValuePairs.get("formhash") == null && ForumApi.getFormHash() != null) {
				keyValuePairs.put("formhash", ForumApi.getFormHash());
			}
			for (Map.Entry<String, Object> item : keyValuePairs.entrySet()) {
				hashMap.put(item.getKey(), String.valueOf(item.getValue()));
			}
			this.params = hashMap;

			// Must run after params and files are assigned, since it reads both fields.
			buildMultipartBody();
		}

		/**
		 * entity is assigned only inside getBody(), so this depends on getBody() having run first on the same
		 * instance.
		 */
		@Override
		public String getBodyContentType() {
			return entity.getContentType().getValue();
		}

		/**
		 * Rebuilds the entity from the builder on each call and writes it into memory, so the
		 * whole form, file contents included, is held in a byte array.
		 */
		@Override
		public byte[] getBody() throws com.android.volley.AuthFailureError {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				entity = builder.build();
				entity.writeTo(bos);
			} catch (IOException e) {
				// On an IOException, the error is logged and whatever bytes were written so far
				// are returned as the body.
				com.android.volley.VolleyLog.e("IOException writing to ByteArrayOutputStream");
			}
			return bos.toByteArray();
		}

		/**
		 * File parts are added before the text fields. A null files map, as passed by every caller
		 * except uploadImageAt and editProfile, simply adds no file parts.
		 */
		private void buildMultipartBody() {
			if (files != null) {
				for (Map.Entry<String, File> item : files.entrySet()) {
					builder.addPart(item.getKey(), new FileBody(item.getValue()));
				}
			}
			// Every text field is sent as plain text in UTF-8, so non-ASCII subjects and messages
			// keep their characters.
			ContentType contentType = ContentType.create(HTTP.PLAIN_TEXT_TYPE, HTTP.UTF_8);
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.addTextBody(entry.getKey(), entry.getValue(), contentType);
			}
		}
	}

	/**
	 * Callback used by the upload, delete, publish and edit calls in place of EventBus; each
	 * receives one event holding either the response or the error.
	 */
	public interface ResponseListener<T> {
		public void onResult(T t);
	}
}
