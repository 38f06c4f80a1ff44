/*
 * Shows a list of MediaInfo as a grid of thumbnails. setItems supplies the list,
 * onCreateViewHolder inflates item_grid_post, and onBindViewHolder delegates to
 * MediaViewHolder.bind. bind loads each item's low-resolution image, hides the title and spinner,
 * and forwards taps to the MediaClickListener given at construction.
 */
package com.taltato.likemeter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.taltato.likemeter.R;
import com.taltato.likemeter.api.model.MediaInfo;
import com.taltato.likemeter.utils.ImageLoadListenerAdapter;
import com.taltato.likemeter.utils.ImageLoaderHelper;

import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter{

    /**
     * Null until setItems is called, which makes getItemCount return 0.
     */
    private List<MediaInfo> mediaItems;
    private final MediaClickListener listener;

    public MediaGridAdapter(MediaClickListener listener){
        this.listener = listener;
    }

    public MediaViewHolder newViewHolder(ViewGroup parent, int type) {
        MediaViewHolder holder = new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_post, parent, false));
        return holder;
    }

    /**
     * Any exception while binding, such as a null images field, is printed and the row is left
     * unbound instead of stopping the list.
     */
    public void bindViewHolder(MediaViewHolder holder, final int position) {
        try {
            holder.bind(mediaItems.get(position), this.listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the grid to redraw.
     */
    public void setItems(List<MediaInfo> mediaItems){
        this.mediaItems = mediaItems;
    }

    @Override
    public int getItemCount() {
        return this.mediaItems != null ? this.mediaItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates MediaViewHolder.
        bindViewHolder((MediaViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        //image
        public ImageView image;

        //post detail
        public TextView title;
        public ProgressBar spinner;

        public MediaViewHolder(View v) {
            super(v);

            this.image = (ImageView) v.findViewById(R.id.post_image);
            this.title = (TextView) v.findViewById(R.id.post_title);
            this.spinner = (ProgressBar) v.findViewById(R.id.post_spinner);
        }

        public void bind(final MediaInfo item, final MediaClickListener listener) {
            // The load callback is empty, so the result of the image load is not acted on here.
            ImageLoaderHelper.displayImage(this.image, item.images.getLowResolution().getUrl(), R.mipmap.placeholder_post, new ImageLoadListenerAdapter() {
                @Override
                public void onImageLoaded(String imageUri, View view, FailReason failReason) {
                }
            });
            // The item captured at bind time is the one reported, so a recycled view reports its
            // latest bound item.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMediaSelected(item);
                }
            });
            // Hidden on every bind, so the grid shows only images.
            this.title.setVisibility(View.GONE);
            this.spinner.setVisibility(View.GONE);
        }

    }
}
