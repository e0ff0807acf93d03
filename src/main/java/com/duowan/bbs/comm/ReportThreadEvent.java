/*
 * Result of a report request, made by one of two constructors: one takes the parsed response and
 * the other a Volley error. isSuccess needs all three conditions, so even a null response passed
 * to the first constructor counts as failure.
 */
package com.duowan.bbs.comm;

import com.android.volley.VolleyError;

public class ReportThreadEvent {
    public final ReportThreadReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public ReportThreadEvent(ReportThreadReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ReportThreadEvent(ReportThreadReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
