/*
 * Holds one event: its banner, game name, name, state and begin_time, plus a match_list of Match
 * entries. Each Match pairs two Player records with its result and guess totals.
 */
package com.duowan.api.comm;

import java.util.ArrayList;

public class MatchModel {
    public String banner;
    public String game_name;
    public String name;
    public int event_id;
    public String state;
    public int begin_time;
    public ArrayList<Match> match_list;

    public static class Match {
        public String name;
        public int match_id;
        public String state;
        public String result;
        public int begin_time;
        public int guess_user_count;
        public int guess_total_wanbi;

        public Player player1;
        public Player player2;
    }

    public static class Player {
        public String avatar;
        public String name;
        public int player_id;
    }
}
