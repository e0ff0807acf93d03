/*
 * Delivers one page of collections with its GetUserCollectionsReq. A receiver can read
 * request.pageIndex to tell a first page from a later one, since either the parsed response or a
 * Volley error is set.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetUserCollectionsReq;
import com.duowan.bbs.comm.GetUserCollectionsVar;
import com.duowan.bbs.comm.Rsp;

public class CollectionListEvent {
    public final GetUserCollectionsReq request;
    public final Rsp<GetUserCollectionsVar> response;
    public final VolleyError error;

    public CollectionListEvent(GetUserCollectionsReq request, Rsp<GetUserCollectionsVar> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public CollectionListEvent(GetUserCollectionsReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * A true result means Variables is present, yet its list may still be null or empty, for
     * example when the page is past the end.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
