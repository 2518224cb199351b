/*
 * Holds a chat group's details and moves them between three forms: filled from server JSON by
 * bindJson, built directly by the constructors, and passed between Android components as a
 * Parcelable. The name and description are stored with Java escape sequences and unescaped only in
 * their getters, so setters and bindJson take the escaped form. Boolean availability and admin
 * flags from JSON are kept as 0 or 1 ints. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.cyberel.socialapp.dataset;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {



    private String group_name;

    private String group_description;

    public String group_picture;

    public long group_id;

    public String group_creation;

    public long last_update;

    public int isAvailable;

    public int isAdmin;

    /**
     * Not written to the Parcel, so a copy rebuilt through CREATOR reads zero here.
     */
    public int participants;

    public int isMuted;

    /**
     * Set to true only by bindJson when the JSON carried both isAvailable and isAdmin; it is not
     * parcelled, so a parcelled copy reads false.
     */
    public boolean hasExtra = false;

    public String lastActive;

    public Group() {
    }

    /**
     * This shorter constructor leaves isMuted at 0 and lastActive null.
     */
    public Group(long group_id, String group_name, String group_description, String group_picture, String group_creation, long last_update, int isAvailable, int isAdmin) {
        this.group_id = group_id;
        this.group_name = group_name;
        this.group_description = group_description;
        this.group_picture = group_picture;
        this.group_creation = group_creation;
        this.last_update = last_update;
        this.isAvailable = isAvailable;
        this.isAdmin = isAdmin;
    }

    public Group(long group_id, String group_name, String group_description, String group_picture, String group_creation, long last_update, int isAvailable, int isAdmin, int isMuted, String lastActive) {
        this.group_id = group_id;
        this.group_name = group_name;
        this.group_description = group_description;
        this.group_picture = group_picture;
        this.group_creation = group_creation;
        this.last_update = last_update;
        this.isAvailable = isAvailable;
        this.isAdmin = isAdmin;
        this.isMuted = isMuted;
        this.lastActive = lastActive;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; participants and hasExtra are not
     * in the parcel and keep their defaults.
     */
    protected Group(Parcel in) {
        group_id = in.readLong();
        group_name = in.readString();
        group_description = in.readString();
        group_picture = in.readString();
        group_creation = in.readString();
        last_update = in.readLong();
        isAvailable = in.readInt();
        isAdmin = in.readInt();
        isMuted = in.readInt();
        lastActive = in.readString();
    }

    /**
     * Requires the keys id, name, description, picture and last_update; a missing one throws
     * JSONException after earlier fields are already assigned. group_creation, isMuted and
     * lastActive are left unchanged.
     */
    public Group bindJson(JSONObject jsonObject) throws JSONException {
        this.group_id = jsonObject.getLong("id");
        this.group_name = jsonObject.getString("name");
        this.group_description = jsonObject.getString("description");
        this.group_picture = jsonObject.getString("picture");
        this.last_update = jsonObject.getLong("last_update");
        // Both flags are read only when both keys exist, e.g. isAvailable true and isAdmin false
        // give isAvailable 1, isAdmin 0 and hasExtra true.
        if (jsonObject.has("isAvailable") && jsonObject.has("isAdmin")) {
            this.isAvailable = jsonObject.getBoolean("isAvailable") ? 1 : 0;
            this.isAdmin = jsonObject.getBoolean("isAdmin") ? 1 : 0;
            this.hasExtra = true;
        }
        return this;
    }

    public String getGroup_name() {
        return StringEscapeUtils.unescapeJava(this.group_name);
    }

    /**
     * Stores the value as given; pass the escaped form, since getGroup_name unescapes on read.
     */
    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_description() {
        return StringEscapeUtils.unescapeJava(this.group_description);
    }

    public void setGroup_description(String group_description) {
        this.group_description = group_description;
    }

    public void setParticipants(int participants) {
        this.participants = participants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the parcel layout shared with the Parcel constructor; a new field has to
     * go in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(group_id);
        dest.writeString(group_name);
        dest.writeString(group_description);
        dest.writeString(group_picture);
        dest.writeString(group_creation);
        dest.writeLong(last_update);
        dest.writeInt(isAvailable);
        dest.writeInt(isAdmin);
        dest.writeInt(isMuted);
        dest.writeString(lastActive);
    }

    /**
     * Android calls this static CREATOR to rebuild Group objects from a Parcel, as Message does
     * through readParcelable.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
