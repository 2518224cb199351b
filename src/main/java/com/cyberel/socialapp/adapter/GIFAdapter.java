/*
 * Shows previews of Giphy Media objects, loading each preview GIF through Glide. Callers fill the
 * list returned by getMediaList and then notify the adapter. A click or a long click on an image
 * passes the Media at that position to onAdapterListener. The transparent flag removes the image
 * background and skips center cropping.
 */
package com.cyberel.socialapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.giphy.sdk.core.models.Media;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.GlideRequest;

import java.util.ArrayList;
import java.util.List;

import store.innovativedeveloper.socialapp.R;

public class GIFAdapter extends RecyclerView.Adapter<GIFAdapter.ViewHolder> {
    /**
     * The adapter never reads isLoading or isFinal; they are kept for callers.
     */
    public boolean isLoading = false;
    public boolean isFinal = false;
    /**
     * This is read when a holder is created and again on each bind. Holders created before it is
     * set keep their background.
     */
    public boolean transparent = false;

    public onAdapterListener onAdapterListener;

    public void setOnAdapterListener(GIFAdapter.onAdapterListener onAdapterListener) {
        this.onAdapterListener = onAdapterListener;
    }

    List<Media> mediaList = new ArrayList<>();

    public GIFAdapter() {
    }

    public List<Media> getMediaList() {
        return mediaList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gif_item_list, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setImage(mediaList.get(position));
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);

            if (transparent) imageView.setBackground(null);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is skipped when no listener is set or when the holder no longer
                    // has a valid position, for example during a removal animation.
                    if (onAdapterListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onAdapterListener.onClickListener(mediaList.get(getAdapterPosition()));
                    }
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onAdapterListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onAdapterListener.onClickListener(mediaList.get(getAdapterPosition()));
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        public void setImage(Media media) {
            GlideRequest<GifDrawable> request = GlideApp
                    .with(itemView.getContext())
                    .asGif()
                    .load(media.getImages().getPreview_gif().getGifUrl())
                    .thumbnail(0.6f);

            if (!transparent) request.centerCrop();

            request.into(imageView);
        }
    }


    public interface onAdapterListener {
        void onClickListener(Media media);
    }
}
