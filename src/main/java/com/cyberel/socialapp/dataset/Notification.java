/*
 * Holds one notification record and carries it between Android components as a Parcelable. The
 * record is filled either by the nine-argument constructor or by setupNotificationFromJSON. The
 * setters return this so that construction and parsing can be written as one chained expression.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a parcel stores values by position and not by name.
 */
package com.cyberel.socialapp.dataset;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable {

    public Notification() {
    }

    /**
     * Returns this so the call can follow a constructor, as in new
     * Notification(...).setProfilePicture(picture).
     */
    public Notification setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
        return this;
    }

    public String id, user_id, username, name, profilePicture, post_id, comment_id, reply_id, action, notifyTime;
    public String uniq_id;
    /**
     * Neither constructor nor the JSON parser sets gender or isRead, so both stay 0 unless other
     * code assigns them, yet both still travel through the parcel.
     */
    public int gender, counts, isRead;

    /**
     * This constructor leaves uniq_id, profilePicture and reply_id null, and leaves gender and
     * isRead at 0.
     */
    public Notification(String id, String user_id, String username, String name, String post_id, String comment_id, String action, String notifyTime, int counts) {
        this.id = id;
        this.user_id = user_id;
        this.username = username;
        this.name = name;
        this.post_id = post_id;
        this.comment_id = comment_id;
        this.action = action;
        this.notifyTime = notifyTime;
        this.counts = counts;
    }

    public boolean isMore() {
        // Only a positive count gives true: counts 3 gives true, while 0 or -1 gives false.
        return counts > 0;
    }

    /**
     * Every key read with getString or getInt must be present, or a JSONException is thrown after
     * the fields before it have already been overwritten. profilePicture and reply_id are the only
     * optional keys, and each keeps its previous value when its key is absent.
     */
    public Notification setupNotificationFromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        // uniq_id is copied from the same "id" key, so right after parsing both fields hold the
        // same text.
        this.uniq_id = jsonObject.getString("id");
        this.user_id = jsonObject.getString("user_id");
        this.username = jsonObject.getString("username");
        if (jsonObject.has("profilePicture")) {
            this.profilePicture = jsonObject.getString("profilePicture");
        }
        this.name = jsonObject.getString("name");
        this.post_id = jsonObject.getString("post_id");
        this.comment_id = jsonObject.getString("comment_id");
        if (jsonObject.has("reply_id")) {
            this.reply_id = jsonObject.getString("reply_id");
        }
        this.action = jsonObject.getString("action");
        this.notifyTime = jsonObject.getString("notifyTime");
        this.counts = jsonObject.getInt("counts");
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the values back in exactly this sequence, so any field
        // added here must be added there at the same position.
        dest.writeString(this.id);
        dest.writeString(this.uniq_id);
        dest.writeString(this.user_id);
        dest.writeString(this.username);
        dest.writeString(this.name);
        dest.writeString(this.profilePicture);
        dest.writeString(this.post_id);
        dest.writeString(this.comment_id);
        dest.writeString(this.reply_id);
        dest.writeString(this.action);
        dest.writeString(this.notifyTime);
        dest.writeInt(this.gender);
        dest.writeInt(this.counts);
        dest.writeInt(this.isRead);
    }

    protected Notification(Parcel in) {
        this.id = in.readString();
        this.uniq_id = in.readString();
        this.user_id = in.readString();
        this.username = in.readString();
        this.name = in.readString();
        this.profilePicture = in.readString();
        this.post_id = in.readString();
        this.comment_id = in.readString();
        this.reply_id = in.readString();
        this.action = in.readString();
        this.notifyTime = in.readString();
        this.gender = in.readInt();
        this.counts = in.readInt();
        this.isRead = in.readInt();
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
