/*
 * Pairs an empty game-list request with either the reply or an exception. The reply nests a
 * GameList whose game_list holds each game's id and name.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetGameEvent {
    public final GetGameReq req;
    public final GetGameRsp rsp;
    public final Exception e;

    public GetGameEvent(GetGameReq req, GetGameRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetGameEvent(GetGameReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * Checks only the reply code, so data or game_list may still be null when this returns true.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class Game {
        public int game_id;
        public String name;
    }

    public static class GetGameReq {
    }

    public static class GetGameRsp extends Rsp {
        public GameList data;
    }

    public static class GameList {
        public ArrayList<Game> game_list;
    }
}
