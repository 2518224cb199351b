/*
 * Base chat-row holder that every message type here extends. It finds the shared views, sends row
 * taps to the click listener, and fills the timestamp plus sender details for incoming rows or a
 * delivery-status icon for outgoing rows. The receiving flag is fixed at construction and decides
 * which views exist, so subclasses and both bind methods branch on it. setMessageSet performs the
 * full bind, while updateMessageObj is a lighter refresh of the stored message and the outgoing
 * status icon.
 */
package com.cyberel.socialapp.adapter.viewholder;

import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.adapter.ChatAdapter;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.utils.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import store.innovativedeveloper.socialapp.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * True for incoming rows; the avatar and name views are found only when it is true and the
     * status icon only when it is false, so the other side's views stay null.
     */
    boolean receiving;
    boolean enableNames;

    /**
     * Last bound message, read by the click handlers at tap time; until the first bind it is null
     * and callbacks receive null.
     */
    public Message messageSet;

    TextView txtTimestamp;
    CircleImageView profileIcon;
    TextView txtName;
    ImageView msgStatus;


    public MessageViewHolder(@NonNull View itemView, boolean incoming, boolean enableNames,
                             final ChatAdapter.OnMessageClickListener listener) {
        super(itemView);
        this.receiving = incoming;
        this.enableNames = enableNames;

        txtTimestamp = itemView.findViewById(R.id.txtTimestamp);
        if(incoming) {
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            // Name visibility is set once here from enableNames and set again on every bind.
            if (enableNames)
                txtName.setVisibility(View.VISIBLE);
            else
                txtName.setVisibility(View.GONE);
        }else{
            msgStatus = itemView.findViewById(R.id.msgStatus);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed or re-laid out, and the listener receives that value unchanged.
                listener.onItemClick(view, getAdapterPosition(), messageSet);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClick(view, getAdapterPosition(), messageSet);
                return true;
            }
        });
    }

    public void setMessageSet(Message messageSet) {
        this.messageSet = messageSet;
        txtTimestamp.setText(Tools.convertTimestampToTime(messageSet.timestamp));

        if (receiving) {
            // A sender_id of 0 gets a fixed bot drawable instead of a loaded avatar.
            if(messageSet.sender_id == 0){
                GlideApp.with(itemView.getContext()).load(R.drawable.socialapp_bot).fitCenter()
                        .into(profileIcon);
            }else {
                // When sender_icon is empty, the default avatar is shown.
                if (!Tools.isStringEmpty(messageSet.sender_icon)) {
                    // The same default drawable covers a null model, the loading state and a
                    // failed load.
                    GlideApp.with(itemView.getContext()).load(messageSet.sender_icon).fitCenter()
                            .fallback(R.drawable.boy).placeholder(R.drawable.boy).error(R.drawable.boy)
                            .into(profileIcon);
                } else
                    GlideApp.with(itemView.getContext()).load(R.drawable.boy).fitCenter().into(profileIcon);
            }
            if (enableNames) {
                txtName.setText(messageSet.sender_name);
                txtName.setVisibility(View.VISIBLE);
            }
            else
                txtName.setVisibility(View.GONE);
        }else{

            // Checks run from most to least advanced: seen, delivered, sent, error, then the
            // pending clock. Example: seenTime 0 with deliveredTime non-zero shows the grey
            // delivered icon even when sentTime is also set.
            if(messageSet.seenTime!=0){
                GlideApp.with(itemView.getContext()).load(R.drawable.seen_blue).into(msgStatus);
                msgStatus.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_50)));
            }else if(messageSet.deliveredTime!=0){
                GlideApp.with(itemView.getContext()).load(R.drawable.delivered_grey).into(msgStatus);
                msgStatus.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_200)));
            }else if(messageSet.sentTime!=0){
                GlideApp.with(itemView.getContext()).load(R.drawable.check_72).into(msgStatus);
                msgStatus.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_200)));
            }else if(messageSet.isError) {
                // Reached only when none of the three timestamps is set, so a failed message that
                // later got a sent time shows the sent mark instead.
                msgStatus.setImageResource(R.drawable.problem);
                msgStatus.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_200)));
            }else{
                GlideApp.with(itemView.getContext()).load(R.drawable.clock_grey).into(msgStatus);
                msgStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refresh after a status change that leaves timestamp, avatar and name untouched and only
     * decides between the error icon and the pending clock. Example: with isError false and
     * sentTime non-zero, the icon view is hidden entirely, including any seen or delivered mark
     * set by setMessageSet.
     */
    public void updateMessageObj(Message messageSet){
        this.messageSet = messageSet;
        Log.e("MessageViewHolder 1", messageSet.toString());
        if(!receiving) {
            if (messageSet.isError) {
                msgStatus.setImageResource(R.drawable.problem);
                msgStatus.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_200)));
            }else {
                msgStatus.setImageResource(R.drawable.clock_grey);
                // The clock stays visible only while sentTime is 0.
                msgStatus.setVisibility(messageSet.sentTime==0?View.VISIBLE:View.GONE);
                ImageViewCompat.setImageTintList(msgStatus, ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.deep_purple_200)));
            }
        }
    }

}
