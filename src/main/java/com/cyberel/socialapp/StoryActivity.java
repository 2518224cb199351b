/*
 * Plays one user's stories full screen, one image at a time, driven by a StoriesProgressView whose
 * onNext, onPrev and onComplete callbacks move the runningStory index through storyArrayList and
 * load each image with Glide. In a normal view the list is filled from the server reply tagged
 * "stories". In an offline view it holds only the story passed in the intent, and a restore button
 * is shown. The menu can delete the current story and the views label opens a bottom sheet of
 * viewers, both pausing the progress bar first. Results set with setResult tell the caller what
 * changed, and every network reply comes back through onResponseReceived keyed by its tag.
 */
package com.cyberel.socialapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.fragment.BottomStoryViews;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.storiesprogressview.StoriesProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * The activity itself is the StoriesListener for the progress bar and both NetworkManager
 * listeners, so playback callbacks and server replies all land in this one instance.
 */
public class StoryActivity extends AppCompatActivity implements StoriesProgressView.StoriesListener, NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener {

    private StoriesProgressView storiesProgressBar;
    View viewTop;
    ImageView content, btnClose, btnMenu, btnRestore;
    SessionManager sessionManager;
    TextView txtName, txtViews;
    CircleImageView profileIcon;
    ArrayList<Story> storyArrayList = new ArrayList<>();
    Story story;
    View reverse, skip;
    /**
     * Index into storyArrayList of the story on screen; -1 means the list hasn't been filled yet,
     * and the menu and views handlers return early while it stays -1.
     */
    private int runningStory = -1;
    NetworkManager networkManager;
    ProgressDialog progressDialog;

    /**
     * Opens the viewer in normal mode with request code Home.STORY; without the isOfflineView
     * extra the user's stories are fetched from the server.
     */
    public static void startStoryActivity(Activity activity, Story story){
        Intent intent = new Intent(activity, StoryActivity.class);
        intent.putExtra("story", story);
        activity.startActivityForResult(intent, Home.STORY);
    }

    /**
     * With isOfflineView true, only the passed story is shown and a restore button appears;
     * deleting it or restoring it returns RESULT_FIRST_USER with the story, so the caller can drop
     * it from its list.
     */
    public static void startStoryActivity(Activity activity, Story story, boolean isOfflineView, int request_code){
        Intent intent = new Intent(activity, StoryActivity.class);
        intent.putExtra("story", story);
        intent.putExtra("isOfflineView", isOfflineView);
        activity.startActivityForResult(intent, request_code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        networkManager = new NetworkManager(this, this, this);
        sessionManager = new SessionManager(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        viewTop = findViewById(R.id.viewTop);

        txtName = (TextView) findViewById(R.id.txtName);
        txtViews = (TextView) findViewById(R.id.txtViews);
        profileIcon = (CircleImageView) findViewById(R.id.profileIcon);
        content = (ImageView) findViewById(R.id.storyView);
        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnMenu = (ImageView) findViewById(R.id.btnMenu);
        btnRestore = (ImageView) findViewById(R.id.btnRestore);

        reverse = findViewById(R.id.reverse);
        skip = findViewById(R.id.skip);

        reverse.setOnTouchListener(onTouchListener);
        skip.setOnTouchListener(onTouchListener);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Resuming on any fragment detach pairs with the pause in the views handler, so closing
        // the BottomStoryViews sheet restarts playback; the true flag also covers fragments nested
        // in child fragment managers.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStopped(fm, f);
            }

            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDestroyed(fm, f);
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentDetached(fm, f);
                storiesProgressBar.resume();
            }
        }, true);

        storiesProgressBar = (StoriesProgressView) findViewById(R.id.storiesProgressBar);
        storiesProgressBar.setStoriesListener(this);

        // Requires the "story" extra that both start methods put; its user and viewer_own flag
        // drive the whole header set up below.
        story = getIntent().getParcelableExtra("story");

        if(story.viewer_own){
            btnMenu.setVisibility(View.VISIBLE);
            txtViews.setVisibility(View.VISIBLE);
        } else {
            btnMenu.setVisibility(View.GONE);
            txtViews.setVisibility(View.GONE);
        }
        txtName.setText(story.user.name);

        // The same gender-based drawable serves as placeholder while loading, as fallback for a
        // null URL and as error image on failure.
        GlideApp.with(this)
                .load(story.user.profilePicture)
                .fitCenter()
                .fallback(story.user.gender == 2? R.drawable.girl : R.drawable.boy)
                .placeholder(story.user.gender == 2? R.drawable.girl : R.drawable.boy)
                .error(story.user.gender == 2? R.drawable.girl : R.drawable.boy)
                .into(profileIcon);

        // Opening the profile also finishes the viewer, so going back from the profile doesn't
        // return to a paused story.
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile.startActivity(StoryActivity.this, story.user);
                finish();
            }
        });

        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Profile.startActivity(StoryActivity.this, story.user);
                finish();
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is shown to delete until the stories reply has filled the list.
                if (runningStory == -1) return;
                storiesProgressBar.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(StoryActivity.this, R.style.DialogLight);
                ArrayList<String> items = new ArrayList<>();
                // The delete item is added only when the story's user_id, as a string, equals the
                // signed-in user's id, so item index 0 below can only ever be delete.
                if(String.valueOf(story.user_id).equals(sessionManager.getUserSession().id)){
                    items.add("Delete story");
                }
                builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(i == 0){
                            // In offline view the caller receives RESULT_FIRST_USER with the
                            // story; otherwise plain RESULT_OK is set just after the request. The
                            // request is sent without waiting for its reply, and the story is
                            // removed locally at once.
                            if(getIntent().getBooleanExtra("isOfflineView", false)) {
                                Intent intent = new Intent();
                                intent.putExtra("story", story);
                                setResult(RESULT_FIRST_USER, intent);
                            }
                            // The id is read from the current entry before that entry is removed
                            // below, which is why the request has to come first.
                            networkManager.post(String.format(Locale.getDefault(), "https://api.example/socialapp/api/v2/main.php/story/%d/delete", storyArrayList.get(runningStory).id), null, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "delete_story");
                            if(!getIntent().getBooleanExtra("isOfflineView", false)) setResult(RESULT_OK);
                            storyArrayList.remove(runningStory);
                            // Stepping the index back keeps it aligned with the shifted list, so
                            // the next increment lands on the story that moved into the removed
                            // slot. For example, deleting index 2 of 4 leaves runningStory at 1,
                            // and the old index 3 is now at 2.
                            runningStory--;
                            storiesProgressBar.remove();
                            Toast.makeText(StoryActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Any dismissal, including the one after choosing delete, resumes playback.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        storiesProgressBar.resume();
                    }
                });
                builder.show();
            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(StoryActivity.this, R.style.DialogLight)
                .setTitle("Restore story?")
                .setMessage("You want to add story back on your profile?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the current entry, which in offline view is the single story at
                        // index 0; the non-cancelable progress dialog stays up until the
                        // restore_story reply dismisses it.
                        networkManager.post(String.format(Locale.getDefault(), "https://api.example/socialapp/api/v2/main.php/story/%d/restore", storyArrayList.get(runningStory).id), null, sessionManager.getAuthorization(true), Priority.IMMEDIATE, "restore_story");
                        progressDialog.setMessage("Adding your story back...");
                        progressDialog.show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            }
        });

        txtViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runningStory == -1) return;
                storiesProgressBar.pause();
                BottomStoryViews bottomStoryViews = new BottomStoryViews();
                // The sheet gets the current story; playback resumes through the fragment-detach
                // callback when the sheet closes.
                bottomStoryViews.setStory(storyArrayList.get(runningStory));
                bottomStoryViews.show(getSupportFragmentManager(), bottomStoryViews.getTag());
            }
        });

        // Offline view skips the fetch: the passed story goes in at index 0 and playback starts at
        // once with a count of 1. Unlike the fetched path, no view is recorded here.
        if(getIntent().getBooleanExtra("isOfflineView", false)){
            btnRestore.setVisibility(View.VISIBLE);
            storyArrayList.add(story);
            runningStory = 0;

            GlideApp.with(this)
                    .asBitmap()
                    .load(storyArrayList.get(runningStory).content)
                    .fitCenter()
                    .into(content);

            txtViews.setText(String.format(getString(R.string.story_view), storyArrayList.get(runningStory).views));
            storiesProgressBar.setStoriesCount(storyArrayList.size());
            // Uses the same duration value, 4000, as the fetched path in onResponseReceived.
            storiesProgressBar.setStoryDuration(4000);
            storiesProgressBar.startStories();

            // Tap handlers are attached only once the list exists, so before that a tap only
            // pauses and resumes through the touch listener.
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    storiesProgressBar.reverse();
                }
            });
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    storiesProgressBar.skip();
                }
            });
        } else {
            btnRestore.setVisibility(View.GONE);
            loadStories();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Requests all current stories of the story's user; the reply arrives in onResponseReceived
     * with the tag "stories".
     */
    private void loadStories(){
        networkManager.get(String.format("https://api.example/socialapp/api/v2/main.php/stories/user/%s", story.user_id), null, sessionManager.getAuthorization(true), Priority.HIGH, "stories");
    }

    private void loadStory(){
        try {
            Log.e("StoryActivity", "link: " + storyArrayList.get(runningStory).content);
            GlideApp.with(this)
                    .asBitmap()
                    .load(storyArrayList.get(runningStory).content)
                    .fitCenter()
                    .into(content);
        } catch (IndexOutOfBoundsException indexOutOfBoundsException){
            runningStory = -1;
            loadStory();
        }
    }

    @Override
    public void onNext() {
        runningStory++;
        GlideApp.with(this)
                .asBitmap()
                .load(storyArrayList.get(runningStory).content)
                .fitCenter()
                .addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(content);
        txtViews.setText(String.format(getString(R.string.story_view), storyArrayList.get(runningStory).views));
        markStoryAsViewed(storyArrayList.get(runningStory));
    }

    @Override
    public void onPrev() {
        // At the first story there is nothing earlier, so the index stays put. Unlike onNext,
        // stepping back doesn't record a view.
        if ((runningStory - 1) < 0) return;
        runningStory--;
        GlideApp.with(this)
                .asBitmap()
                .load(storyArrayList.get(runningStory).content)
                .fitCenter()
                .into(content);
        txtViews.setText(String.format(getString(R.string.story_view), storyArrayList.get(runningStory).views));
    }

    @Override
    public void onComplete() {
        finish();
    }

    @Override
    protected void onDestroy() {
        storiesProgressBar.destroy();
        super.onDestroy();
    }

    /**
     * Time of the last ACTION_DOWN, and the hold length in milliseconds beyond which a release
     * counts as a long press.
     */
    long pressTime = 0L;
    long limit = 500L;

    // Holding pauses the stories; a press longer than the limit consumes the touch so it doesn't count as a tap.
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressTime = System.currentTimeMillis();
                    storiesProgressBar.pause();
                    // Returning false leaves the press to the view's own handling, so a short tap
                    // can still become a click.
                    return false;
                case MotionEvent.ACTION_UP:
                    long now = System.currentTimeMillis();
                    storiesProgressBar.resume();
                    // For example, down at 1000 ms and up at 1700 ms gives 700 > 500, so the
                    // release is consumed and neither skip nor reverse runs; a 200 ms tap returns
                    // false and the click goes through.
                    return limit < now - pressTime;
            }
            return false;
        }
    };

    @Override
    public void onResponseReceived(JSONObject response, boolean error, String tag) {
        if(response != null){
            if(tag.equals("stories")){
                try {
                    // An error and an empty array both mean the user has no live stories left, so
                    // the viewer closes.
                    if(error){
                        Toast.makeText(this, "Stories expired", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("stories");
                        if(jsonArray.length() == 0){
                            Toast.makeText(this, "Stories expired", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            for(int i=0;i<jsonArray.length();i++){
                                storyArrayList.add(new Story().setupStoryFromJSON(jsonArray.getJSONObject(i)));
                            }

                            // Starts at the first story and marks it viewed here, since onNext
                            // only records the stories it advances to.
                            runningStory = 0;

                            GlideApp.with(this)
                                    .asBitmap()
                                    .load(storyArrayList.get(runningStory).content)
                                    .fitCenter()
                                    .into(content);
                            txtViews.setText(String.format(getString(R.string.story_view), storyArrayList.get(runningStory).views));

                            markStoryAsViewed(storyArrayList.get(runningStory));

                            storiesProgressBar.setStoriesCount(storyArrayList.size());
                            storiesProgressBar.setStoryDuration(4000);
                            storiesProgressBar.startStories();

                            reverse.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    storiesProgressBar.reverse();
                                }
                            });
                            skip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    storiesProgressBar.skip();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(tag.equals("restore_story")){
                // Dismissed first so the dialog shown by the restore button goes away on either
                // outcome.
                progressDialog.dismiss();
                if(error){
                    Toast.makeText(this, "We weren't able to add your story back. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Story added back on your profile", Toast.LENGTH_SHORT).show();
                    // A successful restore in offline view returns the same RESULT_FIRST_USER
                    // result as a delete, so the archive drops the story either way.
                    if(getIntent().getBooleanExtra("isOfflineView", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("story", story);
                        setResult(RESULT_FIRST_USER, intent);
                    }
                }
            }
        } else {
            // Also dismisses the restore dialog in case that was the failed request, before
            // closing the viewer.
            progressDialog.dismiss();
            Toast.makeText(this, "There was an unexpected error while making a request. Please try again in a while.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError error, String tag) {
        // Any authorization failure, whatever the tag, closes the viewer.
        Toast.makeText(this, "You are not authorized", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void markStoryAsViewed(Story story){
        // Own stories are never recorded. Otherwise the view is stored locally and posted with the
        // owner's id, unless both the local database and the server's viewer_viewed flag already
        // show it as viewed. For example, a story viewed locally but with viewer_viewed false is
        // posted again.
        if(story.viewer_own) return;
        if(!(AppHelper.getInstance().getDBHandler().isStoryViewed(story) && story.viewer_viewed)){
            AppHelper.getInstance().getDBHandler().markStoryAsViewed(story);
            HashMap<String, String> params = new HashMap<>();
            params.put("story_user_id", String.valueOf(story.user_id));
            networkManager.post(String.format(Locale.getDefault(), "https://api.example/socialapp/api/v2/main.php/story/%d/viewed", story.id), params, sessionManager.getAuthorization(true), Priority.MEDIUM, "story_viewed");
        }
    }
}
