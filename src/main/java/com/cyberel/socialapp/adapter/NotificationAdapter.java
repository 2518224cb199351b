/*
 * Shows a list of Notification objects as rows in a RecyclerView, one row layout for every item.
 * onBindViewHolder hands each item to its row holder's setNotificationObj. That method loads the
 * avatar, shows the relative time, shades unread rows and picks the icon and text from the
 * notification's action string. It then bolds the sender's name inside that text. A tap on a row
 * reports the row view, its current adapter position and the last bound notification to the
 * ItemOnClickListener given to the constructor.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Notification;
import com.cyberel.socialapp.utils.TimeAgo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until onAttachedToRecyclerView runs; each holder copies whatever value it holds
     * when that holder is created.
     */
    RecyclerView recyclerView;
    public Context context;
    /**
     * Held by reference, so getItemCount and onBindViewHolder always read the caller's live list;
     * changes show only after the caller issues a RecyclerView notify call.
     */
    public ArrayList<Notification> notificationArrayList;

    /**
     * The only view type: getItemViewType returns it for every position, so onCreateViewHolder
     * always takes its inflate branch.
     */
    public static int ITEM_NOTIFICATION = 1;

    private ItemOnClickListener itemOnClickListener;

    /**
     * The listener is kept here and passed into every holder, so all rows report clicks to the
     * same object.
     */
    public NotificationAdapter(Context context, ArrayList<Notification> notificationArrayList, ItemOnClickListener itemOnClickListener) {
        this.context = context;
        this.notificationArrayList = notificationArrayList;
        this.itemOnClickListener = itemOnClickListener;
    }

    public ArrayList<Notification> getNotificationArrayList() {
        return notificationArrayList;
    }

    /**
     * Swaps the list reference only, with no notify call, so the caller must refresh the adapter
     * afterwards.
     */
    public void setNotificationArrayList(ArrayList<Notification> notificationArrayList) {
        this.notificationArrayList = notificationArrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_NOTIFICATION) {
            // Inflating with the parent and attachToRoot false applies the parent's layout params
            // without adding the row to it; RecyclerView adds the row itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_notification_layout, viewGroup, false);
            return new NotificationViewHolder(recyclerView, context, view, itemOnClickListener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseViewHolder, int position) {

        // The cast is guarded, so a holder of any other type is left unbound.
        if (baseViewHolder instanceof NotificationViewHolder) {
            ((NotificationViewHolder) baseViewHolder).setNotificationObj(notificationArrayList.get(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Saved so holders created later can post work to the list through it.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return notificationArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_NOTIFICATION;
    }

    /**
     * Receives the clicked row view, the adapter position at click time and the notification that
     * row shows.
     */
    public interface ItemOnClickListener {

        void onNotification(View view, int position, Notification notification);
    }


    /**
     * One notification row: it caches its child views at construction and restyles them on every
     * bind.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView txtNotification, txtTime;
        CircleImageView profileIcon, shadow;
        View notificationLayout;

        /**
         * Replaced on every bind, so a recycled row's click reports the item it currently shows,
         * not the first one it held.
         */
        Notification notificationObj;
        Context context;
        RecyclerView recyclerView;

        public NotificationViewHolder(RecyclerView recyclerView, Context context, @NonNull View itemView, ItemOnClickListener itemOnClickListener) {
            super(itemView);
            this.context = context;
            this.recyclerView = recyclerView;
            txtNotification = itemView.findViewById(R.id.txtNotification);
            txtTime = itemView.findViewById(R.id.txtTime);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            shadow = itemView.findViewById(R.id.shadow);
            notificationLayout = itemView.findViewById(R.id.notificationLayout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the click happens, so it reflects moves
                    // since the row was bound.
                    itemOnClickListener.onNotification(itemView, getAdapterPosition(), notificationObj);
                }
            });
        }

        /**
         * Rebinds every part of the row from the given notification; the order matters because the
         * name link is applied to text set in the switch below.
         */
        public void setNotificationObj(Notification notificationObj) {
            this.notificationObj = notificationObj;

            // Gender 2 selects the girl drawable and any other value the boy drawable; the same
            // image serves as placeholder while loading, as fallback for a null URL and on load
            // error.
            GlideApp.with(context).load(notificationObj.profilePicture).fitCenter().fallback(notificationObj.gender == 2 ? R.drawable.girl : R.drawable.boy).placeholder(notificationObj.gender == 2 ? R.drawable.girl : R.drawable.boy).error(notificationObj.gender == 2 ? R.drawable.girl : R.drawable.boy).into(profileIcon);

            // notifyTime is taken as a UNIX timestamp and shown in TimeAgo's short format.
            txtTime.setText(TimeAgo.getShortTimeFromUNIX(notificationObj.notifyTime));

            // Concatenating with "" turns a null name into text rather than passing null. The link
            // matches the name inside the row text and draws it bold black, not underlined, with
            // zero highlight alpha, so a press shows no highlight.
            Link nameLink = new Link("" + notificationObj.name).setTextColor(context.getResources().getColor(R.color.black)).setTextColorOfHighlightedLink(context.getResources().getColor(R.color.black)).setUnderlined(false).setHighlightAlpha(0).setBold(true);

            // Only isRead equal to 1 gives the white background; any other value, such as 0, gets
            // light_white, marking the row unread.
            if (notificationObj.isRead == 1) {
                notificationLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                notificationLayout.setBackgroundColor(context.getResources().getColor(R.color.light_white));
            }

            // The action string selects the icon and the text template; each case then runs
            // LinkBuilder after setText, because it styles the text already in the view.
            switch (notificationObj.action) {
                case "follow":
                    shadow.setImageResource(R.drawable.bulb_colored);
                    // When isMore() is true the plural template gets the name and counts as a
                    // string (for example name and "3"); otherwise the singular template gets the
                    // name alone.
                    txtNotification.setText(notificationObj.isMore() ? String.format(context.getString(R.string.follows), notificationObj.name, String.valueOf(notificationObj.counts)) : String.format(context.getString(R.string.follow), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "liked_post":
                    shadow.setImageResource(R.drawable.heart_colored);
                    txtNotification.setText(notificationObj.isMore() ? String.format(context.getString(R.string.notification_likes), notificationObj.name, String.valueOf(notificationObj.counts)) : String.format(context.getString(R.string.notification_like), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "liked_comment":
                    shadow.setImageResource(R.drawable.like_colored);
                    txtNotification.setText(notificationObj.isMore() ? String.format(context.getString(R.string.comment_likes), notificationObj.name, String.valueOf(notificationObj.counts)) : String.format(context.getString(R.string.comment_like), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                // Mentions, new posts and accepted requests share the generic notification icon
                // and have no count variant.
                case "comment_mentioned":
                    shadow.setImageResource(R.drawable.notification_colored);
                    txtNotification.setText(String.format(context.getString(R.string.comment_mentioned), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "add_post":
                    shadow.setImageResource(R.drawable.notification_colored);
                    txtNotification.setText(String.format(context.getString(R.string.someone_add_new_post), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "post_shared":
                    shadow.setImageResource(R.drawable.share_colored);
                    txtNotification.setText(notificationObj.isMore() ? String.format(context.getString(R.string.post_shares), notificationObj.name, String.valueOf(notificationObj.counts)) : String.format(context.getString(R.string.post_share), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                // Comments and replies share the comment icon and differ only in their template.
                case "add_comment":
                    shadow.setImageResource(R.drawable.comment_colored);
                    txtNotification.setText(String.format(context.getString(R.string.add_comment), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "add_reply":
                    shadow.setImageResource(R.drawable.comment_colored);
                    txtNotification.setText(String.format(context.getString(R.string.add_reply), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;
                case "accept_request":
                    shadow.setImageResource(R.drawable.notification_colored);
                    txtNotification.setText(String.format(context.getString(R.string.accept_request), notificationObj.name));
                    LinkBuilder.on(txtNotification).addLink(nameLink).build();
                    break;

                // Actions not listed above set neither icon nor text in this method.
                default:
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
            }

        }
    }


}
