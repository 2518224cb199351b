/*
 * Holds a type code, a title and a list of any element type; the constructor replaces the default
 * empty list with the one passed in.
 */
package com.cyberel.socialapp.dataset;

import java.util.ArrayList;

public class Trending {

    public int type;
    public String title;
    public ArrayList<?> contentList = new ArrayList<>();

    public Trending(int type, String title, ArrayList<?> contentList) {
        this.type = type;
        this.title = title;
        this.contentList = contentList;
    }
}
