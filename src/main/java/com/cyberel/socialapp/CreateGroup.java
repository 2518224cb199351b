/*
 * Collects a group name, a description, an optional icon and a set of participants, then asks the
 * server to create a messaging group. Participants come back from the picker screen through
 * onActivityResult and are added to the adapter's list. The icon is chosen through the image
 * picker, shrunk by Resizer, and kept in groupIconFile. The create button sends either a plain
 * form or an upload, depending on whether that file is set. On success, the group and three
 * starter messages are saved locally, and the chat for the new group is opened in place of this
 * screen.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyberel.socialapp.adapter.FriendsAdapter;
import com.cyberel.socialapp.dataset.Group;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.Constants;
import com.cyberel.socialapp.utils.Glide4Engine;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;
import com.cyberel.socialapp.utils.SessionManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class CreateGroup extends AppCompatActivity implements FriendsAdapter.onItemListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    Toolbar toolbar;
    RecyclerView recyclerView;
    FriendsAdapter friendsAdapter;
    FloatingActionButton proceed;
    NetworkManager networkManager;
    SessionManager sessionManager;
    EditText txtGroupName, txtGroupDescription;
    CircleImageView groupIcon;
    ProgressDialog progressDialog;
    Uri mSelected;
    String path;
    File groupIconFile;
    /**
     * This has the same value, 1, as the request code used for the participant picker.
     */
    static int UPLOAD_IMAGE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both pickers use request code 1, so the result code decides the branch.
        // RESULT_FIRST_USER routes to the participant list, and any other result that carries data
        // is treated as an image pick.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            friendsAdapter.getUserArrayList().addAll(data.getParcelableArrayListExtra("participants"));
            friendsAdapter.notifyDataSetChanged();
        } else if (requestCode == UPLOAD_IMAGE && data != null) {
            // Only the first pick is used, since the picker is limited to a single image.
            mSelected = Matisse.obtainResult(data).get(0);
            path = Matisse.obtainPathResult(data).get(0);
            try {
                // The chosen image is rescaled to a target length of 200, written as WEBP at
                // quality 100, and then previewed in the icon view.
                groupIconFile = new Resizer(this)
                        .setTargetLength(200)
                        .setQuality(100)
                        .setOutputFormat(Bitmap.CompressFormat.WEBP)
                        .setSourceImage(new File(path))
                        .getResizedFile();
                GlideApp.with(this).asBitmap().fitCenter().load(groupIconFile).into(groupIcon);
            } catch (IOException e) {
                // When the image cannot be read or resized, a toast is shown and the whole screen
                // is closed, not just the pick.
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                finish();
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAddParticipants(View view) {
        // Request code 1 here pairs with the RESULT_FIRST_USER check in onActivityResult.
        startActivityForResult(new Intent(CreateGroup.this, SelectParticipants.class), 1);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String requestTag) {
        if (requestTag.equals("create_group")) {
            // The progress dialog is dismissed for both success and error, before the JSON is
            // parsed.
            progressDialog.dismiss();
            if (isError) {
                Toast.makeText(this, "Unable to create a group right now.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObject = response.getJSONObject("result");
                    Group group = new Group(jsonObject.getLong("id"), jsonObject.getString("group_name"), jsonObject.getString("group_description"), jsonObject.getString("group_picture"), jsonObject.getString("group_creation"), jsonObject.getLong("last_update"), 1, 1);
                    group.hasExtra = true;
                    AppHelper.getInstance().getDBHandler().addGroup(group);
                    // Three local messages are seeded for the new group: first the creation
                    // notice, marked as a broadcast, then two text messages.
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, group.group_id, getString(R.string.group_created), true, Constants.TYPE.BROADCAST, false));
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, group.group_id, getString(R.string.greetings), true, Constants.TYPE.TEXT_MESSAGE, false));
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, group.group_id, getString(R.string.second_message), true, Constants.TYPE.TEXT_MESSAGE, false));
                    // The new group's chat is opened and this screen is closed, so pressing back
                    // from the chat does not return to the creation form.
                    Intent intent = new Intent(CreateGroup.this, ChatActivity.class);
                    intent.putExtra("id", group.group_id);
                    intent.putExtra("name", group.getGroup_name());
                    intent.putExtra("icon", group.group_picture);
                    intent.putExtra("isGroup", true);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String requestTag) {
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        proceed = findViewById(R.id.btnCreate);
        friendsAdapter = new FriendsAdapter(this, this, new ArrayList<>());
        friendsAdapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(friendsAdapter);
        // The list starts with one entry built from User(1). The create handler leaves out entries
        // whose itemType is 1 when it gathers participant ids.
        friendsAdapter.getUserArrayList().add(new User(1));
        friendsAdapter.notifyDataSetChanged();
        txtGroupName = findViewById(R.id.txtGroupName);
        txtGroupDescription = findViewById(R.id.txtGroupDescription);
        groupIcon = findViewById(R.id.groupIcon);
        progressDialog = new ProgressDialog(CreateGroup.this, R.style.DialogLight);
        // The dialog is not cancelable, so it stays up until onResponseReceived dismisses it.
        progressDialog.setCancelable(false);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed before its length is checked. For example, "  abc  " trims
                // to 3 characters and is rejected, but the untrimmed text is what gets sent.
                if (txtGroupName.getText().toString().trim().length() < 5) {
                    Toast.makeText(CreateGroup.this, "Group name should be 5 characters long", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The item count includes the seeded entry, so a count above 2 is required before
                // anything is sent. Otherwise the dialog asking for more participants is shown.
                if (friendsAdapter.getItemCount() > 2) {
                    progressDialog.setMessage("Creating group...");
                    progressDialog.show();
                    List<String> ids = new ArrayList<>();
                    for (User user : friendsAdapter.getUserArrayList()) {
                        if (user.itemType != 1)
                            ids.add(user.id);
                    }
                    // The ids are joined by stripping brackets and spaces from the list's string
                    // form. For example, [12, 34] becomes "12,34".
                    String participants = ids.toString().replace("[", "").replace("]", "").replace(" ", "");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("group_name", txtGroupName.getText().toString());
                    map.put("group_description", txtGroupDescription.getText().toString());
                    map.put("participants", participants);
                    if (groupIconFile == null) {
                        // No icon picked: a plain form, as an upload needs a file.
                        networkManager.post("https://api.example/socialapp/api/v2/main.php/group/create", map, sessionManager.getAuthorization(true), Priority.HIGH, "create_group");
                        return;
                    }
                    // Both branches use the "create_group" tag, so either response is handled the
                    // same way.
                    networkManager.upload("https://api.example/socialapp/api/v2/main.php/group/create", groupIconFile, map, sessionManager.getAuthorization(true), Priority.HIGH, "create_group", new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                            // The dialog shows the percentage sent. For example, 512 of 2048 bytes
                            // gives 0.25 * 100, which displays as 25%.
                            progressDialog.setMessage("Creating group.. " + (int) ((float) bytesUploaded / totalBytes * 100) + "%");
                        }
                    });
                } else {
                    new AlertDialog.Builder(CreateGroup.this, R.style.DialogLight).setTitle("You need at least 2 participants").setMessage("You should at least have 2 or more participants to create a messaging group").setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        groupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(CreateGroup.this, R.style.DialogLight);
                ArrayList<String> strings = new ArrayList<>();
                // "Remove group photo" is offered only when an icon file exists; "Update photo" is
                // always offered.
                if (groupIconFile != null) {
                    strings.add("Remove group photo");
                }
                strings.add("Update photo");
                builder.setItems(strings.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the first item is "Remove group photo" only while a photo is set
                        if (groupIconFile != null && which == 0) {
                            groupIconFile = null;
                            // Clearing the file means the group is created without an icon,
                            // and the default image is shown again.
                            GlideApp.with(CreateGroup.this).load(R.drawable.group_bg).into(groupIcon);
                        } else if (ContextCompat.checkSelfPermission(CreateGroup.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            Matisse.from(CreateGroup.this)
                                    .choose(MimeType.ofImage())
                                    .showSingleMediaType(true)
                                    .countable(true)
                                    .maxSelectable(1)
                                    .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new Glide4Engine())
                                    .forResult(UPLOAD_IMAGE);
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(CreateGroup.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // explain why the permission is needed and point to the app settings
                            new android.app.AlertDialog.Builder(CreateGroup.this, R.style.DialogLight).setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.").setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            // Permission is requested with code 1, and the gallery is not opened
                            // in this click.
                            ActivityCompat.requestPermissions(CreateGroup.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position, User user) {
    }
}
