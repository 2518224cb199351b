/*
 * Binds a sticker message: after the shared bind fills the timestamp and sender or status, the
 * sticker at content is loaded as an animated GIF into the content view. Taps and long presses on
 * the message view go to the content-click and long-click callbacks with the current position and
 * bound message.
 */
package com.cyberel.socialapp.adapter.viewholder;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.adapter.ChatAdapter;
import com.cyberel.socialapp.dataset.Message;

import im.ene.toro.R;

public class StickerMessageViewHolder extends MessageViewHolder {

    ImageView content;

    public StickerMessageViewHolder(@NonNull View itemView, boolean receiving,
                                    boolean enableNames, final ChatAdapter.OnMessageClickListener listener) {
        super(itemView, receiving, enableNames, listener);
        // content is resolved through the imported R class, while msgView below uses the fully
        // qualified app R class.
        content = itemView.findViewById(R.id.content);
        itemView.findViewById(store.innovativedeveloper.socialapp.R.id.msgView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onContentClick(content, getAdapterPosition(), messageSet);
            }
        });
        itemView.findViewById(store.innovativedeveloper.socialapp.R.id.msgView).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClick(view, getAdapterPosition(),  messageSet);
                return true;
            }
        });
    }

    @Override
    public void setMessageSet(Message messageSet) {
        super.setMessageSet(messageSet);
        Log.e("ChatActivity", "sticker: " + messageSet.content);
        // thumbnail(0.6f) first shows a copy at 0.6 of the target size while the full GIF loads,
        // and DiskCacheStrategy.ALL caches both the source and the decoded result on disk.
        GlideApp.with(itemView.getContext()).asGif().load(messageSet.content).thumbnail(0.6f)
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(content);
    }
}
