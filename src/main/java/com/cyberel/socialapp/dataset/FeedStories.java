package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.Objects;

public class FeedStories {

    public ArrayList<Story> stories;

    /**
     * The list starts empty rather than null, so callers can add to it straight away.
     */
    public FeedStories() {
        this.stories = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return getClass() == o.getClass();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int hashCode() {
        // equals holds for any two FeedStories (the feed finds its one stories row that way), so
        // they all share one hash code.
        return Objects.hash(getClass());
    }

}
