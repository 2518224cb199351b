/*
 * Hosts a tabbed picker of emoji and sticker pages with a search bar that can be opened and
 * closed, and forwards what the user picks to one onAttachmentsListener. onCreateView only looks
 * up the views. onViewCreated then fetches the input method manager, builds the pager through
 * setupTabs and wires the buttons, so openSearch and closeSearch work only after that. Child pages
 * are hooked up in onAttachFragment as the child fragment manager attaches them: emoji picks come
 * back through onEmojiClick and GIF picks through an inline listener. Search text goes out through
 * the separate onSearchListener, and each forward is skipped while its listener is null.
 */
package com.cyberel.socialapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.giphy.sdk.core.models.Media;
import com.google.android.material.tabs.TabLayout;
import com.cyberel.socialapp.adapter.PageFragmentAdapter;
import com.cyberel.socialapp.utils.CustomViewPager;

import store.innovativedeveloper.socialapp.R;

public class Attachments extends Fragment implements EmojiFragment.fragmentListener {
    /**
     * Fetched in onViewCreated; openSearch and closeSearch dereference it, so they must not run
     * before that.
     */
    InputMethodManager imm;
    CustomViewPager viewPager;
    TabLayout tabLayout;
    ImageButton btnSearch, btnBack, btnBackspace;
    EditText txtSearch;
    View searchView;
    PageFragmentAdapter pageFragmentAdapter;
    onSearchListener onSearchListener;
    public onAttachmentsListener onAttachmentsListener;
    public Attachments() {
        // Required empty public constructor
    }

    public void setOnSearchListener(onSearchListener listener){
        this.onSearchListener = listener;
    }

    public void setOnAttachmentsListener(onAttachmentsListener listener){
        this.onAttachmentsListener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_attachments, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnBack = view.findViewById(R.id.btnBack);
        txtSearch = view.findViewById(R.id.txtSearch);
        searchView = view.findViewById(R.id.searchView);
        btnBackspace = view.findViewById(R.id.btnBackspace);
        return view;
    }

    /**
     * Swaps the tab strip and search button for the back button and the search field, then focuses
     * the field and asks for the keyboard; SHOW_IMPLICIT lets the system decline when the user did
     * not explicitly request input.
     */
    private void openSearch(){
        btnSearch.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
        txtSearch.requestFocus();
        imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeSearch(){
        btnBack.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        // Clears the query so the next openSearch starts with an empty field.
        txtSearch.setText("");
        btnSearch.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        // Uses the window token of the fragment's root view, so this must run while that view
        // exists.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        setupTabs();
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAttachmentsListener != null){
                    onAttachmentsListener.onBackPress();
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
                if (onSearchListener != null){
                    // An empty key tells the search listener to drop the current query once the
                    // bar has closed.
                    onSearchListener.search("");
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The search button shows only on page indexes 1 and 2; index 0, for example,
                // hides it.
                if (position != 1 && position != 2) {
                    btnSearch.setVisibility(View.GONE);
                }else{
                    btnSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. It returns true even when the
                // field is empty, and in that case no search is sent. Any other action returns
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (onSearchListener!= null && !txtSearch.getText().toString().isEmpty()){
                        onSearchListener.search(txtSearch.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The adapter is given the child fragment manager, so the pages belong to this fragment;
     * setupWithViewPager then builds one tab per page using the titles passed here.
     */
    private void setupTabs(){
        pageFragmentAdapter = new PageFragmentAdapter(getChildFragmentManager() );
        pageFragmentAdapter.addFragment(new EmojiFragment(), "Smileys");
        pageFragmentAdapter.addFragment(new Gifs(1), "Stickers");
        viewPager.setAdapter(pageFragmentAdapter);
        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * Runs for each child the child fragment manager attaches, including pages it restores on its
     * own, so listeners are attached here rather than in setupTabs where the pages are created.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        if (childFragment instanceof EmojiFragment){
            EmojiFragment emojiFragment = (EmojiFragment) childFragment;
            emojiFragment.setOnFragmentListener(this);
        }
        else if (childFragment instanceof Gifs){
            Gifs gifs = (Gifs) childFragment;
            gifs.setOnFragmentListener(new Gifs.fragmentListener() {
                @Override
                public void onGIFClick(Media media) {
                    // Does nothing when no listener is set, as the other picks do.
                    if (onAttachmentsListener == null) return;
                    // A Gifs page whose type is 1, like the one created in setupTabs, reports
                    // picks as stickers; any other type reports them as GIFs. Both pass the
                    // fixed-width-small GIF URL.
                    if (gifs.type == 1){
                        onAttachmentsListener.onStickerClick(media.getImages().getFixedWidthSmall().getGifUrl());
                    }else {
                        onAttachmentsListener.onGIFClick(media.getImages().getFixedWidthSmall().getGifUrl());
                    }
                }
            });
        }
    }

    /**
     * Relays an emoji from the EmojiFragment child, which registers this fragment as its listener
     * in onAttachFragment.
     */
    @Override
    public void onEmojiClick(String emoji) {
        if (onAttachmentsListener != null){
            onAttachmentsListener.onEmojiClick(emoji);
        }
    }

    /**
     * Receives the search key: the typed text on the keyboard search action, or an empty string
     * when the bar is closed.
     */
    public interface onSearchListener {
        void search(String key);
    }

    public interface onAttachmentsListener {
        void onSearchClick();
        void onEmojiClick(String emoji);
        void onGIFClick(String gifUrl);
        void onStickerClick(String gifUrl);
        void onBackPress();
    }

}
