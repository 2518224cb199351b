/*
 * Models a feed post parsed from JSON, with nested User objects for the author and, when present,
 * the repost user, and passes it between components as a Parcelable. Identity is the numeric id
 * alone, because equals and hashCode ignore every other field. getPostId and getIsRepost both test
 * isRepost == 1, and getPostId returns repostId instead of id when that test is true. Writing and
 * reading the parcel must follow the same field order.
 */
package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {

    public Post() {
    }

    public ArrayList<String> contents = new ArrayList<>();
    public int id, repostId, user_id, type, audience, views_count;
    public String caption, tags, postTime;
    public int isRepost, viewer_own, viewer_viewed, viewer_react, react_count, comments_count, repost_count;
    public boolean viewer_favorite, hasCheckIn;
    public User user, repostUser;
    public String locationCheckin;
    public LatLng checkinLatLng;

    /**
     * Sets postTime to an empty string so it is non-null even though no other field is filled in.
     */
    public Post(int id) {
        this.id = id;
        postTime = "";
    }

    /**
     * Reads fields in the order writeToParcel writes them. Each User is restored with User's class
     * loader and comes back null if null was written.
     */
    protected Post(Parcel in) {
        this.id = in.readInt();
        this.repostId = in.readInt();
        this.user_id = in.readInt();
        this.type = in.readInt();
        this.audience = in.readInt();
        this.caption = in.readString();
        this.tags = in.readString();
        this.isRepost = in.readInt();
        this.postTime = in.readString();
        this.viewer_own = in.readInt();
        this.viewer_viewed = in.readInt();
        this.views_count = in.readInt();
        this.viewer_react = in.readInt();
        this.react_count = in.readInt();
        this.comments_count = in.readInt();
        this.repost_count = in.readInt();
        this.viewer_favorite = in.readByte() != 0;
        this.user = in.readParcelable(User.class.getClassLoader());
        this.repostUser = in.readParcelable(User.class.getClassLoader());
        this.contents = in.createStringArrayList();
    }

    public int getPostId() {
        // For a repost, with isRepost equal to 1, this returns repostId: id 40 with repostId 12
        // gives 12. Any other isRepost value gives id.
        if (isRepost == 1) return repostId;
        return id;
    }

    /**
     * Most keys are required, and getInt, getString, getBoolean or getJSONArray throws a
     * JSONException when one is missing or has the wrong type. viewer_viewed, views_count, checkin
     * and repost_info are optional, and each leaves its field unchanged when absent.
     */
    public Post setupPostFromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.repostId = jsonObject.getInt("repostId");
        this.user_id = jsonObject.getInt("user_id");
        this.type = jsonObject.getInt("type");
        this.audience = jsonObject.getInt("audience");
        this.caption = jsonObject.getString("caption");
        this.tags = jsonObject.getString("tags");
        this.isRepost = jsonObject.getInt("isRepost");
        this.postTime = jsonObject.getString("postTime");
        this.viewer_own = jsonObject.getInt("viewer_own");
        this.viewer_react = jsonObject.getInt("viewer_react");
        if (jsonObject.has("viewer_viewed")) {
            this.viewer_viewed = jsonObject.getInt("viewer_viewed");
        }
        if (jsonObject.has("views_count")) {
            this.views_count = jsonObject.getInt("views_count");
        }
        this.react_count = jsonObject.getInt("react_count");
        this.comments_count = jsonObject.getInt("comments_count");
        this.repost_count = jsonObject.getInt("repost_count");
        this.viewer_favorite = jsonObject.getBoolean("viewer_favorite");
        this.user = new User().setupUserFromJSON(jsonObject.getJSONObject("user"));
        // A checkin object, when present, must hold address, lat and long. hasCheckIn is only ever
        // set to true here and is never reset to false.
        if (jsonObject.has("checkin")) {
            this.hasCheckIn = true;
            this.locationCheckin = jsonObject.getJSONObject("checkin").getString("address");
            this.checkinLatLng = new LatLng(
                    jsonObject.getJSONObject("checkin").getDouble("lat"),
                    jsonObject.getJSONObject("checkin").getDouble("long")
            );

        }
        if (jsonObject.has("repost_info")) {
            this.repostUser = new User().setupUserFromJSON(jsonObject.getJSONObject("repost_info"));
        }
        // Appends to contents without clearing the list first, so each call adds the array's
        // strings after whatever the list already holds. The array is looked up again on every
        // pass of the loop.
        for (int i = 0; i < jsonObject.getJSONArray("contents").length(); i++) {
            contents.add(jsonObject.getJSONArray("contents").getString(i));
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Post post = (Post) o;
        // Two Post objects with the same id are equal even when their captions or counts differ,
        // which matches hashCode using only id.
        return id == post.id;
    }

    /**
     * Objects.hash needs API level 19, which is KITKAT. For id 7 it returns 31 + 7 = 38, the same
     * value for any post with id 7.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean getIsRepost() {
        // Uses the same test as getPostId, so only the value 1 counts as a repost.
        return this.isRepost == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.repostId);
        dest.writeInt(this.user_id);
        dest.writeInt(this.type);
        dest.writeInt(this.audience);
        dest.writeString(this.caption);
        dest.writeString(this.tags);
        dest.writeInt(this.isRepost);
        dest.writeString(this.postTime);
        dest.writeInt(this.viewer_own);
        dest.writeInt(this.viewer_viewed);
        dest.writeInt(this.views_count);
        dest.writeInt(this.viewer_react);
        dest.writeInt(this.react_count);
        dest.writeInt(this.comments_count);
        dest.writeInt(this.repost_count);
        // The boolean goes out as a single byte, 1 or 0, and the Parcel constructor turns any
        // nonzero byte back into true.
        dest.writeByte(this.viewer_favorite ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.repostUser, flags);
        dest.writeStringList(this.contents);
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
