package com.taltato.likemeter.api.model;

import java.util.ArrayList;

public class ListResponse<T> {
    public ArrayList<T> results;
    public Meta meta;

    public static class Meta {
        public String title;
    }
}
