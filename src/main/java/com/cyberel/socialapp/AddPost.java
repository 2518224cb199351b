/*
 * Lets the signed-in user compose a new post or edit an existing one, then either queues the new
 * post for background upload or sends the edit to the server. Content arrives from intent extras
 * or from the Matisse picker and is recorded in the shared fields uri, path and contentType.
 * loadContent turns that state into a preview in onStart and after each pick. Two floating menus
 * choose the media kind and the audience, and a shared backdrop closes whichever menu is open.
 * Edits go through NetworkManager under the tag "edit_post", and onResponseReceived hands the
 * updated caption and tags back to the caller.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.terminator.ChipTerminatorHandler;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.services.PostUploadTask;
import com.cyberel.socialapp.utils.Glide4Engine;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.ViewAnimation;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Implements both NetworkManager listener interfaces, so the outcome of an edit request comes back
 * to this activity through onAuthError or onResponseReceived.
 */
public class AddPost extends AppCompatActivity implements NetworkManager.onAuthorizationListener,
        NetworkManager.onAPIResponseListener {

    CircleImageView profileIcon;
    TextView txtName;
    TextView txtAudience;
    EditText txtCaption;
    NachoTextView tagView;

    ImageView btnBack;
    ImageView btnUpload;
    ImageView btnCancel;
    ImageView btnLocation;
    ImageView btnPlay;
    View playOverlay;

    ImageView contentImage;

    NetworkManager networkManager;
    SessionManager sessionManager;

    private View back_drop;
    FloatingActionButton fab_add, fab_audience;
    FloatingActionButton fab_photo, fab_video, fab_gif;
    FloatingActionButton fab_public, fab_friends, fab_followers;

    private View lyt_photo;
    private View lyt_gif;
    private View lyt_video;
    private View lyt_followers;
    private View lyt_friends;
    private View lyt_public;

    /**
     * True while the media menu (rotatePost) or the audience menu (rotateAudience) is open. Each
     * is set only from the value ViewAnimation.rotateFab returns, and the click handlers read them
     * to close one menu before opening the other.
     */
    private boolean rotatePost = false, rotateAudience = false;

    /**
     * Content kind that drives both the preview and the upload: 1 is text only, 2 an image, 3 a
     * GIF and 4 a video. Cancel and an oversized video both reset it to 1.
     */
    int contentType = 1;
    /**
     * Audience sent with a new post: 1 is followers, 2 is friends, and any other value is shown as
     * public. changeAudience is the only method that writes it, and onCreate ends by setting 3.
     */
    int audience = 0;

    /**
     * Picked content as a content URI string and a file path. Both start from the launching
     * intent's extras, can be null when no extras were passed, and are replaced by the first
     * Matisse result on each pick.
     */
    String uri, path;
    /**
     * File that loadContent previews: a resized WEBP copy for images, the original file for GIFs
     * and videos, or null after cancel or a refused video.
     */
    File resizedImage;
    /**
     * When true, the screen edits an existing post. Only the caption and tags can change, and
     * upload sends an edit request instead of queueing a new post.
     */
    boolean isEdit = false;
    /**
     * Place chosen in SearchPlaces. Null means no check-in, and the place is attached to a new
     * post only when it is non-null.
     */
    Place checkIn;
    /**
     * Dialog shown while an edit request runs; every response and auth-error path dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Handles the reply to the edit request. A null response is treated as a failed request;
     * otherwise only the "edit_post" tag is acted on. On success the caller receives
     * RESULT_FIRST_USER with post_id, caption and tags read from the reply's "post" object, so it
     * can update its own copy. A hasError reply keeps the screen open so the user can try again.
     */
    @Override
    public void onResponseReceived(JSONObject response, boolean hasError, String tag) {
        if (response != null) {
            // Dismissed before the tag check so the dialog closes even when the reply carries an
            // unexpected tag.
            progressDialog.dismiss();
            if (tag.equals("edit_post")) {
                try {
                    if (hasError) {
                        Toast.makeText(this, "Unable to edit your post. Please try again", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "You post has been updated", Toast.LENGTH_SHORT).show();
                        // If "post" or one of its keys is missing, the JSON getters throw and the
                        // catch only logs. The activity then stays open with the dialog already
                        // closed.
                        JSONObject editedPost = response.getJSONObject("post");
                        Intent intent = new Intent();
                        intent.putExtra("post_id", editedPost.getInt("post_id"));
                        intent.putExtra("caption", editedPost.getString("caption"));
                        intent.putExtra("tags", editedPost.getString("tags"));
                        setResult(RESULT_FIRST_USER, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the request fails at the authorization or transport level. Code 403 means the
     * server refused this client, so the user is told to update the app. Any other code is
     * reported as the server not responding.
     */
    @Override
    public void onAuthError(JSONObject response, ANError anError, String tag) {
        progressDialog.dismiss();
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes results from the three Matisse pickers and from SearchPlaces. For a picker, only the
     * first selected item is read, which matches maxSelectable(1), and the request code alone sets
     * contentType (image 2, GIF 3, video 4) before loadContent redraws the preview. A picker
     * result is accepted whenever data is non-null, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("Home", "code: " + requestCode + ", result: " + resultCode);

        if (requestCode == Home.UPLOAD_IMAGE && data != null) {
            uri = String.valueOf(Matisse.obtainResult(data).get(0));
            path = Matisse.obtainPathResult(data).get(0);
            contentType = 2;

            loadContent();
        } else if (requestCode == Home.UPLOAD_GIF && data != null) {
            uri = String.valueOf(Matisse.obtainResult(data).get(0));
            path = Matisse.obtainPathResult(data).get(0);
            contentType = 3;

            loadContent();
        } else if (requestCode == Home.UPLOAD_VIDEO && data != null) {
            uri = String.valueOf(Matisse.obtainResult(data).get(0));
            path = Matisse.obtainPathResult(data).get(0);
            contentType = 4;

            loadContent();
        }
        else if (requestCode == 574 && resultCode == Activity.RESULT_OK){
            if (data.hasExtra("place")){
                checkIn = data.getParcelableExtra("place");
                TextView txtAddress = findViewById(R.id.txtAddress);
                txtAddress.setText(checkIn.getName());
                findViewById(R.id.locationView).setVisibility(View.VISIBLE);
                // Swapping the icon shows that a check-in is set, and the now-visible row makes
                // the next tap on the location button clear it instead of searching.
                btnLocation.setImageResource(R.drawable.location_off);
            }
        }
    }

    /**
     * Reads the launch extras first, because the edit branch depends on them. It then binds the
     * views, configures the tag field and the two hidden menus, and wires every click handler.
     * Drawing the preview is left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);

        uri = getIntent().getStringExtra("uri");
        path = getIntent().getStringExtra("path");
        contentType = getIntent().getIntExtra("contentType", 1);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        sessionManager = new SessionManager(this);
        // The activity is passed three times: as the context and as each of the two listener
        // interfaces it implements.
        networkManager = new NetworkManager(this, this, this);

        profileIcon = findViewById(R.id.profileIcon);
        txtName = findViewById(R.id.txtName);
        txtAudience = findViewById(R.id.txtAudience);
        txtCaption = findViewById(R.id.txtCaption);
        tagView = findViewById(R.id.tagView);

        btnBack = findViewById(R.id.btnBack);
        btnUpload = findViewById(R.id.btnUpload);
        btnCancel = findViewById(R.id.btnCancel);
        btnLocation = findViewById(R.id.btnLocation);
        // The check-in row starts hidden. The location button later reads this visibility to
        // decide between clearing the place and searching for one.
        findViewById(R.id.locationView).setVisibility(View.GONE);
        btnPlay = findViewById(R.id.btnPlay);
        playOverlay = findViewById(R.id.playOverlay);

        back_drop = findViewById(R.id.back_drop);
        lyt_gif = findViewById(R.id.lyt_gif);
        lyt_video = findViewById(R.id.lyt_video);
        lyt_photo = findViewById(R.id.lyt_photo);
        lyt_public = findViewById(R.id.lyt_public);
        lyt_friends = findViewById(R.id.lyt_friends);
        lyt_followers = findViewById(R.id.lyt_followers);

        fab_add = findViewById(R.id.fab_add);
        fab_photo = findViewById(R.id.fab_photo);
        fab_video = findViewById(R.id.fab_video);
        fab_gif = findViewById(R.id.fab_gif);
        fab_audience = findViewById(R.id.fab_audience);
        fab_followers = findViewById(R.id.fab_followers);
        fab_friends = findViewById(R.id.fab_friends);
        fab_public = findViewById(R.id.fab_public);

        contentImage = findViewById(R.id.contentImage);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while an edit request is pending; only the
        // response callbacks close it.
        progressDialog.setCancelable(false);

        tagView.addChipTerminator('\n', ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL);
        // Brackets and spaces are refused in chip text because the tag string is later built by
        // rewriting the list's "[a, b]" form, where those characters act as delimiters.
        tagView.setIllegalCharacters('[', ']', '$', '(', ')', '*', '^', '/', '!', '~', '`', '@', '=', '-', ' ');

        // initShowOut puts each menu row into its hidden starting state, so the first showIn
        // animates it into view. The backdrop likewise starts hidden.
        ViewAnimation.initShowOut(lyt_gif);
        ViewAnimation.initShowOut(lyt_video);
        ViewAnimation.initShowOut(lyt_photo);
        ViewAnimation.initShowOut(lyt_public);
        ViewAnimation.initShowOut(lyt_followers);
        ViewAnimation.initShowOut(lyt_friends);
        back_drop.setVisibility(View.GONE);

        // Hiding the location button and both menu buttons means an edited post keeps its content,
        // check-in and audience. Only the caption and tags stay editable.
        if (isEdit) {
            btnLocation.setVisibility(View.GONE);
            fab_add.setVisibility(View.GONE);
            fab_audience.setVisibility(View.GONE);

            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText("Edit this post");
            txtCaption.setText(getIntent().getStringExtra("caption"));
            // Stored tags look like "#a #b". Trimming, dropping '#' and splitting on spaces gives
            // ["a", "b"].
            String[] tagStrings = getIntent().getStringExtra("tags").trim().replace("#", "").split(" ");
            // An empty tag string would split into a single empty element, so it is checked before
            // any chips are set.
            if (!getIntent().getStringExtra("tags").trim().equals("")) {
                List<String> strings = new ArrayList<>(Arrays.asList(tagStrings));
                if (strings.size() > 0) {
                    tagView.setText(strings);
                }
            }
            // Falls back to 3 (public) when the launching intent has no audience extra.
            changeAudience(getIntent().getIntExtra("audience", 3));
        }

        // The same gender test picks the drawable for the fallback, placeholder and error images:
        // 2 gives the girl icon and any other value gives the boy icon.
        GlideApp.with(this).load(sessionManager.getUserSession().profilePicture).fitCenter()
                .fallback(sessionManager.getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                .placeholder(sessionManager.getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                .error(sessionManager.getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                .into(profileIcon);
        txtName.setText(sessionManager.getUserSession().name);

        playOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // only videos open in the player
                if (contentType == 4) {
                    Intent intent = new Intent(AddPost.this, VideoActivity.class);
                    intent.putExtra("path", path);
                    startActivity(intent);
                }
            }
        });

        // Closing the audience menu first keeps at most one menu open. Both menus share the
        // backdrop, and closing either one hides it.
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rotateAudience){
                    toggleAudienceFabMode(fab_audience);
                }
                toggleAddFabMode(view);
            }
        });

        fab_audience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rotatePost){
                    toggleAddFabMode(fab_add);
                }
                toggleAudienceFabMode(view);
            }
        });

        // Tapping the backdrop closes whichever menu is currently open.
        back_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rotatePost) {
                    toggleAddFabMode(fab_add);
                }
                if (rotateAudience) {
                    toggleAudienceFabMode(fab_audience);
                }
            }
        });

        // The check-in row's visibility doubles as the toggle state. When the row is visible a
        // place is set, so the tap removes it and nulls checkIn; when it is hidden, the tap opens
        // the place search.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.locationView).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.locationView).setVisibility(View.GONE);
                    btnLocation.setImageResource(R.drawable.location);
                    checkIn = null;
                } else {
                    startActivityForResult(new Intent(AddPost.this, SearchPlaces.class), 574);
                }
            }
        });

        // Each audience button only updates the field and its label. The menu stays open until the
        // backdrop or a menu button is tapped.
        fab_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAudience(3);
            }
        });

        fab_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAudience(2);
            }
        });

        fab_followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAudience(1);
            }
        });

        // Each media button follows the same pattern. With read-storage access it opens Matisse,
        // limited to one item of a single MIME family, under the matching Home request code. When
        // a rationale is due it offers a shortcut to this app's settings page; otherwise it asks
        // for the permission with request code 1. This button filters to GIFs.
        fab_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Matisse.from(AddPost.this)
                            .choose(MimeType.of(MimeType.GIF))
                            .showSingleMediaType(true)
                            .countable(true)
                            .maxSelectable(1)
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new Glide4Engine())
                            .forResult(Home.UPLOAD_GIF);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(AddPost.this, R.style.DialogLight)
                                .setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                                .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A package URI built from this app's package name makes
                                        // the settings screen open on this app's own details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(AddPost.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        });

        // Same flow as the GIF button, limited to still images and the UPLOAD_IMAGE request code.
        fab_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Matisse.from(AddPost.this)
                            .choose(MimeType.ofImage())
                            .showSingleMediaType(true)
                            .countable(true)
                            .maxSelectable(1)
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new Glide4Engine())
                            .forResult(Home.UPLOAD_IMAGE);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(AddPost.this, R.style.DialogLight)
                                .setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                                .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(AddPost.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        });

        // Same flow again for videos, using UPLOAD_VIDEO; only the wording of the rationale
        // message differs.
        fab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Matisse.from(AddPost.this)
                            .choose(MimeType.ofVideo())
                            .countable(true)
                            .maxSelectable(1)
                            .showSingleMediaType(true)
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new Glide4Engine())
                            .forResult(Home.UPLOAD_VIDEO);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPost.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(AddPost.this, R.style.DialogLight)
                                .setMessage("The app needs storage permission to access videos on your phone. Go to settings to assign those permissions.")
                                .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(AddPost.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
            }
        });

        // Turns the post back into text only without touching the caption, tags, audience or
        // check-in. Setting contentType to 1 is what makes the next upload skip the media path.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resizedImage = null;
                path = "";
                uri = "";
                contentType = 1;
                contentImage.setVisibility(View.GONE);
                playOverlay.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A new post is validated, built into a Post and handed to the app's post queue. The
        // activity then closes at once while the upload continues in the background. An edit is
        // sent directly, and the screen waits for the reply.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isEdit) {
                    // Only a text-only post needs a caption; an image, GIF or video post may be
                    // sent with an empty one.
                    if (txtCaption.getText().toString().trim().isEmpty() && contentType == 1) {
                        Toast.makeText(AddPost.this, "Your caption cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        Post post = new Post();
                        post.caption = txtCaption.getText().toString();
                        post.audience = audience;
                        post.type = contentType;
                        // The check-in's name and coordinates are attached only while a place is
                        // still selected.
                        if (checkIn!=null){
                            post.hasCheckIn = true;
                            post.locationCheckin = checkIn.getName();
                            post.checkinLatLng = checkIn.getLatLng();
                        }
                        // Rewrites the chip list's string form into a hashtag string. For chips a
                        // and b, "[a, b]" first drops any '#', then '[' becomes '#' giving "#a,
                        // b]", ']' is removed, and spaces are removed giving "#a,b". Each comma
                        // then becomes " #", ending as "#a #b". With no chips the result is an
                        // empty string.
                        post.tags = tagView.getAllChips().size() > 0 ? tagView.getAllChips().toString()
                                .replace("#", "")
                                .replace("[", "#")
                                .replace("]", "")
                                .replace(" ", "")
                                .replace(",", " #")
                                .trim() : "";

                        // The text-only task gets an empty path, while the media branch passes the
                        // picked file path. A contentType outside 1 to 4 queues nothing, and the
                        // screen stays open.
                        if (contentType == 1) {
                            // upload text only

                            // upload to the background thread
                            AppHelper.getInstance().getPostQueue().addQueue(new PostUploadTask("", post, AddPost.this));
                            finish();
                        } else if (contentType == 2 || contentType == 3 || contentType == 4) {
                            // upload image, gif or video

                            // upload to the background thread
                            AppHelper.getInstance().getPostQueue().addQueue(new PostUploadTask(path, post, AddPost.this));
                            finish();
                        }
                    }
                }
                else {
                    // The edit sends the form key "captions" and the same hashtag string as a new
                    // post. It is addressed by the post_id extra and tagged "edit_post" so that
                    // onResponseReceived can recognise the reply.
                    progressDialog.setMessage("Updating your post...");
                    progressDialog.show();
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("captions", txtCaption.getText().toString());
                    hashMap.put("tags", tagView.getAllChips().size() > 0 ? tagView.getAllChips().toString()
                            .replace("#", "")
                            .replace("[", "#")
                            .replace("]", "")
                            .replace(" ", "")
                            .replace(",", " #")
                            .trim() : "");
                    networkManager.post(String.format("https://api.socialapp.example/socialapp/api/v2/main.php/post/%s/edit", getIntent().getStringExtra("post_id")),
                            hashMap, sessionManager.getAuthorization(true), Priority.HIGH, "edit_post");
                }
            }
        });

        // Sets the field and label to public (3). Because this runs last, it also replaces any
        // audience set by the edit branch above.
        changeAudience(3);
    }

    /**
     * Stores the chosen audience and shows its label. Values 1 and 2 get the followers and friends
     * labels, and every other value, including 0, is labelled public.
     */
    private void changeAudience(int audienceIndex){
        audience = audienceIndex;
        if (audienceIndex == 1){
            txtAudience.setText(getString(R.string.followers_audience));
        }
        else if (audienceIndex == 2){
            txtAudience.setText(getString(R.string.friends_audience));
        }
        else {
            txtAudience.setText(getString(R.string.public_audience));
        }
    }

    /**
     * Drawing the preview here means content passed in the launch intent shows as soon as the
     * screen appears. The preview is also rebuilt each time the activity returns to the
     * foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadContent();
    }

    /**
     * Builds the preview for the current contentType and updates resizedImage; type 1 draws
     * nothing. If the content cannot be read or decoded, the activity closes with a toast instead
     * of showing a half-filled screen.
     */
    private void loadContent() {
        if (contentType == 2) {
            btnCancel.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.VISIBLE);

            try {
                // Images are re-encoded as WEBP at a 460-pixel target length and quality 100
                // before the preview, so a large photo is not decoded at full size. The resized
                // file is only previewed; the upload task receives path.
                resizedImage = new Resizer(this)
                        .setTargetLength(460)
                        .setQuality(100)
                        .setOutputFormat(Bitmap.CompressFormat.WEBP)
                        .setSourceImage(new File(path))
                        .getResizedFile();

                GlideApp.with(this)
                        .asBitmap()
                        .fitCenter()
                        .load(resizedImage)
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(contentImage);
            } catch (IOException e) {
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            }
        } else if (contentType == 3) {
            btnCancel.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.VISIBLE);

            try {
                // GIFs are shown from the original file without resizing, which keeps the
                // animation.
                resizedImage = new File(path);
                GlideApp.with(this)
                        .asGif()
                        .fitCenter()
                        .load(resizedImage)
                        .into(contentImage);
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            }
        } else if (contentType == 4) {
            try {
                resizedImage = new File(path);

                // size in whole megabytes, videos up to 15 MB are accepted
                long fileSize = resizedImage.length() / (1024 * 1024);
                // The integer division truncates. A 16,700,000-byte video gives 15 and passes,
                // while a 16,777,216-byte video gives 16 and is refused.
                if (fileSize <= 15) {
                    btnCancel.setVisibility(View.VISIBLE);
                    contentImage.setVisibility(View.VISIBLE);

                    // Glide loads a frame from the video path as a still bitmap. The play overlay
                    // appears only once that frame is ready, so a failed thumbnail leaves no
                    // overlay to tap.
                    GlideApp.with(this)
                            .asBitmap()
                            .fitCenter()
                            .load(path)
                            .transition(BitmapTransitionOptions.withCrossFade())
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling; no error drawable is set on this request.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    playOverlay.setVisibility(View.VISIBLE);
                                    // Returning false lets Glide still place the bitmap into
                                    // contentImage after the overlay is shown.
                                    return false;
                                }
                            })
                            .into(contentImage);
                } else {
                    // Oversized video: resizedImage is cleared, no preview is shown and the post
                    // goes back to text only, so the video is not uploaded.
                    Toast.makeText(this, getString(R.string.maximum_video_size, 15), Toast.LENGTH_SHORT).show();
                    resizedImage = null;
                    path = "";
                    contentType = 1;
                }
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported video or very exceeding size", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Flips the media menu. rotateFab animates the button and returns the new open state, which
     * decides whether the photo, video and GIF rows slide in with the backdrop shown or slide out
     * with it hidden.
     */
    private void toggleAddFabMode(View view) {
        rotatePost = ViewAnimation.rotateFab(view, !rotatePost);
        if (rotatePost) {
            ViewAnimation.showIn(lyt_gif);
            ViewAnimation.showIn(lyt_video);
            ViewAnimation.showIn(lyt_photo);
            back_drop.setVisibility(View.VISIBLE);
        } else {
            ViewAnimation.showOut(lyt_gif);
            ViewAnimation.showOut(lyt_video);
            ViewAnimation.showOut(lyt_photo);
            back_drop.setVisibility(View.GONE);
        }
    }

    /**
     * Works like toggleAddFabMode for the audience menu. Callers close the other menu first
     * because both menus share back_drop.
     */
    private void toggleAudienceFabMode(View view) {
        rotateAudience = ViewAnimation.rotateFab(view, !rotateAudience);
        if (rotateAudience) {
            ViewAnimation.showIn(lyt_public);
            ViewAnimation.showIn(lyt_followers);
            ViewAnimation.showIn(lyt_friends);
            back_drop.setVisibility(View.VISIBLE);
        } else {
            ViewAnimation.showOut(lyt_public);
            ViewAnimation.showOut(lyt_followers);
            ViewAnimation.showOut(lyt_friends);
            back_drop.setVisibility(View.GONE);
        }
    }
}
