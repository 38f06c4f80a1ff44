package com.taltato.likemeter.api.model;

public class TopUser {
    public UserInfo user;
    public Score score;

    public static class Score {
        // unix seconds
        public long date;
        public long value;
    }
}
