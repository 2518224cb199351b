/*
 * Binds an image message to a chat row on top of the shared holder, which fills the timestamp and
 * either sender details or delivery status. The constructor sends taps on the message view to the
 * content-click callback, long presses to the long-click callback and forward-button taps to the
 * forward callback. Each callback gets the current adapter position and the bound message.
 * setMessageSet does the full bind and loads a 250 by 250 centre-cropped image. updateMessageObj
 * only refreshes the pending overlay and forward button, so it relies on an earlier full bind.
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
import com.cyberel.socialapp.utils.Tools;

import store.innovativedeveloper.socialapp.R;

public class ImageMessageViewHolder extends MessageViewHolder {

    FloatingActionButton btnForward;
    View progressOverlay;
    ImageView content;
    ProgressBar progressBar;

    public ImageMessageViewHolder(@NonNull View itemView, boolean receiving,
                                  boolean enableNames, final ChatAdapter.OnMessageClickListener listener) {

        super(itemView, receiving, enableNames, listener);

        progressBar = itemView.findViewById(R.id.progressBar);
        btnForward = itemView.findViewById(R.id.btnForward);

        // The progress overlay is looked up only for outgoing rows, so it stays null on incoming
        // ones; each later use is guarded by the same receiving check.
        if(!receiving){
            progressOverlay = itemView.findViewById(R.id.progressOverlay);
        }

        content = itemView.findViewById(im.ene.toro.R.id.content);
        itemView.findViewById(R.id.msgView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // messageSet is read when the tap happens, so the callback gets whichever message
                // was last bound to this recycled row.
                listener.onContentClick(content, getAdapterPosition(), messageSet);
            }
        });
        itemView.findViewById(R.id.msgView).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClick(view, getAdapterPosition(),  messageSet);
                // Returning true marks the long press as handled, so no ordinary click follows it.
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
        if(!receiving) {
            progressOverlay.setVisibility(messageSet.isPending ? View.VISIBLE : View.GONE);
        }

        if(messageSet.isPending) {
                // The local copy is preferred when present: with local_content set that path is
                // loaded, and with local_content empty the loader falls back to content.
                GlideApp.with(itemView.getContext()).load(Tools.isStringEmpty(messageSet.local_content) ?
                        messageSet.content : messageSet.local_content).centerCrop()
                        .override(250, 250).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(content);
        }else{
            GlideApp.with(itemView.getContext()).load(Tools.isStringEmpty(messageSet.local_content) ?
                    messageSet.content : messageSet.local_content).centerCrop()
                    .override(250, 250).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(content);
        }
        // Forwarding is offered only for messages that are neither pending nor failed.
        if(!messageSet.isPending && !messageSet.isError){
            btnForward.setVisibility(View.VISIBLE);
        }else{
            btnForward.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateMessageObj(Message messageSet) {
        super.updateMessageObj(messageSet);
        // On outgoing rows the error check runs last, so a message flagged both pending and error
        // ends with the overlay hidden.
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
        if(!messageSet.isPending && !messageSet.isError){
            btnForward.setVisibility(View.VISIBLE);
        }else{
            btnForward.setVisibility(View.GONE);
        }
    }
}
