/*
 * Lists users as rows of avatar and username, reusing the TopUser model and the
 * TopUserClickListener from the top list but showing no rank and hiding the likes view. setUsers
 * replaces the list reference without notifying RecyclerView, and a null list yields no rows. A
 * tap on a row passes its user to the listener given at construction.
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
import com.taltato.likemeter.utils.ImageLoaderHelper;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private final TopUserClickListener listener;
    private List<TopUser> users;

    public UserAdapter(TopUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // The position is passed through, but bind does not use it.
        holder.bind(users.get(position), position, listener);
    }

    public void setUsers(List<TopUser> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView title, likes;
        public ImageView image;

        public UserViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.user_title);
            image = (ImageView) itemView.findViewById(R.id.user_image);
            likes = (TextView) itemView.findViewById(R.id.user_likes);
        }

        public void bind(final TopUser topUser, int position, final TopUserClickListener listener) {
            title.setText(topUser.user.username);
            // Hidden on every bind, so in this adapter the likes view never appears, whatever the
            // layout sets.
            likes.setVisibility(View.GONE);
            // Falls back to the avatar placeholder, while the top list uses the post placeholder.
            ImageLoaderHelper.displayImage(image, topUser.user.profile_picture, R.mipmap.avatar_placeholder);
            // Re-attached on each bind so a recycled row reports the user it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUserClick(topUser);
                }
            });
        }
    }
}
