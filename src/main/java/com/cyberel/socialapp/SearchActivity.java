package com.cyberel.socialapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyberel.socialapp.adapter.PageFragmentAdapter;
import com.cyberel.socialapp.fragment.SearchFeed;
import com.cyberel.socialapp.fragment.SearchNearby;
import com.cyberel.socialapp.fragment.SearchPosts;
import com.cyberel.socialapp.fragment.SearchProfiles;
import com.cyberel.socialapp.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import store.innovativedeveloper.socialapp.R;

/**
 * Search screen: one search box over tabs of people, posts, photos, videos and people nearby. A
 * submitted query goes to every tab that is a SearchListener; tabs created later read it through
 * getQuery().
 */
public class SearchActivity extends AppCompatActivity {
    static final int TAB_POSTS = 1;

    Toolbar toolbar;
    EditText txtSearch;
    TabLayout tabLayout;
    ViewPager viewPager;
    PageFragmentAdapter pageFragmentAdapter;
    String query = "";

    public interface SearchListener {
        void submit(String query);
    }

    /**
     * Opens the search with query in the box. With submit true the query is searched at once
     * (hashtags open on the Posts tab); otherwise it only fills the box.
     */
    public static void startWithQuery(Activity activity, String query, boolean submit) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("query", query);
        intent.putExtra("submit", submit);
        activity.startActivity(intent);
    }

    /**
     * The last submitted query; "" before any search.
     */
    public String getQuery() {
        return query;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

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

        txtSearch = findViewById(R.id.txtSearch);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        String startQuery = getIntent().getStringExtra("query");
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query", "");
        } else if (startQuery != null) {
            txtSearch.setText(startQuery);
            txtSearch.setSelection(startQuery.length());
            if (getIntent().getBooleanExtra("submit", false)) query = startQuery;
        }

        pageFragmentAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        pageFragmentAdapter.addFragment(new SearchProfiles(), "People");
        pageFragmentAdapter.addFragment(new SearchPosts(), "Posts");
        pageFragmentAdapter.addFragment(SearchFeed.newInstance(Constants.PostTypes.IMAGE.toString()), "Photos");
        pageFragmentAdapter.addFragment(SearchFeed.newInstance(Constants.PostTypes.VIDEO.toString()), "Videos");
        pageFragmentAdapter.addFragment(new SearchNearby(), "Nearby");
        viewPager.setAdapter(pageFragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        if (savedInstanceState == null) {
            if (query.startsWith("#")) viewPager.setCurrentItem(TAB_POSTS);
            // Nothing searched yet: the keyboard opens on the box.
            if (query.isEmpty()) {
                txtSearch.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    submit(txtSearch.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Stores the query and hands it to the tabs whose views exist; the others pick it up from
     * getQuery() when they are created or shown.
     */
    private void submit(String text) {
        if (text.isEmpty()) return;
        query = text;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        txtSearch.clearFocus();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchListener && fragment.isAdded() && fragment.getView() != null) {
                ((SearchListener) fragment).submit(query);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }
}
