/*
 * Lists users by name and profile picture for a suggestion dropdown, using an ArrayAdapter backed
 * by the caller's items list. On each filter pass, its Filter replaces the adapter's contents with
 * a copy of every item. getView wires each row's tap to the ItemListener, passing the row's
 * position and User.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class TagPeopleAdapter extends ArrayAdapter<User> {

    Context context;
    /**
     * items is the same list the ArrayAdapter stores, so add and clear change it directly;
     * tempItems is a copy taken at construction, and suggestions is a separate list the filter
     * fills.
     */
    ArrayList<User> items, tempItems, suggestions;
    public ItemListener onItemListener;

    public ArrayList<User> getItems() {
        return items;
    }

    public ArrayList<User> getTempItems() {
        return tempItems;
    }

    public ArrayList<User> getSuggestions() {
        return suggestions;
    }

    @Override
    public void add(@Nullable User user) {
        super.add(user);
    }

    @Override
    public void clear() {
        super.clear();
    }

    public void setOnItemListener(ItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    public TagPeopleAdapter(@NonNull Context context, int resource, ArrayList<User> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        // A recycled convertView is reused as is; only a fresh row is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_user_layout, parent, false);
        }

        User person = getItem(position);

        if (person != null) {
            TextView nameView = (TextView) view.findViewById(R.id.txtName);
            CircleImageView iconView = view.findViewById(R.id.profileIcon);
            View txtAbout = view.findViewById(R.id.txtAbout);

            // The about line of the shared user row layout is hidden in this list.
            txtAbout.setVisibility(View.GONE);

            nameView.setText(person.name);

            // An empty profilePicture skips Glide and shows the gender default directly: gender 2
            // gets the girl drawable and any other value the boy drawable. profilePicture must not
            // be null here.
            if (!person.profilePicture.equals("")) {
                GlideApp
                        .with(context)
                        .load(person.profilePicture)
                        .fitCenter()
                        .fallback(person.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .placeholder(person.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .error(person.gender == 2 ? R.drawable.girl : R.drawable.boy)
                        .into(iconView);
            } else {
                iconView.setImageResource(person.gender == 2 ? R.drawable.girl : R.drawable.boy);
            }

            // Replaced on every getView so a tap reports the current position and User;
            // onItemListener must be set first, since it is called without a null check.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onClick(v, position, person);
                }
            });

        }

        return view;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen suggestion becomes the user's name as its text.
            return ((User) resultValue).name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Every item is offered as a suggestion; the constraint is not applied. This runs on
            // the filter's thread, so it holds items' lock while publishResults rewrites them.
            synchronized (items) {
                // Copies from items rather than pointing at items, because publishResults clears
                // items before re-adding; one shared list would empty the results mid-loop.
                suggestions.clear();
                suggestions.addAll(items);

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();


                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<User> tempValues = (ArrayList<User>) results.values;
            // With zero results the shown list is left as it was.
            if (results != null && results.count > 0) {
                synchronized (items) {
                    // clear and add act on items through ArrayAdapter; publishResults runs on the
                    // UI thread per the Filter contract.
                    clear();
                    for (User user : tempValues) {
                        add(user);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @NonNull
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    public interface ItemListener {
        public void onClick(View view, int position, User user);
    }


}
