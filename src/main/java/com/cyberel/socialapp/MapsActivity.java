/*
 * Shows a map centred on coordinates passed in the intent, with a plain "Me" marker, and adds a
 * profile-picture marker for each user to be shown. The intent decides which users appear: a
 * single "userObj", a "userArray" list, or, when neither is present, a nearby request to the
 * server that first needs location permission. addProfileMarker creates each marker invisible and
 * fades it in once its picture is ready, and tapping a user marker opens that profile. The fading
 * title stays paused until its texts are built from the users shown.
 */
package com.cyberel.socialapp;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tomer.fadingtextview.FadingTextView;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {

    /**
     * Set in onMapReady. onResponseReceived draws markers on it, which works because the nearby
     * request is only sent from onMapReady or from the permission result that onMapReady leads to.
     */
    private GoogleMap mMap;
    SessionManager sessionManager;
    NetworkManager networkManager;
    ImageView btnBack;
    FadingTextView txtTitle;
    /**
     * Users from the nearby reply, in reply order; the first entry supplies the name shown in the
     * title.
     */
    ArrayList<User> userArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window extend outside the screen bounds, on API 19 and above.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        userArrayList = new ArrayList<>();
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);
        btnBack = findViewById(R.id.btnBack);
        txtTitle = findViewById(R.id.txtTitle);
        // Held still until real texts are set; restart then starts the cycling.
        txtTitle.pause();
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The intent must carry latitude and longitude as numeric strings, because a missing or
        // non-numeric extra makes parseDouble throw. The camera then jumps there at zoom level 15
        // without animation.
        LatLng myLocation = new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")), Double.parseDouble(getIntent().getStringExtra("longitude")));
        mMap.addMarker(new MarkerOptions().position(myLocation).title("Me"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15.0f));
        // A single user or a list passed in the intent is drawn directly with no request; the
        // server is asked only when neither is present.
        if (getIntent().hasExtra("userObj")) {
            User user = getIntent().getParcelableExtra("userObj");
            txtTitle.setTexts(new String[]{"People near you", user.name + " is near you"});
            txtTitle.restart();
            addProfileMarker(user, mMap);
        } else if (getIntent().hasExtra("userArray")) {
            ArrayList<User> users = getIntent().getParcelableArrayListExtra("userArray");
            ArrayList<User> shownUsers = new ArrayList<>();
            // Entries that are null, have no id, or have an itemType other than 0 are skipped, so
            // only those entries get markers and count in the title.
            for (int x = 0; x < users.size(); x++) {
                if(users.get(x) != null && users.get(x).id != null) {
                    if (users.get(x).itemType == 0) {
                        Log.e("MapsActivity", "id: " + users.get(x).id + " type: " + users.get(x).itemType);
                        addProfileMarker(users.get(x), mMap);
                        shownUsers.add(users.get(x));
                    }
                }
            }
            // Example: five entries where three pass the filter and the first of them is Ann give
            // "Ann and 2 others near you"; one passing entry gives "Ann is near you"; none leaves
            // the title texts unset.
            if (shownUsers.size() > 1) {
                txtTitle.setTexts(new String[]{"People near you", shownUsers.get(0).name + " and " + (shownUsers.size() - 1) + " others near you"});
            } else if (!shownUsers.isEmpty()) {
                txtTitle.setTexts(new String[]{"People near you", shownUsers.get(0).name + " is near you"});
            }
            txtTitle.restart();
        } else {
            // With permission already granted the request goes out at once; otherwise a
            // non-cancellable dialog explains the need before asking.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                loadNearby();
            } else {
                new AlertDialog.Builder(MapsActivity.this, R.style.DialogLight)
                        .setMessage("You have to provide location permission to browse people near or around you")
                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This dialog is the rationale, so Proceed always asks for the
                                // permission.
                                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, 1);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the whole map screen, not only the dialog.
                                finish();
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only markers tagged with a User open a profile, so tapping the Me marker does
                // nothing.
                if (marker.getTag() instanceof User) {
                    Profile.startActivity(MapsActivity.this, (User) marker.getTag());
                }
                // Returning true consumes the tap on every marker, so the map's default info
                // window and camera move never happen.
                return true;
            }
        });
    }

    /**
     * Sends the intent's coordinates unchanged as strings; the reply arrives in onResponseReceived
     * under the tag "nearby".
     */
    private void loadNearby() {
        HashMap<String, String> map = new HashMap<>();
        map.put("latitude", getIntent().getStringExtra("latitude"));
        map.put("longitude", getIntent().getStringExtra("longitude"));
        networkManager.get("https://api.example/socialapp/api/v2/main.php/nearby", map, sessionManager.getAuthorization(true), Priority.HIGH, "nearby");
    }

    /**
     * Builds a marker for one user at that user's coordinates, which must parse as doubles. The
     * marker starts fully transparent and gets its icon only when the picture load ends, so no
     * user ever appears with the default pin.
     */
    public void addProfileMarker(User item, GoogleMap googleMap) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is never attached to the screen; it is only drawn
        // into a bitmap for the marker icon.
        final View myView = inflater.inflate(R.layout.layout_marker_picture, null);
        CircleImageView profileIcon = myView.findViewById(R.id.profileIcon);
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(Double.parseDouble(item.latitude), Double.parseDouble(item.longitude)))
                .alpha(0));
        // The tag carries the user to the marker click handler.
        marker.setTag(item);
        // Loaded at 100 pixels through submit rather than into a view, and the listener below
        // receives the result. Gender 2 picks the girl drawable and any other value the boy
        // drawable, for missing, pending and failed loads alike.
        GlideApp.with(this)
                .load(item.profilePicture)
                .override(100)
                .fitCenter()
                .fallback(item.gender == 2 ? R.drawable.girl : R.drawable.boy).placeholder(item.gender == 2 ? R.drawable.girl : R.drawable.boy).error(item.gender == 2 ? R.drawable.girl : R.drawable.boy)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Without a picture the marker shows the default one instead of staying
                        // hidden.
                        onResourceReady(ContextCompat.getDrawable(MapsActivity.this, item.gender == 2 ? R.drawable.girl : R.drawable.boy), model, target, DataSource.LOCAL, isFirstResource);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The inflated view and the marker are changed on the main thread,
                        // whichever thread the listener is called on.
                        MapsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                profileIcon.setImageDrawable(resource);
                                // The icon is the inflated layout with the picture set, rendered
                                // to a bitmap; the 400 ms animation then raises the marker's alpha
                                // from 0 to 1.
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Tools.createDrawableFromView(MapsActivity.this, myView)));
                                ObjectAnimator.ofFloat(marker, "alpha", 0, 1).setDuration(400).start();
                            }
                        });
                        // Returning false leaves Glide's own handling of the result unchanged.
                        return false;
                    }
                }).submit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made from the rationale dialog; a denial leaves the map with
        // only the Me marker.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadNearby();
        }
    }


    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String apiName) {
        if (response != null) {
            try {
                if (apiName.equals("nearby")) {
                    if (isError) {
                        Toast.makeText(this, "There was an error trying to get nearby people. Please try again in a while.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Each user is appended to userArrayList and drawn at once; get(x) returns
                        // the user just added only because the list is empty before this loop.
                        JSONArray users = response.getJSONArray("users");
                        if (users.length() != 0) {
                            for (int x = 0; x < users.length(); x++) {
                                this.userArrayList.add(new User().setupUserFromJSON(users.getJSONObject(x)));
                                addProfileMarker(this.userArrayList.get(x), mMap);
                            }
                            // Example: four users with Ben first give "Ben and 3 others near you",
                            // and a single user gives "Ben is near you". The list cannot be empty
                            // here because this branch needs at least one user.
                            if (userArrayList.size() > 1) {
                                txtTitle.setTexts(new String[]{"People near you", userArrayList.get(0).name + " and " + (userArrayList.size() - 1) + " others near you"});
                            } else {
                                txtTitle.setTexts(new String[]{"People near you", userArrayList.get(0).name + " is near you"});
                            }
                            txtTitle.restart();
                        } else {
                            // An empty result leaves nobody to show, so the dialog's only button
                            // closes the screen.
                            new AlertDialog.Builder(MapsActivity.this, R.style.DialogLight)
                                    .setMessage("Unfortunately there is no one near you. Invite your friends and family.")
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is only logged, and markers drawn before the failing entry
                // stay on the map.
                e.printStackTrace();
            }
        } else {
            // A null reply shows a toast but keeps the screen open.
            Toast.makeText(MapsActivity.this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String apiName) {
        // Any authorization failure closes the screen after the toast; 403 gets its own message.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        this.finish();
    }
}
