/*
 * Cursor-backed list of posts that keeps the order of the cursor it is given. The base class moves
 * the cursor to each position, then this adapter maps that row to a Post, shows its like count and
 * loads its normal-resolution image into the row's views.
 */
package com.taltato.likemeter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltato.likemeter.Post;
import com.taltato.likemeter.R;
import com.taltato.likemeter.utils.ImageLoaderHelper;
import com.taltato.likemeter.utils.TypefaceHelper;

public class TopPostsAdapter extends CursorRecyclerAdapter {

    private int offset = 0;

    public TopPostsAdapter(Context ctx, Cursor posts){
        super(ctx, posts);
    }

    public PostViewHolder newViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(v);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The raw-type override from the base class forwards to the typed overload. The cast holds
        // because onCreateViewHolder only creates PostViewHolder.
        bindViewHolder((PostViewHolder)holder, cursor);
    }

    public void bindViewHolder(PostViewHolder holder, Cursor cursor) {

        Post item = Post.fromCursor(cursor);

        // The title uses the icon font applied here, and its text is the like count after "* ";
        // for example, 42 likes gives "* 42".
        TypefaceHelper.applyIconFont(holder.title);

        //set post detail
        holder.title.setText(String.format("* %d", item.getLikesCount()));

        //set image url
        ImageLoaderHelper.displayImage(holder.image, item.getNormResUrl(), R.mipmap.placeholder_post);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return newViewHolder(parent, type);
    }


    public static class PostViewHolder extends RecyclerView.ViewHolder {
        //image
        public ImageView image;

        //post detail
        public TextView title;

        public PostViewHolder(View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.post_image);
            title = (TextView) v.findViewById(R.id.post_title);
        }
    }
}
