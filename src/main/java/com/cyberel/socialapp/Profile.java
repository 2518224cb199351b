/*
 * Shows one user's profile: a header with picture, blurred backdrop, counters and details, above a
 * paged feed of that user's posts. onCreate takes either a username or a parcelled User, wires the
 * views and sends a "get_profile" request. onResponseReceived switches on the request tag: it
 * fills profileUser, seeds the feed, sets isLoaded and calls loadProfile to render. isLoaded gates
 * the scroll listener's paging, the friend button and the options menu, so they stay inert until a
 * profile response parses. Friend, follow and block actions post a request and change
 * profileUser's flags at once, without waiting for the reply, then redraw the button or menu.
 */
package com.cyberel.socialapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.preferences.ProfileSettings;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.widget.Container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Receives its own network callbacks and the feed adapter's click callbacks. Every request carries
 * a string tag, and onResponseReceived uses that tag to tell the replies apart.
 */
public class Profile extends AppCompatActivity implements NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener, FeedAdapter.onStoryItemClickListener, FeedAdapter.onPostItemClickListener {

    SessionManager sessionManager;
    NetworkManager networkManager;
    /**
     * The profile being shown. It comes from the intent when started with a User, and it is
     * replaced by a fresh object on each successful get_profile reply. In the username path it is
     * null until then, so nothing that reads it may run before isLoaded is true.
     */
    User profileUser;
    FeedAdapter feedAdapter;

    TextView txtTitle;
    TextView txtName;
    CircleImageView profileIcon;
    CircleImageView indicator;
    TextView txtFriends, txtFollowers;
    Button btnFriend;
    View toolbarOverlay;
    Container recyclerView;
    ProgressBar progressBar;
    ProgressDialog progressDialog;

    ImageView image;
    View storyView,
            genderView, relationshipView, locationView;
    /**
     * Path segment for the profile and posts requests. It is taken from the intent, or copied from
     * profileUser.username in the User path.
     */
    String username;
    TextView txtUsername, txtSubTitleUsername;
    TextView txtAbout;

    TextView txtLocation;

    AdView adView;


    /**
     * False until a get_profile reply parses. It is never reset, so later loadProfile calls keep
     * setting up the friend button.
     */
    boolean isLoaded;

    /**
     * Starts the screen with only a username, so nothing renders until the blocking profile
     * request returns.
     */
    public static void startById(Context context, String username) {
        Intent intent = new Intent(context, Profile.class);
        intent.putExtra("username", username);
        context.startActivity(intent);
    }

    /**
     * Passes the whole User as a parcelable extra, which lets onCreate draw the header at once
     * from it before the refresh arrives.
     */
    public static void startActivity(Context context, User user) {
        Intent intent = new Intent(context, Profile.class);
        intent.putExtra("profileUser", user);
        context.startActivity(intent);
    }

    /**
     * Same as the Context overload, plus a slide-in/fade-out transition. Callers whose static type
     * is Activity get this overload.
     */
    public static void startActivity(Activity activity, User user) {
        Intent intent = new Intent(activity, Profile.class);
        intent.putExtra("profileUser", user);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The "username" extra wins. If both extras are present, profileUser is not read from the
        // intent and stays null until the server reply.
        if (getIntent().hasExtra("username")) {
            username = getIntent().getStringExtra("username");
        } else {
            this.profileUser = getIntent().getParcelableExtra("profileUser");
        }
        // This activity is passed in both listener roles, once for auth errors and once for API
        // responses.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The dialog cannot be cancelled by back or an outside touch. Only onResponseReceived
        // dismisses it, so the user waits for the username-path load.
        progressDialog = new ProgressDialog(this, R.style.DialogLight);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressBar = findViewById(R.id.progressBar);
        toolbarOverlay = findViewById(R.id.toolbarOverlay);
        indicator = findViewById(R.id.indicator);
        storyView = findViewById(R.id.storyView);
        genderView = findViewById(R.id.genderView);
        relationshipView = findViewById(R.id.relationshipView);
        locationView = findViewById(R.id.locationView);
        txtUsername = findViewById(R.id.txtUsername);
        txtName = findViewById(R.id.txtName);
        txtAbout = findViewById(R.id.txtAbout);
        txtTitle = findViewById(R.id.txtTitle);
        txtSubTitleUsername = findViewById(R.id.txtSubTitleUsername);
        txtFollowers = findViewById(R.id.txtFollowers);
        txtFriends = findViewById(R.id.txtFriends);
        txtLocation = findViewById(R.id.txtLocation);
        profileIcon = findViewById(R.id.profileIcon);
        image = findViewById(R.id.image);
        btnFriend = findViewById(R.id.btnFriend);

        // Hidden until loadProfile runs with isLoaded set and the viewer is not the owner.
        btnFriend.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);

        feedAdapter = new FeedAdapter(this);
        // Starts empty. Both get_profile and get_posts append Post objects to this same list.
        feedAdapter.setFeedArrayList(new ArrayList<Object>());
        feedAdapter.setOnPostItemClickListener(this);
        feedAdapter.setOnStoryItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(feedAdapter);

        // Loads the next page of posts once the list is scrolled near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = Profile.this.recyclerView.getLayoutManager().getItemCount();
                // Paging starts when the last visible position is within three of the item count.
                // For example, with 20 items and the last visible at 17, 20 <= 20 fires a request;
                // at 16 it does not.
                int loadMoreNumber = 3;
                int lastVisibleItemPosition = ((LinearLayoutManager) Profile.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // The loading flag stops duplicate requests while one is in flight. The final flag
                // stops paging after an empty or failed page. isLoaded keeps paging off until the
                // first profile reply.
                if (isLoaded && !feedAdapter.isLoading() && !feedAdapter.isFinal()) {
                    if (itemCount <= (lastVisibleItemPosition + loadMoreNumber)) {
                        // Set before the request, so the scroll events that follow cannot send a
                        // second one. Every get_posts reply clears it in its finally block.
                        feedAdapter.setLoading(true);
                        HashMap<String, String> postParam = new HashMap<>();
                        // The adapter's current item count is the offset. With 10 rows shown, the
                        // request asks for posts from 10.
                        postParam.put("from", String.valueOf(feedAdapter.getItemCount()));
                        Profile.this.networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s/posts", username), postParam,
                                sessionManager.getAuthorization(true), Priority.HIGH, "get_posts");
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        final CollapsingToolbarLayout collapsingToolbarLayout = this.findViewById(R.id.collapsing_toolbar);
        final AppBarLayout appBarLayout = this.findViewById(R.id.app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

                // maxHeight equals minHeight, so scale = 1 + offset / minHeight; offset is 0
                // or negative. With minHeight 200, offset -50 gives 0.75 and offset -250 gives
                // -0.25, which the checks below clamp to 0.
                int minHeight = ViewCompat.getMinimumHeight(collapsingToolbarLayout);
                int maxHeight = minHeight * 1;
                float scale = (float) (maxHeight + offset) / maxHeight;
                profileIcon.setScaleX(scale >= 0 ? scale : 0);
                profileIcon.setScaleY(scale >= 0 ? scale : 0);
                indicator.setScaleX(scale >= 0 ? scale : 0);
                indicator.setScaleY(scale >= 0 ? scale : 0);
                // The overlay shows only when the bar is fully collapsed, that is when the offset
                // equals the total scroll range. With a range of 300, an offset of -300 shows it
                // and -299 hides it, as does the fully expanded offset of 0.
                if (Math.abs(offset) == appBarLayout.getTotalScrollRange()) {
                    toolbarOverlay.setVisibility(View.VISIBLE);
                } else if (offset == 0) {
                    toolbarOverlay.setVisibility(View.GONE);
                } else {
                    toolbarOverlay.setVisibility(View.GONE);
                }
            }
        });

        // Username path: there is no parcelled data to draw, so a blocking dialog covers the
        // screen until get_profile replies. setLoading(true) holds back paging until then.
        if (username != null && !username.equals("")) {
            feedAdapter.setLoading(true);
            progressDialog.setMessage("Loading profile...");
            progressDialog.show();
            networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s", username), null,
                    sessionManager.getAuthorization(true), Priority.HIGH, "get_profile");
        } else {
            // User path: the header is drawn right away from the parcel (isLoaded is false, so no
            // friend button), an inline spinner shows, and fresh data is fetched.
            feedAdapter.setLoading(true);
            loadProfile();
            progressBar.setVisibility(View.VISIBLE);
            networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s", profileUser.username), null,
                    sessionManager.getAuthorization(true), Priority.HIGH, "get_profile");
            // Copied after the request so the scroll listener's posts URL has a username in this
            // path too.
            username = profileUser.username;
        }

        adView = findViewById(R.id.adView);
        // Ads load only when both config flags are on. Otherwise the banner is removed from the
        // layout.
        if (Config.ENABLE_ADS && Config.TURN_ADS_ON_PROFILE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

    }

    /**
     * Writes every header field from profileUser. It runs once from the parcel in the User path
     * and again after each successful get_profile, so each branch below sets a view's visibility
     * for both outcomes.
     */
    private void loadProfile() {
        // The placeholder and error images depend on gender: 2 gives the girl drawable and
        // anything else the boy one. submit() binds no view, so the listener below applies the
        // bitmap itself.
        GlideApp.with(this).asBitmap().load(profileUser.profilePicture).placeholder(profileUser.gender == 2 ? R.drawable.girl : R.drawable.boy).error(profileUser.gender == 2 ? R.drawable.girl : R.drawable.boy).fitCenter().listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // submit() calls this on Glide's thread, so the views are set on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profileIcon.setImageBitmap(resource);
                        // Blurry draws a blurred copy of the same bitmap into the backdrop image
                        // behind the header.
                        Blurry.with(Profile.this).from(resource).into(image);
                    }
                });
                // Returning true tells Glide the listener has consumed the bitmap.
                return true;
            }
        }).submit();
        // Both username labels get an "@" prefix.
        txtUsername.setText("@" + profileUser.username);
        txtSubTitleUsername.setText("@" + profileUser.username);
        txtTitle.setText(profileUser.name);
        txtName.setText(profileUser.name);
        // About text is trimmed first, so text made only of whitespace hides the view like empty
        // text.
        if (profileUser.about.trim().equals("")) {
            txtAbout.setVisibility(View.GONE);
        } else {
            txtAbout.setVisibility(View.VISIBLE);
            txtAbout.setText(profileUser.about);
        }
        // The presence dot shows only when allowActiveStatus is 1, viewer_own is 0 and isFriend()
        // is true. It is green when isActive is set and red otherwise.
        if (profileUser.allowActiveStatus == 1 && profileUser.viewer_own == 0 && profileUser.isFriend()) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setImageResource(profileUser.isActive ? R.color.green_500 : R.color.red_600);
        } else {
            indicator.setVisibility(View.GONE);
        }

        // Gender code 1 shows male, 2 shows female, and any other value hides the row.
        if (profileUser.gender == 1) {
            genderView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtGender)).setText(R.string.male);
            ((ImageView) findViewById(R.id.imgGender)).setImageResource(R.drawable.gender_male);
        } else if (profileUser.gender == 2) {
            genderView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtGender)).setText(R.string.female);
            ((ImageView) findViewById(R.id.imgGender)).setImageResource(R.drawable.gender_female);
        } else {
            genderView.setVisibility(View.GONE);
        }

        // Relationship codes 1 to 4 pick the label text. Any other value hides the row.
        if (profileUser.relationship == 1) {
            relationshipView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtRelationship)).setText(R.string.in_relationship);
        } else if (profileUser.relationship == 2) {
            relationshipView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtRelationship)).setText(R.string.committed);
        } else if (profileUser.relationship == 3) {
            relationshipView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtRelationship)).setText(R.string.engaged);
        } else if (profileUser.relationship == 4) {
            relationshipView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtRelationship)).setText(R.string.married);
        } else {
            relationshipView.setVisibility(View.GONE);
        }
        // Unlike about, homeland is not trimmed, so only an exactly empty string hides the
        // location row.
        if (profileUser.homeland.equals("")) {
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setVisibility(View.VISIBLE);
            txtLocation.setText(profileUser.homeland);
        }

        // When both gender and relationship are 0, the block that holds those rows is hidden as a
        // whole.
        if (profileUser.gender == 0 && profileUser.relationship == 0) {
            findViewById(R.id.layout1).setVisibility(View.GONE);
        }
        // The friend button needs server-side flags, so it waits for isLoaded. On the owner's own
        // profile (viewer_own 1) it stays hidden.
        if (isLoaded) {
            if (profileUser.viewer_own == 1) {
                btnFriend.setVisibility(View.GONE);
            } else {
                setupFriendButton();
            }
        }
        findViewById(R.id.imgVerified).setVisibility(profileUser.isVerified == 1 ? View.VISIBLE : View.GONE);
        txtFollowers.setText(String.valueOf(profileUser.totalFollowers) + " " + getString(R.string.followers));
        txtFriends.setText(String.valueOf(profileUser.totalFriends) + " " + getString(R.string.friends));
        // The picture opens full screen only when the link is not blank. On Lollipop and later it
        // opens as a shared-element transition keyed by the view's transition name.
        this.profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profileUser.profilePicture.trim().equals("")) {
                    Intent intent = new Intent(Profile.this, PhotoActivity.class);
                    intent.putExtra("link", profileUser.profilePicture);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Profile.this, v, ViewCompat.getTransitionName(v));
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
        // Both counters open the same list screen; only the mode string differs.
        txtFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(Profile.this, profileUser.username, "friends");
            }
        });
        txtFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(Profile.this, profileUser.username, "followers");

            }
        });
        // Makes onPrepareOptionsMenu rerun so the menu matches the freshly loaded flags.
        invalidateOptionsMenu();
    }

    /**
     * Sets the label from profileUser's flags, checking them in this order: follow mode
     * (denyFriendRequest 1), friend, own pending request, incoming pending request, and otherwise
     * none. For example, with denyFriendRequest 0, no friendship, a pending request and
     * request_own 0, the label is "Accept request". The click handler repeats the same decision
     * tree, so the action always matches the label.
     */
    public void setupFriendButton() {
        if (profileUser.denyFriendRequest == 1) {
            if (profileUser.viewer_following == 1) {
                btnFriend.setText("Following");
            } else {
                btnFriend.setText("Follow");
            }
        } else {
            if (profileUser.isFriend()) {

                btnFriend.setText("Friends");
                //unfriend
            } else {
                if (profileUser.isRequestPending() && profileUser.request_own == 1) {
                    btnFriend.setText("Pending");
                    //cancel
                } else {
                    if (profileUser.isRequestPending() && profileUser.request_own == 0) {
                        btnFriend.setText("Accept request");
                        //accept
                    } else {
                        btnFriend.setText("Add as friend");
                    }
                }
            }
        }
        // Made visible and given a new listener on every call, so each redraw after an action
        // replaces the old handler.
        btnFriend.setVisibility(View.VISIBLE);
        btnFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follow mode: unfollowing needs confirmation, while following posts at once.
                if (profileUser.denyFriendRequest == 1) {
                    if (profileUser.viewer_following == 1) {
                        AlertDialog dialog = new AlertDialog.Builder(Profile.this, R.style.DialogLight).setTitle("Unfollow " + profileUser.name + "?").setMessage("Are you sure you want to unfollow?").setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // None of these social tags (unfollow, follow, cancel_request,
                                // accept_request, friend_request) has its own branch in
                                // onResponseReceived, so their replies only hide progress views.
                                // The local flags set here are what the screen shows.
                                networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s/unfollow", profileUser.username), null,
                                        sessionManager.getAuthorization(true), Priority.HIGH, "unfollow");
                                profileUser.viewer_following = 0;
                                // Keeps the session's following tally in step with the local
                                // change before the button is redrawn.
                                sessionManager.updateFollowings(0);
                                setupFriendButton();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                    } else {
                        networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s/follow", profileUser.username), null,
                                sessionManager.getAuthorization(true), Priority.HIGH, "follow");
                        profileUser.viewer_following = 1;
                        sessionManager.updateFollowings(1);
                        setupFriendButton();
                    }
                } else {
                    if (profileUser.isFriend()) {
                        // Removing a friend reuses the "cancel_request" tag. Only the endpoint
                        // differs from cancelling an outgoing request.
                        AlertDialog dialog = new AlertDialog.Builder(Profile.this, R.style.DialogLight).setMessage(getString(R.string.friend_remove)).setPositiveButton("Remove from friend", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("friend_id", profileUser.id);
                                networkManager.post("https://api.example/socialapp/api/v2/main.php/requests/remove", params,
                                        sessionManager.getAuthorization(true), Priority.HIGH, "cancel_request");
                                // Resets the local flags before redrawing. isFriend() and
                                // isRequestPending() then pick the new label from these values.
                                profileUser.request_own = 0;
                                profileUser.viewer_friend = 0;
                                Profile.this.setupFriendButton();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        // Only the viewer's own pending request can be cancelled. An incoming one
                        // falls through to the accept branch below.
                        if (profileUser.request_own == 1 && profileUser.isRequestPending()) {
                            AlertDialog dialog = new AlertDialog.Builder(Profile.this, R.style.DialogLight).setMessage(getString(R.string.request_pending)).setPositiveButton("Cancel it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("friend_id", profileUser.id);
                                    networkManager.post("https://api.example/socialapp/api/v2/main.php/requests/cancel", params,
                                            sessionManager.getAuthorization(true), Priority.HIGH, "cancel_request");
                                    profileUser.request_own = 0;
                                    profileUser.viewer_friend = 0;
                                    Profile.this.setupFriendButton();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            if (profileUser.isRequestPending() && profileUser.request_own == 0) {
                                AlertDialog dialog = new AlertDialog.Builder(Profile.this, R.style.DialogLight).setMessage(getString(R.string.request_accept)).setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("friend_id", profileUser.id);
                                        networkManager.post("https://api.example/socialapp/api/v2/main.php/requests/accept", params,
                                                sessionManager.getAuthorization(true), Priority.HIGH, "accept_request");
                                        profileUser.request_own = 0;
                                        // Accepting sets viewer_friend to 2 and clears
                                        // request_own, so the redraw moves to the friend state.
                                        profileUser.viewer_friend = 2;
                                        Profile.this.setupFriendButton();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            } else {
                                // The last case sends a new request with no confirmation and marks
                                // it as the viewer's own (request_own 1, viewer_friend 1).
                                HashMap<String, String> params = new HashMap<>();
                                params.put("friend_id", profileUser.id);
                                networkManager.post("https://api.example/socialapp/api/v2/main.php/requests/new", params,
                                        sessionManager.getAuthorization(true), Priority.HIGH, "friend_request");
                                profileUser.request_own = 1;
                                profileUser.viewer_friend = 1;
                                Profile.this.setupFriendButton();
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Both progress views are hidden first for every reply, whatever the tag. A null response gets
     * a generic toast after dismissing the progress view that belongs to the tag.
     */
    @Override
    public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
        progressBar.setVisibility(View.GONE);
        progressDialog.dismiss();
        if (response != null) {
            if (requestTag.equals("get_profile")) {
                try {
                    if (error) {
                        // A failed profile load leaves the screen: the button and any other
                        // dismissal both call finish().
                        new AlertDialog.Builder(this, R.style.DialogLight).setTitle("Profile unavailable").setMessage("The profile you are trying to view is currently not available or is moved to a different address.").setNegativeButton("Take me out", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
                    } else {
                        // The profile fields and its first page of posts are nested under
                        // "profile". After this line, response points at that inner object.
                        response = response.getJSONObject("profile");

                        // Replaces the object wholesale, so any parcelled data from the intent is
                        // discarded.
                        profileUser = new User().setupUserFromJSON(response);
                        JSONArray jsonArray = response.getJSONArray("posts");
                        // An empty first page marks the feed final, so scrolling never asks for
                        // more. It also shows the empty-state text, which gets a different string
                        // on the owner's profile.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Post post = new Post().setupPostFromJSON(object);
                                feedAdapter.getFeedArrayList().add(post);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                            feedAdapter.notifyDataSetChanged();
                        } else {
                            feedAdapter.setFinal(true);

                            if (profileUser.viewer_own == 1) {
                                ((TextView) findViewById(R.id.profileEmpty)).setText(R.string.own_profile_empty);
                                ((TextView) findViewById(R.id.profileEmpty)).setVisibility(View.VISIBLE);
                            } else {
                                ((TextView) findViewById(R.id.profileEmpty)).setVisibility(View.VISIBLE);
                            }
                        }
                        // Set before loadProfile so that this render also sets up the friend
                        // button and the menu.
                        isLoaded = true;
                        loadProfile();
                        invalidateOptionsMenu();
                    }
                } catch (JSONException e) {
                    // On a parse error isLoaded stays false, which keeps paging, the friend button
                    // and the menu items inert.
                    e.printStackTrace();
                } finally {
                    // Cleared on every outcome, including errors, so a new paging request can be
                    // sent later.
                    feedAdapter.setLoading(false);
                }
            } else {
                if (requestTag.equals("get_posts")) {
                    try {
                        if (error) {
                            // A failed page ends paging for the rest of this screen's life, the
                            // same as an empty page.
                            feedAdapter.setFinal(true);
                        } else {
                            JSONArray jsonArray = response.getJSONArray("posts");
                            if (jsonArray.length() != 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    Post post = new Post().setupPostFromJSON(object);
                                    feedAdapter.getFeedArrayList().add(post);
                                }
                                recyclerView.setVisibility(View.VISIBLE);
                                feedAdapter.notifyDataSetChanged();
                            } else {
                                feedAdapter.setFinal(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        feedAdapter.setLoading(false);
                    }
                } else {
                    if (requestTag.equals("report_post")) {
                        // The report dialog's progress belongs to Tools, so it is dismissed there,
                        // not through progressDialog.
                        Tools.dismissProgressDialog();
                        if (error)
                            Toast.makeText(this, "An error occured while reporting this post.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(this, "Report submitted.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (requestTag.equals("block")) {
                            progressDialog.dismiss();
                            if (error)
                                Toast.makeText(this, "Unable to block this person. Please try again in a while", Toast.LENGTH_SHORT).show();
                            else {
                                // After a block succeeds, the local conversation and the user's
                                // local record are dropped by numeric id before the screen closes.
                                AppHelper.getInstance().getDBHandler().clearConversation(Long.parseLong(profileUser.id), false);
                                AppHelper.getInstance().getDBHandler().removeUser(Long.parseLong(profileUser.id));
                                Profile.this.finish();
                                Toast.makeText(this, profileUser.name + " added to block list.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } else {
            // Without a response body, only the progress that belongs to that request's tag is
            // dismissed before the error toast.
            if (requestTag.equals("report_post"))
                Tools.dismissProgressDialog();
            if (requestTag.equals("block"))
                progressDialog.dismiss();
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onAuthError(JSONObject response, ANError error, String requestTag) {
        // A 403 gets its own message. Every other auth error shows the same "not responding" text.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRepostViewClick(View view, int position, Post post) {
        // Opens the reposting user by username only when it is a different profile, so tapping
        // this profile's own name does not stack another copy.
        if ((!post.repostUser.username.equals(profileUser.username)))
            startById(this, post.repostUser.username);
    }

    @Override
    public void onProfileClick(View view, int position, Post post) {
        // A null username also counts as a different profile and opens with the parcelled User.
        if (post.user.username == null || !post.user.username.equals(this.profileUser.username)) {
            startActivity(this, post.user);
        }
    }

    @Override
    public void onMenuClick(View view, int position, final Post item) {
        // The menu is built per post. Entries 0 to 2 are fixed, and the rest depend on ownership:
        // an owner gets delete at 3 and edit at 4 (non-reposts only), others get report at 3. The
        // click handler maps "which" back with the same conditions.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogLight);
        List<String> strings = new ArrayList<>();
        strings.add("Copy to clipboard");
        strings.add("View Likes");
        strings.add("View Shares");
        if (item.viewer_own == 1) {
            strings.add("Delete post");
        }
        if (item.isRepost == 0 && item.viewer_own == 1) {
            strings.add("Edit post");
        }
        if (item.viewer_own != 1) {
            strings.add("Report");
        }
        String[] menus = strings.toArray(new String[0]);
        builder.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The caption is trimmed, so a caption of only spaces counts as having nothing
                    // to copy.
                    if (item.caption.trim().equals(""))
                        Toast.makeText(Profile.this, "There is no caption to copy to clipboard", Toast.LENGTH_SHORT).show();
                    else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("post", item.caption);
                        // Copying happens only when the clipboard service is available; otherwise
                        // nothing is shown.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(Profile.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (which == 1) {
                        PostDetails.startActivity(Profile.this, String.valueOf(item.getPostId()), "likes");
                    } else {
                        if (which == 2) {
                            PostDetails.startActivity(Profile.this, String.valueOf(item.getPostId()), "shares");
                        } else {
                            // Index 3 means delete only for the owner. For others it falls through
                            // to the report check below.
                            if (item.viewer_own == 1 && which == 3) {
                                new AlertDialog.Builder(Profile.this).setTitle("Delete post?").setMessage("Are you sure you want to delete this post of yours?").setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog1, int which1) {
                                        networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/delete", item.id), null,
                                                sessionManager.getAuthorization(true), Priority.HIGH, "delete_post");
                                        // The post leaves the list at once, before any reply. The
                                        // position is the one captured when the menu opened.
                                        Profile.this.feedAdapter.getFeedArrayList().remove(item);
                                        Profile.this.feedAdapter.notifyItemRemoved(position);
                                        Toast.makeText(Profile.this, "Your post has been deleted", Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            } else {
                                // Reached for an owner's non-repost at index 4. The current
                                // caption, tags and audience are passed so the editor starts
                                // filled in.
                                if (item.viewer_own == 1 && item.isRepost == 0) {
                                    Intent intent = new Intent(Profile.this, AddPost.class);
                                    intent.putExtra("post_id", String.valueOf(item.id));
                                    intent.putExtra("isEdit", true);
                                    intent.putExtra("caption", item.caption);
                                    intent.putExtra("tags", item.tags);
                                    intent.putExtra("audience", item.audience);
                                    startActivityForResult(intent, 19);
                                } else {
                                    // For others, index 3 is report; the dialog in Tools sends it
                                    // with this screen's network and session managers.
                                    if (item.viewer_own != 1 && which == 3) {
                                        Tools.showReportDialog(Profile.this, item, networkManager, sessionManager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRepostClick(View view, int position, Post post) {

    }

    @Override
    public void onFullPostView(View view, int position, Post post) {
        PostActivity.startActivity(this, post);
    }

    @Override
    public void onContentClick(View view, int position, Post post) {
        // Only type 2 posts open a viewer, showing the first content link. Other types ignore the
        // tap.
        if (post.type == 2) {
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("link", post.contents.get(0));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, ViewCompat.getTransitionName(view));
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onReactClick(View view, int position, Post post) {
        // The post id and the viewer's current reaction go into the path. Nothing on screen is
        // changed here.
        networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/post/%s/like/%s", post.getPostId(), post.viewer_react), null,
                sessionManager.getAuthorization(true), Priority.HIGH, "post_like");
    }

    @Override
    public void onRepostCompleted(View view, int position, Post post) {

    }

    @Override
    public void onCommentClick(View view, int position, Post post) {
        PostActivity.startActivity(this, post);
    }

    @Override
    public void onTagClick(View view, int position, String tag) {
        // Tags are searched with a "#" prefix put back on.
        SearchActivity.startWithQuery(this, "#" + tag, true);
    }

    @Override
    public void onStoryClick(View view, int position, Story story) {
        StoryActivity.startStoryActivity(this, story);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before isLoaded, every item keeps the visibility declared in the menu resource, since
        // profileUser may still be null.
        if (isLoaded) {
            menu.findItem(R.id.settings).setVisible(profileUser.viewer_own == 1);
            menu.findItem(R.id.message).setVisible(profileUser.viewer_own != 1);

            // The follow item appears only on someone else's profile whose denyFriendRequest is 0,
            // the opposite of the friend button's follow mode. Its icon then shows the current
            // follow state.
            if (profileUser.viewer_own == 1) {
                menu.findItem(R.id.follow).setVisible(false);
            } else {
                if (profileUser.denyFriendRequest == 1) {
                    menu.findItem(R.id.follow).setVisible(false);
                } else {
                    menu.findItem(R.id.follow).setVisible(true);
                    menu.findItem(R.id.follow).setIcon(profileUser.viewer_following == 1 ? R.drawable.person_unfollow : R.drawable.person_heart);
                }
            }

            // Block and report appear only on other users' profiles.
            menu.findItem(R.id.block).setVisible(profileUser.viewer_own != 1);
            menu.findItem(R.id.report).setVisible(profileUser.viewer_own != 1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Copies profileUser.username, not the username field.
        if (id == R.id.copyUsername) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("post", profileUser.username);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Profile.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (id == R.id.message) {
                // Chat opens only for friends. Others get an explanatory dialog.
                if (profileUser.isFriend()) {
                    ChatActivity.startActivity(Profile.this, Long.parseLong(profileUser.id), profileUser.name, profileUser.profilePicture, false);
                } else {
                    new AlertDialog.Builder(Profile.this, R.style.DialogLight).setMessage(getString(R.string.not_friend_chat)).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            } else {
                if (id == R.id.settings) {
                    startActivity(new Intent(Profile.this, ProfileSettings.class));
                } else {
                    if (id == R.id.follow) {
                        // Mirrors the friend button's follow logic, but refreshes the menu icon
                        // instead of the button.
                        if (profileUser.viewer_following == 1) {
                            AlertDialog dialog = new AlertDialog.Builder(Profile.this, R.style.DialogLight).setTitle("Unfollow " + profileUser.name + "?")
                                    .setMessage("Are you sure you want to unfollow?").setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s/unfollow", profileUser.username), null,
                                                    sessionManager.getAuthorization(true), Priority.HIGH, "unfollow");
                                            Toast.makeText(Profile.this, String.format("You are no longer following %s. You will not receive notifications from this person..", profileUser.name), Toast.LENGTH_SHORT).show();
                                            profileUser.viewer_following = 0;
                                            sessionManager.updateFollowings(0);
                                            invalidateOptionsMenu();
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                        } else {
                            networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/profile/%s/follow", profileUser.username), null,
                                    sessionManager.getAuthorization(true), Priority.HIGH, "follow");
                            profileUser.viewer_following = 1;
                            sessionManager.updateFollowings(1);
                            Toast.makeText(this, String.format("You are now following %s. You will now receive important notifications from this person.", profileUser.name), Toast.LENGTH_SHORT).show();
                            invalidateOptionsMenu();

                        }
                    } else {
                        if (id == R.id.block) {
                            // Blocking is confirmed first. The progress dialog stays up until the
                            // "block" reply, which finishes the screen on success.
                            if (profileUser.viewer_own != 1) {
                                final AlertDialog dialogDecline = new AlertDialog.Builder(this, R.style.DialogLight).setTitle("Block " + profileUser.name + "?").setMessage(R.string.block).setPositiveButton("Block now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog.setMessage("Blocking %s...".replace("%s", profileUser.name));
                                        progressDialog.show();
                                        // Sent with IMMEDIATE priority, unlike the HIGH used for
                                        // the other requests here.
                                        networkManager.post(String.format("https://api.example/socialapp/api/v2/main.php/user/%s/", profileUser.id) + "block", null,
                                                sessionManager.getAuthorization(true), Priority.IMMEDIATE, "block");
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }
                    }
                }
            }
        }

        // Every item, handled or not, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }


}
