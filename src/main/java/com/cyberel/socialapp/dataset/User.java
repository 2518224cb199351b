/*
 * Models a user profile that is filled by constructors or from JSON and carried between components
 * as a Parcelable. setupUserFromJSON overwrites only the fields whose keys are present, so it
 * works on partial objects such as the user objects nested in posts and stories. Identity is the
 * id string, and equals and hashCode ignore every other field. The parcel is positional, so
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.cyberel.socialapp.dataset;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public User() {
    }

    /**
     * Converts the number to text, so 42 becomes "42" and this user equals one parsed from JSON
     * with id "42".
     */
    public User(long id, String name, String profilePicture) {
        this.id = "" + id;
        this.name = name;
        this.profilePicture = profilePicture;
    }

    /**
     * These four fields start as empty strings rather than null. As a result, a User built by the
     * no-argument or itemType constructor has a non-null id for equals.
     */
    public String id = "", profilePicture = "", about = "", homeland = "";
    public String email, name, username, auth, joinedTime, longitude, latitude;
    public int gender = 0, relationship = 0, allowActiveStatus, allowCalling, isVerified = 0, itemType = 0;
    public int totalFollowers, totalPosts, totalFollowings, totalFriends, denyFriendRequest;
    public int viewer_own, viewer_friend, viewer_follower, viewer_following, pendingRequests, request_own;
    public boolean isActive, isGroupAdmin;
    public double distance;

    /**
     * Expects a non-null id, because equals calls id.equals on this object.
     */
    public User(String id, String name, String username, String profilePicture) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.profilePicture = profilePicture;
    }

    /**
     * Only itemType is set here, so id stays empty and every User built this way equals any other
     * User with an empty id.
     */
    public User(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Compares ids by their string content, so "42" and "042" count as different users.
        return id.equals(user.id);
    }

    /**
     * Objects.hash wraps id in a one-element array, giving 31 plus id.hashCode(). For "42" that is
     * 31 + 1662 = 1693.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Reads each key only when it is present, so absent keys keep their current values, including
     * the empty-string defaults. A key that is present but has the wrong type still throws a
     * JSONException. The JSON key isAdmin fills isGroupAdmin, and email, pendingRequests and
     * itemType are never read here.
     */
    public User setupUserFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) this.id = jsonObject.getString("id");
        if (jsonObject.has("name")) this.name = jsonObject.getString("name");
        if (jsonObject.has("username")) this.username = jsonObject.getString("username");
        if (jsonObject.has("auth")) this.auth = jsonObject.getString("auth");
        if (jsonObject.has("profilePicture"))
            this.profilePicture = jsonObject.getString("profilePicture");
        if (jsonObject.has("about")) this.about = jsonObject.getString("about");
        if (jsonObject.has("homeland")) this.homeland = jsonObject.getString("homeland");
        if (jsonObject.has("joinedTime")) this.joinedTime = jsonObject.getString("joinedTime");
        if (jsonObject.has("gender")) this.gender = jsonObject.getInt("gender");
        if (jsonObject.has("relationship"))
            this.relationship = jsonObject.getInt("relationship");
        if (jsonObject.has("isActive"))
            this.isActive = jsonObject.getBoolean("isActive");
        if (jsonObject.has("allowActiveStatus"))
            this.allowActiveStatus = jsonObject.getInt("allowActiveStatus");
        if (jsonObject.has("allowCalling"))
            this.allowCalling = jsonObject.getInt("allowCalling");
        if (jsonObject.has("totalFollowers"))
            this.totalFollowers = jsonObject.getInt("totalFollowers");
        if (jsonObject.has("totalPosts"))
            this.totalPosts = jsonObject.getInt("totalPosts");
        if (jsonObject.has("totalFollowings"))
            this.totalFollowings = jsonObject.getInt("totalFollowings");
        if (jsonObject.has("totalFriends"))
            this.totalFriends = jsonObject.getInt("totalFriends");
        if (jsonObject.has("request_own"))
            this.request_own = jsonObject.getInt("request_own");
        if (jsonObject.has("viewer_own"))
            this.viewer_own = jsonObject.getInt("viewer_own");
        if (jsonObject.has("viewer_friend"))
            this.viewer_friend = jsonObject.getInt("viewer_friend");
        if (jsonObject.has("viewer_follower"))
            this.viewer_follower = jsonObject.getInt("viewer_follower");
        if (jsonObject.has("viewer_following"))
            this.viewer_following = jsonObject.getInt("viewer_following");
        if (jsonObject.has("isVerified"))
            this.isVerified = jsonObject.getInt("isVerified");
        if (jsonObject.has("denyFriendRequest"))
            this.denyFriendRequest = jsonObject.getInt("denyFriendRequest");
        if (jsonObject.has("distance"))
            this.distance = jsonObject.getDouble("distance");
        // latitude and longitude are kept as the strings returned by getString, while distance is
        // read as a double.
        if (jsonObject.has("latitude"))
            this.latitude = jsonObject.getString("latitude");
        if (jsonObject.has("longitude"))
            this.longitude = jsonObject.getString("longitude");
        if (jsonObject.has("isAdmin"))
            this.isGroupAdmin = jsonObject.getBoolean("isAdmin");
        return this;
    }

    public boolean isFriend() {
        // Only the value 2 makes this true. The value 1 is what isRequestPending tests, and 0 or
        // any other value makes both methods return false.
        return viewer_friend == 2;
    }

    public boolean isRequestPending() {
        return viewer_friend == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format and must match the Parcel constructor line for line.
        // isActive and isGroupAdmin go out as single bytes, and itemType is written last.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeString(this.auth);
        dest.writeString(this.profilePicture);
        dest.writeString(this.about);
        dest.writeString(this.homeland);
        dest.writeInt(this.gender);
        dest.writeInt(this.relationship);
        dest.writeString(this.joinedTime);
        dest.writeInt(this.allowActiveStatus);
        dest.writeInt(this.allowCalling);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isGroupAdmin ? (byte) 1 : (byte) 0);
        dest.writeInt(this.isVerified);
        dest.writeInt(this.denyFriendRequest);
        dest.writeInt(this.totalFollowers);
        dest.writeInt(this.totalPosts);
        dest.writeInt(this.totalFollowings);
        dest.writeInt(this.totalFriends);
        dest.writeInt(this.pendingRequests);
        dest.writeInt(this.request_own);
        dest.writeInt(this.viewer_own);
        dest.writeInt(this.viewer_friend);
        dest.writeInt(this.viewer_follower);
        dest.writeInt(this.viewer_following);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeDouble(this.distance);
        dest.writeInt(itemType);
    }

    /**
     * Reads back in the order writeToParcel uses. Adding or moving a field on only one side shifts
     * every later value into the wrong field.
     */
    protected User(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.username = in.readString();
        this.auth = in.readString();
        this.profilePicture = in.readString();
        this.about = in.readString();
        this.homeland = in.readString();
        this.gender = in.readInt();
        this.relationship = in.readInt();
        this.joinedTime = in.readString();
        this.allowActiveStatus = in.readInt();
        this.allowCalling = in.readInt();
        this.isActive = in.readByte() != 0;
        this.isGroupAdmin = in.readByte() != 0;
        this.isVerified = in.readInt();
        this.denyFriendRequest = in.readInt();
        this.totalFollowers = in.readInt();
        this.totalPosts = in.readInt();
        this.totalFollowings = in.readInt();
        this.totalFriends = in.readInt();
        this.pendingRequests = in.readInt();
        this.request_own = in.readInt();
        this.viewer_own = in.readInt();
        this.viewer_friend = in.readInt();
        this.viewer_follower = in.readInt();
        this.viewer_following = in.readInt();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.distance = in.readDouble();
        this.itemType = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a User, for example when Post and
     * Story call readParcelable with User's class loader.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
