package com.taltato.likemeter.api.model;

public class UserInfo {
    public String id;
    public String username;
    public String full_name;
    public String profile_picture;
    public Boolean is_private = false;
    public Long total_likes = 0L;
    public Counts counts;

    public static class Counts {
        public Long media;
        public Long followed_by;
        public Long follows;
    }
}
