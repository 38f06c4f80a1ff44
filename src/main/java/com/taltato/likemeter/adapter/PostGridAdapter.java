/*
 * Shows posts in a grid where each cell holds an image, a like count, and a spinner that takes the
 * count's place until the post has a processed date. Callers fill the list with clear and addPost,
 * and neither method notifies RecyclerView, so the caller has to trigger a refresh afterwards. A
 * tap stores the selected position in adapter state and redraws every cell so only that cell is
 * marked selected. It then passes the post to the click listener.
 */
package com.taltato.likemeter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltato.likemeter.Post;
import com.taltato.likemeter.R;
import com.taltato.likemeter.utils.ImageLoaderHelper;
import com.taltato.likemeter.utils.TypefaceHelper;

import java.util.ArrayList;
import java.util.List;

public class PostGridAdapter extends RecyclerView.Adapter<PostGridAdapter.PostViewHolder> {

    private final List<Post> posts = new ArrayList<>();
    /**
     * Checked for null before each call, so a tap with no listener only updates the selection.
     */
    private OnPostClickListener clickListener;
    /**
     * -1 means no cell is selected, and onBindViewHolder compares each bound position against it.
     */
    private int selectedPosition = -1;

    public interface OnPostClickListener {
        void onPostClick(View v, Post post, int position);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_post, parent, false);
        return new PostViewHolder(view);
    }

    public void clear() {
        posts.clear();
    }

    public void addPost(Post post) {
        posts.add(post);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {
        final Post post = posts.get(position);
        holder.post = post;
        TypefaceHelper.applyIconFont(holder.title);
        // The icon font is applied before the text is set, so a post with 1234 likes shows "*
        // 1234" drawn in that font.
        holder.title.setText(String.format("* %d", post.getLikesCount()));
        ImageLoaderHelper.displayImage(holder.image, post.getNormResUrl(), R.mipmap.placeholder_post);

        // A post without a processed date shows the spinner instead of the count.
        if (post.hasProcessedDate()) {
            holder.spinner.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.VISIBLE);
        }

        // Set on every bind because a recycled view keeps whatever selected state it last had.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Post post;
        public ImageView image;
        public TextView title;
        public ProgressBar spinner;

        public PostViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.post_image);
            title = (TextView) view.findViewById(R.id.post_title);
            spinner = (ProgressBar) view.findViewById(R.id.post_spinner);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // post is only assigned in onBindViewHolder, so a tap before the first bind is
            // ignored.
            if (post == null) {
                return;
            }
            // Only positions below the last index change the selection. For example, with 5 posts,
            // taps at positions 0 to 3 select and redraw all cells, while a tap at 4 leaves
            // selectedPosition as it was.
            if (getAdapterPosition() < posts.size() - 1) {
                selectedPosition = getAdapterPosition();
                notifyDataSetChanged();
            }
            if (clickListener != null) {
                clickListener.onPostClick(v, posts.get(selectedPosition), getAdapterPosition());
            }
        }
    }
}
