/*
 * Groups a titled list of users, starting with an empty list.
 */
package com.cyberel.socialapp.dataset;

import java.util.ArrayList;

public class FeedUsers {
    public String title;

    public ArrayList<User> userArrayList;

    public FeedUsers () {
        this.userArrayList = new ArrayList<>();
    }
}
