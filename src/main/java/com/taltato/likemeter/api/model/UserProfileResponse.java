package com.taltato.likemeter.api.model;

public class UserProfileResponse {
    public UserInfo data;
}
