/*
 * Shows groups as rows with a picture, a name and a participant count. The caller supplies the
 * list and sets onGroupItemListener through its setter. Clicks on the groupLayout view reach that
 * listener with the row's current position and the Group last bound to the row.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Group;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class GroupListAdapters extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    private ArrayList<Group> groupArrayList;
    public onItemListener onGroupItemListener;

    public ArrayList<Group> getGroupArrayList() {
        return groupArrayList;
    }

    public void setOnGroupItemListener(onItemListener onGroupItemListener) {
        this.onGroupItemListener = onGroupItemListener;
    }

    public GroupListAdapters(ArrayList<Group> groupArrayList,Context context) {
        this.groupArrayList = groupArrayList;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Returns group_id so that RecyclerView can keep row identity when the caller enables
        // stable ids.
        return groupArrayList.get(position).group_id;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_layout, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates GroupViewHolder, so this check always passes.
        if (holder instanceof GroupViewHolder) ((GroupViewHolder) holder).setGroup(groupArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return groupArrayList.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        CircleImageView groupIcon;
        TextView txtGroupName;
        TextView txtGroupParticipants;
        Group group;

        public GroupViewHolder(View itemView) {
            super(itemView);

            groupIcon = itemView.findViewById(R.id.groupIcon);
            txtGroupName = itemView.findViewById(R.id.txtGroupName);
            txtGroupParticipants = itemView.findViewById(R.id.txtGroupParticipants);

            // The listener is attached to the groupLayout child rather than itemView, so touches
            // outside that child do not fire it. onGroupItemListener must be set before such a
            // click happens.
            itemView.findViewById(R.id.groupLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGroupItemListener.onItemClick(view, getAdapterPosition(), group);
                }
            });
        }

        public void setGroup(Group group) {
            this.group = group;
            // An empty group_picture skips Glide and shows group_bg directly. Otherwise group_bg
            // also serves as placeholder, fallback and error image.
            if (!group.group_picture.isEmpty()) {
                GlideApp.with(context)
                        .load(group.group_picture)
                        .fitCenter()
                        .fallback(R.drawable.group_bg)
                        .placeholder(R.drawable.group_bg)
                        .error(R.drawable.group_bg)
                        .into(groupIcon);
            } else
                groupIcon.setImageResource(R.drawable.group_bg);

            txtGroupName.setText(group.getGroup_name());
            // Builds the count text, for example "5 participants" from a count of 5.
            txtGroupParticipants.setText(group.participants + " participants");
        }
    }

    public interface onItemListener {
        void onItemClick(View v, int position, Group group);
    }
}
