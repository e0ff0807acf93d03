/*
 * Reports a user profile fetch. Unlike the other events it keeps no request, only the reply or the
 * exception. The reply nests Info, which holds UserInfo: the profile, consignee details, wanbi,
 * guess counts, unread count and the deny_* message settings.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class GetUserInfoEvent {
    public final UserInfoRsp rsp;
    public final Exception e;

    public GetUserInfoEvent(UserInfoRsp rsp) {
        this.rsp = rsp;
        this.e = null;
    }

    public GetUserInfoEvent(Exception e) {
        this.rsp = null;
        this.e = e;
    }

    /**
     * True whenever the code is 0 or 200, even if data or user_info is null, so check both before
     * reading profile fields.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class UserInfo {
        public String nickname;
        public String slogan;
        public String avatar;
        public String qq;
        public String yy;
        public String phone;
        public String sex;
        public String consignee_address;
        public String consignee;
        public String consignee_phone;
        public int wanbi;
        public int guess_join_count;
        public int guess_win_count;
        public int unread_msg_count;
        public int deny_match_begin_msg;
        public int deny_guess_result_msg;
        public int deny_comment_reply_msg;
    }

    public static class UserInfoRsp extends Rsp {
        public Info data;
    }

    public static class Info {
        public UserInfo user_info;
    }
}
