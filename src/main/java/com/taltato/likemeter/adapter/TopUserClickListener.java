/*
 * Callback through which a top-users list reports the tapped TopUser.
 */
package com.taltato.likemeter.adapter;

import com.taltato.likemeter.api.model.TopUser;

public interface TopUserClickListener {
    void onUserClick(TopUser item);
}
