/*
 * Binds one video post into a feed row and plays the post's first content URI through a Toro
 * ExoPlayer helper. The Toro container drives the lifecycle: initialize builds the helper and
 * attaches the event listener, play and pause delegate to it, and release detaches and drops it.
 * The listener switches the overlay between paused, loading and playing states. It starts or stops
 * the remaining-time countdown, which is this holder posted as a Runnable on its Handler, and it
 * counts a view when playback ends. Click handlers change the shared Post in place and forward to
 * the adapter's callback interface. setPostObject must run before initialize, because the helper
 * reads postObject.contents.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.Connectivity;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.ReadMoreView;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.TimeAgo;
import com.cyberel.socialapp.utils.Tools;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.Playable;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * The holder is its own countdown Runnable, so handler.removeCallbacks(this) cancels exactly the
 * pending countdown tick and nothing else.
 */
public class FeedVideoViewHolder extends RecyclerView.ViewHolder implements ToroPlayer, Runnable {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the holder, so run()
     * touches views on that thread.
     */
    Handler handler = new Handler();

    PlayerView playerView;
    /**
     * Null before initialize and after release; play, pause, isPlaying and getCurrentPlaybackInfo
     * all check for null.
     */
    ExoPlayerViewHelper helper;
    Context context;
    /**
     * Set by setPostObject and read by every click handler at click time, so handlers always act
     * on the post currently bound to the row.
     */
    Post postObject;
    ImageView thumbnailView;
    TextView txtRepostBy;
    View repostView;
    CircleImageView profileIcon;
    View profileView;
    TextView txtName;
    HashTagHelper hashTagHelper;
    ShineButton btnReact;
    ImageView btnMore;
    ImageView content;
    ReadMoreView txtCaption;
    TextView txtTags;
    TextView txtPostTime;
    TextSwitcher txtReacts;
    TextSwitcher txtViews;
    TextSwitcher txtComments;
    TextSwitcher txtShares;
    View videoOverlay;
    View mediaControl;
    ImageView btnPlay;
    ImageView muteView;
    View videoTime;
    ProgressBar progressBar;
    TextView txtSeek;
    View reactsView;
    View commentsView;
    View sharesView;
    View locationView;
    ImageView imgVerified;
    TextView txtAddress;

    private final Playable.EventListener listener = new Playable.DefaultEventListener() {
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            // View counting happens only when playback reaches the end. If views_count is 41 and
            // viewer_viewed is 0, the count becomes 42 and the flag 1, and a later completion
            // leaves it at 42. The rewind to 0 makes the next play start from the beginning.
            if (playbackState == Player.STATE_ENDED) {
                if (postObject.viewer_viewed != 1) {
                    Tools.markVideoAsViewed(context, String.valueOf(postObject.getPostId()));
                    postObject.views_count++;
                    postObject.viewer_viewed = 1;
                    txtViews.setText(postObject.views_count + "");
                }
                playerView.getPlayer().seekTo(0);
            }
            if (playbackState == Player.STATE_BUFFERING) {
                Log.e("FeedVideo", "buffering...");
            }

            // The overlay follows playWhenReady, not the playback state: a paused player shows the
            // button and cancels the countdown, while a running one hides it and posts run() at
            // once.
            if (!playWhenReady) {
                showPlayButton();
                handler.removeCallbacks(FeedVideoViewHolder.this);
            } else {
                hidePlayButton();
                handler.post(FeedVideoViewHolder.this);
            }
        }

        // The spinner tracks media loading, independent of whether playback is paused.
        @Override public void onLoadingChanged(boolean isLoading) {
            super.onLoadingChanged(isLoading);
            if (isLoading) showProgress();
            else hideProgress();
        }

        @Override public void onSeekProcessed() {
            super.onSeekProcessed();
            Log.e("FeedVideoViewHolder", "time: " + playerView.getPlayer().getDuration() + ", current: " + playerView.getPlayer().getCurrentPosition());
        }
    };

    /**
     * Looks up all child views once and wires listeners. Each listener calls getAdapterPosition
     * when clicked, not at construction, so positions stay correct after the list shifts.
     */
    public FeedVideoViewHolder(Context context, View itemView, FeedAdapter.onPostItemClickListener onPostItemClickListener) {
        super(itemView);
        this.context = context;
        thumbnailView = itemView.findViewById(R.id.thumbnailView);
        repostView = itemView.findViewById(R.id.repostView);
        txtRepostBy = itemView.findViewById(R.id.txtRepostBy);
        profileIcon = itemView.findViewById(R.id.profileIcon);
        txtName = itemView.findViewById(R.id.txtName);
        txtCaption = itemView.findViewById(R.id.txtTitle);
        txtTags = itemView.findViewById(R.id.txtTags);
        txtPostTime = itemView.findViewById(R.id.txtPostTime);
        txtReacts = itemView.findViewById(R.id.txtReacts);
        txtViews = itemView.findViewById(R.id.txtViews);
        txtComments = itemView.findViewById(R.id.txtComments);
        txtShares = itemView.findViewById(R.id.txtShares);
        btnMore = itemView.findViewById(R.id.btnMore);
        profileView = itemView.findViewById(R.id.profileView);
        content = itemView.findViewById(im.ene.toro.R.id.content);
        btnReact = itemView.findViewById(R.id.btnReact);
        imgVerified = itemView.findViewById(R.id.imgVerified);
        txtAddress = itemView.findViewById(R.id.txtAddress);
        locationView = itemView.findViewById(R.id.locationView);
        videoOverlay = itemView.findViewById(R.id.videoOverlay);
        mediaControl = itemView.findViewById(R.id.mediaControl);
        btnPlay = itemView.findViewById(R.id.btnPlay);
        muteView = itemView.findViewById(R.id.muteView);
        videoTime = itemView.findViewById(R.id.videoTime);
        progressBar = itemView.findViewById(R.id.progressBar);
        txtSeek = itemView.findViewById(R.id.txtSeek);
        reactsView = itemView.findViewById(R.id.reactsView);
        commentsView = itemView.findViewById(R.id.commentsView);
        sharesView = itemView.findViewById(R.id.sharesView);
        playerView = itemView.findViewById(R.id.playerView);

        profileView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onPostItemClickListener.onProfileClick(view, getAdapterPosition(), postObject);
            }
        });

        // A tap with no player yet asks the helper to play, which does nothing until initialize
        // has run. With a player, the tap pauses a running video, or sets playWhenReady and calls
        // play() to resume.
        playerView.getOverlayFrameLayout().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (playerView.getPlayer() == null) {
                    FeedVideoViewHolder.this.play();
                } else {
                    if (playerView.getPlayer().getPlayWhenReady()) {
                        playerView.getPlayer().setPlayWhenReady(false);
                    } else {
                        playerView.getPlayer().setPlayWhenReady(true);
                        FeedVideoViewHolder.this.play();
                    }
                }
            }
        });

        // Same toggle as the player overlay, for taps that land on videoOverlay while it covers
        // the player during pause or loading.
        videoOverlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (playerView.getPlayer() == null) {
                    FeedVideoViewHolder.this.play();
                } else {
                    if (playerView.getPlayer().getPlayWhenReady()) {
                        playerView.getPlayer().setPlayWhenReady(false);
                    } else {
                        playerView.getPlayer().setPlayWhenReady(true);
                        FeedVideoViewHolder.this.play();
                    }
                }
            }
        });

        mediaControl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleAudio();
            }
        });

        // Only a tap on a collapsed caption opens the full post view.
        txtCaption.setOnReadMoreListener(new ReadMoreView.EventListener() {
            @Override public void onCollapsedClick(View view) {
                onPostItemClickListener.onFullPostView(view, getAdapterPosition(), postObject);
            }
        });

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onPostItemClickListener.onMenuClick(view, getAdapterPosition(), postObject);
            }
        });

        // Optimistic toggle before the callback: react_count 10 with viewer_react 0 becomes 11 and
        // 1, and a second tap returns to 10 and 0.
        btnReact.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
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

        // Routes through the button's own click so both views share one toggle and counter update.
        reactsView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                btnReact.callOnClick();
            }
        });

        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onPostItemClickListener.onCommentClick(view, getAdapterPosition(), postObject);
            }
        });

        repostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostItemClickListener.onRepostViewClick(view, getAdapterPosition(), postObject);
            }
        });

        sharesView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The dialog has a single item, so which == 0 is the only choice that triggers the
                // repost.
                new AlertDialog.Builder(context, R.style.DialogLight).setItems(new String[]{"Share on my profile"}, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            NetworkManager networkManager = new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                                // Responses are filtered by the "sharePost" request id. Success
                                // lets the adapter update its data, and failure only shows a
                                // toast.
                                @Override public void onResponseReceived(JSONObject response, boolean isError, String requestId) {
                                    if (requestId.equals("sharePost")) {
                                        if (isError) {
                                            Toast.makeText(context, "There was a problem sharing post.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            onPostItemClickListener.onRepostCompleted(view, getAdapterPosition(), postObject); //Change adapter's data accordingly
                                            Toast.makeText(context, "Post successfully shared on your profile", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }, null);
                            // The repost count is raised and the row rebound right after the
                            // request is sent, without waiting for the response. The error branch
                            // above does not lower it again.
                            networkManager.post(String.format("https://app.example/socialapp/api/v2/main.php/post/%s/repost", postObject.getPostId()), null, new SessionManager(context).getAuthorization(true), Priority.HIGH, "sharePost");
                            postObject.repost_count++;
                            setPostObject(postObject);
                        }
                    }
                }).show();
                // Fires as soon as the dialog is shown, before the user picks an item or dismisses
                // it.
                onPostItemClickListener.onRepostClick(view, getAdapterPosition(), postObject);
            }
        });

        // Colours hashtags in txtTags, and reports the clicked tag text with the row position.
        hashTagHelper = HashTagHelper.Creator.create(context.getResources().getColor(R.color.blue_600), new HashTagHelper.OnHashTagClickListener() {
            @Override public void onHashTagClicked(String hashtag) {
                onPostItemClickListener.onTagClick(itemView, getAdapterPosition(), hashtag);
            }
        }, Config.additionalSymbolsHashtags);
        hashTagHelper.handle(txtTags);

    }

    /**
     * The loading state leaves the thumbnail visibility as it is and hides the play button so the
     * spinner stands alone.
     */
    public void showProgress() {
        videoOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setEnabled(true);
        btnPlay.setVisibility(View.GONE);
    }

    /**
     * Once loading ends, the thumbnail is hidden as well, exposing the video surface under it.
     */
    public void hideProgress() {
        videoOverlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        btnPlay.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
    }

    /**
     * The paused state puts the thumbnail back over the video and syncs the mute icon to the
     * helper's current volume. It reads helper directly, so it runs while a helper exists.
     */
    public void showPlayButton() {
        videoOverlay.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        thumbnailView.setVisibility(View.VISIBLE);
        if(helper.getVolume() == 0) {
            muteView.setImageResource(R.drawable.mute_72);
        } else {
            muteView.setImageResource(R.drawable.speaker);
        }
        mediaControl.setVisibility(View.GONE);
        videoTime.setVisibility(View.GONE);
    }

    /**
     * The playing state seeds txtSeek with the full duration until the first run() tick replaces
     * it with the remaining time.
     */
    public void hidePlayButton() {
        videoOverlay.setVisibility(View.GONE);
        btnPlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        thumbnailView.setVisibility(View.GONE);
        Log.e("FeedVideo", "current time: " + playerView.getPlayer().getDuration());
        txtSeek.setText(Tools.convertMillisToFormat(playerView.getPlayer().getDuration()));
        mediaControl.setVisibility(View.VISIBLE);
        videoTime.setVisibility(View.VISIBLE);
    }

    /**
     * Volume flips between 0 and 1.0, and the icon shows the state after the change.
     */
    public void toggleAudio() {
        if (helper.getVolume() == 0) {
            muteView.setImageResource(R.drawable.speaker);
            helper.setVolume(1.0f);
        } else {
            muteView.setImageResource(R.drawable.mute_72);
            helper.setVolume(0);
        }
    }

    @Override public void run() {
        // Shows remaining time as duration minus position, e.g. 30000 - 12000 = 18000 from the
        // player, then reschedules itself every 1000 ms until the listener removes the callback on
        // pause or release() removes it.
        Log.e("FeedVideo", "position: " + Tools.convertMillisToFormat(playerView.getPlayer().getDuration() - playerView.getPlayer().getCurrentPosition()));
        txtSeek.setText(Tools.convertMillisToFormat(playerView.getPlayer().getDuration() - playerView.getPlayer().getCurrentPosition()));
        handler.postDelayed(this, 1000);
    }

    /**
     * Toro measures this view's visible area when choosing which player to run.
     */
    @NonNull @Override public View getPlayerView() {
        return playerView;
    }

    /**
     * Without a helper, a fresh PlaybackInfo lets the container start from its default position.
     */
    @NonNull @Override public PlaybackInfo getCurrentPlaybackInfo() {
        return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    /**
     * The helper is created once per bind and reused across repeated initialize calls until
     * release clears it. The listener is added only at creation, so it is never attached twice.
     */
    @Override public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
        if (helper == null) {
            helper = new ExoPlayerViewHelper(this, Uri.parse(postObject.contents.get(0)));
            helper.addEventListener(listener);
        }
        helper.initialize(container, playbackInfo);
    }

    @Override public void play() {
        if (helper != null) {
            helper.play();
        }
    }

    @Override public void pause() {
        if (helper != null) {
            helper.pause();
        }
    }

    @Override public boolean isPlaying() {
        return helper != null && helper.isPlaying();
    }

    /**
     * The listener is removed before release so teardown callbacks do not reach the holder.
     * Clearing helper makes the next initialize build a new one for the post bound at that time.
     */
    @Override public void release() {
        if (helper != null) {
            helper.removeEventListener(listener);
            helper.release();
            // The listener no longer hears the pause, so the countdown is stopped here.
            handler.removeCallbacks(this);
            helper = null;
        }
    }

    /**
     * Data saver blocks autoplay entirely. Otherwise the row must be at least 85% visible: a row
     * 90% on screen qualifies and one 80% on screen does not. Mode "1" also requires Wi-Fi, and
     * any other mode value returns false.
     */
    @Override public boolean wantsToPlay() {
        PreferenceManager manager = new PreferenceManager(context);
        // Auto-play setting: "0" plays on any connection, "1" only on Wi-Fi
        String autoPlayMode = manager.getSetting(PreferenceManager.AUTO_PLAY_VIDEO, "1");
        if (!manager.getSetting(PreferenceManager.DATA_SAVER_MODE, false)) {
            if(autoPlayMode.equals("0")) {
                return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
            } else if (autoPlayMode.equals("1") && Connectivity.isConnectedWifi(context)) {
                return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
            }
        }
        return false;
    }

    /**
     * The container orders candidate players by this value, here the row's adapter position.
     */
    @Override public int getPlayerOrder() {
        return getAdapterPosition();
    }

    /**
     * Every view is set in both branches, so a recycled row never keeps a badge, location, repost
     * banner or share row left over from an earlier post.
     */
    public void setPostObject(Post postObject) {
        this.postObject = postObject;

        if (postObject.user.isVerified == 1) {
            imgVerified.setVisibility(View.VISIBLE);
        } else {
            imgVerified.setVisibility(View.GONE);
        }

        if (postObject.hasCheckIn) {
            txtAddress.setText(postObject.locationCheckin);
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setVisibility(View.GONE);
        }

        if (postObject.getIsRepost()) {
            repostView.setVisibility(postObject.getIsRepost() ? View.VISIBLE : View.GONE);
            txtRepostBy.setText(String.format(context.getString(R.string.repost_by), postObject.repostUser.name));
        } else {
            repostView.setVisibility(View.GONE);
        }

        // The shares row appears only when audience equals 3.
        if (postObject.audience == 3) {
            sharesView.setVisibility(View.VISIBLE);
        } else {
            sharesView.setVisibility(View.GONE);
        }

        // The profile picture is requested at 92×92. Gender 2 picks the girl drawable for the
        // placeholder, fallback and error images, and any other value picks the boy drawable.
        GlideApp.with(context).load(postObject.user.profilePicture).override(92, 92).thumbnail(0.2f).fitCenter()
                .fallback(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy).placeholder(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy).error(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy).into(profileIcon);
        // The still image comes from the same first content URI the player uses, decoded as a
        // bitmap and cached as source data.
        GlideApp.with(context).asBitmap().thumbnail(0.4f).diskCacheStrategy(DiskCacheStrategy.DATA).load(postObject.contents.get(0)).fitCenter().into(thumbnailView);
        txtName.setText(postObject.user.name);
        // Captions are cut at 400 characters. A 520-character caption shows its first 400 with
        // read-more enabled, while one of exactly 400 shows in full with read-more off.
        txtCaption.setReadMore(postObject.caption.length() > 400);
        txtCaption.setText(postObject.caption.length() > 400 ? postObject.caption.substring(0, 400) : postObject.caption);

        // A caption of only whitespace hides the caption view entirely.
        txtCaption.setVisibility(postObject.caption.trim().equals("") ? View.GONE : View.VISIBLE);
        btnReact.setChecked(postObject.viewer_react == 1);

        txtPostTime.setText(TimeAgo.getTimeAgo(postObject.postTime));

        // Tags behave the same way: blank or whitespace-only tags hide the view, otherwise the
        // hashtag helper styles the text set here.
        if(!postObject.tags.trim().equals("")) {
            txtTags.setVisibility(View.VISIBLE);
            txtTags.setText(postObject.tags);
        } else txtTags.setVisibility(View.GONE);

        // The counters are formatted through string resources, while views are shown as a bare
        // number.
        txtReacts.setText(String.format(context.getString(R.string.likes_count), postObject.react_count));
        txtComments.setText(String.format(context.getString(R.string.comments_count), postObject.comments_count));
        txtShares.setText(String.format(context.getString(R.string.shares_count), postObject.repost_count));
        txtViews.setText(postObject.views_count + "");

    }
}
