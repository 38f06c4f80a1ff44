/*
 * Renders a ranked list of top users, each row showing a two-digit rank, the username, the
 * relative time of the score, the grouped score and an avatar. A tap on a row passes that user to
 * the listener given at construction. setUsers swaps in the list reference without notifying
 * RecyclerView, and until a list is set the adapter reports zero items.
 */
package com.taltato.likemeter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltato.likemeter.R;
import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.utils.DateHelper;
import com.taltato.likemeter.utils.ImageLoaderHelper;
import com.taltato.likemeter.utils.TypefaceHelper;

import java.util.List;

public class TopUsersAdapter extends RecyclerView.Adapter<TopUsersAdapter.TopUserViewHolder> {

    private final TopUserClickListener listener;
    /**
     * Kept by reference as passed to setUsers; null stands for an empty list.
     */
    private List<TopUser> users;

    public TopUsersAdapter(TopUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TopUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopUserViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top, parent, false));
    }

    @Override
    public void onBindViewHolder(TopUserViewHolder holder, int position) {
        holder.bind(users.get(position), position, listener);
    }

    public void setUsers(List<TopUser> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list lets the RecyclerView attach before data arrives.
        return users != null ? users.size() : 0;
    }

    public static class TopUserViewHolder extends RecyclerView.ViewHolder {
        public TextView position, username, date, count;
        public ImageView avatar;

        public TopUserViewHolder(View itemView) {
            super(itemView);
            position = (TextView) itemView.findViewById(R.id.top_position);
            username = (TextView) itemView.findViewById(R.id.top_username);
            date = (TextView) itemView.findViewById(R.id.top_date);
            count = (TextView) itemView.findViewById(R.id.top_count);
            avatar = (ImageView) itemView.findViewById(R.id.top_avatar);
            // Set once per holder, because the same count view is reused across many binds.
            TypefaceHelper.applyIconFont(count);
        }

        public void bind(final TopUser topUser, int position, final TopUserClickListener listener) {
            // The rank is 1-based and zero-padded, so position 0 shows "01" and position 11 shows
            // "12".
            this.position.setText(String.format("%02d", position + 1));
            username.setText(topUser.user.username);
            // score.date is scaled by 1000 before DateHelper formats it, so 1500000000 is passed
            // as 1500000000000.
            date.setText(DateHelper.getRelativeTime(topUser.score.date * 1000));
            // %,d adds the locale's grouping separators, so 1234567 shows as "* 1,234,567" in an
            // English locale.
            count.setText(String.format("* %,d", topUser.score.value));
            ImageLoaderHelper.displayImage(avatar, topUser.user.profile_picture, R.mipmap.placeholder_post);
            // A fresh listener is attached on each bind so that a recycled row reports the user it
            // currently shows, not the first one it held.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUserClick(topUser);
                }
            });
        }
    }
}
