/*
 * Shows trending sections, each a Trending entry whose type picks a holder. Type 0 renders a
 * titled, collapsible list of users through a nested ProfilesListAdapter. Any other type renders a
 * titled, collapsible list of posts through a nested FeedAdapter inside a Container. Each holder
 * builds its nested adapter once, and on each bind gives it the entry's contentList and attaches
 * it again. The user and post listeners are captured when a holder is created, so their setters
 * must run before the list lays out.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.dataset.Trending;
import com.cyberel.socialapp.dataset.User;

import im.ene.toro.widget.Container;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class TrendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ProfilesListAdapter.onItemListener onItemListener;
    FeedAdapter.onPostItemClickListener onPostItemClickListener;
    Context context;
    /**
     * Starts empty so getItemCount is 0 before setTrendingArrayList; the setter keeps the caller's
     * list, not a copy.
     */
    ArrayList<Trending> trendingArrayList = new ArrayList<>();

    public void setOnUserItemListener(ProfilesListAdapter.onItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    public void setOnPostItemClickListener(FeedAdapter.onPostItemClickListener onPostItemClickListener) {
        this.onPostItemClickListener = onPostItemClickListener;
    }

    public TrendingAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<Trending> getTrendingArrayList() {
        return trendingArrayList;
    }

    public void setTrendingArrayList(ArrayList<Trending> trendingArrayList) {
        this.trendingArrayList = trendingArrayList;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type field is the view type; for example, type 0 leads to a UserHolder.
        return trendingArrayList.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 holds trending users; anything else holds trending posts.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_users_holder_layout, parent, false);
            return new UserHolder(context, view, onItemListener);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_posts_holder_layout, parent, false);
        return new FeedHolder(context, view, onPostItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a UserHolder came from the non-zero branch of onCreateViewHolder,
        // so the else branch casts to FeedHolder.
        if (holder instanceof UserHolder)
            ((UserHolder) holder).setUserArrayList(trendingArrayList.get(position));
        else
            ((FeedHolder) holder).setContentArrayList(trendingArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return trendingArrayList.size();
    }

    public class UserHolder extends RecyclerView.ViewHolder {

        Context context;
        TextView txtTitle;
        RecyclerView recyclerView;
        ProfilesListAdapter profilesListAdapter;
        ArrayList<User> userArrayList;

        public UserHolder(Context context, View itemView, ProfilesListAdapter.onItemListener onItemListener) {
            super(itemView);
            this.context = context;
            txtTitle = itemView.findViewById(R.id.txtTitle);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            ImageView btnExpand = itemView.findViewById(R.id.btnExpand);

            btnExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the nested list between VISIBLE and GONE; the state lives in the
                    // view, so it stays with the holder when it is rebound to another entry.
                    recyclerView.setVisibility(recyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            // Built once per holder with an empty list and card mode on, then handed each entry's
            // users on bind.
            profilesListAdapter = new ProfilesListAdapter(new ArrayList<>(), context, onItemListener);
            profilesListAdapter.setCardView(true);
        }

        public void setUserArrayList(Trending trending) {
            // The cast is unchecked, so contentList of a type 0 entry has to hold User objects for
            // the nested adapter to read it.
            this.userArrayList = (ArrayList<User>) trending.contentList;
            txtTitle.setText(trending.title);
            profilesListAdapter.setUserArrayList(userArrayList);
            // Calling setAdapter again, even with the same instance, makes the nested list rebind
            // from the new users.
            recyclerView.setAdapter(profilesListAdapter);
        }
    }

    public class FeedHolder extends RecyclerView.ViewHolder {

        Context context;
        TextView txtTitle;
        Container recyclerView;
        FeedAdapter feedAdapter;
        FeedAdapter.onPostItemClickListener onPostItemClickListener;
        ArrayList<Object> contentArrayList;

        public FeedHolder(Context context, View itemView, FeedAdapter.onPostItemClickListener onPostItemClickListener) {
            super(itemView);
            this.context = context;
            txtTitle = itemView.findViewById(R.id.txtTitle);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            ImageView btnExpand = itemView.findViewById(R.id.btnExpand);
            // Turns off nested scrolling so scroll gestures inside the posts list go to the
            // enclosing scrolling parent.
            recyclerView.setNestedScrollingEnabled(false);

            btnExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.setVisibility(recyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });

            feedAdapter = new FeedAdapter(context);
            feedAdapter.setCardView(true);
            // Kept so each bind can apply it to the nested FeedAdapter, which is constructed
            // without a listener.
            this.onPostItemClickListener = onPostItemClickListener;
        }

        public void setContentArrayList(Trending trending) {
            // Same unchecked cast as in UserHolder; the nested FeedAdapter receives the list of
            // objects as is.
            this.contentArrayList = (ArrayList<Object>) trending.contentList;
            txtTitle.setText(trending.title);
            feedAdapter.setFeedArrayList(contentArrayList);
            feedAdapter.setOnPostItemClickListener(onPostItemClickListener);
            recyclerView.setAdapter(feedAdapter);
        }
    }

}
