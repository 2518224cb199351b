/*
 * Supplies RecyclerView rows for a list of User objects in one of three modes, chosen by flags
 * that are read when holders are created. forwardAdapter selects a row with a send button.
 * isNearbyAdapter selects distance rows plus map rows. Otherwise isCardView and type pick a plain,
 * big or card profile row. onCreateViewHolder picks the holder and layout, and onBindViewHolder
 * hands the user at that position to the holder's setUserObj, which fills text, the badge and a
 * Glide-loaded avatar. Clicks go back to the caller through onItemListener and
 * onNearbyItemListener, with the adapter position and the user.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class ProfilesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used by the holders for string lookups and Glide; layouts are inflated from the parent's
     * context instead.
     */
    Context context;
    boolean isFinal = false;
    boolean isLoading = false;
    /**
     * Selects the card layout and the boolean constructor of UserViewHolder, but only when neither
     * forwardAdapter nor isNearbyAdapter is set.
     */
    boolean isCardView = false;
    /**
     * When set, users with itemType 1 get view type 1 and a bare map row, and every other user
     * gets the nearby layout.
     */
    boolean isNearbyAdapter = false;
    /**
     * Checked before every other mode flag in onCreateViewHolder, so it takes precedence over
     * isNearbyAdapter and isCardView.
     */
    public boolean forwardAdapter = false;
    public onItemListener onItemListener;
    public onNearbyItemListener onNearbyItemListener;
    /**
     * A value of 1 without card view selects the big layout with a message button; any other value
     * gives the plain layout.
     */
    int type = 0;

    /**
     * Read by both getItemViewType and onCreateViewHolder, so it must be set before holders are
     * created.
     */
    public void setNearbyAdapter(boolean nearbyAdapter) {
        isNearbyAdapter = nearbyAdapter;
    }

    public void setCardView(boolean cardView) {
        this.isCardView = cardView;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * Affects only holders created afterwards, because each UserViewHolder copies type in its
     * constructor.
     */
    public void setType(int type) {
        this.type = type;
    }

    public interface onItemListener {
        void onItemClick(View view, int position, User userObj);

        void onMessageClick(View view, int position, User userObj);
    }

    public interface onNearbyItemListener {
        void onViewMap(View view, int position, User userObj);
    }

    public void setOnNearbyItemListener(ProfilesListAdapter.onNearbyItemListener onNearbyItemListener) {
        this.onNearbyItemListener = onNearbyItemListener;
    }

    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    public void setUserArrayList(ArrayList<User> userArrayList) {
        this.userArrayList = userArrayList;
    }

    /**
     * Held by reference: getItemCount and every bind read whatever list is held at that moment,
     * and setUserArrayList only swaps the reference.
     */
    private ArrayList<User> userArrayList;

    public ProfilesListAdapter(ArrayList<User> userArrayList, Context context, ProfilesListAdapter.onItemListener onItemListener) {
        this.userArrayList = userArrayList;
        this.context = context;
        this.onItemListener = onItemListener;
    }

    /**
     * With isNearbyAdapter true, a user with itemType 1 yields 1 and any other user yields the
     * default 0; with the flag false, every row yields 0 whatever its itemType.
     */
    @Override
    public int getItemViewType(int position) {
        if (userArrayList.get(position).itemType == 1 && isNearbyAdapter)
            return 1;
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Flags are read only here, so holders that already exist, including recycled ones of the
        // same view type, keep the kind they were built as.
        if (forwardAdapter) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_forward, parent, false);
            return new ForwardUserViewHolder(view, onItemListener);
        } else if (!isNearbyAdapter) {
            // For example, isCardView false with type 1 gives item_user_layout_big and the int
            // constructor, while isCardView true gives item_user_card_layout whatever type is.
            int layout = !isCardView ? (R.layout.item_user_layout) : R.layout.item_user_card_layout;
            if (!isCardView && type == 1)
                layout = R.layout.item_user_layout_big;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return isCardView ? new UserViewHolder(context, view, onItemListener, true)
                    : new UserViewHolder(context, view, onItemListener, type);
        } else {
            //Nearby Items
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_on_map, parent, false);
                // Map rows get a bare holder with no fields; its click is wired in the last branch
                // of onBindViewHolder.
                return new RecyclerView.ViewHolder(view) {
                };
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby, parent, false);
                return new NearbyViewHolder(view, context, onItemListener, onNearbyItemListener);
            }
        }
    }


    /**
     * Dispatches on holder class; only the anonymous map holder reaches the final branch, which
     * sets a fresh click listener on every bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).setUserObj(userArrayList.get(position));
        } else if (holder instanceof NearbyViewHolder) {
            ((NearbyViewHolder) holder).setUserObj(userArrayList.get(position));
        } else if (holder instanceof ForwardUserViewHolder) {
            ((ForwardUserViewHolder) holder).setUserObj(userArrayList.get(position));
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position and user are read at click time, not at bind time, so the callback
                    // gets the row's current place in the list.
                    onNearbyItemListener.onViewMap(holder.itemView, holder.getAdapterPosition(), userArrayList.get(holder.getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row with itemType 1 gets id 0. Any other row's id string is parsed as a decimal
        // int, so "42" gives 42 and a non-numeric id throws NumberFormatException.
        return ((getUserArrayList().get(position).itemType != 1) ? Integer.parseInt(getUserArrayList().get(position).id) : 0);
    }

    /**
     * Built one of two ways. The boolean constructor finds the card views and sets isCardView; the
     * int constructor finds only name, about, avatar and message button and keeps type. setUserObj
     * uses only the views its constructor found.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        TextView txtName, txtAbout, txtFriends, txtFollowers, txtLocation, txtRelationship;
        ImageView imgVerified;
        User userObj;
        Context context;
        ImageView btnMessage;
        int type;
        View locationView;
        boolean isCardView = false;
        ImageView image;

        /**
         * Leaves btnMessage unset and type at 0; since isCardView is set, setUserObj takes the
         * card branch.
         */
        public UserViewHolder(Context context, View itemView,
                              ProfilesListAdapter.onItemListener onItemListener,
                              boolean isCardView) {
            super(itemView);
            this.context = context;
            this.isCardView = isCardView;

            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            txtFriends = itemView.findViewById(R.id.txtFriends);
            txtFollowers = itemView.findViewById(R.id.txtFollowers);
            txtLocation = itemView.findViewById(R.id.txtLocation);
            txtRelationship = itemView.findViewById(R.id.txtRelationship);
            locationView = itemView.findViewById(R.id.locationView);
            image = itemView.findViewById(im.ene.toro.R.id.image);
            txtAbout = itemView.findViewById(R.id.txtAbout);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the user from the latest setUserObj call and the position at click
                    // time.
                    onItemListener.onItemClick(v, getAdapterPosition(), userObj);
                }
            });
        }

        /**
         * Leaves isCardView false, so setUserObj always takes the non-card branch.
         */
        public UserViewHolder(Context context, View itemView,
                              ProfilesListAdapter.onItemListener onItemListener,
                              int type) {
            super(itemView);
            this.context = context;
            txtName = itemView.findViewById(R.id.txtName);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtAbout = itemView.findViewById(R.id.txtAbout);
            btnMessage = itemView.findViewById(R.id.btnMessage);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onItemClick(v, getAdapterPosition(), userObj);
                }
            });
            this.type = type;
            // btnMessage is looked up for every type, but it gets a click listener only when type
            // is 1.
            if (type == 1) {
                btnMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemListener.onMessageClick(v, getAdapterPosition(), userObj);
                    }
                });
            }
        }

        public void setUserObj(User userObj) {
            this.userObj = userObj;
            if (isCardView) {
                txtName.setText(userObj.name);
                txtFollowers.setText(String.valueOf(userObj.totalFollowers) + " " + context.getString(R.string.followers));
                txtFriends.setText(String.valueOf(userObj.totalFriends) + " " + context.getString(R.string.friends));
                // An empty homeland hides the whole location row; a non-empty one only sets the
                // location text.
                if (userObj.homeland.equals("")) {
                    locationView.setVisibility(View.GONE);
                } else {
                    txtLocation.setText(userObj.homeland);
                }
                // The badge shows only when isVerified is exactly 1; any other value hides it.
                imgVerified.setVisibility((userObj.isVerified == 1) ? View.VISIBLE : View.GONE);
                // A non-empty picture goes through Glide, with a gender-based drawable as
                // placeholder, error and fallback. An empty one sets that drawable directly.
                // gender 2 selects R.drawable.girl, and any other value selects R.drawable.boy.
                if (!Tools.isStringEmpty(userObj.profilePicture))
                    GlideApp.with(context).load(userObj.profilePicture)
                            .fitCenter()
                            .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .into(profileIcon);
                else
                    profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);

            } else {
                txtName.setText(userObj.name);
                // about is trimmed only for the test, so a blank value hides the text, while any
                // other value is shown as stored, spaces included.
                if (userObj.about.trim().equals("")) {
                    txtAbout.setVisibility(View.GONE);
                } else {
                    txtAbout.setText(userObj.about);
                }
                if (type == 1) {
                    // The message button is shown only for users whose isFriend() is true, and
                    // only on the type 1 layout, where it was wired.
                    btnMessage.setVisibility(userObj.isFriend() ? View.VISIBLE : View.GONE);
                }
                // This path tests for an exact empty string with equals, whereas the card path
                // uses Tools.isStringEmpty.
                if (!userObj.profilePicture.equals("")) {
                    GlideApp.with(context).load(userObj.profilePicture)
                            .fitCenter()
                            .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                            .into(profileIcon);
                } else
                    profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);
            }
        }
    }

    /**
     * Row for nearby results showing the name, the converted distance, the badge and the avatar.
     * Row clicks go to onItemListener and map button clicks go to onNearbyItemListener.
     */
    public class NearbyViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        TextView txtName, txtAbout, txtLocation;
        ImageView imgVerified, btnMapSearch;
        User userObj;
        Context context;
        View locationView;

        public NearbyViewHolder(View itemView, Context context,
                                ProfilesListAdapter.onItemListener onItemListener,
                                ProfilesListAdapter.onNearbyItemListener onNearbyItemListener) {
            super(itemView);
            this.context = context;

            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtAbout = itemView.findViewById(R.id.txtAbout);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            btnMapSearch = itemView.findViewById(R.id.btnMapSearch);
            txtLocation = itemView.findViewById(R.id.txtLocation);
            locationView = itemView.findViewById(R.id.locationView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onItemClick(v, getAdapterPosition(), userObj);
                }
            });

            // Uses the listener passed to the constructor, so a listener set later with
            // setOnNearbyItemListener does not reach holders that already exist.
            btnMapSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNearbyItemListener.onViewMap(v, getAdapterPosition(), userObj);
                }
            });
        }

        public void setUserObj(User userObj) {
            this.userObj = userObj;

            txtName.setText(userObj.name);
            // distance, in miles, is converted to km and formatted with at most two decimals, with
            // trailing zeros dropped. Example: distance 10 gives 16.09344, shown as "16.09 km away from you".
            txtLocation.setText(new DecimalFormat("##.##").format(userObj.distance * 1.609344) + " km away from you");
            imgVerified.setVisibility((userObj.isVerified == 1) ? View.VISIBLE : View.GONE);
            // Same avatar rule as the profile rows: Glide for a non-empty picture, and the gender
            // drawable otherwise.
            if (!userObj.profilePicture.equals("")) {
                GlideApp.with(context).load(userObj.profilePicture)
                        .fitCenter()
                        .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .into(profileIcon);
            } else
                profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);
        }
    }

    /**
     * Row with a send button. As an inner class, it uses the adapter's context field for Glide,
     * since no context is passed to it.
     */
    public class ForwardUserViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileIcon;
        TextView txtName, txtAbout;
        ImageView imgVerified;
        User userObj;
        AppCompatButton btnMessage;

        public ForwardUserViewHolder(View itemView,
                                     ProfilesListAdapter.onItemListener onItemListener) {
            super(itemView);

            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            txtAbout = itemView.findViewById(R.id.txtAbout);
            btnMessage = itemView.findViewById(R.id.btnMessage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onItemClick(v, getAdapterPosition(), userObj);
                }
            });

            // After notifying the listener, the button is disabled and relabelled with
            // R.string.done, so it can be pressed once while the holder stays bound to that user.
            btnMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onMessageClick(v, getAdapterPosition(), userObj);
                    btnMessage.setEnabled(false);
                    btnMessage.setText(itemView.getContext().getString(R.string.done));
                }
            });
        }

        public void setUserObj(User userObj) {
            // A holder reused for another user gets its message button back; the same user keeps
            // its done state.
            if (!userObj.equals(this.userObj)) {
                btnMessage.setEnabled(true);
                btnMessage.setText("Send");
            }
            this.userObj = userObj;

            txtName.setText(userObj.name);
            // Visibility is set in both branches, so a reused holder never keeps the previous
            // user's state.
            if (!Tools.isStringEmpty(userObj.about)) {
                txtAbout.setText(userObj.about);
                txtAbout.setVisibility(View.VISIBLE);
            } else {
                txtAbout.setVisibility(View.GONE);
            }
            // Same avatar rule, using Tools.isStringEmpty to decide between Glide and the gender
            // drawable.
            if (!Tools.isStringEmpty(userObj.profilePicture))
                GlideApp.with(context).load(userObj.profilePicture)
                        .fitCenter()
                        .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .into(profileIcon);
            else
                profileIcon.setImageResource(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy);
        }
    }
}
