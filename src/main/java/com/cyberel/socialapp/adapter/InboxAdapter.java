/*
 * Shows the conversation list, one row per Inbox, with avatar, name, last-message preview, short
 * timestamp, and muted and unread markers. A holder can swap its preview for a typing indicator:
 * triggerTypingStatus shows the indicator and starts a three-second Timer, whose task posts back
 * to the attached RecyclerView to restore the preview. The adapter records that RecyclerView in
 * onAttachedToRecyclerView, so typing status should only be triggered while the adapter is
 * attached. Binding cancels any pending timer and resets the row to show the message, so a
 * recycled holder does not carry another conversation's typing state.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Inbox;
import com.cyberel.socialapp.utils.Constants;
import com.cyberel.socialapp.utils.TimeAgo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import store.innovativedeveloper.socialapp.R;

public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Inbox> inboxArrayList;
    private Context context;
    public OnItemClickListener onItemClickListener;
    /**
     * Set in onAttachedToRecyclerView and used only to post timer callbacks to the UI thread.
     */
    RecyclerView recyclerView;

    public InboxAdapter(ArrayList<Inbox> inboxArrayList, Context context, OnItemClickListener onItemClickListener) {
        this.inboxArrayList = inboxArrayList;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    public ArrayList<Inbox> getInboxArrayList() {
        return inboxArrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's context rather than the parent's.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_chat_layout, parent, false);
        return new InboxViewHolder(context, view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof InboxViewHolder) {
            ((InboxViewHolder) holder).setInboxObj(inboxArrayList.get(position));
        }
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return inboxArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Adds 1 for group conversations. For example, conversation_id 5 gives 5 for a direct chat
        // and 6 for a group.
        return inboxArrayList.get(position).conversation_id + (inboxArrayList.get(position).isGroup ? 1 : 0);
    }

    public void triggerTyping(int position) {
    }


    public class InboxViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileIcon;
        TextView txtName;
        TextView txtMessage;
        View txtCount;
        TextView txtStamp;
        Inbox inboxObj;
        Context context;
        View viewMuted;
        TextView typingIndicator;

        View messageLayout;

        public InboxViewHolder(Context context, View itemView, OnItemClickListener onItemClickListener) {
            super(itemView);
            this.context = context;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time; inboxObj is the Inbox last bound to this
                    // holder.
                    onItemClickListener.onItemClick(view, getAdapterPosition(), inboxObj);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemClickListener.onLongClick(view, getAdapterPosition(), inboxObj);
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered.
                    return true;
                }
            });

            profileIcon = (CircleImageView) itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtMessage = itemView.findViewById(R.id.txtMessage);
            txtCount = itemView.findViewById(R.id.txtCount);
            txtStamp = (TextView) itemView.findViewById(R.id.txtTimestamp);
            viewMuted = itemView.findViewById(R.id.mutedView);
            typingIndicator = itemView.findViewById(R.id.typingIndicator);
            messageLayout = itemView.findViewById(R.id.messageLayout);
        }


        public void setInboxObj(Inbox inboxObj) {
            this.inboxObj = inboxObj;

            GlideApp.with(context)
                    .load(inboxObj.getConversation_icon())
                    .fitCenter()
                    .fallback(R.drawable.boy)
                    .placeholder(R.drawable.boy)
                    .error(R.drawable.boy)
                    .into(profileIcon);

            txtName.setText(inboxObj.getConversation_name());

            // Media types get a fixed sentence, worded by whether the current user sent the
            // message; messages from others name the sender from getUser. TEXT_MESSAGE is shown as
            // plain text and BROADCAST as HTML. Any other type is shown as HTML with a prefix:
            // "You: hi" for your own message, "hi" in a direct chat, and "<sender>: hi" in a
            // group.
            if (inboxObj.type == Constants.TYPE.IMAGE_MESSAGE)
                txtMessage.setText(inboxObj.getIsOwn() == 1 ? "You sent an image" : inboxObj.getUser().name + " sent you an image");
            else if (inboxObj.type == Constants.TYPE.VOICE_MESSAGE)
                txtMessage.setText(inboxObj.getIsOwn() == 1 ? "You sent a voice message" : inboxObj.getUser().name + " sent you a voice message");
            else if (inboxObj.type == Constants.TYPE.LOCATION)
                txtMessage.setText(inboxObj.getIsOwn() == 1 ? "You shared a location" : inboxObj.getUser().name + " shared a location");
            else if (inboxObj.type == Constants.TYPE.STICKER)
                txtMessage.setText(inboxObj.getIsOwn() == 1 ? "You sent a sticker" : inboxObj.getUser().name + " sent you a sticker");
            else if (inboxObj.type == Constants.TYPE.VIDEO_MESSAGE)
                txtMessage.setText(inboxObj.getIsOwn() == 1 ? "You sent a video" : inboxObj.getUser().name + " sent you a video");
            else if (inboxObj.type == Constants.TYPE.TEXT_MESSAGE)
                txtMessage.setText(inboxObj.getMessage());
            else if (inboxObj.type == Constants.TYPE.BROADCAST)
                txtMessage.setText(Html.fromHtml(inboxObj.getMessage()));
            else
                txtMessage.setText(Html.fromHtml(inboxObj.getIsOwn() == 1 ? "You: " + inboxObj.getMessage() :
                        inboxObj.getIsGroup() == 0 ? inboxObj.getMessage() : inboxObj.getUser().name + ": " + inboxObj.getMessage()));


            txtStamp.setText(TimeAgo.getShortTimeFromUNIX(inboxObj.getTimestamp()));

            // Cancelling first stops a timer started for this holder's previous conversation from
            // later flipping the visibility set just below.
            if (clearTimer != null) clearTimer.cancel();
            messageLayout.setVisibility(View.VISIBLE);
            typingIndicator.setVisibility(View.GONE);

            // Unread rows (counts above 0) get a darker bold preview and a visible count badge.
            // Read rows get a lighter regular font and no badge.
            if (inboxObj.getCounts() > 0) {
                txtMessage.setTextColor(context.getResources().getColor(R.color.grey_80));
                txtMessage.setTypeface(ResourcesCompat.getFont(context, R.font.nunito_bold));
            } else {
                txtMessage.setTextColor(context.getResources().getColor(R.color.grey_40));
                txtMessage.setTypeface(ResourcesCompat.getFont(context, R.font.nunito));
            }

            viewMuted.setVisibility(inboxObj.getIsMuted() ? View.VISIBLE : View.GONE);
            txtCount.setVisibility(inboxObj.getCounts() > 0 ? View.VISIBLE : View.GONE);
        }


        TimerTask clearTimerTask;
        Timer clearTimer;


        public void triggerTypingStatus(String name) {
            // Group chats name the person typing through the user_typing string; direct chats use
            // the plain typing string.
            if (inboxObj.getIsGroup() == 1)
                typingIndicator.setText(context.getString(R.string.user_typing, name));
            else
                typingIndicator.setText(context.getString(R.string.typing));

            typingIndicator.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            // Cancelling the old timer restarts the three-second window, so repeated typing events
            // keep the indicator visible until three seconds after the last one.
            if (clearTimer != null) clearTimer.cancel();
            startClearTimer(name);
        }

        private void startClearTimer(String name) {
            clearTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer runs its task on its own background thread, so the view changes are
                    // posted to the UI thread through the RecyclerView.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            messageLayout.setVisibility(View.VISIBLE);
                            typingIndicator.setVisibility(View.GONE);
                        }
                    });
                }
            };

            // Each typing event creates a new Timer with its own thread; any previous one was
            // cancelled just before.
            clearTimer = new Timer();
            clearTimer.schedule(clearTimerTask, 3000);

        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position, Inbox inbox);

        void onLongClick(View view, int position, Inbox inbox);
    }
}
