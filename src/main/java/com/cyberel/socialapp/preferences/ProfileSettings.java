/*
 * Loads the signed-in user's stored profile into the form and keeps the gender and relationship
 * codes in fields that the pick dialogs change. On save, all fields are posted as one form; a
 * picked image is resized and uploaded separately. Both requests answer through
 * onResponseReceived, told apart by their tags "edit_profile" and "profile_picture". A reply
 * carrying a user object is written to the session and read back before the screen acts on it,
 * while authorization failures arrive in onAuthError instead.
 */
package com.cyberel.socialapp.preferences;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.services.ServiceManager;
import com.cyberel.socialapp.utils.Glide4Engine;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;
import com.cyberel.socialapp.utils.SessionManager;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Edits the signed-in user's own profile: name, about, homeland, gender, relationship, whether
 * others may send friend requests or call, and the profile picture. The server's answer replaces
 * the stored session user, so the other screens show the change.
 */
public class ProfileSettings extends AppCompatActivity implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    /**
     * Request code for the image picker; onActivityResult acts only on results carrying it.
     */
    static final int PICK_IMAGE = 10;

    Toolbar toolbar;
    CircleImageView profileIcon;
    EditText txtName, txtAbout, txtHomeland;
    TextView txtGender, txtRelationship;
    SwitchCompat switchFriendRequests, switchCalling;
    ProgressDialog progressDialog;
    NetworkManager networkManager;
    SessionManager sessionManager;

    /**
     * gender: 1 male, 2 female (0 = not set). relationship: 0 none, 1 in a relationship,
     * 2 committed, 3 engaged, 4 married.
     */
    int gender, relationship;
    /**
     * The allowCalling value the screen opened with, compared with the server's saved value so the
     * calling service is started or stopped only when the setting really changed.
     */
    int allowCallingBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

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

        // This activity is both the response and the authorization listener, so every reply to the
        // two requests comes back to onResponseReceived or onAuthError.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        // Not cancelable, so the user cannot leave the form mid-request; every reply path
        // dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogLight);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        profileIcon = findViewById(R.id.profileIcon);
        txtName = findViewById(R.id.txtName);
        txtAbout = findViewById(R.id.txtAbout);
        txtHomeland = findViewById(R.id.txtHomeland);
        txtGender = findViewById(R.id.txtGender);
        txtRelationship = findViewById(R.id.txtRelationship);
        switchFriendRequests = findViewById(R.id.switchFriendRequests);
        switchCalling = findViewById(R.id.switchCalling);

        // Fills the form from the session copy, with switch states derived from the stored codes:
        // denyFriendRequest 0 shows the friend-request switch on, and allowCalling 1 shows calling
        // on.
        User user = sessionManager.getUserSession();
        txtName.setText(user.name);
        txtAbout.setText(user.about);
        txtHomeland.setText(user.homeland);
        // Held in fields rather than read back from the views, since those text views show labels,
        // not codes.
        gender = user.gender;
        relationship = user.relationship;
        allowCallingBefore = user.allowCalling;
        switchFriendRequests.setChecked(user.denyFriendRequest == 0);
        switchCalling.setChecked(user.allowCalling == 1);
        showGender();
        showRelationship();
        loadPicture(user);

        // One listener serves both the picture and the change button; maxSelectable(1) is why
        // onActivityResult reads only the first path.
        View.OnClickListener pickPicture = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Matisse.from(ProfileSettings.this)
                        .choose(MimeType.ofImage())
                        .showSingleMediaType(true)
                        .maxSelectable(1)
                        .imageEngine(new Glide4Engine())
                        .forResult(PICK_IMAGE);
            }
        };
        profileIcon.setOnClickListener(pickPicture);
        findViewById(R.id.btnChangePicture).setOnClickListener(pickPicture);

        txtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] genders = {getString(R.string.male), getString(R.string.female)};
                new AlertDialog.Builder(ProfileSettings.this, R.style.DialogLight)
                        .setTitle("Gender")
                        // gender - 1 is the list index; an unset gender (0) preselects nothing.
                        .setSingleChoiceItems(genders, gender - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is 0-based, so picking the second entry (index 1) stores
                                // code 2.
                                gender = which + 1;
                                showGender();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        txtRelationship.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relationship codes equal list indexes, so the current code preselects its row
                // directly and the picked index is stored as is.
                new AlertDialog.Builder(ProfileSettings.this, R.style.DialogLight)
                        .setTitle("Relationship")
                        .setSingleChoiceItems(relationships(), relationship, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                relationship = which;
                                showRelationship();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        findViewById(R.id.friendRequestsView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row flips its switch; switch states are read only at save time, so
                // nothing is sent here.
                switchFriendRequests.toggle();
            }
        });
        findViewById(R.id.callingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCalling.toggle();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }

    /**
     * Labels in relationship code order, 0 to 4.
     */
    private String[] relationships() {
        // Index order must match the relationship codes, since showRelationship and the dialog
        // both index into this array.
        return new String[]{"Not specified", getString(R.string.in_relationship), getString(R.string.committed),
                getString(R.string.engaged), getString(R.string.married)};
    }

    private void showGender() {
        // Any code other than 1 or 2, including 0, shows "Not specified".
        txtGender.setText(gender == 1 ? getString(R.string.male) : gender == 2 ? getString(R.string.female) : "Not specified");
    }

    private void showRelationship() {
        // Codes outside 0 to 4 show label 0 rather than throwing; e.g. 7 shows "Not specified",
        // though the field itself keeps 7.
        txtRelationship.setText(relationships()[relationship >= 0 && relationship <= 4 ? relationship : 0]);
    }

    private void loadPicture(User user) {
        // Chosen from the user object's gender, not the form field, so an unsaved gender choice
        // does not change the avatar; it serves as placeholder while loading and fallback if
        // loading fails.
        int avatar = user.gender == 2 ? R.drawable.girl : R.drawable.boy;
        if (user.profilePicture != null && !user.profilePicture.isEmpty()) {
            GlideApp.with(this)
                    .load(user.profilePicture)
                    .placeholder(avatar)
                    .error(avatar)
                    .fitCenter()
                    .into(profileIcon);
        } else {
            profileIcon.setImageResource(avatar);
        }
    }

    private void saveProfile() {
        String name = txtName.getText().toString().trim();
        // An empty or whitespace-only name stops the save with an inline error and no request.
        if (name.isEmpty()) {
            txtName.setError("Please enter your name");
            return;
        }
        // Every field is sent on each save, so the server receives the whole profile, not only
        // what changed; gender and relationship go as their numeric codes.
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("about", txtAbout.getText().toString().trim());
        map.put("homeland", txtHomeland.getText().toString().trim());
        map.put("gender", String.valueOf(gender));
        map.put("relationship", String.valueOf(relationship));
        // The switch asks "allow", the server field says "deny".
        map.put("denyFriendRequest", switchFriendRequests.isChecked() ? "0" : "1");
        map.put("allowCalling", switchCalling.isChecked() ? "1" : "0");

        progressDialog.setMessage("Saving your profile...");
        progressDialog.show();
        // The tag routes the reply in onResponseReceived; the dialog stays up until then.
        networkManager.post("https://api.example/socialapp/api/v2/main.php/profile/edit", map, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "edit_profile");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                // Scaled to a target length of 460 at JPEG quality 90 before upload; a failure
                // here throws IOException and nothing is uploaded.
                File resized = new Resizer(this)
                        .setTargetLength(460)
                        .setQuality(90)
                        .setOutputFormat(Bitmap.CompressFormat.JPEG)
                        .setSourceImage(new File(Matisse.obtainPathResult(data).get(0)))
                        .getResizedFile();
                // The dialog is shown only after resizing succeeded, so the catch branch never
                // leaves it open.
                progressDialog.setMessage("Updating your profile picture...");
                progressDialog.show();
                // No extra form fields go with the file, hence the empty map.
                networkManager.upload("https://api.example/socialapp/api/v2/main.php/profile/picture", resized,
                        new HashMap<String, String>(), sessionManager.getAuthorization(true), Priority.HIGH, "profile_picture", null);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unsupported image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // Dismissed first, since every outcome below ends the wait.
        progressDialog.dismiss();
        // A reply without a "user" object counts as failure even when not flagged as an error; the
        // tag picks which message to show.
        if (response == null || isError || !response.has("user")) {
            Toast.makeText(this, tag.equals("profile_picture") ? "Unable to update your profile picture." : "Unable to update your profile.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Stores the returned user, then reads it back so the checks below use the saved
            // values rather than the form's.
            sessionManager.updateSession(response.getJSONObject("user"));
            User user = sessionManager.getUserSession();
            if (tag.equals("profile_picture")) {
                // After a picture change the screen stays open, showing the new picture.
                loadPicture(user);
            } else if (tag.equals("edit_profile")) {
                // The calling service starts its client only while allowCalling is 1 (VoiceService).
                if (user.allowCalling != allowCallingBefore) {
                    // Turning calling on starts the service only if the device's own calling
                    // setting, on by default, is also on; turning it off stops the service
                    // regardless.
                    if (user.allowCalling == 1) {
                        if (new PreferenceManager(this).getSetting(PreferenceManager.ENABLE_CALLING, true))
                            ServiceManager.startSinch(this);
                    } else {
                        ServiceManager.stopSinch(this);
                    }
                }
                Toast.makeText(this, "Your profile has been updated.", Toast.LENGTH_SHORT).show();
                // Only a saved profile edit closes the screen.
                finish();
            }
        } catch (JSONException e) {
            // A malformed user object leaves the screen open, with the dialog already gone and no
            // message shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        progressDialog.dismiss();
        // A 403 is reported as a request the server denied; every other code is reported as an
        // expired session.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
        }
    }
}
