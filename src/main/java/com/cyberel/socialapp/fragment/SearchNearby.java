/*
 * Shows a list of people near the device and lets the user open a profile or see them on a map.
 * Once the location permission and the stored location toggle allow it, callForLocation gets a
 * fix. That fix is either a recent cached GPS fix or one fresh update delivered to
 * onLocationChanged, and updateLocationToServer posts it and saves it to preferences. loadNearby
 * then asks for nearby users at those saved coordinates, and onResponseReceived rebuilds the
 * adapter's list with a header row. The saved coordinates are shared state read by both the nearby
 * request and the map screen.
 */
package com.cyberel.socialapp.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.MapsActivity;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.preferences.PreferenceManager;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * The fragment itself is the listener passed to NetworkManager, the adapter and LocationManager,
 * so replies, row clicks and location fixes all come back to methods of this class.
 */
public class SearchNearby extends Fragment implements NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener, ProfilesListAdapter.onItemListener, LocationListener {

    RecyclerView recyclerView;
    ProfilesListAdapter profilesListAdapter;

    Button btnTurnLocation;

    SessionManager sessionManager;
    NetworkManager networkManager;
    PreferenceManager preferenceManager;

    View viewTurnOnLocation, emptyView, gpsView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Assigned only in callForLocation once GPS and permission are present; onLocationChanged
     * relies on it being set because updates are only requested after the assignment.
     */
    LocationManager mLocationManager;

    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the fragment is
     * resumed. It acts only when GPS has become available and the user has turned location on
     * with the permission granted, hiding both prompts and starting a new fetch; switching GPS off
     * changes nothing here.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if(AppHelper.getInstance().isGPSAvailable()
                        && ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                        && preferenceManager.getSetting(PreferenceManager.TURN_LOCATION_UPDATE,false)){
                    gpsView.setVisibility(View.GONE);
                    viewTurnOnLocation.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(true);
                    callForLocation();
                }
            }
        }
    };

    /**
     * Builds the managers, views and adapter, then picks the first screen. With permission and the
     * toggle on, it starts a fetch with the spinner showing; with permission but the toggle off,
     * it shows the turn-on prompt. Without permission it leaves every prompt hidden here, and
     * onResume shows the prompt.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_nearby, container, false);

        networkManager = new NetworkManager(getContext(), this, this);
        sessionManager = new SessionManager(getContext());
        preferenceManager = new PreferenceManager(getContext());

        viewTurnOnLocation = v.findViewById(R.id.viewTurnOnLocation);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        btnTurnLocation = (Button) v.findViewById(R.id.btnTurnLocation);
        emptyView = v.findViewById(R.id.emptyView);
        gpsView = v.findViewById(R.id.gpsView);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is off, so the user cannot trigger a reload by swiping; the code drives
        // the spinner only through setRefreshing.
        swipeRefreshLayout.setEnabled(false);

        // All three message views start hidden; later steps reveal the one that applies.
        viewTurnOnLocation.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        gpsView.setVisibility(View.GONE);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        // The adapter starts with an empty list that loadNearby and onResponseReceived change in
        // place through getUserArrayList, each followed by notifyDataSetChanged.
        profilesListAdapter = new ProfilesListAdapter(new ArrayList<User>(), getContext(), this);
        profilesListAdapter.setNearbyAdapter(true);
        profilesListAdapter.setOnNearbyItemListener(new ProfilesListAdapter.onNearbyItemListener() {

            // Both branches pass the last saved coordinates as strings, or "" when none are saved
            // yet. The header row sends the whole current list; any other row sends only that
            // user.
            @Override
            public void onViewMap(View view, int position, User user) {
                // item type 1 is the list title: show all users on the map
                if(user.itemType==1){
                    Intent intent=new Intent(getActivity(),MapsActivity.class);
                    intent.putParcelableArrayListExtra("userArray",profilesListAdapter.getUserArrayList());
                    intent.putExtra("latitude",preferenceManager.getSetting(PreferenceManager.LAST_LATITUDE,""));
                    intent.putExtra("longitude",preferenceManager.getSetting(PreferenceManager.LAST_LONGITUDE,""));
                    startActivity(intent);
                }else{
                    Intent intent=new Intent(getActivity(),MapsActivity.class);
                    intent.putExtra("userObj",user);
                    intent.putExtra("latitude",preferenceManager.getSetting(PreferenceManager.LAST_LATITUDE,""));
                    intent.putExtra("longitude",preferenceManager.getSetting(PreferenceManager.LAST_LONGITUDE,""));
                    startActivity(intent);
                }
            }
        });

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(profilesListAdapter);

        // With permission, the toggle is stored as true before fetching, so later onCreateView and
        // GPS broadcasts fetch on their own. Without permission, a user who has denied before gets
        // a dialog pointing to the app's settings screen; otherwise the system prompt is shown
        // with request code 1, which onRequestPermissionsResult handles.
        btnTurnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check whether user allows app to access his/her own location
                if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                    preferenceManager.updateSettings(PreferenceManager.TURN_LOCATION_UPDATE,true);
                    swipeRefreshLayout.setRefreshing(true);
                    viewTurnOnLocation.setVisibility(View.GONE);
                    callForLocation();
                }else {
                    // request permission from user if the app hasn't got permission yet.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new AlertDialog.Builder(getContext(), R.style.DialogLight)
                                .setTitle("Location permission not assigned")
                                .setMessage("The app needs location permission to access your current coordinates. Please go to settings and assign the permissions.")
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The "package" URI with this app's package name selects
                                        // this app's own details screen in system settings.
                                        Uri uri = Uri.fromParts("package",  getActivity().getPackageName(), null);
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
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
                    }
                }
            }
        });

        // already got location permission, call for getting location
        if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
            if(preferenceManager.getSetting(PreferenceManager.TURN_LOCATION_UPDATE,false)){
                swipeRefreshLayout.setRefreshing(true);
                callForLocation();
            }else {
                viewTurnOnLocation.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    /**
     * Tapping a row opens that user's profile; message taps do nothing on this screen.
     */
    @Override
    public void onItemClick(View view, int position, User user) {
        Profile.startActivity(getActivity(),user);
    }

    @Override
    public void onMessageClick(View view, int position, User user) {

    }

    /**
     * Only the first non-null fix is used: it is sent on, and then this listener is removed so no
     * further fixes arrive. A null fix is ignored and the listener stays registered.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location!=null) {
            updateLocationToServer(location);
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Order matters here: updateLocation must run before loadNearby, because loadNearby reads the
     * coordinates back from preferences. For example, a fix at 51.5, -0.12 is posted as
     * "lat"/"long", stored, and then sent as "latitude"/"longitude" in the nearby request. The
     * nearby request is sent at once and does not wait for the update reply.
     */
    public void updateLocationToServer(Location location){
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("long", String.valueOf(location.getLongitude()));

        networkManager.post("https://api.example/socialapp/api/v2/main.php/update_location", params, sessionManager.getAuthorization(true), Priority.HIGH, "update_location");
        preferenceManager.updateLocation(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
        loadNearby();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * The lint check is suppressed because the permission test is done inline just below. Without
     * GPS it shows gpsView; with GPS but no permission it returns without requesting anything.
     */
    @SuppressLint("MissingPermission")
    public void callForLocation(){
        if(AppHelper.getInstance().isGPSAvailable()) {
            if(ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A cached fix is reused only if its timestamp is later than now minus 120000 ms.
                // For example, a fix taken 90 s ago is reused, while one taken 3 minutes ago leads
                // to a fresh single update.
                if (lastLocation != null && lastLocation.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {
                    // short circuit: last known location < 2 minutes old
                    updateLocationToServer(lastLocation);
                } else {
                    // The criteria let LocationManager pick a provider that meets fine,
                    // high-accuracy needs at low power, without altitude, bearing or speed, with
                    // cost allowed.
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setSpeedRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                    criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

                    // request one-time location update
                    mLocationManager.requestSingleUpdate(criteria, this, null);
                }
            }
        }else{

            gpsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is cleared and redrawn before the request, so old results vanish while loading. The
     * coordinates fall back to "" if none were saved.
     */
    private void loadNearby() {
        swipeRefreshLayout.setRefreshing(true);
        profilesListAdapter.getUserArrayList().clear();
        profilesListAdapter.notifyDataSetChanged();

        HashMap<String, String> params = new HashMap<>();
        params.put("latitude", preferenceManager.getSetting(PreferenceManager.LAST_LATITUDE,""));
        params.put("longitude", preferenceManager.getSetting(PreferenceManager.LAST_LONGITUDE,""));
        networkManager.get("https://api.example/socialapp/api/v2/main.php/nearby", params, sessionManager.getAuthorization(true), Priority.HIGH, "nearby");
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String type) {
        // The spinner is stopped for every reply type, including the update_location reply, which
        // is otherwise not handled.
        swipeRefreshLayout.setRefreshing(false);
        if (response != null) {
            try {
                // Only "nearby" replies change the list or the adapter's loading flag.
                if (type.equals("nearby")) {
                    if (error) {
                        Toast.makeText(getContext(), "There was an error trying to get nearby people. Please try again in a while.", Toast.LENGTH_SHORT).show();
                        // The empty view appears only when nothing is listed.
                        if(profilesListAdapter.getItemCount()==0){
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        JSONObject user_obj;
                        JSONArray users_array = response.getJSONArray("users");
                        if (users_array.length() != 0) {
                            // The header item with itemType 1 is what onViewMap treats as "show
                            // all users on the map". It is added only when there are results, so
                            // an empty answer shows emptyView instead of a lone header. Each answer
                            // replaces the list, so overlapping loads do not list anyone twice.
                            profilesListAdapter.getUserArrayList().clear();
                            profilesListAdapter.getUserArrayList().add(new User(1));
                            for (int i = 0; i < users_array.length(); i++) {
                                user_obj = users_array.getJSONObject(i);
                                profilesListAdapter.getUserArrayList().add(new User().setupUserFromJSON(user_obj));
                            }

                            profilesListAdapter.notifyDataSetChanged();

                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            // An empty page marks the adapter final, meaning no more results; the
                            // empty view appears only if the adapter has no items.
                            profilesListAdapter.setFinal(true);
                            if(profilesListAdapter.getItemCount()==0){
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    profilesListAdapter.setLoading(false);
                }
            } catch (JSONException e) {
                // A malformed reply leaves the list as it was and shows the empty view only if
                // nothing is listed.
                if(profilesListAdapter.getItemCount()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
            }
        } else {
            // A null response only shows a toast; no view is changed.
            Toast.makeText(getActivity(), "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError anError, String method) {
        // An error code of 403 gets its own message; any other auth failure gets a generic one.
        if (anError.getErrorCode() == 403) {
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The receiver is registered here and unregistered in onPause, so GPS broadcasts are handled
     * only while resumed. The prompt is shown and the list hidden when permission is missing or
     * the toggle is off. The default here is true, so a toggle never stored counts as on.
     */
    @Override
    public void onResume() {
        super.onResume();

        //register the broadcast receiver with the intent values to be matched
        getContext().registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED ||
                !preferenceManager.getSetting(PreferenceManager.TURN_LOCATION_UPDATE,true)){
            viewTurnOnLocation.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // pairing with onResume keeps this call valid.
        getContext().unregisterReceiver(mGpsSwitchStateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made from the turn-on button. permissions and grantResults
        // are parallel arrays, so index i pairs each permission with its result.
        if (requestCode == 1) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if(permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    if(grantResult==PackageManager.PERMISSION_GRANTED){
                        // Granting has the same effect as the button's granted branch: the toggle
                        // is stored, the prompt hidden and a fetch started.
                        preferenceManager.updateSettings(PreferenceManager.TURN_LOCATION_UPDATE,true);
                        viewTurnOnLocation.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(true);
                        callForLocation();
                    }else {
                        Toast.makeText(getActivity(),"Location permission was denied. We can't activate nearby feature unless location permission is granted.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
