/*
 * Callback a media grid uses to report the tapped media item.
 */
package com.taltato.likemeter.adapter;

import com.taltato.likemeter.api.model.MediaInfo;

public interface MediaClickListener {
    void onMediaSelected(MediaInfo mediaInfo);
}
