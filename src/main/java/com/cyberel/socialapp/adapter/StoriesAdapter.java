/*
 * Binds a list of Story objects into RecyclerView rows, using one of two row kinds chosen by the
 * isArchivedView flag. A feed row shows the profile picture, a story preview and an unviewed
 * marker. An archive row shows the preview and the story's time. The caller supplies the list with
 * setStoryArrayList and the flag with setArchivedView; onCreateViewHolder reads the flag, and
 * onBindViewHolder hands each Story to that holder's setStory. Each holder keeps the Story it last
 * received, so a tap reports that Story, its position and the tapped view to the shared click
 * listener.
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

import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Story;
import com.cyberel.socialapp.utils.TimeAgo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setStoryArrayList runs, and held as given, not copied; getItemCount and
     * onBindViewHolder read it with no null check, so it must be set before the adapter is
     * attached.
     */
    private ArrayList<Story> storyArrayList;
    Context context;
    FeedAdapter.onStoryItemClickListener storyItemClickListener;
    /**
     * Read only when a holder is created, so set it before the list first lays out; holders
     * already made keep their layout after it changes.
     */
    boolean isArchivedView = false;

    public StoriesAdapter(FeedAdapter.onStoryItemClickListener storyItemClickListener, Context context) {
        this.storyItemClickListener = storyItemClickListener;
        this.context = context;
    }

    public void setArchivedView(boolean archivedView) {
        isArchivedView = archivedView;
    }

    public void setStoryItemClickListener(FeedAdapter.onStoryItemClickListener storyItemClickListener) {
        this.storyItemClickListener = storyItemClickListener;
    }

    public void setStoryArrayList(ArrayList<Story> storyArrayList) {
        this.storyArrayList = storyArrayList;
    }

    public ArrayList<Story> getStoryArrayList() {
        return storyArrayList;
    }

    /**
     * Every position gets the default type, so the layout choice rests on isArchivedView alone and
     * never on the item.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (isArchivedView) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_archive_layout, parent, false);
            return new StoriesArchivedViewHolder(context, view, storyItemClickListener);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story_layout, parent, false);
        return new StoriesViewHolder(context, view, storyItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each holder type has its own setStory.
        if (holder instanceof StoriesViewHolder) {
            ((StoriesViewHolder) holder).setStory(storyArrayList.get(position));
        } else if (holder instanceof StoriesArchivedViewHolder) {
            ((StoriesArchivedViewHolder) holder).setStory(storyArrayList.get(position));
        }
    }

    /**
     * Uses the Story's id; RecyclerView consults it only when stable ids are enabled.
     */
    @Override
    public long getItemId(int position) {
        return storyArrayList.get(position).id;
    }

    @Override
    public int getItemCount() {
        return storyArrayList.size();
    }

    public class StoriesViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        ImageView content;
        TextView txtName;
        View viewedMarker;
        Context context;
        /**
         * Set on each bind and read by the click listener, so a tap reports the Story most
         * recently bound to this recycled row.
         */
        Story story;

        public StoriesViewHolder(Context context, View itemView, FeedAdapter.onStoryItemClickListener storyItemClickListener) {
            super(itemView);

            this.context = context;

            profileIcon = itemView.findViewById(R.id.profileIcon);
            content = itemView.findViewById(R.id.content);
            txtName = itemView.findViewById(R.id.txtName);
            viewedMarker = itemView.findViewById(R.id.viewedMarker);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION while a data change
                    // awaits layout, so the listener can receive -1.
                    storyItemClickListener.onStoryClick(view,
                            getAdapterPosition(), story);
                }
            });
        }

        public void setStory(Story story) {
            this.story = story;

            txtName.setText(story.user.name);

            // Decodes the picture at 92 by 92 after a 20 percent thumbnail; gender 2 picks the
            // girl drawable and any other value the boy drawable, used for a null URL, while
            // loading and on failure.
            GlideApp
                    .with(context)
                    .load(story.user.profilePicture)
                    .override(92, 92)
                    .thumbnail(0.2f)
                    .fitCenter()
                    .fallback(story.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(story.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(story.user.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .into(profileIcon);

            // Loads the preview as a bitmap capped at 120 pixels that cross-fades in; unlike the
            // profile picture it has no placeholder or error image.
            GlideApp
                    .with(context)
                    .asBitmap()
                    .load(story.content)
                    .thumbnail(0.4f)
                    .override(120)
                    .centerCrop()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(content);

            // Shows only for a story that is neither viewed nor the viewer's own; for example
            // viewer_viewed false with viewer_own true hides it.
            viewedMarker.setVisibility(story.viewer_viewed || story.viewer_own ? View.GONE : View.VISIBLE);

            // Same test as the marker: an unseen story gets a width 3 blue_700 ring, others a
            // width 1 grey_10 ring; both branches set width and color so a recycled row never
            // keeps the last story's ring.
            if (!story.viewer_viewed && !story.viewer_own) {
                profileIcon.setBorderWidth(3);
                profileIcon.setBorderColor(context.getResources().getColor(R.color.blue_700));
            } else {
                profileIcon.setBorderWidth(1);
                profileIcon.setBorderColor(context.getResources().getColor(R.color.grey_10));
            }
        }
    }

    public class StoriesArchivedViewHolder extends RecyclerView.ViewHolder {

        ImageView content;
        TextView txtName, txtStoryTime;
        View viewedMarker;
        Context context;
        Story story;

        public StoriesArchivedViewHolder(Context context, View itemView, FeedAdapter.onStoryItemClickListener storyItemClickListener) {
            super(itemView);

            this.context = context;

            content = itemView.findViewById(R.id.content);
            txtName = itemView.findViewById(R.id.txtName);
            txtStoryTime = itemView.findViewById(R.id.storyTime);
            viewedMarker = itemView.findViewById(R.id.viewedMarker);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    storyItemClickListener.onStoryClick(view,
                            getAdapterPosition(), story);
                }
            });
        }

        public void setStory(Story story) {
            this.story = story;

            txtName.setText(story.user.name);
            // The name is filled in but hidden, so archive rows show only the preview, marker and
            // time.
            txtName.setVisibility(View.GONE);

            // With no size override, Glide sizes the preview to the content view and fits it
            // inside.
            GlideApp.with(context)
                    .asBitmap()
                    .load(story.content)
                    .fitCenter()
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(content);

            viewedMarker.setVisibility(story.viewer_viewed || story.viewer_own ? View.GONE : View.VISIBLE);
            // TimeAgo.getStoryTime turns storyTime into the displayed text.
            txtStoryTime.setText(TimeAgo.getStoryTime(story.storyTime));
        }
    }

}
