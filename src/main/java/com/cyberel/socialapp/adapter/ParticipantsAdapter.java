/*
 * Lists group participants as rows, each with a name, an admin badge, an avatar and profile and
 * menu buttons. The isAdmin flag is read when each row holder is built, to show or hide its menu
 * button. isFinal and isLoading are only stored and returned for the caller. Taps on the row, the
 * profile button and the menu button go to the matching onItemListener method, with the position
 * at click time and the last bound user.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;

    /**
     * This flag and isLoading are read only through their getters; nothing else in the adapter
     * uses them.
     */
    boolean isFinal = false;
    boolean isLoading = false;
    /**
     * Read in the UserViewHolder constructor, so setAdmin affects only rows created after the
     * call, not rows already on screen.
     */
    boolean isAdmin = false;

    private ArrayList<User> userArrayList;

    public onItemListener onItemListener;

    public ParticipantsAdapter(Context context, ParticipantsAdapter.onItemListener onItemListener, ArrayList<User> userArrayList) {
        this.context = context;
        this.onItemListener = onItemListener;
        this.userArrayList = userArrayList;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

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

    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    public void setUserArrayList(ArrayList<User> userArrayList) {
        this.userArrayList = userArrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Every viewType inflates the same participant layout.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_group_participant, viewGroup, false);
        return new ParticipantsAdapter.UserViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseViewHolder, int position) {

        if (baseViewHolder instanceof ParticipantsAdapter.UserViewHolder) {
            ((ParticipantsAdapter.UserViewHolder) baseViewHolder).setUserObj(userArrayList.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // User ids must be numeric strings within int range; otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(userArrayList.get(position).id);
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each position its own view type, so RecyclerView never
        // reuses a row holder across different positions.
        return position;
    }

    /**
     * One callback per tappable part of the row; each gets the tapped view, the adapter position
     * and the bound user.
     */
    public interface onItemListener {
        void onItemClick(View view, int position, User user);

        void onProfileClick(View view, int position, User user);

        void onMenuClick(View view, int position, User user);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        TextView txtName;
        ImageView imgAdmin;
        ImageButton btnMenu, btnProfile;
        Context context;
        User userObj;

        public UserViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            imgAdmin = itemView.findViewById(R.id.imgAdmin);
            btnProfile = itemView.findViewById(R.id.btnProfile);
            btnMenu = itemView.findViewById(R.id.btnMenu);
            // The menu button is shown only when the adapter's isAdmin was true at the moment this
            // holder was built.
            if (isAdmin) {
                btnMenu.setVisibility(View.VISIBLE);
            } else {
                btnMenu.setVisibility(View.GONE);
            }
            // All three listeners read getAdapterPosition and userObj at click time, so they
            // report the user shown in the row now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemListener.onItemClick(view, getAdapterPosition(), userObj);
                }
            });
            btnProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemListener.onProfileClick(view, getAdapterPosition(), userObj);
                }
            });
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemListener.onMenuClick(view, getAdapterPosition(), userObj);
                }
            });

        }


        public void setUserObj(User userObj) {
            this.userObj = userObj;
            txtName.setText(userObj.name);
            // The admin badge follows each participant's own isGroupAdmin, unlike the menu button,
            // which follows the adapter-wide isAdmin.
            imgAdmin.setVisibility(userObj.isGroupAdmin ? View.VISIBLE : View.GONE);

            // An empty picture URL skips Glide and sets the gender drawable directly: gender 2
            // gives the girl image, any other value the boy image.
            if (!userObj.profilePicture.equals("")) {
                GlideApp.with(context).load(userObj.profilePicture).fitCenter().fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy).placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy).error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy).into(profileIcon);
            } else {
                profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);
            }
        }
    }
}
