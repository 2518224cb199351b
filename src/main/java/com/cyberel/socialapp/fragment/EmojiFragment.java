/*
 * Builds the list of base emoji from the Google emoji provider each time the view is created and
 * shows it in a grid whose column count follows the screen width. Cells are plain TextViews made
 * in code, each 44dp high. The column count is derived from the same 44dp, so cells come out
 * roughly square. A tap reads the cell's current adapter position and passes that emoji's text to
 * the listener set with setOnFragmentListener.
 */
package com.cyberel.socialapp.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.ArrayList;
import java.util.List;

import store.innovativedeveloper.socialapp.R;

/**
 * Grid of the emoji of the Google emoji set, category by category; a tap reports the emoji's text
 * through fragmentListener.
 */
public class EmojiFragment extends Fragment {
    /**
     * May stay null; taps are then ignored.
     */
    fragmentListener fragmentListener;

    public EmojiFragment() {
    }

    public void setOnFragmentListener(fragmentListener listener) {
        this.fragmentListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Screen width divided by 44dp in pixels, but at least 6: a 1080 px screen at density 2.75
        // gets 1080 / 121 = 8 columns, while 480 px at density 2 gives 480 / 88 = 5, raised to 6.
        int columns = Math.max(6, getResources().getDisplayMetrics().widthPixels
                / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        recyclerView.setAdapter(new EmojiAdapter(emojis()));
    }

    /** The base emoji (no skin-tone variants, no duplicates) in category order. */
    private static List<String> emojis() {
        List<String> list = new ArrayList<>();
        for (EmojiCategory category : new GoogleEmojiProvider().getCategories()) {
            for (Emoji emoji : category.getEmojis()) {
                if (!emoji.isDuplicate()) {
                    // getUnicode gives the emoji as text, the form the cells display and the
                    // listener receives.
                    list.add(emoji.getUnicode());
                }
            }
        }
        return list;
    }

    class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> emojis;

        EmojiAdapter(List<String> emojis) {
            this.emojis = emojis;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, parent.getResources().getDisplayMetrics());
            // Full cell width with a fixed 44dp height, the same 44dp used for the column count.
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            // ViewHolder is abstract, so an empty anonymous subclass is enough to hold a bare
            // TextView.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(textView) {
            };
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind time, so a recycled holder
                    // reports the emoji it shows now.
                    int position = holder.getAdapterPosition();
                    if (fragmentListener != null && position != RecyclerView.NO_POSITION) {
                        fragmentListener.onEmojiClick(emojis.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(emojis.get(position));
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }
    }

    public interface fragmentListener {
        void onEmojiClick(String emoji);
    }
}
