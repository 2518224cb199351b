/*
 * Lets the user search for a place and returns the chosen one to the caller. A search action in
 * the box sends a GET request with the encoded query under the tag "search_places". The reply
 * fills the LocationAdapter, and a status line appears when nothing comes back. Tapping a row
 * builds a Place from that Location and finishes with it as the result. NetworkManager reports
 * normal replies to onResponseReceived and authorization failures to onAuthError, both on this
 * activity.
 */
package com.cyberel.socialapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.LocationAdapter;
import com.cyberel.socialapp.dataset.Location;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Finds a place to check in on a post. A tap returns RESULT_OK with the chosen Place in the
 * "place" extra.
 */
public class SearchPlaces extends AppCompatActivity implements LocationAdapter.LocationListener, NetworkManager.onAPIResponseListener, NetworkManager.onAuthorizationListener {
    Toolbar toolbar;
    EditText txtSearch;
    ProgressBar progressBar;
    TextView txtStatus;
    RecyclerView recyclerView;
    LocationAdapter locationAdapter;
    NetworkManager networkManager;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_places);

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

        // The activity serves as both the response listener and the authorization listener.
        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        txtSearch = findViewById(R.id.txtSearch);
        progressBar = findViewById(R.id.progressBar);
        txtStatus = findViewById(R.id.txtStatus);
        recyclerView = findViewById(R.id.recyclerView);

        locationAdapter = new LocationAdapter(this);
        // Set before the adapter is attached, so rows show their icon from the first bind.
        locationAdapter.showIcon = true;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(locationAdapter);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    search(txtSearch.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String query) {
        // A blank query sends no request, and the current list stays as it is.
        if (query.isEmpty()) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        progressBar.setVisibility(View.VISIBLE);
        txtStatus.setVisibility(View.GONE);
        // Uri.encode escapes the query so it fits in one path segment; for example, "central park"
        // becomes "central%20park".
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/places/%s", Uri.encode(query)),
                new HashMap<String, String>(), sessionManager.getAuthorization(true), Priority.HIGH, "search_places");
    }

    @Override
    public void onClick(View v, int i, Location location) {
        // A null location is ignored, and the activity stays open.
        if (location == null) return;
        // The Place carries only a name, an address and coordinates, so callers should not expect
        // other fields on it.
        Place place = Place.builder()
                .setName(location.name)
                .setAddress(location.address)
                .setLatLng(new LatLng(location.latitude, location.longitude))
                .build();
        setResult(RESULT_OK, new Intent().putExtra("place", place));
        finish();
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        // Replies under other tags are ignored, leaving the progress bar and the list untouched.
        if (!tag.equals("search_places")) return;
        progressBar.setVisibility(View.GONE);
        // Old results are cleared before parsing, so an error or an empty reply leaves the list
        // empty.
        locationAdapter.getLocationArrayList().clear();
        try {
            if (response == null || isError) {
                Toast.makeText(this, "Unable to search places right now.", Toast.LENGTH_SHORT).show();
            } else {
                JSONArray places = response.getJSONArray("places");
                for (int i = 0; i < places.length(); i++) {
                    JSONObject object = places.getJSONObject(i);
                    Location location = new Location();
                    location.name = object.getString("name");
                    // A missing address becomes an empty string. A missing name, latitude or
                    // longitude throws JSONException instead, which ends the loop but keeps the
                    // rows already added.
                    location.address = object.optString("address");
                    location.latitude = object.getDouble("latitude");
                    location.longitude = object.getDouble("longitude");
                    locationAdapter.getLocationArrayList().add(location);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the list redraws whether the reply was good, partial or an
        // error.
        locationAdapter.notifyDataSetChanged();
        // An empty list, from no matches or a failure, shows "No places found."
        if (locationAdapter.getItemCount() == 0) {
            txtStatus.setText("No places found.");
            txtStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        // Only the spinner is hidden here; the list and the status line stay as they were.
        progressBar.setVisibility(View.GONE);
        // A 403 code asks the user to update the app, and any other code gives a generic "not
        // responding" message.
        if (error.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
