/*
 * Settings tab that shows the signed-in user's profile summary from SessionManager and links to
 * other screens. onCreateView creates the managers and a blocking progress dialog, wires each row
 * to launch an activity or a dialog, then calls loadProfile to fill the header from the user
 * session. onResume calls loadProfile again so the header re-reads the session each time the tab
 * returns. The active-status row posts the chosen value tagged "active_status", and
 * onResponseReceived closes the dialog, updates the session from the reply and refreshes the
 * label.
 */
package com.cyberel.socialapp.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.ChangeLogs;
import com.cyberel.socialapp.FollowersList;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.Groups;
import com.cyberel.socialapp.Home;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.StoryArchive;
import com.cyberel.socialapp.preferences.DataSaver;
import com.cyberel.socialapp.preferences.ProfileSettings;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class Settings extends Fragment implements NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {
    View rootView;
    SessionManager sessionManager;
    NetworkManager networkManager;
    /**
     * It cannot be cancelled by the user, so only onResponseReceived and onAuthError close it once
     * the active-status request ends.
     */
    ProgressDialog progressDialog;
    CircleImageView profileIcon;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The managers must be created before loadProfile at the end of this method, which reads
        // sessionManager.
        sessionManager = new SessionManager(getActivity());
        networkManager = new NetworkManager(getActivity(), this, this);
        profileIcon = rootView.findViewById(R.id.profileIcon);

        progressDialog = new ProgressDialog(getActivity(), R.style.DialogLight);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The profile icon and the profile_settings row both open the same ProfileSettings screen.
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileSettings.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.viewGroups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Groups.class));
            }
        });

        rootView.findViewById(R.id.viewArchive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), StoryArchive.class));
            }
        });

        rootView.findViewById(R.id.viewAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext(), R.style.DialogLight)
                        .setMessage("SocialApp is a clone script for people who want to start their own project or social service and want to get a ready-made app instead of spending hours finding a developer. You can hire us for more work or customization @ http://www.example")
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        rootView.findViewById(R.id.activeStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show dialog
                new AlertDialog.Builder(getActivity(), R.style.DialogLight)
                        .setSingleChoiceItems(
                                new CharSequence[]{
                                        "Off",
                                        "On"
                                },
                                sessionManager.getUserSession().allowActiveStatus,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item index 0 is "Off" and 1 is "On", matching
                                        // setActiveStatus, where 1 shows "On". Choosing the option
                                        // already stored just closes the dialog and sends nothing.
                                        if (which == sessionManager.getUserSession().allowActiveStatus) {
                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                            HashMap<String, String> data = new HashMap<>();
                                            // Sends the chosen index as "0" or "1". The local
                                            // session is not changed here; it waits for the
                                            // server's reply.
                                            data.put("allowActiveStatus", String.valueOf(which));
                                            networkManager.post("https://api.example/socialapp/api/v2/main.php/settings/active_status", data, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "active_status");
                                            // The dialog is shown after the request is queued, and
                                            // the reply arrives later through onResponseReceived
                                            // with the "active_status" tag.
                                            progressDialog.setMessage("Updating your active status...");
                                            progressDialog.show();
                                        }
                                    }
                                }
                        ).show();
            }
        });

        rootView.findViewById(R.id.viewBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The purchase dialog belongs to Home, so the tap does nothing under any other
                // host activity.
                if (getActivity() instanceof Home)
                    ((Home) getActivity()).showPurchaseDialog();
            }
        });

        rootView.findViewById(R.id.viewFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friends, followers and followings rows differ only in the list-kind string
                // passed with the user's username.
                FollowersList.startActivity(getActivity(), sessionManager.getUserSession().username, "friends");
            }
        });

        rootView.findViewById(R.id.viewFollowers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(getActivity(), sessionManager.getUserSession().username, "followers");
            }
        });

        rootView.findViewById(R.id.viewFollowings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowersList.startActivity(getActivity(), sessionManager.getUserSession().username, "followings");
            }
        });

        rootView.findViewById(R.id.viewPosts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile by username, whereas my_profile_view passes the whole session
                // user object.
                Profile.startById(getActivity(), sessionManager.getUserSession().username);
            }
        });

        rootView.findViewById(R.id.my_profile_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile.startActivity(getActivity(), sessionManager.getUserSession());
            }
        });

        rootView.findViewById(R.id.settingsView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fully qualified name is needed because this fragment is also named Settings.
                Intent intent = new Intent(getActivity(), com.cyberel.socialapp.preferences.Settings.class);
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.changeLogsView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangeLogs.class));
            }
        });

        rootView.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileSettings.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.notification_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the system notification settings for this app. Both the older
                // "app_package"/"app_uid" extras and android.provider.extra.APP_PACKAGE are set,
                // so the screen can find the app on older and newer Android versions.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getContext().getPackageName());
                intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.dataUsageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), DataSaver.class));
            }
        });

        // Fills the header on first display; onResume repeats this on each return to the tab.
        loadProfile();
        return rootView;
    }

    /**
     * Reads the label from the session instead of the dialog choice, so after a failed update it
     * shows the value that was already stored.
     */
    public void setActiveStatus() {
        ((TextView) rootView.findViewById(R.id.txtActiveStatus)).setText(sessionManager.getUserSession().allowActiveStatus == 1 ? "On" : "Off");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String identifier) {
        // Only the active-status reply is handled; replies with any other identifier are ignored.
        if (identifier.equals("active_status")) {
            progressDialog.dismiss();
            try {
                if (isError) {
                    // On a server error the session is left unchanged, so the label keeps its
                    // previous value.
                    setActiveStatus();
                } else {
                    // The session is updated only when the reply has "result"; otherwise the label
                    // is re-read unchanged.
                    if (response != null && response.has("result"))
                        sessionManager.updateSession(response.getJSONObject("result"));
                    setActiveStatus();
                }
            } catch (JSONException e) {
                // Reached when "result" is not a JSON object. The label is reset from the
                // unchanged session and a toast reports the failure.
                e.printStackTrace();
                setActiveStatus();
                Toast.makeText(getContext(), "Unknown error while updating active status", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String identifier) {
        // Closing the dialog here keeps a failed request from leaving the screen blocked behind
        // the spinner.
        progressDialog.dismiss();
        if (error.getErrorCode() == 403) {
            Toast.makeText(getContext(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the session each time the tab resumes.
        loadProfile();
    }

    private void loadProfile() {
        // With no picture URL, the gender drawable is loaded directly; gender 2 gives the girl
        // image and every other value the boy image.
        if (!sessionManager.getUserSession().profilePicture.isEmpty()) {
            // Placeholder and error use the same gender drawable, so a slow or failing URL still
            // shows an avatar.
            GlideApp
                    .with(this)
                    .load(sessionManager.getUserSession().profilePicture)
                    .placeholder(sessionManager.getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(sessionManager
                            .getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .fitCenter()
                    .into(profileIcon);
        } else {
            GlideApp
                    .with(this)
                    .load(sessionManager.getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(sessionManager
                            .getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(sessionManager
                            .getUserSession().gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .fitCenter()
                    .into(profileIcon);
        }

        ((TextView) rootView.findViewById(R.id.txtFriends)).setText(String.valueOf(sessionManager.getUserSession().totalFriends));

        ((TextView) rootView.findViewById(R.id.txtFollowers)).setText(String.valueOf(sessionManager.getUserSession().totalFollowers));

        ((TextView) rootView.findViewById(R.id.txtFollowings)).setText(String.valueOf(sessionManager.getUserSession().totalFollowings));

        ((TextView) rootView.findViewById(R.id.txtPosts)).setText(String.valueOf(sessionManager.getUserSession().totalPosts));
        ((TextView) rootView.findViewById(R.id.txtUsername)).setText("@" + sessionManager.getUserSession().username);
        ((TextView) rootView.findViewById(R.id.txtName)).setText(String.valueOf(sessionManager.getUserSession().name));
        // An empty about text hides the view instead of showing a blank line.
        if (!sessionManager.getUserSession().about.equals("")) {
            rootView.findViewById(R.id.txtAbout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txtAbout)).setText(String.valueOf(sessionManager.getUserSession().about));
        } else {
            rootView.findViewById(R.id.txtAbout).setVisibility(View.GONE);
        }
        // The active-status label is refreshed together with the rest of the header from the same
        // session.
        setActiveStatus();
    }
}
