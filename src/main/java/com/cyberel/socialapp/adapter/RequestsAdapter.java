/*
 * Shows pending friend requests as rows with accept and reject buttons. A click swaps that button
 * for a progress bar, disables the other button, and POSTs the user's id as friend_id through
 * NetworkManager with the session's authorization. The response callback either removes that user
 * from the shared list and refreshes, or restores the buttons and shows a toast. The caller's
 * onItemListener hears of the click once post returns, and of the outcome from the callback
 * through onRequestStatusChanged.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class RequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    onItemListener onItemListener;

    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    /**
     * The same list the caller passed in, which it can read back with getUserArrayList; successful
     * replies remove users from it directly.
     */
    ArrayList<User> userArrayList;

    public RequestsAdapter(ArrayList<User> userArrayList, Context context, RequestsAdapter.onItemListener onItemListener) {
        this.userArrayList = userArrayList;
        this.context = context;
        this.onItemListener = onItemListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_layout, parent, false);
        return new UserViewHolder(view, context, onItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).setUserObj(userArrayList.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id string is parsed as a decimal int, so "17" gives 17 and a non-numeric id throws
        // NumberFormatException.
        return Integer.parseInt(userArrayList.get(position).id);
    }

    @Override
    public int getItemCount() {
        return userArrayList.size();
    }

    /**
     * Called on row clicks, right after an accept or reject post is issued, and when that post's
     * response arrives.
     */
    public interface onItemListener {
        void onItemClick(View view, int position, User userObj);

        void onAcceptClick(View view, int position, User userObj);

        void onRejectClick(View view, int position, User userObj);

        /**
         * isError is the flag NetworkManager passed to the response callback, and tag is the tag
         * it reported.
         */
        void onRequestStatusChanged(View view, int position, User userObj, String tag, boolean isError);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        Context context;
        CircleImageView profileIcon;
        TextView txtName;
        TextView txtLocation;
        ImageView imgVerified;
        View locationView;
        Button btnAccept, btnReject;
        User userObj;
        /**
         * One progress bar per button, each shown in place of its button while that reply is
         * pending.
         */
        ProgressBar acceptProgressBar, rejectProgressBar;

        public UserViewHolder(View itemView, Context context,
                              RequestsAdapter.onItemListener onItemListener) {
            super(itemView);

            this.context = context;

            txtName = itemView.findViewById(R.id.txtName);
            txtLocation = itemView.findViewById(R.id.txtLocation);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnReject = itemView.findViewById(R.id.btnReject);
            profileIcon = itemView.findViewById(R.id.profileIcon);
            imgVerified = itemView.findViewById(R.id.imgVerified);
            locationView = itemView.findViewById(R.id.locationView);
            acceptProgressBar = itemView.findViewById(R.id.acceptProgressBar);
            rejectProgressBar = itemView.findViewById(R.id.rejectProgressBar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onItemClick(v, getAdapterPosition(), userObj);
                }
            });

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked button gives way to its progress bar and the other button is
                    // disabled, so only one reply per row can be pending.
                    acceptProgressBar.setVisibility(View.VISIBLE);
                    btnAccept.setVisibility(View.GONE);
                    btnReject.setEnabled(false);
                    // Keeps the clicked user, because the holder may be rebound to another user
                    // before the response arrives, and the removal must target this one.
                    User requestUser = userObj;
                    HashMap<String, String> map = new HashMap<>();
                    // The requester's id under friend_id is the only field sent.
                    map.put("friend_id", userObj.id);
                    new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean isError, String tag) {
                            // On error the row returns to its pre-click state, so the user can try
                            // again.
                            if (isError) {
                                acceptProgressBar.setVisibility(View.GONE);
                                btnAccept.setVisibility(View.VISIBLE);
                                btnReject.setEnabled(true);
                                Toast.makeText(context, "Unable to proceed with this request. Please try again in a while.", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.e("RequestsAdapter", response.toString());
                                // On success the request's user leaves the shared list, and the
                                // full refresh redraws every row.
                                userArrayList.remove(requestUser);
                                notifyDataSetChanged();
                                Toast.makeText(context, "Request accepted", Toast.LENGTH_SHORT).show();
                            }
                            // Runs for both outcomes, after any list change, with the request
                            // tag and the error flag.
                            onItemListener.onRequestStatusChanged(v, getAdapterPosition(), userObj, tag, isError);
                        }
                    }, null)
                            .post("https://api.example/socialapp/api/v2/main.php/requests/accept",
                                    map,
                                    new SessionManager(context).getAuthorization(true),
                                    Priority.IMMEDIATE,
                                    "accept_request");
                    // Runs once post returns, not when the response arrives.
                    onItemListener.onAcceptClick(v, getAdapterPosition(), userObj);
                }
            });

            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("RequestsAdapter", "click: " + userObj.name);
                    // Mirrors the accept flow with the reject endpoint and the reject progress
                    // bar, and disables the accept button.
                    rejectProgressBar.setVisibility(View.VISIBLE);
                    btnReject.setVisibility(View.GONE);
                    btnAccept.setEnabled(false);
                    // Same capture as for accept: the removal targets the user that was clicked,
                    // not whoever the holder shows later.
                    User requestUser = userObj;
                    HashMap<String, String> map = new HashMap<>();
                    map.put("friend_id", userObj.id);
                    new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                        @Override
                        public void onResponseReceived(JSONObject response, boolean isError, String tag) {
                            if (isError) {
                                rejectProgressBar.setVisibility(View.GONE);
                                btnReject.setVisibility(View.VISIBLE);
                                btnAccept.setEnabled(true);
                                Toast.makeText(context, "Unable to proceed with this request. Please try again in a while.", Toast.LENGTH_SHORT).show();
                            } else {
                                userArrayList.remove(requestUser);
                                notifyDataSetChanged();
                                Toast.makeText(context, "Request rejected", Toast.LENGTH_SHORT).show();
                            }
                            // Also runs for both outcomes, with the holder's current user and
                            // position.
                            onItemListener.onRequestStatusChanged(v, getAdapterPosition(), userObj, tag, isError);
                        }
                    }, null)
                            .post("https://api.example/socialapp/api/v2/main.php/requests/reject",
                                    map,
                                    new SessionManager(context).getAuthorization(true),
                                    Priority.IMMEDIATE,
                                    "reject_request");
                    onItemListener.onRejectClick(v, getAdapterPosition(), userObj);
                }
            });
        }


        public void setUserObj(User userObj) {
            // A holder reused for another request shows its buttons again; the same request keeps
            // the state of its reply in flight.
            if (!userObj.equals(this.userObj)) {
                acceptProgressBar.setVisibility(View.GONE);
                rejectProgressBar.setVisibility(View.GONE);
                btnAccept.setVisibility(View.VISIBLE);
                btnReject.setVisibility(View.VISIBLE);
                btnAccept.setEnabled(true);
                btnReject.setEnabled(true);
            }
            this.userObj = userObj;

            txtName.setText(userObj.name);
            // The badge shows only when isVerified is exactly 1.
            imgVerified.setVisibility((userObj.isVerified == 1) ? View.VISIBLE : View.GONE);
            // There is no empty-string check here: the picture value always goes to Glide, with
            // the gender drawable as placeholder, error and fallback. gender 2 gives
            // R.drawable.girl, and any other value gives R.drawable.boy.
            GlideApp.with(context).load(userObj.profilePicture)
                    .fitCenter()
                    .fallback(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .placeholder(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .error(userObj.gender == 2 ? R.drawable.girl : R.drawable.boy)
                    .into(profileIcon);
        }
    }
}
