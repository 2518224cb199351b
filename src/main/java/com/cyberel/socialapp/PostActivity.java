/*
 * Shows one post with its comments and lets the viewer like and share it and add, copy, edit or
 * delete comments. The post arrives as a Parcelable extra and loadPost draws it at once if it
 * already has a post time. loadPostOnline then fetches it again, and the get_post branch of
 * onResponseReceived replaces postObject with the server copy, fills the comment list and calls
 * loadPost a second time. New comments are added to the adapter list before their request returns,
 * and replies from the shared NetworkManager are routed by request tag. Like toggles, confirmed
 * comments and each loadPost pass refresh the activity result, so a caller that started this
 * screen for a result can update its own copy of the post.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.vanniktech.emoji.EmojiPopup;
import com.cyberel.socialapp.adapter.CommentsAdapter;
import com.cyberel.socialapp.adapter.TagPeopleAdapter;
import com.cyberel.socialapp.dataset.Comment;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.Glide4Engine;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.TimeAgo;
import com.cyberel.socialapp.utils.Tools;
import com.volokh.danylo.hashtaghelper.HashTagHelper;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.exoplayer.Playable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import store.innovativedeveloper.socialapp.R;

/**
 * Acts as the listener for its own NetworkManager's responses and authorization errors and for
 * clicks on comment rows, so all three share fields such as postObject and commentsAdapter.
 */
public class PostActivity extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, CommentsAdapter.ItemOnClickListener {

    /**
     * Its list is changed directly through getCommentArrayList. It may hold a null entry at index
     * 0, which is added when a batch brings more than nine comments and removed before the next
     * batch is merged.
     */
    CommentsAdapter commentsAdapter;
    /**
     * Stores the new count in postObject, shows it with the TextSwitcher's animated setText and
     * republishes the activity result. Called after the server confirms a new comment, with the
     * old count plus one.
     */
    public void updateCommentsCount(int comments_count) {
        postObject.comments_count = comments_count;
        txtComments.setText(String.format(getString(R.string.comments_count), comments_count));
        updateActivityResult();
    }
    /**
     * Builds the same intent as the two-argument overloads, carrying the post under the postObj
     * extra that onCreate reads.
     */
    public static void startActivity(Context context, Post postObj, String anim) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("postObj", postObj);
        context.startActivity(intent);
    }
    public static void startActivity(Context context, Post postObj) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("postObj", postObj);
        context.startActivity(intent);
    }

    public static void startActivity(Activity context, Post postObj) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("postObj", postObj);
        context.startActivity(intent);
    }

    /**
     * Starts this activity from the fragment, so the fragment's onActivityResult receives the
     * intent built by updateActivityResult. The Activity argument only serves as the intent's
     * context.
     */
    public static void startActivityForResult(Activity context, Post postObj, Fragment fragment, int requestCode) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("postObj", postObj);
        fragment.startActivityForResult(intent, requestCode);
    }

    Toolbar toolbar;
    ProgressBar progressBar, commentsProgressBar, progressBarGif;
    NestedScrollView postLayout;
    ImageView btnBack;
    TextView txtTitle;
    ViewStub layout_post_view;

    TextView txtName, txtTags, txtPostTime, txtCaption, txtAddress;
    CircleImageView profileIcon;
    ImageButton btnEmoji;
    ShineButton btnReact;
    View postView,
            sharesView, emptyView, gifOverlay, profileView, reactsView, repostView, commentsView, locationView, broken_link;
    ImageView imgVerified, content, gifView;

    /**
     * postObject is the copy that is shown and changed, and it is replaced by the server copy when
     * get_post succeeds. mainPostObj is read from the same extra and never reassigned, so loadPost
     * can compare the server counters with the ones the caller passed in.
     */
    Post postObject, mainPostObj;

    public String getCurrentWord(EditText editText) {
        Spannable mySpannable = editText.getText();
        int cursorPos = editText.getSelectionStart();
        String regex = "@\\w+";
        Matcher matcher = Pattern.compile(regex).matcher(mySpannable);
        String result = "";
        while (matcher.find()) {
            int start = matcher.start();
            int stop = matcher.end();
            if (start <= cursorPos && cursorPos <= stop) {
                result = mySpannable.subSequence(start, stop).toString();
                break;
            }
        }
        return result;
    }

    HashTagHelper hashTagHelper;
    RecyclerView recyclerView;
    NetworkManager networkManager;
    SessionManager sessionManager;
    /**
     * Called by the adapter to fetch older comments. It sets isLoading so that further scroll
     * events don't start a second request, and the comments branch of onResponseReceived clears
     * the flag again. Always returns true.
     */
    @Override
    public boolean onLoadMore(View view, int position) {
        commentsAdapter.isLoading = true;
        HashMap<String, String> data = new HashMap<>();
        // The offset is one less than the adapter's item count, so an item count of 11 sends
        // from=10.
        data.put("from", (commentsAdapter.getItemCount() - 1) + "");
       networkManager.get(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comments", postObject.id), data, sessionManager.getAuthorization(true), Priority.HIGH, "comments");
        return true;
    }

    ListPopupWindow listPopupWindow;
    TagPeopleAdapter tagPeopleAdapter;
    AutoCompleteTextView txtComment;
    ImageButton btnSend, btnAttachment;
    ImageView btnMore;
    TextSwitcher txtReacts, txtComments, txtShares, txtViews;
    AdView adView;
    /**
     * 1 while the comment is text only and 2 once onActivityResult has attached a resized image.
     * It is sent as the type field and chooses between the upload request and the plain post
     * request.
     */
    int comment_type = 1;

    /**
     * Wires the composer, comment list, mention popup and buttons, then draws the post and starts
     * loading it from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_post);

        txtComment = findViewById(R.id.txtComment);

        View rootView = findViewById(R.id.rootView);

        // Built against the root view and bound to txtComment, so emojis picked in the popup go
        // into the comment box. btnEmoji toggles the popup.
        EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(txtComment);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        // loadPost dereferences this at once, so the extra must be present.
        postObject = (Post) getIntent().getParcelableExtra("postObj");
        mainPostObj = (Post) getIntent().getParcelableExtra("postObj");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
        }
        btnBack = findViewById(R.id.btnBack);
        txtTitle = findViewById(R.id.txtTitle);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        btnSend = findViewById(R.id.btnSend);
        btnAttachment = findViewById(R.id.btnAttachment);
        btnEmoji = findViewById(R.id.btnEmoji);
        img_comment = findViewById(R.id.comment_content);
        // One non-cancelable dialog, shown by the edit dialog's Done handler and dismissed by the
        // edit_comment reply or by onAuthError.
        progressDialog = new ProgressDialog(PostActivity.this);
        progressDialog.setCancelable(false);

        // Stays disabled until the text watcher or showCommentImageView finds at least two
        // non-space characters or an attached image.
        btnSend.setEnabled(false);

        layout_post_view = (ViewStub) findViewById(R.id.layout_post_view);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        commentsProgressBar = findViewById(R.id.commentsProgressBar);
        postLayout = findViewById(R.id.postLayout);
        postView = findViewById(R.id.postView);

        broken_link = (View) findViewById(R.id.lyt_broken);

        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);

        commentsAdapter = new CommentsAdapter(new ArrayList<Comment>(), this, this, false);
        // Stable ids, with change animations turned off below, let notifyItemChanged redraw a
        // comment row in place after a send, edit or failure, without a crossfade.
        commentsAdapter.setHasStableIds(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(commentsAdapter);

        tagPeopleAdapter = new TagPeopleAdapter(PostActivity.this, R.layout.activity_post, new ArrayList<User>());
        listPopupWindow = new ListPopupWindow(PostActivity.this);
        listPopupWindow.setAdapter(tagPeopleAdapter);
        listPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Non-modal, so the comment box keeps focus and typing goes on while suggestions are
        // shown. The popup is anchored to txtComment with a fixed horizontal shift.
        listPopupWindow.setModal(false);
        listPopupWindow.setAnchorView(txtComment);
        listPopupWindow.setHorizontalOffset(-430);

        btnEmoji.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emojiPopup.toggle(); // Toggles visibility of the Popup.

            }
        });

        // Draws the intent copy at once if it is complete, then asks the server for the fresh post
        // and its first comments. The reply runs loadPost again.
        loadPost();
        loadPostOnline();




        // Picking a suggested user turns the typed @text into a bold link whose href is the user's
        // id. This happens only while the comment holds fewer than 50 tags, as counted by
        // Tools.getAllTags on its HTML form.
        tagPeopleAdapter.setOnItemListener(new TagPeopleAdapter.ItemListener() {
            @Override
            public void onClick(View view, int position, User user) {
                if (Tools.getAllTags(Html.toHtml(txtComment.getEditableText())).size() < 50) {
                    listPopupWindow.dismiss();

                    // The text goes through HTML and back so that links inserted for earlier
                    // mentions survive: the box becomes HTML, the @word is replaced, and the
                    // result is parsed and appended after clearing. For tag "jo" and user 7 named
                    // Jo, each "@jo" becomes <b><a href='7'>Jo</a></b>.
                    String txt = Html.toHtml(txtComment.getEditableText());
                    txt = txt.replace("@" + tag, "<b><a href='" + user.id + "'>" + user.name + "</a></b>");
                    txtComment.setText("");
                    txtComment.append(Tools.trimTrailingWhitespace(Html.fromHtml(txt)));
                } else {
                    Toast.makeText(PostActivity.this, "Only 50 maximum tags are allowed on a single comment.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        txtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                // tag is the mention under the cursor without its @. It is kept in a field because
                // the suggestion click handler reads it to know what to replace.
                tag = getCurrentWord(txtComment).replace("@", "");
                if (!tag.equals("")) {
                    // A separate NetworkManager with its own listener looks up friends by name, so
                    // these replies never reach the activity's onResponseReceived. Each keystroke
                    // inside a mention starts a new request. A reply with users refills and shows
                    // the popup, and an empty user list clears the adapter without showing it.
                    new NetworkManager(PostActivity.this, new NetworkManager.onAPIResponseListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
                            if (!error) {
                                try {
                                    JSONArray users = response.getJSONArray("users");
                                    tagPeopleAdapter.clear();
                                    if (users.length() != 0) {
                                        for (int j = 0; j < users.length(); j++) {
                                            tagPeopleAdapter.add(new User().setupUserFromJSON(users.getJSONObject(j)));
                                        }
                                        tagPeopleAdapter.notifyDataSetChanged();
                                        listPopupWindow.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, null).get(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/friends_name/%s", tag), null, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "tags");
                } else {
                    // The cursor is outside any mention, so the suggestions are dropped and the
                    // popup is closed.
                    tagPeopleAdapter.clear();
                    listPopupWindow.dismiss();
                }
                // Send needs at least two non-space characters or an attached image: "a" keeps it
                // disabled, while "ab" or a picked image enables it.
                btnSend.setEnabled(txtComment.getText().toString().trim().length() > 1 || resizedImage != null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Opens the Matisse picker for a single image only when read access is already granted.
        // After an earlier refusal it explains why and offers the app's settings page; otherwise
        // it asks for the permission. A pick comes back to onActivityResult with
        // Home.UPLOAD_IMAGE.
        btnAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(PostActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    Matisse.from(PostActivity.this)
                            .choose(MimeType.ofImage())
                            .showSingleMediaType(true)
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new Glide4Engine())
                            .forResult(Home.UPLOAD_IMAGE);

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(PostActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new AlertDialog.Builder(PostActivity.this, R.style.DialogLight)
                            .setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                            .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();

                } else {

                    ActivityCompat.requestPermissions(PostActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                }


            }
        });

        // Sends a comment before the server confirms it. A local Comment marked inProgress is
        // appended and shown first, and the reply later fills in its server id or marks it as
        // failed.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final Comment c = new Comment();
                // nanoTime gives the pending row a distinct value before it has a server id.
                c.unique_id = System.nanoTime();
                c.inProgress = true;
                c.user = sessionManager.getUserSession();
                c.post_id = postObject.id;
                c.type = comment_type;
                // The text is sent as HTML so that mention links made by the suggestion handler
                // are kept.
                c.comment = Tools.trimTrailingWhitespace(Html.toHtml(txtComment.getEditableText())).toString();
                c.time = Tools.getUTCTime();
                c.content = path;
                HashMap<String, String> data = new HashMap<>();
                data.put("post_id", String.valueOf(postObject.id));
                data.put("type", String.valueOf(comment_type));
                data.put("comment", c.comment);
                commentsAdapter.getCommentArrayList().add(c);
                // Position of the new row, captured now and reused by the callbacks for
                // notifyItemChanged.
                final int cPosition = commentsAdapter.getCommentArrayList().size() - 1;
                commentsAdapter.notifyItemInserted(cPosition);
                // The list sits inside the NestedScrollView, so scrolling that view to the bottom
                // brings the new last row into view.
                postLayout.fullScroll(View.FOCUS_DOWN);

                // Image comments go through uploadCustom with resizedImage. The file reference is
                // handed over here, before resetComment below sets the field to null.
                if (c.type == 2) {

                    // Hides the preview and brings the attachment button back right away, without
                    // waiting for the reply.
                    showCommentImageView(false);

                    networkManager.uploadCustom(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comment/add", postObject.id), resizedImage, data, sessionManager.getAuthorization(true), Priority.HIGH, "add_comment", new NetworkManager.onAPIResponseListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
                            Log.e("PostActivity", "response: " + response);
                            try {
                            if (error) {

                                    Toast.makeText(PostActivity.this, "Your comment wasn't posted", Toast.LENGTH_SHORT).show();
                                    c.inProgress = false;
                                    c.isError = true;
                                    // On failure the row stays in the list, flagged isError with
                                    // inProgress cleared, so its menu offers only Retry.
                                    commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(c), c);

                            } else {
                                    // Success gives the row its server id, which later delete,
                                    // edit and like requests put in their URLs, and raises the
                                    // comment count by one.
                                    c.id = response.getJSONObject("comment").getInt("id");
                                    c.inProgress = false;
                                    c.isError = false;
                                updateCommentsCount(postObject.comments_count + 1);
                                    commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(c), c);
                                commentsAdapter.notifyItemChanged(cPosition);

                            }


                            } catch (JSONException e1) {
                                // A reply without comment.id throws here, and the activity is
                                // closed after a toast.
                                Toast.makeText(PostActivity.this, "Unexpected error", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }, null);
                } else {
                    // Text comments use a plain post with the same fields and the same success and
                    // failure handling as the upload branch.
                    networkManager.postCustom(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comment/add", postObject.id), data, sessionManager.getAuthorization(true), Priority.HIGH, "add_comment", new NetworkManager.onAPIResponseListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
                            try {

                                if (error) {

                                    Toast.makeText(PostActivity.this, "Your comment wasn't posted", Toast.LENGTH_SHORT).show();
                                    c.inProgress = false;
                                    c.isError = true;
                                    commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(c), c);

                                } else {

                                    c.id = response.getJSONObject("comment").getInt("id");
                                    c.inProgress = false;
                                    c.isError = false;
                                    updateCommentsCount(postObject.comments_count + 1);
                                    commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(c), c);
                                    commentsAdapter.notifyItemChanged(cPosition);

                                }
                            } catch (JSONException e) {
                                Toast.makeText(PostActivity.this, "Unexpected error", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });

                }

                // Runs as soon as the request is queued, so the box is cleared and the type is
                // back to 1 while the reply is still pending.
                resetComment();

            }
        });

        adView = findViewById(R.id.adView);
        // Banner ads load only when both Config switches are on; otherwise the view is taken out
        // of the layout.
        if (Config.ENABLE_ADS && Config.TURN_ADS_ON_POST) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

    }

    /**
     * Switches the composer between the image-attached and text-only states. While an image is
     * shown, attaching another is blocked and Send stays enabled even with empty text. When it is
     * hidden, Send follows the same two-character rule as the text watcher.
     */
    private void showCommentImageView(boolean show) {
        findViewById(R.id.commentContentHolder).setVisibility(show ? View.VISIBLE : View.GONE);
        btnAttachment.setVisibility(show ? View.GONE : View.VISIBLE);
        btnAttachment.setEnabled(!show);
        btnSend.setEnabled(show || txtComment.getText().toString().trim().length()  > 1);
    }

    /**
     * Preview of the picked image inside commentContentHolder.
     */
    ImageView img_comment;
    /**
     * Local path of the picked image, copied into each new Comment's content and reset to an empty
     * string by resetComment.
     */
    String path;
    /**
     * Handles the picker result. Only the first picked path is used: it is resized and re-encoded,
     * previewed, and the composer switches to image mode. Any failure while resizing or previewing
     * returns to text mode with an Unsupported image toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Home.UPLOAD_IMAGE && data != null) {
            try {
                path = Matisse.obtainPathResult(data).get(0);
                // Resizer writes a WEBP copy at quality 100 with a target length of 460. This
                // copy, not the original, is previewed and uploaded, and while it is set it also
                // enables Send.
                resizedImage = new Resizer(PostActivity.this)
                        .setTargetLength(460)
                        .setQuality(100)
                        .setOutputFormat(Bitmap.CompressFormat.WEBP)
                        .setSourceImage(new File(Matisse.obtainPathResult(data).get(0)))
                        .getResizedFile();

                GlideApp.with(PostActivity.this).asBitmap()
                        .load(resizedImage)
                        .centerCrop()
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(img_comment);

                // Set only after resizing and preview succeed; both catch blocks put it back to 1.
                comment_type = 2;
                showCommentImageView(true);
            } catch (IOException e) {
                comment_type = 1;
                showCommentImageView(false);
                e.printStackTrace();
                Toast.makeText(PostActivity.this, "Unsupported image", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                comment_type = 1;
                showCommentImageView(false);
                e.printStackTrace();
                Toast.makeText(PostActivity.this, "Unsupported image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the composer to the empty text state after a send. Clearing the text fires the text
     * watcher, which finds no mention and closes the suggestion popup.
     */
    public void resetComment() {
        txtComment.setText("");
        txtComment.clearFocus();
        resizedImage = null;
        comment_type = 1;
        path = "";
        hideInputKeyboard();
    }

    private void showInputKeyboard() {
        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if (manager == null) {
            return;
        }
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hides the keyboard using txtComment's window token, and does nothing if the input service is
     * unavailable.
     */
    private void hideInputKeyboard() {
        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if (manager == null) {
            return;
        }
        manager.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
    }

    /**
     * Draws postObject. It runs with the intent copy from onCreate and again with the server copy
     * after get_post. A ViewStub inflates only once, so the layout choice, view lookups and
     * listeners happen on the first pass whose post has a post time. Every pass with a post time
     * rewrites the name, caption, tags, time, avatar and counters. Listeners read the postObject
     * field, so after the second pass they act on the server copy.
     */
    private void loadPost() {
        if (getSupportActionBar() == null) {
            finish();
        }
        // With an empty post time nothing is drawn and only the spinner shows; the get_post reply
        // calls this again with the server copy.
        if (postObject.postTime.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            postLayout.setVisibility(View.VISIBLE);


            // A ViewStub is removed from its parent when it inflates, so a null parent means the
            // post layout already exists and only the refresh below runs.
            if (layout_post_view.getParent() != null) {
                View inflatedView;
                // The post type picks the layout and the toolbar title. Types 2, 3 and 4 also look
                // up their media views, and any other type falls back to the text layout.
                if (postObject.type == 1) {
                    txtTitle.setText("Post");
                    layout_post_view.setLayoutResource(R.layout.item_feed_text);
                    inflatedView = layout_post_view.inflate();
                } else if (postObject.type == 2) {
                    txtTitle.setText("Image");
                    layout_post_view.setLayoutResource(R.layout.item_feed_image);
                    inflatedView = layout_post_view.inflate();
                    // Tapping the image opens PhotoActivity on the first content link, with a
                    // shared element transition from the tapped view on Lollipop and later.
                    content = (ImageView) inflatedView.findViewById(R.id.content);
                    content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (postObject.type == 2) {

                                Intent intent = new Intent(PostActivity.this, PhotoActivity.class);
                                intent.putExtra("link", postObject.contents.get(0));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ActivityOptionsCompat options = ActivityOptionsCompat.
                                            makeSceneTransitionAnimation(PostActivity.this, view, ViewCompat.getTransitionName(view));
                                    startActivity(intent, options.toBundle());
                                } else {
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                } else if (postObject.type == 3) {
                    txtTitle.setText("GIF");
                    layout_post_view.setLayoutResource(R.layout.item_feed_gif);
                    inflatedView = layout_post_view.inflate();
                    // Later handlers cast this view to GifImageView, so item_feed_gif must declare
                    // it with that class.
                    content = (ImageView) inflatedView.findViewById(R.id.content);
                    gifOverlay = (View) inflatedView.findViewById(R.id.gifOverlay);
                    gifView = (ImageView) inflatedView.findViewById(R.id.gifView);
                    progressBarGif = (ProgressBar) inflatedView.findViewById(R.id.progressBar);
                } else if (postObject.type == 4) {
                    txtTitle.setText("Video");
                    layout_post_view.setLayoutResource(R.layout.item_feed_video);
                    inflatedView = layout_post_view.inflate();
                    // The video layout fills gifOverlay, gifView and progressBarGif with its
                    // overlay, play button and spinner, so the progress and play-button helpers
                    // below work on these views.
                    playerView = (PlayerView) inflatedView.findViewById(R.id.playerView);
                    gifOverlay = (View) inflatedView.findViewById(R.id.videoOverlay);
                    gifView = (ImageView) inflatedView.findViewById(R.id.btnPlay);
                    progressBarGif = (ProgressBar) inflatedView.findViewById(R.id.progressBar);
                } else {
                    txtTitle.setText("Post");
                    layout_post_view.setLayoutResource(R.layout.item_feed_text);
                    inflatedView = layout_post_view.inflate();
                }

                // Views every item_feed layout here must contain, since several of them are used
                // at once without null checks.
                txtAddress = (TextView) inflatedView.findViewById(R.id.txtAddress);
                locationView = (View) inflatedView.findViewById(R.id.locationView);
                imgVerified = (ImageView) inflatedView.findViewById(R.id.imgVerified);
                repostView = (View) inflatedView.findViewById(R.id.repostView);
                txtRepostBy = (TextView) inflatedView.findViewById(R.id.txtRepostBy);
                profileIcon = (CircleImageView) inflatedView.findViewById(R.id.profileIcon);
                txtName = (TextView) inflatedView.findViewById(R.id.txtName);
                txtCaption = (TextView) inflatedView.findViewById(R.id.txtTitle);
                txtTags = (TextView) inflatedView.findViewById(R.id.txtTags);
                txtPostTime = (TextView) inflatedView.findViewById(R.id.txtPostTime);
                txtReacts = (TextSwitcher) inflatedView.findViewById(R.id.txtReacts);
                txtComments = (TextSwitcher) inflatedView.findViewById(R.id.txtComments);
                txtShares = (TextSwitcher) inflatedView.findViewById(R.id.txtShares);
                txtViews = (TextSwitcher) inflatedView.findViewById(R.id.txtViews);
                btnMore = (ImageView) inflatedView.findViewById(R.id.btnMore);
                // The overflow menu is hidden on this screen.
                btnMore.setVisibility(View.GONE);
                profileView = (View) inflatedView.findViewById(R.id.profileView);
                btnReact = (ShineButton) inflatedView.findViewById(R.id.btnReact);
                reactsView = (View) inflatedView.findViewById(R.id.reactsView);
                commentsView = (View) inflatedView.findViewById(R.id.commentsView);
                sharesView = (View) inflatedView.findViewById(R.id.sharesView);

                profileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Profile.startActivity(PostActivity.this, postObject.user);
                    }
                });

                // The share entry is visible only for audience 3.
                if (postObject.audience == 3) {
                    sharesView.setVisibility(View.VISIBLE);
                } else {
                    sharesView.setVisibility(View.GONE);
                }

                // Toggles the viewer's like before the server answers. The count and flag change
                // and the result is republished before the request, whose URL carries the new
                // state. With a count of 5 and viewer_react 1, a tap gives 4 and 0 and posts
                // like/0; tapping again gives 5 and 1.
                btnReact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (postObject.viewer_react == 1) {
                            postObject.react_count -= 1;
                            postObject.viewer_react = 0;
                        } else {
                            postObject.react_count += 1;
                            postObject.viewer_react = 1;
                        }
                        txtReacts.setText(String.format(getString(R.string.likes_count), postObject.react_count));
                        updateActivityResult();

                        networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/like/%s", postObject.id, postObject.viewer_react), null, sessionManager.getAuthorization(true), Priority.HIGH, "post_like");
                    }
                });

                // Tapping the reactions area does the same as tapping the like button.
                reactsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnReact.callOnClick();
                    }
                });

                commentsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                // Offers a one-item menu that reposts this post to the viewer's profile through
                // its own NetworkManager and reports the outcome in a toast.
                sharesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PostActivity.this, R.style.DialogLight);

                        final String[] menu = {"Share on my profile"};
                        builder.setItems(menu, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    NetworkManager networkManager = new NetworkManager(PostActivity.this, new NetworkManager.onAPIResponseListener() {
                                        @Override
                                        public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
                                            if (requestTag.equals("sharePost")) {
                                                if (error) {
                                                    Toast.makeText(PostActivity.this, "There was a problem sharing post.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(PostActivity.this, "Post successfully shared on your profile", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }, null);
                                    networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/repost", postObject.getPostId()), null, new SessionManager(PostActivity.this).getAuthorization(true), Priority.HIGH, "sharePost");

                                    // The share count rises locally as soon as the request is
                                    // queued, before any reply.
                                    postObject.repost_count += 1;
                                    txtShares.setText(String.format(getString(R.string.shares_count), postObject.repost_count));
                                }
                            }
                        });
                        builder.show();
                    }
                });

                // Images and GIFs first show the first content link as a static bitmap; a GIF only
                // animates after it is tapped.
                if (postObject.type == 2) {
                    Glide.with(PostActivity.this)
                            .asBitmap()
                            .load(postObject.contents.get(0))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .into(content);
                } else if (postObject.type == 3) {
                    Glide.with(PostActivity.this)
                            .asBitmap()
                            .load(postObject.contents.get(0))
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .into(content);
                    // The overlay passes taps on to content, so tapping the play icon and tapping
                    // the picture do the same thing.
                    gifOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            content.callOnClick();
                        }
                    });
                    // The first tap swaps the static bitmap for an animated drawable; later taps
                    // toggle it between playing and stopped.
                    content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (((GifImageView) content).getDrawable().getClass() != null && ((GifImageView) content).getDrawable().getClass() == GifDrawable.class) {
                                if (((GifDrawable) ((GifImageView) content).getDrawable()).isRunning()) {
                                    pauseGif();
                                } else {
                                    startGif();
                                }
                            } else {

                                // Glide fetches the GIF, and its raw bytes are rebuilt into an
                                // android-gif-drawable GifDrawable, which gives pauseGif and
                                // startGif the start, stop and isRunning calls they use.
                                Glide.with(PostActivity.this)
                                        .asGif()
                                        .load(postObject.contents.get(0))
                                        .into(new SimpleTarget<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                                            @Override
                                            public void onResourceReady(@NonNull com.bumptech.glide.load.resource.gif.GifDrawable resource, @Nullable Transition<? super com.bumptech.glide.load.resource.gif.GifDrawable> transition) {
                                                try {
                                                    GifDrawable gifDrawable = new GifDrawable(resource.getBuffer());
                                                    // Stopped before it is shown because startGif only
                                                    // acts on a drawable that is not running; without
                                                    // the stop, startGif would leave the overlay in
                                                    // place.
                                                    gifDrawable.stop();
                                                    ((GifImageView) content).setImageDrawable(gifDrawable);
                                                    startGif();
                                                } catch (IOException e) {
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
                                                // While the GIF loads the spinner replaces the play
                                                // icon. On failure the play icon and overlay come
                                                // back so the user can tap again.
                                                progressBarGif.setVisibility(View.VISIBLE);
                                                gifView.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                super.onLoadFailed(errorDrawable);
                                                progressBarGif.setVisibility(View.GONE);
                                                gifView.setVisibility(View.VISIBLE);
                                                gifOverlay.setVisibility(View.VISIBLE);
                                            }
                                        });
                            }
                        }
                    });
                } else if (postObject.type == 4) {
                    // Video posts create the player as soon as the layout is inflated, and it
                    // starts playing by itself.
                    initializePlayer();
                }

                repostView.setVisibility(View.GONE);
                // Hashtags in the tags line are coloured, and tapping one opens a search for it
                // with a leading #.
                hashTagHelper = HashTagHelper.Creator.create(getResources().getColor(R.color.blue_600), new HashTagHelper.OnHashTagClickListener() {
                    @Override
                    public void onHashTagClicked(String hashTag) {
                        SearchActivity.startWithQuery(PostActivity.this, "#" + hashTag, true);
                    }
                });
                hashTagHelper.handle(txtTags);
            }

            // From here on the code runs on every pass with a post time, using the views found on
            // the first pass.
            if (postObject.user.isVerified == 1) {
                imgVerified.setVisibility(View.VISIBLE);
            } else {
                imgVerified.setVisibility(View.GONE);
            }


            // The avatar uses the girl drawable for gender 2 and the boy drawable otherwise, for a
            // missing URL, while loading and on error.
            GlideApp.with(PostActivity.this)
                    .load(postObject.user.profilePicture)
                    .fitCenter()
                    .fallback(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(postObject.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .into(profileIcon);

            // The location row is only made visible here; its default state comes from the layout.
            if (postObject.hasCheckIn) {
                txtAddress.setText(postObject.locationCheckin);
                locationView.setVisibility(View.VISIBLE);
            }

            txtName.setText(postObject.user.name);

            txtCaption.setText(postObject.caption);

            // Caption and tags are hidden when they are blank after trimming, so both strings must
            // be non-null.
            txtCaption.setVisibility(postObject.caption.trim().equals("") ? View.GONE : View.VISIBLE);

            btnReact.setChecked(postObject.viewer_react == 1);

            // TimeAgo turns the stored post time into relative text.
            txtPostTime.setText(TimeAgo.getTimeAgo(postObject.postTime));
            if (!postObject.tags.trim().equals("")) {
                txtTags.setVisibility(View.VISIBLE);
                txtTags.setText(postObject.tags);
            } else {
                txtTags.setVisibility(View.GONE);
            }

            // On the server pass a counter is rewritten only when it differs from the caller's
            // copy; on the first pass all three are set. setCurrentText changes the text without
            // the animation that setText plays.
            if (isLoaded) {
                if (postObject.react_count != mainPostObj.react_count) {
                    txtReacts.setCurrentText(String.format(getString(R.string.likes_count), postObject.react_count));
                }

                if (postObject.comments_count != mainPostObj.comments_count) {
                    txtComments.setCurrentText(String.format(getString(R.string.comments_count), postObject.comments_count));
                }

                if (postObject.repost_count != mainPostObj.repost_count) {
                    txtShares.setCurrentText(String.format(getString(R.string.shares_count), postObject.repost_count));
                }
            } else {
                txtReacts.setCurrentText(String.format(getString(R.string.likes_count), postObject.react_count));
                txtComments.setCurrentText(String.format(getString(R.string.comments_count), postObject.comments_count));
                txtShares.setCurrentText(String.format(getString(R.string.shares_count), postObject.repost_count));
            }

            // Only type 5 writes the view counter here; the video player updates it after the
            // viewer's first full view.
            if (postObject.type == 5) {
                txtViews.setCurrentText(postObject.views_count + "");
            }

            // Publishes the counters now shown as the activity result.
            updateActivityResult();

        }

    }

    /**
     * Shows the overlay with the spinner while the video buffers.
     */
    public void showProgress() {
        gifOverlay.setVisibility(View.VISIBLE);
        progressBarGif.setVisibility(View.VISIBLE);
        progressBarGif.setEnabled(true);
        gifView.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay, spinner and play icon so the video plays unobstructed.
     */
    public void hideProgress() {
        gifOverlay.setVisibility(View.GONE);
        progressBarGif.setVisibility(View.GONE);
        progressBarGif.setEnabled(false);
        gifView.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay with the play icon while playback is paused or has ended.
     */
    public void showPlayButton() {
        gifOverlay.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.VISIBLE);
        progressBarGif.setVisibility(View.GONE);
        progressBarGif.setEnabled(false);
    }

    /**
     * Clears the overlay while playback is set to run.
     */
    public void hidePlayButton() {
        gifOverlay.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        progressBarGif.setVisibility(View.GONE);
        progressBarGif.setEnabled(false);
    }


    /**
     * Created only for video posts. player stays null otherwise and after releasePlayer, and the
     * lifecycle helpers check for that.
     */
    PlayerView playerView;
    ExoPlayer player;

    /**
     * Builds an ExoPlayer for the first content URL, starts it at once, and wires taps and player
     * events to the overlay. It needs playerView, gifOverlay, gifView and progressBarGif from the
     * video layout.
     */
    private void initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultRenderersFactory(this),
                new DefaultTrackSelector(), new DefaultLoadControl()
        );

        playerView.setPlayer(player);
        player.setPlayWhenReady(true);

        Uri uri = Uri.parse(postObject.contents.get(0));
        MediaSource mediaSource = buildMediaSource(uri);
        // Passing resetPosition true starts playback from the beginning of the source.
        player.prepare(mediaSource, true, false);

        // Taps on the player surface and on the overlay both flip playWhenReady; the state
        // listener below then updates the play icon.
        playerView.getOverlayFrameLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerView.getPlayer().getPlayWhenReady()) {
                    playerView.getPlayer().setPlayWhenReady(false);
                } else {
                    playerView.getPlayer().setPlayWhenReady(true);
                }
            }
        });

        gifOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerView.getPlayer().getPlayWhenReady()) {
                    playerView.getPlayer().setPlayWhenReady(false);
                } else {
                    playerView.getPlayer().setPlayWhenReady(true);
                }
            }
        });

        // Only loading and state changes are handled; the other callbacks are empty.
        player.addListener(new Playable.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    showProgress();
                } else {
                    // When buffering stops, the overlay is cleared only if playback is meant to
                    // run.
                    if (playerView.getPlayer().getPlayWhenReady()) {
                        hideProgress();
                    }
                }
            }

            @Override
            public void onMetadata(Metadata metadata) {

            }

            @Override
            public void onRenderedFirstFrame() {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // At the end the video rewinds to the start and pauses. The first full view marks
                // the post as viewed through Tools and raises the local count once, and
                // viewer_viewed stops later endings from counting again. With 12 views and
                // viewer_viewed 0 this gives 13 and 1, and a second ending leaves 13.
                if (playbackState == Player.STATE_ENDED) {
                    playerView.getPlayer().seekTo(0);
                    playerView.getPlayer().setPlayWhenReady(false);
                    if (postObject.viewer_viewed != 1) {
                        Tools.markVideoAsViewed(PostActivity.this, String.valueOf(postObject.getPostId()));
                        postObject.views_count++;
                        postObject.viewer_viewed = 1;
                        txtViews.setText(postObject.views_count + "");

                    }
                }
                // The play icon follows playWhenReady on every state change.
                if (!playWhenReady) {
                    showPlayButton();
                } else {
                    hidePlayButton();
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onCues(List<Cue> cues) {

            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

            }

        });

    }

    /**
     * Wraps the URI in an ExtractorMediaSource read through a default data source, with the app
     * name in the user agent.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter
        );
        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    /**
     * Frees the player's resources. Setting the field to null makes pausePlayer and resumePlayer
     * do nothing afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Pausing keeps the playback position; nothing happens before a player exists.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    /**
     * Resumes from the kept position; nothing happens before a player exists.
     */
    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    /**
     * Playback stops whenever the activity pauses. It starts again only in onRestart, which runs
     * when the activity comes back after being stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausePlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resumePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    /**
     * Stops the GIF and shows the play icon over it, but only if content holds a running
     * android-gif-drawable GifDrawable. The exact-class check skips any other drawable, such as
     * the static bitmap.
     */
    public void pauseGif() {
        if (((GifImageView) content).getDrawable().getClass() == GifDrawable.class && ((GifDrawable) ((GifImageView) content).getDrawable()).isRunning()) {
            ((GifDrawable) ((GifImageView) content).getDrawable()).stop();
            progressBarGif.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            gifOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the GIF and removes the overlay, but only if content holds a stopped
     * android-gif-drawable GifDrawable.
     */
    public void startGif() {
        if (((GifImageView) content).getDrawable().getClass() == GifDrawable.class && !((GifDrawable) ((GifImageView) content).getDrawable()).isRunning()) {
            ((GifDrawable) ((GifImageView) content).getDrawable()).start();
            gifView.setVisibility(View.GONE);
            gifOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the full post with its first comments. For a repost (isRepost 1) it asks for
     * repostId, otherwise for id, and the reply comes back under get_post.
     */
    private void loadPostOnline() {
        commentsProgressBar.setVisibility(View.VISIBLE);
        Log.e("PostActivity", String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s", postObject.isRepost == 1 ? postObject.repostId : postObject.id));
        networkManager.get(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s", postObject.isRepost == 1 ? postObject.repostId : postObject.id), null, sessionManager.getAuthorization(true), Priority.HIGH, "get_post");
    }

    TextView txtRepostBy;
    ProgressDialog progressDialog;
    /**
     * Resized copy of the picked image. While it is non-null an image is attached; resetComment
     * clears it.
     */
    File resizedImage;
    /**
     * Last mention under the cursor, without its @.
     */
    String tag;

    /**
     * Single handler for this activity's NetworkManager, dispatched by request tag. Each branch
     * treats a null response as a connection problem. Replies to tags without a branch here, such
     * as post_like, delete_comment and comment_like, are not acted on.
     */
    @Override
    public void onResponseReceived(JSONObject response, boolean error, String requestTag) {
        if (requestTag.equals("get_post")) {

            if (response != null) {
                progressBar.setVisibility(View.GONE);

                try {
                    // A server error shows the broken-link view in place of the post.
                    if (error) {
                        broken_link.setVisibility(View.VISIBLE);
                        postView.setVisibility(View.GONE);
                    } else {
                        // The server copy replaces postObject before loadPost runs again, so the
                        // second pass, every listener and updateActivityResult use the server
                        // values.
                        postObject = new Post().setupPostFromJSON(response.getJSONObject("post"));
                        JSONArray comments = response.getJSONObject("post").getJSONArray("comments");
                        if (comments.length() > 0) {
                            for (int i = 0; i < comments.length(); i++) {
                                commentsAdapter.getCommentArrayList().add(new Comment().setupCommentFromJSON(comments.getJSONObject(i)));
                            }
                            // More than nine comments puts a null row at index 0: with 10 comments
                            // the list becomes null followed by the 10. The comments branch
                            // removes that row before merging older comments.
                            if (comments.length() > 9) {
                                commentsAdapter.getCommentArrayList().add(0, null);
                            }
                            commentsAdapter.notifyDataSetChanged();
                            commentsProgressBar.setVisibility(View.GONE);
                        } else {
                            commentsProgressBar.setVisibility(View.GONE);
                        }
                        // Tells loadPost to compare counters with mainPostObj rather than write
                        // all of them.
                        isLoaded = true;
                        loadPost();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    postView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    broken_link.setVisibility(View.VISIBLE);
                }
            } else {
                // With no response the post stays as drawn from the intent.
                Toast.makeText(this, R.string.internet_info1, Toast.LENGTH_SHORT).show();
            }
        } else if (requestTag.equals("edit_comment")) {

            // Edit reply: the progress dialog closes in every outcome. On success the row with the
            // returned id gets the returned text. The row is found with indexOf on a new Comment
            // built from that id, so the match depends on Comment's equality.
            if (response != null) {
                progressDialog.dismiss();
                try {
                    if (error) {
                        Toast.makeText(this, "Unexpected error while editing your comment", Toast.LENGTH_SHORT).show();
                    } else {
                        int comment_id = response.getJSONObject("comment").getInt("id");
                        int editablePosition = commentsAdapter.getCommentArrayList().indexOf(new Comment(comment_id));
                        if (editablePosition != -1) {
                            Comment comment = commentsAdapter.getCommentArrayList().get(editablePosition);
                            comment.comment = response.getJSONObject("comment").getString("comment");
                            commentsAdapter.getCommentArrayList().set(editablePosition, comment);
                            commentsAdapter.notifyItemChanged(editablePosition);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.internet_info1, Toast.LENGTH_SHORT).show();
            }
        } else if (requestTag.equals("comments")) {

            // Cleared first, whatever the outcome, so that a later scroll can request again.
            commentsAdapter.isLoading = false;
            if (response != null) {

                try {
                    if (error) {
                        // An error with an empty adapter changes nothing. Otherwise the null row
                        // is dropped.
                        if (commentsAdapter.getItemCount() == 0) {
                            return;
                        }
                        commentsAdapter.getCommentArrayList().remove(null);
                        commentsAdapter.notifyDataSetChanged();
                    } else {
                        // Each comment is inserted at index 0, so the batch order is reversed: a
                        // reply [a, b, c] becomes c, b, a in front of the comments already shown.
                        // A batch of more than nine gets a new null row on top, and an empty batch
                        // only removes the old one.
                        JSONArray comments = response.getJSONArray("comments");
                        if (comments.length() > 0) {
                            commentsAdapter.getCommentArrayList().remove(null);
                            for (int j = 0; j < comments.length(); j++) {
                                commentsAdapter.getCommentArrayList().add(0, new Comment().setupCommentFromJSON(comments.getJSONObject(j)));
                            }
                            if (comments.length() > 9) {
                                commentsAdapter.getCommentArrayList().add(0, null);
                            }
                            commentsAdapter.notifyDataSetChanged();
                        } else {
                            commentsAdapter.getCommentArrayList().remove(null);
                            commentsAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    commentsAdapter.getCommentArrayList().remove(null);
                    commentsAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.internet_info1, Toast.LENGTH_SHORT).show();
                // With no response the null row is kept and redrawn.
                if (commentsAdapter.getCommentArrayList().indexOf(null) != -1) {
                    commentsAdapter.notifyItemChanged(commentsAdapter.getCommentArrayList().indexOf(null));
                }
            }
        }

    }

    /**
     * Called by NetworkManager on authorization failures. It closes the edit progress dialog and
     * shows a toast; HTTP 403 asks the user to update the app.
     */
    @Override
    public void onAuthError(JSONObject response, ANError anError, String when) {
        progressDialog.dismiss();
        if (anError.getErrorCode() == 403) {
            Toast.makeText(PostActivity.this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PostActivity.this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * False until the get_post reply has been parsed; read by loadPost.
     */
    boolean isLoaded = false;

    @Override
    public void onProfileClick(View view, int position, Comment item) {
        Profile.startActivity(this, item.user);
    }

    /**
     * Builds the menu for a comment row and ignores rows still waiting for the server. A failed
     * row gets only Retry. Other rows get Copy, and the viewer's own rows also get Delete and
     * Edit, so for own comments choices 0, 1 and 2 mean copy, delete and edit.
     */
    @Override
    public void onMenuClick(View view, int position, final Comment item) {
        if (item.inProgress) return;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogLight);

        List<String> items = new ArrayList<>();
        if (item.isError) {
            items.add("Retry");
        } else {
            items.add("Copy to clipboard");
            if (item.viewer_own) {
                items.add("Delete comment");
            }
            if (item.viewer_own) {
                items.add("Edit comment");
            }
        }
        builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @SuppressLint("CheckResult")
            public void onClick(DialogInterface dialog, int which) {

                // The branches below cover rows without isError.
                if (!item.isError) {
                    if (which == 0) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies plain text: the stored HTML is parsed and trailing whitespace is
                        // trimmed.
                        ClipData clip = ClipData.newPlainText("comment", Tools.trimTrailingWhitespace(Html.fromHtml(item.comment)).toString());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(PostActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    } else if (which == 1) {

                        try {
                            // The row leaves the list and is animated out before the delete
                            // request is queued.
                            int editablePosition = commentsAdapter.getCommentArrayList().indexOf(item);
                            commentsAdapter.getCommentArrayList().remove(item);
                            commentsAdapter.notifyItemRemoved(editablePosition);

                            networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comment/%s/delete", postObject.id, item.id), null, sessionManager.getAuthorization(true), Priority.HIGH, "delete_comment");

                        } catch (Exception ignored) {

                        }

                    } else if (which == 2) {

                        // The edit dialog shows the current comment with its HTML rendered and
                        // links not clickable. Done sends the edited text as HTML to this
                        // comment's edit endpoint.
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_post, null);
                        final EditText txtDescription = dialogView.findViewById(R.id.txtDescription);
                        Tools.setTextViewHTMLNonClickable(PostActivity.this, txtDescription, item.comment);
                        txtDescription.setHint("Enter your comment here");
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PostActivity.this, R.style.DialogLight)
                                .setTitle("Edit your comment")
                                .setMessage("You can only edit the comment. You cannot mention someone else while editing.")
                                .setView(dialogView)
                                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The check counts raw characters, spaces included, so at
                                        // least two are needed; a single character is refused with
                                        // a toast.
                                        if (txtDescription.getText().toString().length() > 1) {
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("comment", Tools.trimTrailingWhitespace(Html.toHtml(txtDescription.getEditableText())).toString());
                                            networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comment/%s/edit", item.post_id, item.id), params, sessionManager.getAuthorization(true), Priority.HIGH, "edit_comment");

                                            dialogInterface.dismiss();
                                            // The progress dialog stays up until the edit_comment
                                            // reply or an auth error dismisses it.
                                            progressDialog.setMessage("Editing your comment..");
                                            progressDialog.show();
                                        } else {
                                            Toast.makeText(PostActivity.this, "You cannot add a blank comment.", Toast.LENGTH_SHORT).show();
                                            dialogInterface.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        alertDialogBuilder.show();

                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Only image comments (type 2) open their content in PhotoActivity, with a shared element
     * transition from the tapped view on Lollipop and later.
     */
    @Override
    public void onContentClick(View view, int position, Comment item) {
        if (item.type == 2) {
            Intent intent = new Intent(PostActivity.this, PhotoActivity.class);
            intent.putExtra("link", item.content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(this, view, ViewCompat.getTransitionName(view));
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the replies screen for this comment, passing 0 as the last argument.
     */
    @Override
    public void onReplyClick(View view, int position, Comment item) {
        Replies.startActivity(PostActivity.this, String.valueOf(item.post_id),
                item.id + "", "0");
    }

    /**
     * Makes the same call as onReplyClick.
     */
    @Override
    public void onViewRepliesClick(View view, int position, Comment item) {
        Replies.startActivity(PostActivity.this, String.valueOf(item.post_id),
                item.id + "", "0");
    }

    @Override
    public void onReactClick(View view, int position, Comment item) {
        // Sends item.viewer_react as the last URL segment, tagged comment_like.
        networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/comment/%s/like/%s", item.post_id, item.id, item.viewer_react), null, sessionManager.getAuthorization(true), Priority.HIGH, "comment_like");
    }

    /**
     * Opens the list of reactions for this comment.
     */
    @Override
    public void onViewReacts(View view, int position, Comment item) {
        PostDetails.startActivity(PostActivity.this, String.valueOf(item.post_id),
                String.valueOf(item.id), "comment_reacts");
    }

    /**
     * Packs the id and counters of postObject into the result with RESULT_FIRST_USER. It is called
     * after each like toggle, confirmed comment and loadPost pass, and the last call before the
     * activity closes is the one the caller receives.
     */
    public void updateActivityResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("postId", postObject.id);
        returnIntent.putExtra("reacts", postObject.react_count);
        returnIntent.putExtra("comments", postObject.comments_count);
        returnIntent.putExtra("shares", postObject.repost_count);
        returnIntent.putExtra("viewer_react", postObject.viewer_react);
        PostActivity.this.setResult(RESULT_FIRST_USER, returnIntent);
        Log.e("PostActivity", "result added");

    }

}
