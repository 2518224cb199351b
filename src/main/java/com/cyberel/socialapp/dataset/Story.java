/*
 * Models a story parsed from JSON, with its author as a nested User, and passes it between
 * components as a Parcelable. equals and hashCode use only id. The parcel is written and read in
 * one fixed field order.
 */
package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Story implements Parcelable {

    public int id, user_id, views;
    public String content, storyTime;
    public boolean viewer_viewed, viewer_own;
    public User user;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Story story = (Story) o;
        // Two stories with the same id are equal whatever their content or view counts, and
        // hashCode hashes the same id so the two stay consistent.
        return id == story.id;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Every key is required, including the nested user object. A missing key or a wrong type
     * throws a JSONException after the earlier fields have already been assigned.
     */
    public Story setupStoryFromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.user_id = jsonObject.getInt("user_id");
        this.content = jsonObject.getString("content");
        this.storyTime = jsonObject.getString("storyTime");
        this.viewer_viewed = jsonObject.getBoolean("viewer_viewed");
        this.viewer_own = jsonObject.getBoolean("viewer_own");
        this.views = jsonObject.getInt("views");
        this.user = new User().setupUserFromJSON(jsonObject.getJSONObject("user"));
        return this;
    }

    public Story() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.content);
        dest.writeString(this.storyTime);
        // Each boolean is sent as a single byte and read back with != 0, so these two bytes must
        // appear in the same order as in the Parcel constructor.
        dest.writeByte(this.viewer_viewed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.viewer_own ? (byte) 1 : (byte) 0);
        dest.writeInt(this.views);
        dest.writeParcelable(this.user, flags);
    }

    protected Story(Parcel in) {
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.content = in.readString();
        this.storyTime = in.readString();
        this.viewer_viewed = in.readByte() != 0;
        this.viewer_own = in.readByte() != 0;
        this.views = in.readInt();
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel source) {
            return new Story(source);
        }

        @Override
        public Story[] newArray(int size) {
            return new Story[size];
        }
    };
}
