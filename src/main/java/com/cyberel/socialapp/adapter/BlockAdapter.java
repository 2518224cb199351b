package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

/**
 * Rows of blocked users, each with an Unblock button reported to the listener. Item ids are the
 * users' numeric ids, so the adapter works with stable ids.
 */
public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.BlockViewHolder> {
    private ArrayList<User> userArrayList;
    private Context context;
    private onItemListener onItemListener;

    public BlockAdapter(ArrayList<User> userArrayList, Context context, onItemListener onItemListener) {
        this.userArrayList = userArrayList;
        this.context = context;
        this.onItemListener = onItemListener;
    }

    /**
     * Returns the backing list itself. Callers that change it must notify the adapter.
     */
    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    @NonNull
    @Override
    public BlockViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocked_user, parent, false);
        return new BlockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlockViewHolder holder, int position) {
        holder.setUserObj(userArrayList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are numeric strings; a malformed one falls back to its hash so the row still has an id.
        String id = userArrayList.get(position).id;
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return id.hashCode();
        }
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }

    public class BlockViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileIcon;
        TextView txtName, txtUsername;
        Button btnUnblock;
        User userObj;

        public BlockViewHolder(@NonNull View itemView) {
            super(itemView);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtUsername = itemView.findViewById(R.id.txtUsername);
            btnUnblock = itemView.findViewById(R.id.btnUnblock);

            btnUnblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        onItemListener.onUnblockClick(view, getAdapterPosition(), userObj);
                }
            });
        }

        public void setUserObj(User userObj) {
            this.userObj = userObj;
            txtName.setText(userObj.name);
            txtUsername.setText("@" + userObj.username);
            // The button is disabled while an unblock request is pending; a rebind enables it again.
            btnUnblock.setEnabled(true);

            int avatar = userObj.gender == 2 ? R.drawable.girl : R.drawable.boy;
            if (userObj.profilePicture != null && !userObj.profilePicture.isEmpty()) {
                GlideApp.with(context)
                        .load(userObj.profilePicture)
                        .fitCenter()
                        .placeholder(avatar)
                        .error(avatar)
                        .into(profileIcon);
            } else {
                profileIcon.setImageResource(avatar);
            }
        }
    }

    public interface onItemListener {
        void onUnblockClick(View view, int position, User user);
    }
}
