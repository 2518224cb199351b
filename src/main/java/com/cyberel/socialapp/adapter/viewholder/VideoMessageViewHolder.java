/*
 * Binds a video message as a thumbnail row on top of the shared bind. The constructor sends taps
 * on the message view to the content-click callback with the thumbnail view, long presses to the
 * long-click callback and forward-button taps to the forward callback, each with the current
 * position and bound message. setMessageSet loads the thumbnail and sets the pending overlay,
 * video overlay and forward button from the pending and error flags. updateMessageObj repeats only
 * the overlay and button logic after a status change.
 */
package com.cyberel.socialapp.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.adapter.ChatAdapter;
import com.cyberel.socialapp.dataset.Message;

import store.innovativedeveloper.socialapp.R;

public class VideoMessageViewHolder extends MessageViewHolder {

    View videoOverlay;
    FloatingActionButton btnForward;
    View progressOverlay;
    ImageView thumbnailView;
    ProgressBar progressBar;

    public VideoMessageViewHolder(@NonNull View itemView, boolean receiving, boolean enableNames,
                                  final ChatAdapter.OnMessageClickListener listener) {

        super(itemView, receiving, enableNames, listener);

        btnForward = itemView.findViewById(R.id.btnForward);
        videoOverlay = itemView.findViewById(R.id.videoOverlay);
        // The progress bar and progress overlay are looked up only on outgoing rows; both bind
        // methods check receiving before touching the overlay.
        if(!receiving) {
            progressBar = itemView.findViewById(R.id.progressBar);
            progressOverlay = itemView.findViewById(R.id.progressOverlay);
        }
        thumbnailView = itemView.findViewById(R.id.thumbnailView);
        itemView.findViewById(R.id.msgView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thumbnail view, not the tapped view, is passed so the callback receives the
                // image that represents the video.
                listener.onContentClick(thumbnailView, getAdapterPosition(), messageSet);
            }
        });
        itemView.findViewById(R.id.msgView).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClick(view, getAdapterPosition(),  messageSet);
                return true;
            }
        });

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onForwardClick(view, getAdapterPosition(), messageSet);
            }
        });
    }

    @Override
    public void setMessageSet(Message messageSet) {
        super.setMessageSet(messageSet);
        // The thumbnail is loaded from content; thumbnail(0.8f) shows a preview at 0.8 of the
        // target size before the full load completes.
        GlideApp.with(itemView.getContext()).load(messageSet.content).centerCrop()
                .thumbnail(0.8f).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(thumbnailView);
        if(!receiving) {
            if (messageSet.isPending) {
                progressOverlay.setVisibility(View.VISIBLE);
            } else {
                progressOverlay.setVisibility(View.GONE);
            }
        }

        // Three cases: neither flag shows the video overlay and forward button; pending alone
        // hides both; error hides the forward button but shows the video overlay again.
        if(!messageSet.isPending && !messageSet.isError){
            videoOverlay.setVisibility(View.VISIBLE);
            btnForward.setVisibility(View.VISIBLE);
        }else{
            videoOverlay.setVisibility(View.GONE);
            btnForward.setVisibility(View.GONE);
            if(messageSet.isError){
                videoOverlay.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void updateMessageObj(Message messageSet) {
        super.updateMessageObj(messageSet);
        // As with images, the error check runs after the pending check, so an errored message ends
        // with the progress overlay hidden.
        if(!receiving) {
            if (messageSet.isPending) {
                progressOverlay.setVisibility(View.VISIBLE);
            } else {
                progressOverlay.setVisibility(View.GONE);
            }
            if (messageSet.isError) {
                progressOverlay.setVisibility(View.GONE);
            }
        }
        // Unlike setMessageSet, an errored message here leaves the video overlay hidden along with
        // the forward button.
        if(!messageSet.isPending && !messageSet.isError){
            videoOverlay.setVisibility(View.VISIBLE);
            btnForward.setVisibility(View.VISIBLE);
        }else{
            videoOverlay.setVisibility(View.GONE);
            btnForward.setVisibility(View.GONE);
        }
    }
}
