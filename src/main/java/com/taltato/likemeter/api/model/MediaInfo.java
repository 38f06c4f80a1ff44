package com.taltato.likemeter.api.model;

import java.util.Date;

/**
 * A post as the photo service gives it.
 */
public class MediaInfo {
    public String id;
    public String link;
    public Date created_time;
    public Images images;
    public Likes likes;

    public static class Images {
        public Image low_resolution;
        public Image standard_resolution;
        public Image thumbnail;

        public Image getLowResolution() {
            return low_resolution;
        }
    }

    public static class Image {
        public String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Likes {
        public long count;
    }
}
