/*
 * Shows a list of users whose rows can be selected, plus rows with itemType 1 that use their own
 * layout and report clicks through onAddParticipants. Clicks on user rows go to onItemListener
 * with the row's position and User. toggleSelection adds or removes that User in selectedUsers and
 * rebinds the row. Binding a user row calls toggleCheckedIcon, which swaps the profile picture for
 * the checked overlay whenever the User is in selectedUsers, so the selection survives view
 * recycling.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    public onItemListener onItemListener;
    private ArrayList<User> userArrayList;
    private ArrayList<User> selectedUsers;
    /**
     * toggleSelection sets this, and toggleCheckedIcon puts it back to -1 when it rebinds that
     * same position; nothing else reads it.
     */
    private int current_selected_idx = -1;
    /**
     * These flags are kept for callers through the setters and getters; the adapter itself never
     * reads isFinal or isLoading.
     */
    boolean isFinal = false;
    boolean isLoading = false;

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public FriendsAdapter(Context context, onItemListener onItemListener, ArrayList<User> userArrayList) {
        this.context = context;
        this.onItemListener = onItemListener;
        this.userArrayList = userArrayList;

        // Every new adapter starts with no selection, whatever list is passed in.
        selectedUsers = new ArrayList<>();
    }


    public ArrayList<User> getSelectedUsers() {
        return selectedUsers;
    }

    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    public void setUserArrayList(ArrayList<User> userArrayList) {
        // Only the reference is replaced; the caller must notify the adapter afterwards for the
        // rows to change.
        this.userArrayList = userArrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for rows with itemType 1. Its holder is an anonymous
        // ViewHolder with no fields, so onBindViewHolder only attaches a click listener to it.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_participants, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_selectable_layout, parent, false);
            return new UserViewHolder(view, context);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Any holder that is not a UserViewHolder is treated as the add-participants row.
        if (holder instanceof UserViewHolder) ((UserViewHolder) holder).setUserObj(userArrayList.get(position));
        else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onAddParticipants(v);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every itemType other than 1 maps to type 2, the selectable user row.
        if (userArrayList.get(position).itemType == 1) return 1;
        else return 2;
    }

    @Override
    public long getItemId(int position) {
        // The add-participants row gets id 0. Other rows parse their string id as an int, so that
        // id must be numeric or parseInt throws NumberFormatException; for example, "42" gives 42.
        if (userArrayList.get(position).itemType == 1) return 0;
        return Integer.parseInt(userArrayList.get(position).id);
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }


    public class UserViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        Context context;
        CircleImageView profileIcon;
        User userObj;
        ImageView imgVerified;
        RelativeLayout lyt_checked;

        public UserViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            profileIcon = (CircleImageView) itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            lyt_checked = itemView.findViewById(R.id.lyt_checked);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so the callback gets the row's current
                    // position; userObj is the User last bound to this holder.
                    onItemListener.onItemClick(view, getAdapterPosition(), userObj);
                }
            });
        }

        public void setUserObj(User userObj) {
            this.userObj = userObj;
            txtName.setText(userObj.name);

            // isVerified is an int flag: 1 shows the badge, and any other value hides it.
            imgVerified.setVisibility(userObj.isVerified == 1 ? View.VISIBLE : View.GONE);

            // An empty profilePicture skips Glide and shows the default drawable. Gender 2 picks
            // the girl image and any other value the boy image; the same choice also covers
            // placeholder, fallback and error.
            if (!userObj.profilePicture.equals("")) {
                GlideApp.with(context)
                        .load(userObj.profilePicture)
                        .fitCenter()
                        .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .into(profileIcon);
            } else
                profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);
            toggleCheckedIcon(this, getAdapterPosition());
        }
    }

    private void resetCurrentIndex() {
        current_selected_idx = -1;
    }


    private void toggleCheckedIcon(UserViewHolder holder, int position) {
        User user = userArrayList.get(position);
        // indexOf matches rows to selected users through User's equals.
        if (selectedUsers.indexOf(user) != -1) {
            holder.profileIcon.setVisibility(View.GONE);
            holder.lyt_checked.setVisibility(View.VISIBLE);

            if (current_selected_idx == position) resetCurrentIndex();
        } else {
            holder.lyt_checked.setVisibility(View.GONE);
            holder.profileIcon.setVisibility(View.VISIBLE);
            if (current_selected_idx == position) resetCurrentIndex();
        }
    }


    public void toggleSelection(int pos) {
        current_selected_idx = pos;
        User user = userArrayList.get(pos);
        // This toggles membership: a present user is removed by index and an absent one is
        // appended, so selectedUsers keeps the order in which rows were picked.
        int idx = selectedUsers.indexOf(user);
        if (idx != -1) selectedUsers.remove(idx);
        else selectedUsers.add(user);
        // Only this row is rebound, which runs toggleCheckedIcon to flip its overlay.
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedUsers.clear();
        // A full rebind is needed because any number of rows may be showing the checked overlay.
        notifyDataSetChanged();
    }

    public interface onItemListener {
        void onItemClick(View v, int position, User user);

        void onAddParticipants(View v);
    }
}
