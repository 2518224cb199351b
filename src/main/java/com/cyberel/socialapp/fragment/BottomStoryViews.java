/*
 * Shows a bottom sheet that fetches the viewers of one story from the server, lists them, and
 * opens a viewer's profile when tapped. onCreateDialog builds the sheet, sets a title from the
 * view count and immediately requests the first page with loadList(0). The reply comes back
 * through onResponseReceived under the tag story_views, which fills the adapter and sets its
 * loading and final flags. Authorization failures arrive in onAuthError, which shows a message and
 * closes the sheet. The from field links a request to its reply and decides whether the list is
 * replaced or appended.
 */
package com.cyberel.socialapp.fragment;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Bottom sheet listing who viewed a story. setStory must be called before the dialog is created,
 * because onCreateDialog reads story.views and story.id. The story is kept in the arguments too, so
 * a sheet the system recreates (after a rotation, say) still has it.
 */
public class BottomStoryViews extends BottomSheetDialogFragment implements NetworkManager.onAPIResponseListener,
        NetworkManager.onAuthorizationListener, ProfilesListAdapter.onItemListener {


    SessionManager sessionManager;
    /**
     * Behavior of the sheet container; it is set in onCreateDialog and read by onStart, which the
     * dialog lifecycle runs afterwards.
     */
    private BottomSheetBehavior mBehavior;
    private AppBarLayout app_bar_layout;
    ProfilesListAdapter profilesListAdapter;
    NetworkManager networkManager;
    RecyclerView recyclerView;
    private int totalItemCount,lastVisibleItem;
    private int visibleThreshold = 5;
    /**
     * Offset of the latest request; the reply handler clears the list only when it is 0.
     */
    int from = 0;

    private Story story;

    /**
     * Keeps the story both in the field and as the parcelable argument "story", replacing any
     * arguments set earlier.
     */
    public void setStory(Story story) {
        this.story = story;
        Bundle args = new Bundle();
        args.putParcelable("story", story);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Falls back to the arguments when the field is empty, as it is in an instance the system
        // has recreated.
        if (story == null) story = getArguments().getParcelable("story");
        View view = View.inflate(getContext(), R.layout.fragment_bottom_story_views, null);
        dialog.setContentView(view);
        // The behavior lives on the sheet container that the dialog wraps the content in, which is
        // why the parent is used rather than view itself.
        mBehavior = BottomSheetBehavior.from((View) view.getParent());
        mBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
        app_bar_layout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dismissing on hide removes the fragment when the sheet is swiped away, instead
                // of leaving an empty dialog behind.
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText("Seen by "+story.views+" people");

        networkManager = new NetworkManager(getContext(), this, this);
        sessionManager = new SessionManager(getContext());

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        profilesListAdapter = new ProfilesListAdapter(new ArrayList<User>(), getContext(), this);
        profilesListAdapter.setHasStableIds(true);
        profilesListAdapter.setType(1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(profilesListAdapter);
        // On each scroll, records the item count and the last visible position and compares them
        // against visibleThreshold while the adapter is neither loading nor final.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = recyclerView.getLayoutManager().getItemCount();
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                if (!profilesListAdapter.isLoading() && !profilesListAdapter.isFinal()) {
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    }
                }
            }
        });

        // Requests the first page as soon as the list exists; an offset of 0 makes the reply
        // replace the list.
        loadList(0);



        return dialog;
    }

    /**
     * Sends the offset as the from query parameter with the session's authorization, and fills the
     * path with story.id. The tag story_views lets onResponseReceived recognise the reply.
     */
    private void loadList(int from){
        this.from = from;

        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from));

        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/story/%s/views", story.id),
                params,
                sessionManager.getAuthorization(true),
                Priority.HIGH,
                "story_views");
    }

    @Override
    public void onItemClick(View view, int position, User user) {
        Profile.startActivity(getActivity(),user);
    }

    @Override
    public void onMessageClick(View view, int position, User user) {

    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        try {
            // Replies carrying other tags are ignored.
            if (tag.equals("story_views")){

                // On an error reply the list is left as it is, and only the loading flag is
                // cleared below.
                if (!isError){
                    if (from == 0){
                        profilesListAdapter.getUserArrayList().clear();
                    }
                    JSONArray jsonArray = response.getJSONArray("users");
                    if (jsonArray.length() != 0){
                        for (int i = 0; i< jsonArray.length(); i++){
                            User user = new User().setupUserFromJSON(jsonArray.getJSONObject(i));
                            profilesListAdapter.getUserArrayList().add(user);
                        }
                        profilesListAdapter.notifyDataSetChanged();

                        // The count covers the whole list, not just this page. With 50 or more
                        // rows final stays false, so more may be requested; a single page of 12
                        // rows marks the list final.
                        if (profilesListAdapter.getItemCount() > 49) {
                            profilesListAdapter.setFinal(false);
                        }else{
                            profilesListAdapter.setFinal(true);
                        }
                    }
                    else {
                        // An empty page means there is nothing more to load.
                        profilesListAdapter.setFinal(true);
                    }
                }

                profilesListAdapter.setLoading(false);
            }
        } catch (JSONException e) {
            // Clears loading on malformed JSON as well, so the adapter is not left in its loading
            // state.
            profilesListAdapter.setLoading(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError anError, String tag) {
        // A 403 shows an update message and any other code shows a generic one; the sheet closes
        // in both cases.
        if (anError.getErrorCode() == 403){
            Toast.makeText(getActivity(), "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getActivity(), "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Collapses the sheet to its automatic peek height each time the fragment starts.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Collapses a view by setting its layout height to 0 pixels; showView sets a given height in
     * pixels instead.
     */
    private void hideView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = 0;
        view.setLayoutParams(params);
    }

    private void showView(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = size;
        view.setLayoutParams(params);
    }

    /**
     * Reads the theme's actionBarSize in pixels, or 0 if the theme does not define it.
     */
    private int getActionBarSize() {
        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        return (int) styledAttributes.getDimension(0, 0);
    }
}
