/*
 * Carries the outcome of an update check: the request, plus either the parsed response or the
 * exception that ended it. Each constructor sets exactly one of rsp and e and leaves the other
 * null. hasUpdate builds on isSuccess and compares the server's version_code with the request's
 * versionCode.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class CheckUpdateEvent {
    public final CheckUpdateReq req;
    public final CheckUpdateRsp rsp;
    public final Exception e;

    public CheckUpdateEvent(CheckUpdateReq req, CheckUpdateRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public CheckUpdateEvent(CheckUpdateReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    /**
     * Example: installed 12 and server 13 gives true. Server 12, a missing data block or any
     * failure gives false.
     */
    public boolean hasUpdate() {
        return isSuccess() && rsp.data != null && rsp.data.version_code > req.versionCode;
    }

    public static class CheckUpdateReq {
        public int versionCode;
        public String channel;
        public String appId;
        // true for the automatic check, which stays silent when there is no update
        public boolean autoCheck;

        public CheckUpdateReq(int versionCode, String channel, String appId, boolean autoCheck) {
            this.versionCode = versionCode;
            this.channel = channel;
            this.appId = appId;
            this.autoCheck = autoCheck;
        }
    }

    public static class CheckUpdateRsp extends Rsp {
        public VersionInfo data;
    }

    public static class VersionInfo {
        public int version_code;
        public String version_name;
        public String version_link;
        public String text;
    }
}
