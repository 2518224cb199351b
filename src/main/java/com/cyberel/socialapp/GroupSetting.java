/*
 * Shows and edits the settings of one group chat, which is loaded from the local database using
 * the "id" intent extra. The settings are name, description, photo, mute state, leaving or
 * deleting the group, and its members. Admin-only actions are gated by groupObj.isAdmin == 1
 * inside each handler. Each server change is posted through networkManager with a request-type
 * tag, and onResponseReceived switches on that tag to update groupObj, save it locally, add a
 * broadcast message and refresh the view. The photo and participant pickers return through
 * onActivityResult, which starts the upload or add request, and the shared progressDialog is shown
 * before most requests and dismissed at the start of either callback.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.UploadProgressListener;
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

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class GroupSetting extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {

    /**
     * Built in onCreate with this activity as both listeners, so every server reply for this
     * screen arrives at onResponseReceived or onAuthError.
     */
    NetworkManager networkManager;
    SessionManager sessionManager;
    /**
     * One dialog serves every request. Each caller sets its own message before show(), and both
     * network callbacks dismiss it when it is showing.
     */
    ProgressDialog progressDialog;

    CircleImageView icon;
    TextView txtGroupName, txtGroupDescription;
    View btnGroupName, btnGroupDescription, btnDeleteGroup, btnLeaveGroup, viewMuteGroup, viewMembers;
    SwitchCompat btnMuteGroup;
    /**
     * Local key read from the "id" extra. It is used only to load groupObj and to seed
     * SelectParticipants, while the server requests send groupObj.group_id instead.
     */
    long id;
    /**
     * Loaded once in onCreate and then mutated in place when the server confirms a change, so
     * later dialogs and the members screen see the updated values.
     */
    Group groupObj;

    /**
     * Set from the picker result in onActivityResult. path is the file that gets resized, and
     * resizedImage is the WEBP file that gets uploaded.
     */
    Uri mSelected;
    String path;
    File resizedImage;

    /**
     * Inflates the menu whose add_participants item is shown or hidden in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_setting, menu);
        return true;
    }

    /**
     * Only admins see the add-participants entry. A member who is not an admin never reaches
     * SelectParticipants from this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.add_participants).setVisible(groupObj.isAdmin == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The request code 325 used here is the one onActivityResult matches to read the chosen
        // participants.
        if (item.getItemId() == R.id.add_participants){
            Intent i = new Intent(GroupSetting.this, SelectParticipants.class);
            i.putExtra("group_id", id);
            startActivityForResult(i, 325);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        // A missing extra yields 0, which is then passed to getGroup as is.
        id = getIntent().getLongExtra("id", 0);
        groupObj = AppHelper.getInstance().getDBHandler().getGroup(id);

        // The dialog cannot be dismissed by the user, so it stays up until a response or
        // auth-error callback closes it.
        progressDialog = new ProgressDialog(this, R.style.DialogLight);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        //find view
        icon = findViewById(R.id.icon);
        txtGroupName = findViewById(R.id.txtName);
        txtGroupDescription = findViewById(R.id.txtDescription);
        viewMuteGroup = findViewById(R.id.muteGroupView);
        viewMembers = findViewById(R.id.viewMembers);
        btnGroupName = findViewById(R.id.btnGroupName);
        btnGroupDescription = findViewById(R.id.btnGroupDescription);
        btnDeleteGroup = findViewById(R.id.btnDeleteGroup);
        btnLeaveGroup = findViewById(R.id.btnLeaveGroup);
        btnMuteGroup = findViewById(R.id.btnMuteGroup);

        //update view
        btnMuteGroup.setChecked(groupObj.isMuted == 1);
        // An empty group_picture leaves the layout's default image in place rather than asking
        // Glide to load an empty address.
        if (!groupObj.group_picture.isEmpty()) {
            GlideApp.with(this).load(groupObj.group_picture).into(icon);
        }

        // Only the delete button is hidden for non-admins. Leave stays visible to every member,
        // and the delete handler also re-checks isAdmin.
        if (groupObj.isAdmin != 1){
            btnDeleteGroup.setVisibility(View.GONE);
        }

        txtGroupName.setText(groupObj.getGroup_name());
        txtGroupDescription.setText(groupObj.getGroup_description());

        // Tapping anywhere on the mute row flips the switch, which fires the checked-change
        // listener below and so writes to the database.
        viewMuteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMuteGroup.setChecked(!btnMuteGroup.isChecked());
            }
        });
        // The listener is attached after the switch is set from groupObj.isMuted. Showing the
        // stored mute state therefore never writes it back to the database. Every later change
        // writes through, including a tap on the mute row above.
        btnMuteGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked calls muteConversation and unchecked calls unmuteConversation, both
                // keyed by the server group_id.
                if (isChecked) {
                    AppHelper.getInstance().getDBHandler().muteConversation(groupObj.group_id, true);
                } else {
                    AppHelper.getInstance().getDBHandler().unmuteConversation(groupObj.group_id, true);
                }
            }
        });

        // Opens a photo menu for admins only, and a tap by anyone else returns without showing a
        // dialog.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupObj.isAdmin != 1){
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);

                // The menu length depends on whether a photo exists. With a photo, index 0 is
                // Remove and index 1 is Update; without one, index 0 is the only entry and it is
                // Update.
                ArrayList<String> options = new ArrayList<>();
                if (!groupObj.group_picture.isEmpty()){
                    options.add("Remove group photo");
                }
                options.add("Update group photo");

                builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0){
                            if (!groupObj.group_picture.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);
                                builder.setTitle("Remove your group photo?")
                                        .setMessage("You sure want to remove your group photo?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The remove request is sent before the screen is
                                                // reset, and the reset does not wait for the reply.
                                                // The remove_photo branch of onResponseReceived
                                                // later overwrites groupObj with whatever the server
                                                // returns.
                                                HashMap<String, String> map = new HashMap<>();
                                                map.put("group_id", groupObj.group_id + "");
                                                networkManager.post("https://server.example/api/v2/main.php/group/remove_photo", map, sessionManager.getAuthorization(true), Priority.HIGH, "remove_photo");
                                                try {
                                                    // Writes an empty groupPhoto into the session data
                                                    // so the session no longer holds a photo.
                                                    JSONObject data = new JSONObject();
                                                    data.put("groupPhoto", "");
                                                    sessionManager.updateSession(data);
                                                    // Shows the bundled group_bg drawable right away,
                                                    // before the server has answered.
                                                    GlideApp.with(GroupSetting.this).load(R.drawable.group_bg).fitCenter().into(icon);
                                                    Toast.makeText(GroupSetting.this, "Group photo removed", Toast.LENGTH_SHORT).show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                            else{
                                // With read access granted, opens a single-image picker whose
                                // result comes back to onActivityResult under
                                // CreateGroup.UPLOAD_IMAGE.
                                if (ContextCompat.checkSelfPermission(GroupSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Matisse.from(GroupSetting.this)
                                            .choose(MimeType.ofImage())
                                            .showSingleMediaType(true)
                                            .countable(true)
                                            .maxSelectable(1)
                                            .gridExpectedSize(
                                                    getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                            .thumbnailScale(0.85f)
                                            .imageEngine(new Glide4Engine())
                                            .forResult(CreateGroup.UPLOAD_IMAGE);
                                } else {
                                    // When the system says a rationale should be shown, the user
                                    // is sent to this app's details page in system settings
                                    // instead of being asked again.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(GroupSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                                        new android.app.AlertDialog.Builder(GroupSetting.this, R.style.DialogLight)
                                                .setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                                                .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        // Builds a package: URI from this app's package
                                                        // name, which the application-details settings
                                                        // action uses to open the right page.
                                                        Uri uri = Uri.fromParts("package", GroupSetting.this.getPackageName(), null);
                                                        intent.setData(uri);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                    else {
                                        // Otherwise the system permission prompt is shown with
                                        // request code 1. The picker does not open from this tap,
                                        // so the user taps the icon again after granting.
                                        ActivityCompat.requestPermissions(GroupSetting.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                    }
                                }
                            }
                        }
                        else{
                            if (ContextCompat.checkSelfPermission(GroupSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                Matisse.from(GroupSetting.this)
                                        .choose(MimeType.ofImage())
                                        .showSingleMediaType(true)
                                        .countable(true)
                                        .maxSelectable(1)
                                        .gridExpectedSize(
                                                getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                        .thumbnailScale(0.85f)
                                        .imageEngine(new Glide4Engine())
                                        .forResult(CreateGroup.UPLOAD_IMAGE);
                            } else {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(GroupSetting.this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                                    new android.app.AlertDialog.Builder(GroupSetting.this, R.style.DialogLight)
                                            .setMessage("The app needs storage permission to access images on your phone. Go to settings to assign those permissions.")
                                            .setPositiveButton("Goto settings", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", GroupSetting.this.getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                                else {
                                    ActivityCompat.requestPermissions(GroupSetting.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                }
                            }
                        }
                    }
                });
                builder.show();
            }
        });

        // Only admins get the rename dialog, and a tap from another member does nothing.
        btnGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupObj.isAdmin == 1) {
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                    // The shared dialog_edittext layout names its field txtLink, so the same
                    // lookup serves both the name and description dialogs.
                    final EditText txtName = dialogView.findViewById(R.id.txtLink);
                    txtName.setText(groupObj.getGroup_name());

                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);
                    builder.setTitle("Edit group name").setMessage("Enter your group name below:")
                            .setView(dialogView)
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The trim test rejects blank or whitespace-only names, but
                                    // the untrimmed text is what gets sent. The dialog closes
                                    // either way, so an empty entry means reopening it.
                                    if (txtName.getText().toString().trim().isEmpty()) {
                                        Toast.makeText(GroupSetting.this, "Group name cannot be empty", Toast.LENGTH_SHORT).show();
                                    } else {
                                        progressDialog.setMessage("Updating group name...");
                                        progressDialog.show();
                                        HashMap<String, String> map = new HashMap<>();
                                        // escapeJava turns special characters into Java escape
                                        // sequences before sending. For example, a line break
                                        // becomes a backslash followed by n, and a double quote
                                        // becomes a backslash followed by a quote.
                                        map.put("group_name", StringEscapeUtils.escapeJava(txtName.getText().toString()));
                                        map.put("group_id", groupObj.group_id + "");
                                        // groupObj is not touched here. The new name is taken from
                                        // the server's reply in the change_name branch of
                                        // onResponseReceived.
                                        networkManager.post("https://server.example/api/v2/main.php/group/change_name", map, sessionManager.getAuthorization(true), Priority.HIGH, "change_name");
                                    }
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        btnGroupDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same admin gate and dialog flow as the rename above, tagged change_description
                // and applied on the server's reply.
                if (groupObj.isAdmin == 1) {
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                    final EditText txtDescription = dialogView.findViewById(R.id.txtLink);
                    txtDescription.setText(groupObj.getGroup_description());

                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);
                    builder.setTitle("Edit group description").setMessage("Enter your group description below:")
                            .setView(dialogView)
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A blank description is refused here, even though the server
                                    // request would otherwise allow clearing it.
                                    if (txtDescription.getText().toString().trim().isEmpty()) {
                                        Toast.makeText(GroupSetting.this, "Group description cannot be empty", Toast.LENGTH_SHORT).show();
                                    } else {
                                        progressDialog.setMessage("Updating group description...");
                                        progressDialog.show();
                                        HashMap<String, String> map = new HashMap<>();
                                        // The description is escaped the same way as the name, so
                                        // line breaks are sent as a backslash followed by n.
                                        map.put("group_description", StringEscapeUtils.escapeJava(txtDescription.getText().toString()));
                                        map.put("group_id", groupObj.group_id + "");
                                        networkManager.post("https://server.example/api/v2/main.php/group/change_description", map, sessionManager.getAuthorization(true), Priority.HIGH, "change_description");
                                    }
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        btnDeleteGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the admin check even though the button is already hidden for non-admins
                // in onCreate.
                if (groupObj.isAdmin == 1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);
                    builder.setTitle("Delete this group?").setMessage("Are you sure you want to delete this group? You cannot undo this action")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.setMessage("Leaving group...");
                                    progressDialog.show();
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("group_id", groupObj.group_id + "");
                                    // Tagged delete_group. On success the reply marks the group
                                    // unavailable locally and closes this screen.
                                    networkManager.post("https://server.example/api/v2/main.php/group/delete_group", map, sessionManager.getAuthorization(true), Priority.HIGH, "delete_group");
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        btnLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any member may ask to leave. The server can refuse with the
                // insufficient_permissions code, which the leave_group branch turns into a message
                // about being the only admin.
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetting.this, R.style.DialogLight);
                builder.setTitle("Leave group?").setMessage("Are you sure you want to leave this group?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.setMessage("Leaving group...");
                                progressDialog.show();
                                HashMap<String, String> map = new HashMap<>();
                                map.put("group_id", groupObj.group_id + "");
                                networkManager.post("https://server.example/api/v2/main.php/group/leave_group", map, sessionManager.getAuthorization(true), Priority.HIGH, "leave_group");
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        viewMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GroupSetting.this, GroupMembers.class);
                // Passes the in-memory group object itself, so the members screen sees any name,
                // description or photo change saved during this visit.
                i.putExtra("groupObj", groupObj);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the picker result whenever data is present. Only the first entry is read, since
        // the picker was opened with maxSelectable(1).
        if (requestCode == CreateGroup.UPLOAD_IMAGE && data != null) {
            mSelected = Matisse.obtainResult(data).get(0);
            path = Matisse.obtainPathResult(data).get(0);

                try {
                    progressDialog.setMessage("Updating group photo...");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // Scales the picked file to a target length of 200 and writes it as WEBP at
                    // quality 100. Any failure here or in the upload setup finishes this screen
                    // with an unsupported-image message.
                    resizedImage = new Resizer(this)
                            .setTargetLength(200)
                            .setQuality(100)
                            .setOutputFormat(Bitmap.CompressFormat.WEBP)
                            .setSourceImage(new File(path))
                            .getResizedFile();


                    HashMap<String, String> map = new HashMap<>();
                    map.put("group_id", groupObj.group_id+"");

                    // Uploads the resized file, not the original path, and tags the reply
                    // change_group_photo.
                    networkManager.upload("https://server.example/api/v2/main.php/group/update_picture",
                            resizedImage, map,  sessionManager.getAuthorization(true), Priority.HIGH, "change_group_photo",
                            new UploadProgressListener() {
                                @Override
                                public void onProgress(long bytesUploaded, long totalBytes) {
                                    // Converts the byte counts to a percentage through float
                                    // division and then truncates it to an int. For example, 512
                                    // of 2048 bytes gives 25, and 1000 of 3000 gives 33.33, which
                                    // becomes 33.
                                    progressDialog.setProgress((int) (((float) bytesUploaded / (float) totalBytes) * 100F));
                                }
                            });

                } catch (IOException e) {
                    finish();
                    e.printStackTrace();
                    Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e){
                    finish();
                    e.printStackTrace();
                    Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
                }
        }
        else if (requestCode == 325 && resultCode == Activity.RESULT_FIRST_USER){
            progressDialog.setMessage("Adding members...");
            progressDialog.show();

            ArrayList<User> selectedUsers = data.getParcelableArrayListExtra("participants");
            List<Long> selectedParticipants = new ArrayList<>();

            // Item type 1 marks list headings, not users
            for (User u : selectedUsers){
                if (u.itemType != 1){
                    // The user id is held as a string and parsed to long here, so the list holds
                    // numbers that print without quotes in the next step.
                    selectedParticipants.add(Long.parseLong(u.id));
                }
            }

            // Turns the list into a comma list by stripping brackets and spaces. For example, [12,
            // 34, 56] prints as "[12, 34, 56]" and becomes "12,34,56", while an empty list gives
            // "".
            String participants = selectedParticipants.toString();
            participants = participants.replace("[", "").replace("]", "").replace(" ", "");

            HashMap<String, String> map = new HashMap<>();
            map.put("group_id", groupObj.group_id+"");
            map.put("participants", participants);

            // Tagged add_participants. No branch of onResponseReceived matches that tag, so the
            // reply only dismisses the progress dialog.
            networkManager.post("https://server.example/api/v2/main.php/group/add_participants", map, sessionManager.getAuthorization(true), Priority.HIGH, "add_participants");
        }
    }

    @Override
    public void onResponseReceived(JSONObject jsonObject, boolean isError, String requestType) {
        // Closes the shared dialog before branching, so every tag, including ones with no branch
        // below, ends the waiting state.
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Branches on the tag given when the request was sent: change_name, change_description,
        // change_group_photo, remove_photo, leave_group or delete_group.
        if (requestType.equals("change_name")) {
            if (isError) {
                Toast.makeText(this, "Unable to update name right now. Please right again in a while.", Toast.LENGTH_SHORT).show();

            } else {
                try {
                    // A successful reply must carry a result object with group_name and
                    // last_update. If last_update is missing, the name is already set on groupObj
                    // but is neither saved nor shown, and the partial-success toast appears.
                    JSONObject result = jsonObject.getJSONObject("result");
                    groupObj.setGroup_name(result.getString("group_name"));
                    groupObj.last_update = result.getLong("last_update");

                    // Saves the group first and then adds a local broadcast message to the
                    // conversation announcing the change.
                    AppHelper.getInstance().getDBHandler().changeGroupName(groupObj);
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_name_changed), true, Constants.TYPE.BROADCAST, false));

                    txtGroupName.setText(groupObj.getGroup_name());
                    Toast.makeText(this, "Group name updated", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Group name updated but resulted in an unknown error.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestType.equals("change_description")) {
            if (isError) {
                Toast.makeText(this, "Unable to update description right now. Please right again in a while.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject result = jsonObject.getJSONObject("result");
                    // Same order as the name branch: set the description from the server, save the
                    // group, update the label, then add the broadcast message.
                    groupObj.setGroup_description(result.getString("group_description"));
                    groupObj.last_update = result.getLong("last_update");

                    AppHelper.getInstance().getDBHandler().changeGroupDescription(groupObj);
                    txtGroupDescription.setText(groupObj.getGroup_description());
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_description_changed), true, Constants.TYPE.BROADCAST, false));

                    Toast.makeText(this, "Group description updated", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Group description updated but resulted in an unknown error.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestType.equals("change_group_photo")) {
            // A failed upload leaves groupObj and the shown image unchanged.
            if (isError) {
                Toast.makeText(this, "Unable to update group photo. Please try again in a while.", Toast.LENGTH_SHORT).show();

            } else {
                // This toast is shown before parsing, so a successful reply produces two toasts
                // and a malformed one produces this toast followed by the error toast.
                Toast.makeText(this, "Group photo update", Toast.LENGTH_SHORT).show();

                try {
                    JSONObject result = jsonObject.getJSONObject("result");

                    // Stores the server's address for the new photo, then saves the group, adds a
                    // broadcast message and loads that address into the icon.
                    groupObj.group_picture = result.getString("group_picture");
                    groupObj.last_update = result.getLong("last_update");

                    AppHelper.getInstance().getDBHandler().changeGroupPhoto(groupObj);
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_photo_changed), true, Constants.TYPE.BROADCAST, false));

                    GlideApp.with(this).load(groupObj.group_picture).into(icon);
                    Toast.makeText(this, "Group photo updated", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Group photo updated but resulted in an unknown error.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestType.equals("remove_photo")) {
            // If the request failed, the icon already reset by the remove dialog stays on the
            // default image even though the server kept the photo.
            if (isError) {
                Toast.makeText(this, "Unable to remove group photo. Please try again in a while.", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(this, "Group photo removed", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject result = jsonObject.getJSONObject("result");

                    // Whatever the server returns as group_picture is stored and loaded, so the
                    // local state follows the server rather than the immediate reset done on removal.
                    groupObj.group_picture = result.getString("group_picture");
                    groupObj.last_update = result.getLong("last_update");

                    AppHelper.getInstance().getDBHandler().changeGroupPhoto(groupObj);
                    AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_photo_removed), true, Constants.TYPE.BROADCAST, false));

                    GlideApp.with(this).load(groupObj.group_picture).into(icon);
                    Toast.makeText(this, "Group photo removed", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Group photo removed but resulted in an unknown error.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestType.equals("leave_group")) {
            if (isError) {
                String err = "Unable to leave the group. Please try again in a while";
                try {
                    // Reads error.code from the reply. The code insufficient_permissions gets the
                    // only-admin message and any other code gets a generic one, while a reply with
                    // no error object keeps the first default text.
                    JSONObject error = jsonObject.getJSONObject("error");
                    String code = error.getString("code");
                    if (code.equals("insufficient_permissions")){
                        err = "You are the only group admin so you cannot leave the group. Please either delete the group or make someone admin before leaving.";
                    }
                    else {
                        err = "An unknown error occured while leaving group. Please try again";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            } else {
                // Marks the group as unavailable in the local database instead of removing it,
                // records a broadcast message and closes this screen.
                groupObj.isAvailable = 0;
                AppHelper.getInstance().getDBHandler().changeGroupAvailable(groupObj);
                AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_leave), true, Constants.TYPE.BROADCAST, false));
                Toast.makeText(this, "You are no longer a member of this group", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else if (requestType.equals("delete_group")){
            if (isError) {
                // Uses the same error-code reading as leave_group. Here, insufficient_permissions
                // means the user is not allowed to delete the group.
                String err = "Unable to delete the group. Please try again in a while";
                try {
                    JSONObject error = jsonObject.getJSONObject("error");
                    String code = error.getString("code");
                    if (code.equals("insufficient_permissions")){
                        err = "You are not authorized to delete this group.";
                    }
                    else {
                        err = "An unknown error occured while deleting group. Please try again";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            } else {
                // A successful delete is stored locally exactly like a leave: isAvailable becomes
                // 0, a broadcast message is added and the screen closes.
                groupObj.isAvailable = 0;
                AppHelper.getInstance().getDBHandler().changeGroupAvailable(groupObj);
                AppHelper.getInstance().getDBHandler().addMessage(Message.buildMessage(0, groupObj.group_id, getString(R.string.group_delete), true, Constants.TYPE.BROADCAST, false));
                Toast.makeText(this, "Group successfully deleted. You are no longer a member of this group.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onAuthError(JSONObject jsonObject, ANError anError, String requestType) {
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // HTTP 403 is reported as a rejected request that needs an app update, and any other error
        // code is treated as the server not responding.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
