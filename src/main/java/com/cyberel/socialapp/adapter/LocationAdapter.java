/*
 * Shows locations as rows with a name and an address. Callers fill the list returned by
 * getLocationArrayList and then notify the adapter. A tap passes the row's current position and
 * the Location last bound to it to locationListener. showIcon chooses between two row layouts.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberel.socialapp.dataset.Location;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    /**
     * The list starts empty and is never replaced, so the getter always returns this same list for
     * callers to fill.
     */
    ArrayList<Location> locationArrayList = new ArrayList<>();
    public LocationListener locationListener;
    /**
     * This is read only in onCreateViewHolder, so it applies only to rows created after it is set;
     * existing holders keep their layout.
     */
    public boolean showIcon = false;

    public LocationAdapter(LocationListener locationListener) {
        this.locationListener = locationListener;
    }


    public ArrayList<Location> getLocationArrayList() {
        return locationArrayList;
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(showIcon ? R.layout.location_layout_with_icon : R.layout.location_layout, parent, false);
        return new LocationViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull LocationViewHolder holder, int position) {
        holder.setLocationObj(locationArrayList.get(position));
    }


    @Override
    public int getItemCount() {
        return locationArrayList.size();
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtAddress;
        Location locationObj;

        public LocationViewHolder(@NonNull View itemView, Context context) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txtName);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter position is read at tap time, not taken from when the row was
                    // bound.
                    locationListener.onClick(view, getAdapterPosition(), locationObj);
                }
            });
        }

        public void setLocationObj(Location locationObj) {
            this.locationObj = locationObj;

            txtName.setText(locationObj.name);
            txtAddress.setText(locationObj.address);
        }
    }

    public interface LocationListener {
        void onClick(View v, int position, Location location);
    }
}
