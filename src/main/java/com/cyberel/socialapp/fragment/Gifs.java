/*
 * Loads GIFs or stickers page by page from the server's gifs/search endpoint, shows them in a grid
 * and reports a tapped item through fragmentListener. The first page loads when the view is
 * created. Scrolling near the end asks for the next page at the current item count, and search()
 * clears the grid and starts again at 0. Each request's tag carries a running request number, and
 * only the answer to the latest request is applied, so answers to older requests are dropped.
 * gifAdapter.isLoading and isFinal keep scroll paging to one request at a time and stop it after
 * the last page.
 */
package com.cyberel.socialapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.cyberel.socialapp.adapter.GIFAdapter;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.giphy.sdk.core.models.Media;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Grid of GIFs (type 0) or stickers (type 1) from the server's gifs/search, a page at a time. The
 * search key comes from the Attachments fragment hosting it; an empty key lists everything.
 */
public class Gifs extends Fragment implements NetworkManager.onAPIResponseListener {
    /**
     * 0 asks for GIFs and 1 for stickers; stickers also get a transparent adapter and four columns
     * instead of three.
     */
    public int type;
    fragmentListener fragmentListener;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView txtEmpty;
    GIFAdapter gifAdapter;
    NetworkManager networkManager;
    String query = "";
    /** Tags each request, so an answer to an older search is dropped. */
    int requestNumber;

    public Gifs() {
    }

    /**
     * The type also goes into the arguments, so a fragment rebuilt by the system through the
     * no-argument constructor gets it back in onCreate.
     */
    public Gifs(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    public void setOnFragmentListener(fragmentListener listener) {
        this.fragmentListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to the field's current value when the arguments carry no type.
            type = getArguments().getInt("type", type);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gifs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        txtEmpty = view.findViewById(R.id.txtEmpty);
        networkManager = new NetworkManager(getContext(), this);

        gifAdapter = new GIFAdapter();
        gifAdapter.transparent = type == 1;
        gifAdapter.setOnAdapterListener(new GIFAdapter.onAdapterListener() {
            @Override
            public void onClickListener(Media media) {
                if (fragmentListener != null) {
                    fragmentListener.onGIFClick(media);
                }
            }
        });
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), type == 1 ? 4 : 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(gifAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Prefetches when the last visible cell is within four of the end: with 30 items,
                // reaching position 26 calls load(30).
                if (!gifAdapter.isLoading && !gifAdapter.isFinal
                        && layoutManager.findLastVisibleItemPosition() >= gifAdapter.getItemCount() - 4) {
                    load(gifAdapter.getItemCount());
                }
            }
        });

        // Only a parent Attachments fragment feeds search keys; hosted anywhere else, the query
        // stays empty.
        if (getParentFragment() instanceof Attachments) {
            ((Attachments) getParentFragment()).setOnSearchListener(new Attachments.onSearchListener() {
                @Override
                public void search(String key) {
                    Gifs.this.search(key);
                }
            });
        }
        load(0);
    }

    /** Starts over with this search key. */
    public void search(String key) {
        query = key == null ? "" : key.trim();
        // Before the view exists only the key is stored; the load(0) in onViewCreated then uses
        // it.
        if (gifAdapter == null) {
            return;
        }
        gifAdapter.getMediaList().clear();
        gifAdapter.notifyDataSetChanged();
        // The new search may have more pages, so the end flag left by the old one is cleared.
        gifAdapter.isFinal = false;
        // This raises requestNumber, so a page still in flight for the old key is discarded on
        // arrival.
        load(0);
    }

    private void load(int from) {
        gifAdapter.isLoading = true;
        // The spinner and empty-text reset apply only to a first page; later pages load behind the
        // existing grid.
        if (from == 0) {
            progressBar.setVisibility(View.VISIBLE);
            txtEmpty.setVisibility(View.GONE);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type == 1 ? "stickers" : "gifs");
        params.put("q", query);
        params.put("from", String.valueOf(from));
        // The tag is gifs:number:offset, e.g. gifs:3:0 for the third request, asking from the
        // start.
        networkManager.get(Config.SERVER_URL + "api/v2/main.php/gifs/search", params,
                new SessionManager(getContext()).getAuthorization(true), Priority.MEDIUM, "gifs:" + (++requestNumber) + ":" + from);
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean hasError, String tag) {
        String[] parts = tag.split(":");
        // Stale answers, malformed tags and answers after the view is gone are ignored without
        // touching isLoading.
        if (parts.length != 3 || !parts[1].equals(String.valueOf(requestNumber)) || getView() == null) {
            return;
        }
        gifAdapter.isLoading = false;
        progressBar.setVisibility(View.GONE);
        // isLoading is already cleared, so scrolling again retries; the error text appears only
        // when nothing is shown.
        if (hasError || response == null) {
            if (gifAdapter.getItemCount() == 0) {
                txtEmpty.setText("Couldn't load right now");
                txtEmpty.setVisibility(View.VISIBLE);
            }
            return;
        }
        // A missing array or non-object entries are skipped rather than failing the page.
        JSONArray items = response.optJSONArray("gifs");
        int start = gifAdapter.getItemCount();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                gifAdapter.getMediaList().add(Media.fromJSON(item));
            }
        }
        gifAdapter.notifyItemRangeInserted(start, gifAdapter.getItemCount() - start);
        // Last page when nothing came back or the count reaches total; with no total the limit is
        // Integer.MAX_VALUE, so only an empty page ends it. With total 45 and 45 items shown,
        // paging stops.
        gifAdapter.isFinal = items == null || items.length() == 0
                || gifAdapter.getItemCount() >= response.optInt("total", Integer.MAX_VALUE);
        if (gifAdapter.getItemCount() == 0) {
            txtEmpty.setText(query.isEmpty() ? "Nothing here yet" : "Nothing found for \"" + query + "\"");
            txtEmpty.setVisibility(View.VISIBLE);
        }
    }

    public interface fragmentListener {
        void onGIFClick(Media media);
    }
}
