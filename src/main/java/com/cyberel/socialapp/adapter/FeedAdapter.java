/*
 * Turns a mixed list of feed objects into RecyclerView rows: posts of four kinds, a stories strip,
 * a recommended-users row, sponsored ads and an empty-feed placeholder. getItemViewType maps each
 * object's class, and for a Post its type field, to a view-type constant. onCreateViewHolder
 * inflates the matching layout and builds a holder wired to the listeners already set, and
 * onBindViewHolder hands that holder the item at its position. Post holders change reaction counts
 * locally before reporting clicks, send repost requests themselves and load images through Glide,
 * with a data-saver path for photos. GIF holders share lastGIFPlayed and the attached RecyclerView
 * so that starting one GIF pauses the one played before it, while recycling or detaching a row
 * clears its image loads or pauses its GIF.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.AdSet;
import com.cyberel.socialapp.dataset.Empty;
import com.cyberel.socialapp.dataset.FeedStories;
import com.cyberel.socialapp.dataset.FeedUsers;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.ReadMoreView;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.SnapHelperRecyclerView;
import com.cyberel.socialapp.utils.TimeAgo;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import store.innovativedeveloper.socialapp.R;

/**
 * Holds the feed list, the listeners and a few flags, and builds one holder class per row kind.
 * Holders are inner classes, so they can reach the adapter's fields; the empty-feed holder uses
 * this to read its listener at click time.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type constants returned by getItemViewType. Values 1 through 8 match the branches of
     * onCreateViewHolder, and the value 0 that getItemViewType returns for anything else matches
     * none of them.
     */
    public static int FEED_STORIES = 0x1;
    public static int FEED_POST = 0x2;
    public static int FEED_IMAGE_POST = 0x3;
    public static int FEED_GIF_POST = 0x4;
    public static int FEED_VIDEO_POST = 0x5;
    public static int FEED_RECOMMENDED_USERS = 0x6;
    public static int FEED_SPONSORED_AD = 0x7;
    public static int FEED_EMPTY = 0x8;
    /**
     * Set in onAttachedToRecyclerView and read by FeedGIFViewHolder.startGif to find the holder of
     * the previously played GIF.
     */
    RecyclerView recyclerView;
    /**
     * Handed to each UserHolder when it is created, so it must be set before the first
     * recommended-users row is built.
     */
    ProfilesListAdapter.onItemListener onItemListener;
    private onPostItemClickListener onPostItemClickListener;
    private onStoryItemClickListener onStoryItemClickListener;
    private onEmptyFeedListener onEmptyFeedListener;
    /**
     * Items in display order; each is a Post, FeedStories, FeedUsers, AdSet or Empty, and the row
     * kind comes from its class. Positions in this list are the adapter positions used everywhere
     * else.
     */
    ArrayList<Object> feedArrayList = new ArrayList<>();
    /**
     * Adapter position of the GIF most recently started, or -1 while none has been. startGif reads
     * it to pause the earlier GIF and then overwrites it with the new position.
     */
    public int lastGIFPlayed = -1;
    /**
     * Only stored and returned by the accessors below; nothing else in the adapter reads these two
     * flags.
     */
    boolean isFinal = false;
    boolean isLoading = false;
    /**
     * Chooses the card layouts for image and video posts in onCreateViewHolder. It is read only
     * when a holder is created, so rows that already exist keep their layout after a change.
     */
    boolean isCardView = false;
    private Context context;

    /**
     * The context kept here is passed to every holder and used for Glide loads, dialogs, toasts
     * and string lookups, while inflation uses the parent's context.
     */
    public FeedAdapter(Context context) {
        this.context = context;
    }

    /**
     * Call before rows are created; see isCardView.
     */
    public void setCardView(boolean cardView) {
        isCardView = cardView;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds items changes the adapter's data
     * directly and must then notify, for example with updateItems.
     */
    public ArrayList<Object> getFeedArrayList() {
        return feedArrayList;
    }

    /**
     * Counts only Post entries and skips the stories strip, user rows, ads and the empty
     * placeholder. For the list [FeedStories, Post, Post, AdSet, Post] the result is 3.
     */
    public int getPostsCount() {
        int count = 0;
        for (Object object : feedArrayList) {
            if (object instanceof Post) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the list reference without notifying RecyclerView; the caller must follow with a
     * notify call.
     */
    public void setFeedArrayList(ArrayList<Object> feedArrayList) {
        this.feedArrayList = feedArrayList;
    }

    /**
     * Captured by UserHolder at construction, so later calls do not reach rows that already exist.
     */
    public void setOnUserItemListener(ProfilesListAdapter.onItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    /**
     * Each post holder's constructor copies this listener into its click handlers, so it has to be
     * set before the first post row is created; a holder built while it is null keeps a null
     * listener.
     */
    public void setOnPostItemClickListener(onPostItemClickListener onPostItemClickListener) {
        this.onPostItemClickListener = onPostItemClickListener;
    }

    /**
     * Captured by FeedStoriesViewHolder when it builds its StoriesAdapter, so it must be set
     * before the stories row is created.
     */
    public void setOnStoryItemClickListener(onStoryItemClickListener onStoryItemClickListener) {
        this.onStoryItemClickListener = onStoryItemClickListener;
    }

    /**
     * Unlike the other listeners, this one is read from the adapter field at click time and
     * null-checked, so it can be set or changed at any point.
     */
    public void setOnEmptyFeedListener(onEmptyFeedListener onEmptyFeedListener) {
        this.onEmptyFeedListener = onEmptyFeedListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Keeps the RecyclerView so GIF holders can look up other rows by adapter position.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Picks the layout and holder class for the view type. Post holders receive the current
        // onPostItemClickListener, which they keep for their whole life.
        if (viewType == FEED_POST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_text, parent, false);
            return new FeedTextViewHolder(context, view, onPostItemClickListener);
        } else if (viewType == FEED_IMAGE_POST) {
            // The card or plain image layout is fixed here by isCardView.
            View view = LayoutInflater.from(parent.getContext()).inflate(isCardView ? R.layout.item_feed_image_card : R.layout.item_feed_image, parent, false);
            return new FeedImageViewHolder(context, view, onPostItemClickListener);
        } else if (viewType == FEED_GIF_POST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_gif, parent, false);
            // The GIF holder also gets the adapter itself, which it needs for lastGIFPlayed and
            // recyclerView.
            return new FeedGIFViewHolder(context, view, onPostItemClickListener, this);
        } else if (viewType == FEED_STORIES) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_holder_layout, parent, false);
            // The stories holder creates its own nested adapter with the story listener.
            return new FeedStoriesViewHolder(context, view, onStoryItemClickListener);
        } else if (viewType == FEED_VIDEO_POST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(isCardView ? R.layout.item_feed_video_card : R.layout.item_feed_video, parent, false);
            return new FeedVideoViewHolder(context, view, onPostItemClickListener);
        } else if (viewType == FEED_RECOMMENDED_USERS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_users_holder_layout, parent, false);
            return new UserHolder(context, view, onItemListener);
        } else if (viewType == FEED_SPONSORED_AD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_ad, parent, false);
            // The ad holder requests its ad once, in its constructor.
            return new SponsoredAdViewHolder(view);
        } else if (viewType == FEED_EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_feed_layout, parent, false);
            // The empty-feed holder wires its explore button in its constructor and is never
            // bound.
            return new EmptyFeedViewHolder(view);
        }
        // Reached for the view type 0 that getItemViewType returns for items it does not
        // recognise.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only holders with per-item content are bound. The ad and empty holders do all their work
        // in their constructors. The item is read at the bind position.
        if (holder instanceof FeedTextViewHolder)
            ((FeedTextViewHolder) holder).setPostObject((Post) feedArrayList.get(position));
        else if (holder instanceof FeedImageViewHolder)
            ((FeedImageViewHolder) holder).setPostObject((Post) feedArrayList.get(position));
        else if (holder instanceof FeedGIFViewHolder)
            ((FeedGIFViewHolder) holder).setPostObject((Post) feedArrayList.get(position));
        else if (holder instanceof FeedStoriesViewHolder)
            ((FeedStoriesViewHolder) holder).setFeedStories((FeedStories) feedArrayList.get(position));
        else if (holder instanceof UserHolder)
            ((UserHolder) holder).setUserArrayList((FeedUsers) feedArrayList.get(position));
        else if (holder instanceof FeedVideoViewHolder)
            ((FeedVideoViewHolder) holder).setPostObject((Post) feedArrayList.get(position));
    }

    /**
     * Clears Glide requests on views that are about to be reused, so a load still running for the
     * old post cannot finish into a row now showing another post.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof FeedImageViewHolder) {
            GlideApp.with(context).clear(((FeedImageViewHolder) holder).content);
            GlideApp.with(context).clear(((FeedImageViewHolder) holder).profileIcon);
        } else if (holder instanceof FeedGIFViewHolder) {
            GlideApp.with(context).clear(((FeedGIFViewHolder) holder).content);
            GlideApp.with(context).clear(((FeedGIFViewHolder) holder).profileIcon);
            // gifTarget is the animated-GIF request started by tapping the row; clearing it stops
            // that download as well.
            GlideApp.with(context).clear(((FeedGIFViewHolder) holder).gifTarget);
        } else if (holder instanceof FeedVideoViewHolder) {
            // Video rows clear their thumbnail and profile icon and then call release on the
            // holder.
            GlideApp.with(context).clear(((FeedVideoViewHolder) holder).thumbnailView);
            GlideApp.with(context).clear(((FeedVideoViewHolder) holder).profileIcon);
            ((FeedVideoViewHolder) holder).release();
        }
        else if(holder instanceof  FeedTextViewHolder){
            // Text posts load only the profile picture, so that is the only request to clear.
            GlideApp.with(context).clear(((FeedTextViewHolder) holder).profileIcon);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Adds nothing to the base behaviour.
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Pauses a GIF as its row scrolls off screen; pauseGif does nothing when the row shows
        // only the still preview.
        if (holder instanceof FeedGIFViewHolder) {
            ((FeedGIFViewHolder) holder).pauseGif();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A Post is mapped by its type field. For example, a Post with type 3 becomes
        // FEED_GIF_POST, while a Post with type 7 gets 0x0.
        if (feedArrayList.get(position) instanceof Post) {
            // post types: 1 text, 2 image, 3 gif, 4 video
            if (((Post) feedArrayList.get(position)).type == 1)
                return FEED_POST;
            else if (((Post) feedArrayList.get(position)).type == 2)
                return FEED_IMAGE_POST;
            else if (((Post) feedArrayList.get(position)).type == 3)
                return FEED_GIF_POST;
            else if (((Post) feedArrayList.get(position)).type == 4)
                return FEED_VIDEO_POST;
            // Post type outside 1 to 4.
            return 0x0;
        } else if (feedArrayList.get(position) instanceof FeedStories)
            return FEED_STORIES;
        else if (feedArrayList.get(position) instanceof FeedUsers)
            return FEED_RECOMMENDED_USERS;
        else if (feedArrayList.get(position) instanceof AdSet)
            return FEED_SPONSORED_AD;
        else if (feedArrayList.get(position) instanceof Empty)
            return FEED_EMPTY;
        // Any item class not listed above.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // A Post uses its own id; the stories strip is -1 and the empty placeholder is -2. User
        // rows and ads fall through to 0, so two ads share the id 0.
        if (feedArrayList.get(position) instanceof Post)
            return ((Post) feedArrayList.get(position)).id;
        else if (feedArrayList.get(position) instanceof FeedStories)
            return -1;
        else if (feedArrayList.get(position) instanceof Empty)
            return -2;
        return 0;
    }

    @Override
    public int getItemCount() {
        return feedArrayList.size();
    }

    /**
     * size must be the item count before the new items were appended. For example, with 20 items
     * already shown and 10 appended, size is 20 and the call becomes notifyItemRangeInserted(20,
     * 10). When animate is false the whole list is redrawn.
     */
    public void updateItems(boolean animate, int size) {
        if (animate)
            notifyItemRangeInserted(size, feedArrayList.size() - size);
        else
            notifyDataSetChanged();
    }

    /**
     * Row for a post with only text. Click handlers are set up once per holder and read postObject
     * when they fire, so after a rebind they act on the new post.
     */
    public class FeedTextViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind through setPostObject, and read by every click handler at the
         * moment of the click.
         */
        Post postObject;
        Context context;
        View repostView;
        TextView txtRepostBy;
        ShineButton btnReact;
        CircleImageView profileIcon;
        TextView txtName;
        ReadMoreView txtCaption;
        TextView txtTags;
        TextView txtPostTime;
        TextSwitcher txtReacts;
        TextSwitcher txtComments;
        TextSwitcher txtShares;
        ImageView imgVerified;
        TextView txtAddress;
        ImageView btnMore;
        View profileView, reactsView, commentsView, sharesView;
        View locationView;
        HashTagHelper hashTagHelper;

        /**
         * The listener passed in is captured by every handler below; it is not looked up again
         * later.
         */
        public FeedTextViewHolder(Context context, View itemView, onPostItemClickListener onPostItemClickListener) {
            super(itemView);
            this.context = context;
            repostView = itemView.findViewById(R.id.repostView);
            txtRepostBy = itemView.findViewById(R.id.txtRepostBy);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtCaption = itemView.findViewById(R.id.txtTitle);
            txtTags = itemView.findViewById(R.id.txtTags);
            txtPostTime = itemView.findViewById(R.id.txtPostTime);
            txtReacts = itemView.findViewById(R.id.txtReacts);
            txtComments = itemView.findViewById(R.id.txtComments);
            txtShares = itemView.findViewById(R.id.txtShares);
            btnMore = itemView.findViewById(R.id.btnMore);
            profileView = itemView.findViewById(R.id.profileView);
            btnReact = itemView.findViewById(R.id.btnReact);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            locationView = itemView.findViewById(R.id.locationView);
            reactsView = itemView.findViewById(R.id.reactsView);
            commentsView = itemView.findViewById(R.id.commentsView);
            sharesView = itemView.findViewById(R.id.sharesView);

            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is read at click time and can be
                    // RecyclerView.NO_POSITION when the row's item has just been removed, so
                    // listeners may receive -1.
                    onPostItemClickListener.onProfileClick(v, getAdapterPosition(), postObject);
                }
            });

            // A tap on the caption counts as opening the post's content.
            txtCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onContentClick(v, getAdapterPosition(), postObject);
                }
            });
            // Fires when the truncated caption is expanded; the full post view is left to the
            // listener.
            txtCaption.setOnReadMoreListener(new ReadMoreView.EventListener() {
                @Override
                public void onCollapsedClick(View view) {
                    onPostItemClickListener.onFullPostView(view, getAdapterPosition(), postObject);
                }
            });

            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onMenuClick(v, getAdapterPosition(), postObject);
                }
            });

            repostView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onRepostViewClick(v, getAdapterPosition(), postObject);
                }
            });

            //react listeners
            btnReact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the viewer's reaction locally before the listener hears of it. For
                    // example, a post with react_count 10 and viewer_react 0 becomes 11 with
                    // viewer_react 1, and a second tap returns it to 10 and 0.
                    if (postObject.viewer_react == 1) {
                        postObject.react_count--;
                        postObject.viewer_react = 0;
                    } else {
                        postObject.react_count++;
                        postObject.viewer_react = 1;
                    }
                    // Only the reaction counter is redrawn, not the whole row.
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
                    // The listener receives the post after it has been changed and is left to tell
                    // the server.
                    onPostItemClickListener.onReactClick(view, getAdapterPosition(), postObject);
                }
            });
            reactsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the counter area runs the same toggle as the button.
                    btnReact.callOnClick();
                }
            });

            //comment listeners
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPostItemClickListener.onCommentClick(view, getAdapterPosition(), postObject);
                }
            });

            //shares listeners
            sharesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog offers a single item, so index 0 is the only choice there is.
                    new AlertDialog.Builder(context, R.style.DialogLight)
                            .setItems(new String[]{"Share on my profile"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        // Sends the repost request straight from the holder with
                                        // the session's authorization. The response callback shows
                                        // a toast and, on success, notifies the listener.
                                        new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                                            @Override
                                            public void onResponseReceived(JSONObject response, boolean isHTTPError, String tag) {
                                                // The response is matched by the tag given to the
                                                // request below.
                                                if (tag.equals("sharePost")) {
                                                    if (isHTTPError) {
                                                        Toast.makeText(context, "There was a problem sharing post.", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // getAdapterPosition() is read when the response
                                                        // arrives, by which time the row may show a
                                                        // different post or none.
                                                        onPostItemClickListener.onRepostCompleted(view, getAdapterPosition(), postObject);
                                                        Toast.makeText(context, "Post successfully shared on your profile", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }, null).post(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/repost", postObject.getPostId()), null, new SessionManager(context).getAuthorization(true), Priority.HIGH, "sharePost");
                                        // The share count goes up and the row is rebound as soon
                                        // as the request is queued, without waiting for the
                                        // server's answer, and it is not lowered if the request
                                        // fails.
                                        postObject.repost_count++;
                                        // Rebinding redraws every field, including the new share
                                        // count.
                                        setPostObject(postObject);
                                    }
                                }
                            }).show();
                    // Runs as soon as the dialog is shown, before and whether or not the user
                    // picks the share item.
                    onPostItemClickListener.onRepostClick(view, getAdapterPosition(), postObject);
                }
            });

            // Hashtags in txtTags are coloured and made clickable. A click passes the whole row
            // view and the tag text to onTagClick, with extra tag symbols taken from Config.
            hashTagHelper = HashTagHelper.Creator.create(context.getResources().getColor(R.color.blue_600), new HashTagHelper.OnHashTagClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    onPostItemClickListener.onTagClick(itemView, getAdapterPosition(), hashTag);
                }
            }, Config.additionalSymbolsHashtags);
            // Set up once here; setPostObject later only changes the text.
            hashTagHelper.handle(txtTags);
        }

        /**
         * Fills every view from the post, hiding the parts it lacks. The post's user, caption and
         * tags are used directly without null checks.
         */
        public void setPostObject(Post postObject) {
            this.postObject = postObject;
            // Only isVerified == 1 shows the badge; every other value hides it.
            if (postObject.user.isVerified == 1)
                imgVerified.setVisibility(View.VISIBLE);
            else
                imgVerified.setVisibility(View.GONE);
            // The address row is shown only for posts with a check-in.
            if (postObject.hasCheckIn) {
                txtAddress.setText(postObject.locationCheckin);
                locationView.setVisibility(View.VISIBLE);
            } else
                locationView.setVisibility(View.GONE);

            // For a repost the line naming the reposting user is shown; otherwise it is hidden.
            if (postObject.getIsRepost()) {
                repostView.setVisibility(postObject.getIsRepost() ? View.VISIBLE : View.GONE);
                txtRepostBy.setText(String.format(context.getString(R.string.repost_by), postObject.repostUser.name));
            } else
                repostView.setVisibility(View.GONE);
            // The share control is shown only when audience equals 3.
            if (postObject.audience == 3)
                sharesView.setVisibility(View.VISIBLE);
            else
                sharesView.setVisibility(View.GONE);
            // Loads the author's picture at 92 by 92 pixels with a 20% size preview first. gender
            // 2 uses R.drawable.girl and any other value R.drawable.boy, as placeholder, fallback
            // and error image.
            GlideApp.with(context).load(postObject.user.profilePicture)
                    .override(92, 92)
                    .thumbnail(0.2f)
                    .fitCenter()
                    .fallback(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .into(profileIcon);
            txtName.setText(postObject.user.name);
            // Captions longer than 400 characters are cut to their first 400 and marked as
            // read-more. A 650-character caption shows characters 0 to 399 with the read-more
            // mark, while a caption of exactly 400 characters is shown whole.
            txtCaption.setReadMore(postObject.caption.length() > 400);
            txtCaption.setText(postObject.caption.length() > 400 ? postObject.caption.substring(0, 400) : postObject.caption);
            // A caption of only whitespace hides the caption view.
            txtCaption.setVisibility(postObject.caption.trim().equals("") ? View.GONE : View.VISIBLE);
            // The button's checked state follows viewer_react, so a rebind restores it.
            btnReact.setChecked(postObject.viewer_react == 1);
            txtPostTime.setText(TimeAgo.getTimeAgo(postObject.postTime));
            // Tags that are blank after trimming hide the tag line.
            if (!postObject.tags.trim().equals("")) {
                txtTags.setVisibility(View.VISIBLE);
                txtTags.setText(postObject.tags);
            } else
                txtTags.setVisibility(View.GONE);
            // All three counters are filled from the post through format strings.
            txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
            txtComments.setText(String.format(context.getString(R.string.comments_count), postObject.comments_count));
            txtShares.setText(String.format(context.getString(R.string.shares_count), postObject.repost_count));
        }
    }

    /**
     * Row for a photo post. It follows the text-post row and adds a photo whose loading depends on
     * the data-saver setting, with a tap-to-load overlay when only a preview is shown.
     */
    public class FeedImageViewHolder extends RecyclerView.ViewHolder {
        Post postObject;
        Context context;
        View repostView;
        TextView txtRepostBy;
        CircleImageView profileIcon;
        TextView txtName;
        ReadMoreView txtCaption;
        TextView txtTags;
        TextView txtPostTime;
        TextSwitcher txtReacts;
        TextSwitcher txtComments;
        TextSwitcher txtShares;
        ImageView btnMore, loadView;
        View profileView, reactsView, commentsView, sharesView, loadOverlay;
        ImageView content;
        ShineButton btnReact;
        ImageView imgVerified;
        TextView txtAddress;
        View locationView;
        HashTagHelper hashTagHelper;
        ProgressBar progressBarLoad;

        public FeedImageViewHolder(Context context, View itemView, onPostItemClickListener onPostItemClickListener) {
            super(itemView);
            this.context = context;
            repostView = itemView.findViewById(R.id.repostView);
            txtRepostBy = itemView.findViewById(R.id.txtRepostBy);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtCaption = itemView.findViewById(R.id.txtTitle);
            txtTags = itemView.findViewById(R.id.txtTags);
            txtPostTime = itemView.findViewById(R.id.txtPostTime);
            txtReacts = itemView.findViewById(R.id.txtReacts);
            txtComments = itemView.findViewById(R.id.txtComments);
            txtShares = itemView.findViewById(R.id.txtShares);
            btnMore = itemView.findViewById(R.id.btnMore);
            profileView = itemView.findViewById(R.id.profileView);
            // The content id is taken from a library's R class rather than the app's, so the
            // layout has to use that id for this view.
            content = itemView.findViewById(im.ene.toro.R.id.content);
            btnReact = itemView.findViewById(R.id.btnReact);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            locationView = itemView.findViewById(R.id.locationView);
            loadOverlay = itemView.findViewById(R.id.loadOverlay);
            loadView = itemView.findViewById(R.id.loadView);
            progressBarLoad = itemView.findViewById(R.id.progressBar);
            reactsView = itemView.findViewById(R.id.reactsView);
            commentsView = itemView.findViewById(R.id.commentsView);
            sharesView = itemView.findViewById(R.id.sharesView);

            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onProfileClick(v, getAdapterPosition(), postObject);
                }
            });

            // While the load overlay is visible, a tap on the photo starts the full load instead
            // of opening the post.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadOverlay.getVisibility() == View.VISIBLE)
                        loadOverlay.callOnClick();
                    else
                        onPostItemClickListener.onContentClick(v, getAdapterPosition(), postObject);
                }
            });
            txtCaption.setOnReadMoreListener(new ReadMoreView.EventListener() {
                @Override
                public void onCollapsedClick(View view) {
                    onPostItemClickListener.onFullPostView(view, getAdapterPosition(), postObject);
                }
            });

            repostView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onRepostViewClick(v, getAdapterPosition(), postObject);
                }
            });

            // Loads the first image of the post at full size with a 40% preview, showing the
            // progress bar while it runs.
            loadOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar replaces the load icon for as long as the request runs.
                    progressBarLoad.setVisibility(View.VISIBLE);
                    loadView.setVisibility(View.GONE);
                    GlideApp.with(context)
                            .asBitmap()
                            .thumbnail(0.4f)
                            .load(postObject.contents.get(0))
                            .centerCrop()
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    progressBarLoad.setVisibility(View.GONE);
                                    loadView.setVisibility(View.VISIBLE);
                                    loadOverlay.setVisibility(View.VISIBLE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    loadOverlay.setVisibility(View.GONE);
                                    progressBarLoad.setVisibility(View.GONE);
                                    loadView.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            })
                            .into(content);
                }
            });

            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onMenuClick(v, getAdapterPosition(), postObject);
                }
            });

            btnReact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same local reaction toggle as the text row: the count goes up or down by one
                    // and viewer_react flips between 1 and 0.
                    if (postObject.viewer_react == 1) {
                        postObject.react_count--;
                        postObject.viewer_react = 0;
                    } else {
                        postObject.react_count++;
                        postObject.viewer_react = 1;
                    }
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
                    onPostItemClickListener.onReactClick(view, getAdapterPosition(), postObject);
                }
            });
            reactsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnReact.callOnClick();
                }
            });

            //comment listeners
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPostItemClickListener.onCommentClick(view, getAdapterPosition(), postObject);
                }
            });

            //shares listeners
            sharesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same single-item share dialog and repost request as the text row.
                    new AlertDialog.Builder(context, R.style.DialogLight)
                            .setItems(new String[]{"Share on my profile"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                                            @Override
                                            public void onResponseReceived(JSONObject response, boolean isHTTPError, String tag) {
                                                if (tag.equals("sharePost")) {
                                                    if (isHTTPError) {
                                                        Toast.makeText(context, "There was a problem sharing post.", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        onPostItemClickListener.onRepostCompleted(view, getAdapterPosition(), postObject);
                                                        Toast.makeText(context, "Post successfully shared on your profile", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }, null).post(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/repost", postObject.getPostId()), null, new SessionManager(context).getAuthorization(true), Priority.HIGH, "sharePost");
                                        // The share count is raised and the row rebound right
                                        // after the request is queued, as in the text row.
                                        postObject.repost_count++;
                                        setPostObject(postObject);
                                    }
                                }
                            }).show();
                    onPostItemClickListener.onRepostClick(view, getAdapterPosition(), postObject);
                }
            });

            hashTagHelper = HashTagHelper.Creator.create(context.getResources().getColor(R.color.blue_600), new HashTagHelper.OnHashTagClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    onPostItemClickListener.onTagClick(itemView, getAdapterPosition(), hashTag);
                }
            }, Config.additionalSymbolsHashtags);
            hashTagHelper.handle(txtTags);
        }

        public void setPostObject(Post postObject) {
            this.postObject = postObject;
            if (postObject.user.isVerified == 1)
                imgVerified.setVisibility(View.VISIBLE);
            else
                imgVerified.setVisibility(View.GONE);
            if (postObject.hasCheckIn) {
                txtAddress.setText(postObject.locationCheckin);
                locationView.setVisibility(View.VISIBLE);
            } else
                locationView.setVisibility(View.GONE);

            if (postObject.getIsRepost()) {
                repostView.setVisibility(postObject.getIsRepost() ? View.VISIBLE : View.GONE);
                txtRepostBy.setText(String.format(context.getString(R.string.repost_by), postObject.repostUser.name));
            } else
                repostView.setVisibility(View.GONE);
            if (postObject.audience == 3)
                sharesView.setVisibility(View.VISIBLE);
            else
                sharesView.setVisibility(View.GONE);
            // Same profile-picture load as the text row, but this row skips Glide's memory cache
            // for it.
            GlideApp.with(context).load(postObject.user.profilePicture)
                    .override(92, 92)
                    .thumbnail(0.2f)
                    .fitCenter()
                    .fallback(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .skipMemoryCache(true)
                    .into(profileIcon);
            txtName.setText(postObject.user.name);
            txtCaption.setReadMore(postObject.caption.length() > 400);
            txtCaption.setText(postObject.caption.length() > 400 ? postObject.caption.substring(0, 400) : postObject.caption);
            txtCaption.setVisibility(postObject.caption.trim().equals("") ? View.GONE : View.VISIBLE);
            btnReact.setChecked(postObject.viewer_react == 1);
            txtPostTime.setText(TimeAgo.getTimeAgo(postObject.postTime));
            if (!postObject.tags.trim().equals("")) {
                txtTags.setVisibility(View.VISIBLE);
                txtTags.setText(postObject.tags);
            } else
                txtTags.setVisibility(View.GONE);

            // Data saver off: the photo is fetched normally. Data saver on: only a cached copy may
            // be used.
            if (!new PreferenceManager(context).getSetting(PreferenceManager.DATA_SAVER_MODE, false)) {
                // The load is posted to the handler and reads FeedImageViewHolder.this.postObject
                // when it runs, so if the row was bound again in the meantime the latest post is
                // loaded.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the first image scaled to 250 pixels and center-cropped, with a
                        // 20% preview.
                        GlideApp.with(context)
                                .asBitmap()
                                .thumbnail(0.2f)
                                .override(250)
                                .load(FeedImageViewHolder.this.postObject.contents.get(0))
                                .centerCrop()
                                .transition(BitmapTransitionOptions.withCrossFade())
                                .into(content);
                    }
                });
            } else {
                // data saver: show only cached images, otherwise a tiny preview with a load overlay
                GlideApp.with(context)
                        .asBitmap()
                        .load(postObject.contents.get(0))
                        .override(250)
                        .centerCrop()
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().onlyRetrieveFromCache(true))
                        .addListener(new RequestListener<Bitmap>() {
                            // With onlyRetrieveFromCache, a failure means the image is not in
                            // Glide's cache and nothing was downloaded.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Log.e("FeedAdapter", "onLoadFailed");
                                // The fallback load is posted so that it starts after this Glide
                                // callback has returned.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlideApp.with(context)
                                                .asBitmap()
                                                .override(10)
                                                .load(FeedImageViewHolder.this.postObject.contents.get(0))
                                                .centerCrop()
                                                .transition(BitmapTransitionOptions.withCrossFade())
                                                .into(content);
                                    }
                                });
                                // The overlay now gates the photo: both content clicks and overlay
                                // clicks go to the full load.
                                loadOverlay.setVisibility(View.VISIBLE);
                                loadView.setVisibility(View.VISIBLE);
                                progressBarLoad.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                Log.e("FeedAdapter", "onLoadReady");
                                // A cache hit shows the photo directly, so no overlay is needed.
                                loadOverlay.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(content);
            }
            // Counters are filled after the image load has been started.
            txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
            txtComments.setText(String.format(context.getString(R.string.comments_count), postObject.comments_count));
            txtShares.setText(String.format(context.getString(R.string.shares_count), postObject.repost_count));
        }
    }

    /**
     * Row for a GIF post. Binding shows a still frame; the first tap downloads the animated GIF
     * and plays it, and later taps pause or resume it.
     */
    public class FeedGIFViewHolder extends RecyclerView.ViewHolder {
        Post postObject;
        Context context;
        FeedAdapter adapter;
        View repostView;
        TextView txtRepostBy;
        CircleImageView profileIcon;
        TextView txtName;
        ReadMoreView txtCaption;
        TextView txtTags;
        TextView txtPostTime;
        TextSwitcher txtReacts;
        TextSwitcher txtComments;
        TextSwitcher txtShares;
        ImageView btnMore;
        View profileView, reactsView, commentsView, sharesView;
        ImageView content;
        ShineButton btnReact;
        ImageView imgVerified;
        TextView txtAddress;
        View locationView;
        View gifOverlay, gifFrameLayout;
        ImageView gifView;
        ProgressBar progressBarGif;
        HashTagHelper hashTagHelper;
        /**
         * Target of the animated-GIF download, kept so onViewRecycled can clear it.
         */
        SimpleTarget<com.bumptech.glide.load.resource.gif.GifDrawable> gifTarget;

        /**
         * The adapter is kept so startGif can read and update lastGIFPlayed and find other rows.
         */
        public FeedGIFViewHolder(Context context, View itemView, onPostItemClickListener onPostItemClickListener, FeedAdapter adapter) {
            super(itemView);
            this.context = context;
            this.adapter = adapter;
            repostView = itemView.findViewById(R.id.repostView);
            txtRepostBy = itemView.findViewById(R.id.txtRepostBy);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtCaption = itemView.findViewById(R.id.txtTitle);
            txtTags = itemView.findViewById(R.id.txtTags);
            txtPostTime = itemView.findViewById(R.id.txtPostTime);
            txtReacts = itemView.findViewById(R.id.txtReacts);
            txtComments = itemView.findViewById(R.id.txtComments);
            txtShares = itemView.findViewById(R.id.txtShares);
            btnMore = itemView.findViewById(R.id.btnMore);
            profileView = itemView.findViewById(R.id.profileView);
            content = itemView.findViewById(im.ene.toro.R.id.content);
            btnReact = itemView.findViewById(R.id.btnReact);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            locationView = itemView.findViewById(R.id.locationView);
            reactsView = itemView.findViewById(R.id.reactsView);
            commentsView = itemView.findViewById(R.id.commentsView);
            sharesView = itemView.findViewById(R.id.sharesView);
            gifOverlay = itemView.findViewById(R.id.gifOverlay);
            gifView = itemView.findViewById(R.id.gifView);
            progressBarGif = itemView.findViewById(R.id.progressBar);
            gifFrameLayout = itemView.findViewById(R.id.gifFrameLayout);

            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onProfileClick(v, getAdapterPosition(), postObject);
                }
            });

            // A tap on the overlay acts like a tap on the image.
            gifOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    content.callOnClick();
                }
            });

            repostView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onRepostViewClick(v, getAdapterPosition(), postObject);
                }
            });

            txtCaption.setOnReadMoreListener(new ReadMoreView.EventListener() {
                @Override
                public void onCollapsedClick(View view) {
                    onPostItemClickListener.onFullPostView(view, getAdapterPosition(), postObject);
                }
            });

            // Handles three cases: an animated GIF that is playing is paused, one that is stopped
            // is started, and anything else (the still preview) starts the download.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The exact class is compared, so only a GIF drawable from the
                    // android-gif-drawable library counts, not Glide's own GifDrawable.
                    if (content.getDrawable() != null && content.getDrawable().getClass() != null
                            && content.getDrawable().getClass() == GifDrawable.class) {
                        if (((GifDrawable) content.getDrawable()).isRunning()) {
                            pauseGif();
                        } else {
                            startGif();
                        }
                    } else {
                        // the still preview is shown until the animated GIF is fetched
                        gifTarget = Glide.with(context)
                                .asGif()
                                .load(postObject.contents.get(0))
                                .into(new SimpleTarget<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull com.bumptech.glide.load.resource.gif.GifDrawable resource, @Nullable Transition<? super com.bumptech.glide.load.resource.gif.GifDrawable> transition) {
                                        try {
                                            // Glide's GIF is re-created from its raw bytes as an
                                            // android-gif-drawable GifDrawable, the type that
                                            // startGif and pauseGif work with.
                                            GifDrawable gifDrawable = new GifDrawable(resource.getBuffer());
                                            // Stopping it first lets startGif's not-running check
                                            // pass, so startGif hides the overlay and pauses any
                                            // earlier GIF.
                                            gifDrawable.stop();
                                            content.setImageDrawable(gifDrawable);
                                            startGif();
                                        } catch (IOException e) {
                                            // If the bytes cannot be decoded, the still preview
                                            // stays and the error is only printed.
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        super.onLoadCleared(placeholder);
                                    }

                                    @Override
                                    public void onLoadStarted(@Nullable Drawable placeholder) {
                                        super.onLoadStarted(placeholder);
                                        // The progress bar takes the place of the play icon while
                                        // the GIF downloads.
                                        progressBarGif.setVisibility(View.VISIBLE);
                                        gifView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // On failure the play icon and overlay come back, so
                                        // another tap retries.
                                        super.onLoadFailed(errorDrawable);
                                        progressBarGif.setVisibility(View.GONE);
                                        gifView.setVisibility(View.VISIBLE);
                                        gifOverlay.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                    // Every tap is reported to the listener as a content click, whether it paused,
                    // resumed or started a download.
                    onPostItemClickListener.onContentClick(v, getAdapterPosition(), postObject);
                }
            });

            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostItemClickListener.onMenuClick(v, getAdapterPosition(), postObject);
                }
            });

            btnReact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (postObject.viewer_react == 1) {
                        postObject.react_count--;
                        postObject.viewer_react = 0;
                    } else {
                        postObject.react_count++;
                        postObject.viewer_react = 1;
                    }
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
                    onPostItemClickListener.onReactClick(view, getAdapterPosition(), postObject);
                }
            });
            reactsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnReact.callOnClick();
                }
            });

            //comment listeners
            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPostItemClickListener.onCommentClick(view, getAdapterPosition(), postObject);
                }
            });

            //shares listeners
            sharesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context, R.style.DialogLight)
                            .setItems(new String[]{"Share on my profile"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                                            @Override
                                            public void onResponseReceived(JSONObject response, boolean isHTTPError, String tag) {
                                                if (tag.equals("sharePost")) {
                                                    if (isHTTPError) {
                                                        Toast.makeText(context, "There was a problem sharing post.", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        onPostItemClickListener.onRepostCompleted(view, getAdapterPosition(), postObject);
                                                        Toast.makeText(context, "Post successfully shared on your profile", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }, null).post(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/repost", postObject.getPostId()), null, new SessionManager(context).getAuthorization(true), Priority.HIGH, "sharePost");
                                        postObject.repost_count++;
                                        setPostObject(postObject);
                                    }
                                }
                            }).show();
                    onPostItemClickListener.onRepostClick(view, getAdapterPosition(), postObject);
                }
            });

            hashTagHelper = HashTagHelper.Creator.create(context.getResources().getColor(R.color.blue_600), new HashTagHelper.OnHashTagClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    onPostItemClickListener.onTagClick(itemView, getAdapterPosition(), hashTag);
                }
            }, Config.additionalSymbolsHashtags);
            hashTagHelper.handle(txtTags);
        }

        /**
         * Stops a playing GIF and shows the play icon and overlay again. Any exception, including
         * a null drawable, is caught and printed, so calls from onViewDetachedFromWindow are
         * harmless for rows showing a still.
         */
        public void pauseGif() {
            try {
                // A still bitmap or a GIF that is already paused leaves the row as it is.
                if (content.getDrawable().getClass() == GifDrawable.class && ((GifDrawable) content.getDrawable()).isRunning()) {
                    ((GifDrawable) content.getDrawable()).stop();
                    progressBarGif.setVisibility(View.GONE);
                    gifView.setVisibility(View.VISIBLE);
                    gifOverlay.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts the GIF if it is stopped, hides the play controls and, when another row was the
         * last to play, pauses that row first. It needs the image view to already hold a drawable.
         */
        public void startGif() {
            if (content.getDrawable().getClass() == GifDrawable.class && !((GifDrawable) content.getDrawable()).isRunning()) {
                ((GifDrawable) content.getDrawable()).start();
                gifView.setVisibility(View.GONE);
                gifOverlay.setVisibility(View.GONE);
                // only one GIF plays at a time: pause the previously played one
                if (adapter.lastGIFPlayed != getAdapterPosition()) {
                    // findViewHolderForAdapterPosition gives null for a row that is not laid out,
                    // and the instanceof check is then false, so rows off screen are skipped. For
                    // example, if the GIF at position 3 is playing and the one at 7 starts, row 3
                    // is paused and lastGIFPlayed becomes 7.
                    if (adapter.lastGIFPlayed != -1 && adapter.recyclerView.findViewHolderForAdapterPosition(adapter.lastGIFPlayed) instanceof FeedGIFViewHolder)
                        ((FeedGIFViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.lastGIFPlayed)).pauseGif();
                }
                // The position is recorded even when it equals the previous one.
                adapter.lastGIFPlayed = getAdapterPosition();
            }
        }

        /**
         * Binding replaces any animated drawable with a still frame, so a rebound row starts again
         * from the preview and the next tap downloads the GIF anew.
         */
        public void setPostObject(Post postObject) {
            this.postObject = postObject;
            if (postObject.user.isVerified == 1)
                imgVerified.setVisibility(View.VISIBLE);
            else
                imgVerified.setVisibility(View.GONE);
            if (postObject.hasCheckIn) {
                txtAddress.setText(postObject.locationCheckin);
                locationView.setVisibility(View.VISIBLE);
            } else
                locationView.setVisibility(View.GONE);

            if (postObject.getIsRepost()) {
                repostView.setVisibility(postObject.getIsRepost() ? View.VISIBLE : View.GONE);
                txtRepostBy.setText(String.format(context.getString(R.string.repost_by), postObject.repostUser.name));
            } else
                repostView.setVisibility(View.GONE);
            if (postObject.audience == 3)
                sharesView.setVisibility(View.VISIBLE);
            else
                sharesView.setVisibility(View.GONE);
            GlideApp.with(context).load(postObject.user.profilePicture)
                    .override(92, 92)
                    .thumbnail(0.2f)
                    .fitCenter()
                    .fallback(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .into(profileIcon);
            txtName.setText(postObject.user.name);
            // Unlike the other post rows, visibility is set here before the caption text, with the
            // same 400-character cut.
            txtCaption.setVisibility(postObject.caption.trim().equals("") ? View.GONE : View.VISIBLE);
            txtCaption.setReadMore(postObject.caption.length() > 400);
            txtCaption.setText(postObject.caption.length() > 400 ? postObject.caption.substring(0, 400) : postObject.caption);

            btnReact.setChecked(postObject.viewer_react == 1);
            txtPostTime.setText(TimeAgo.getTimeAgo(postObject.postTime));
            if (!postObject.tags.trim().equals("")) {
                txtTags.setVisibility(View.VISIBLE);
                txtTags.setText(postObject.tags);
            } else
                txtTags.setVisibility(View.GONE);
            // asBitmap decodes only the first frame of the GIF, which is shown fitted with a 40%
            // preview until the user taps.
            GlideApp.with(context)
                    .asBitmap()
                    .thumbnail(0.4f)
                    .fitCenter()
                    .load(postObject.contents.get(0))
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(content);
            txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
            txtComments.setText(String.format(context.getString(R.string.comments_count), postObject.comments_count));
            txtShares.setText(String.format(context.getString(R.string.shares_count), postObject.repost_count));
        }
    }

    /**
     * Row holding a horizontal list of suggested profiles under a title, with a button that
     * collapses or expands the list.
     */
    public class UserHolder extends RecyclerView.ViewHolder {
        Context context;
        ArrayList<User> userArrayList;
        TextView txtTitle;
        RecyclerView recyclerView;
        ProfilesListAdapter profilesListAdapter;

        public UserHolder(Context context, @NonNull View itemView, ProfilesListAdapter.onItemListener onItemListener) {
            super(itemView);
            this.context = context;
            txtTitle = itemView.findViewById(R.id.txtTitle);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            // Snapping is attached once per holder, to the nested list.
            new SnapHelperRecyclerView().attachToRecyclerView(recyclerView);
            itemView.findViewById(R.id.btnExpand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the nested list between visible and gone.
                    recyclerView.setVisibility(recyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            // One nested adapter is made per holder with an empty list and card style, then reused
            // on every bind.
            profilesListAdapter = new ProfilesListAdapter(new ArrayList<>(), context, onItemListener);
            profilesListAdapter.setCardView(true);
        }

        /**
         * Points the nested adapter at the item's user list and sets the title.
         */
        public void setUserArrayList(FeedUsers feedUsers) {
            this.userArrayList = feedUsers.userArrayList;
            txtTitle.setText(feedUsers.title);
            profilesListAdapter.setUserArrayList(userArrayList);
            // Setting the adapter again on every bind makes the nested list redraw with the new
            // users.
            recyclerView.setAdapter(profilesListAdapter);
        }
    }

    /**
     * Row holding the stories strip; its nested adapter is created once with the story listener.
     */
    public class FeedStoriesViewHolder extends RecyclerView.ViewHolder {
        Context context;
        RecyclerView recyclerView;
        StoriesAdapter storiesAdapter;
        FeedStories feedStories;

        public FeedStoriesViewHolder(Context context, @NonNull View view, onStoryItemClickListener storyItemClickListener) {
            super(view);
            this.context = context;
            recyclerView = view.findViewById(R.id.recyclerView);
            storiesAdapter = new StoriesAdapter(storyItemClickListener, context);
            // Stable ids are enabled before the adapter is attached to the list.
            storiesAdapter.setHasStableIds(true);
            recyclerView.setAdapter(storiesAdapter);
        }

        /**
         * Swaps in the new stories and redraws the whole strip.
         */
        public void setFeedStories(FeedStories feedStories) {
            this.feedStories = feedStories;
            storiesAdapter.setStoryArrayList(feedStories.stories);
            storiesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row showing a banner ad. The ad is requested only when the holder is built, and since
     * binding does nothing, a reused holder keeps the ad it already loaded.
     */
    public class SponsoredAdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        public SponsoredAdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            // Each holder sends one default ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Placeholder row shown when the feed has no posts, with a button that asks the host to open
     * exploration.
     */
    public class EmptyFeedViewHolder extends RecyclerView.ViewHolder {

        public EmptyFeedViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.findViewById(R.id.btnExplore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; without it the button does nothing.
                    if (onEmptyFeedListener != null)
                        onEmptyFeedListener.onExplore(v, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Callbacks for post rows. The position is the holder's getAdapterPosition() at the time of
     * the event and can be RecyclerView.NO_POSITION.
     */
    public interface onPostItemClickListener {
        void onProfileClick(View view, int position, Post post);

        void onContentClick(View view, int position, Post post);

        void onMenuClick(View view, int position, Post post);

        /**
         * Called after the post's react_count and viewer_react have already been changed locally.
         */
        void onReactClick(View view, int position, Post post);

        void onCommentClick(View view, int position, Post post);

        /**
         * Called when the share dialog opens, not when a repost is made.
         */
        void onRepostClick(View view, int position, Post post);

        /**
         * Called only after the server answered the repost request without an HTTP error.
         */
        void onRepostCompleted(View view, int position, Post post);

        void onRepostViewClick(View view, int position, Post post);

        /**
         * Receives the whole row view and the clicked hashtag text instead of a post.
         */
        void onTagClick(View view, int position, String tag);

        void onFullPostView(View view, int position, Post post);
    }

    /**
     * Passed to the nested stories adapter of the stories row.
     */
    public interface onStoryItemClickListener {
        void onStoryClick(View view, int position, Story story);
    }

    /**
     * Used by the empty-feed row's explore button.
     */
    public interface onEmptyFeedListener {
        void onExplore(View view, int position);
    }

}
