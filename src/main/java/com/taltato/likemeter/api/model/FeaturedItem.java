package com.taltato.likemeter.api.model;

public class FeaturedItem {
    public UserInfo user;
    public long views_count;
}
