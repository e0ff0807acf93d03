/*
 * Reports one page of the match listing. The request carries a game id, state and page number. The
 * reply nests a MatchList with a hasMore value and an event_list of MatchModel events, and either
 * that reply or an exception is kept.
 */
package com.duowan.api.event;

import com.duowan.api.comm.MatchModel;
import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetMatchEvent {
    public final GetMatchReq req;
    public final GetMatchRsp rsp;
    public final Exception e;

    public GetMatchEvent(GetMatchReq req, GetMatchRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetMatchEvent(GetMatchReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * Checks only the code; data and event_list can still be null on success, so check them before
     * paging.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class GetMatchReq {
        private int mGameId;
        private int mState;
        public int page;

        /**
         * Only page is public, so it is the one request value a receiver of the event can read
         * back to place the results.
         */
        public GetMatchReq(int game_id, int state, int page) {
            super();
            this.mGameId = game_id;
            this.mState = state;
            this.page = page;
        }

    }

    public static class GetMatchRsp extends Rsp {
        public MatchList data;
    }

    public static class MatchList {
        public int hasMore;
        public ArrayList<MatchModel> event_list;
    }
}
