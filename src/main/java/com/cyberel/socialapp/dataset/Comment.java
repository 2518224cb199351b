/*
 * Holds one comment's data, filled from a JSON object by setupCommentFromJSON, which also builds
 * the nested User and copies the JSON id into unique_id. equals and hashCode use id as the key
 * while it is nonzero and fall back to unique_id when id is zero, so comments without an id can
 * still be told apart.
 */
package com.cyberel.socialapp.dataset;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    public int id, post_id, type, viewer_react, react_count, comments_count, parentCommentId;

    public String comment, content, time;

    public boolean viewer_own, isError, inProgress;

    public double millis;

    public User user;

    public Comment(int id) {
        this.id = id;
    }

    public Comment() {

    }

    public long unique_id;

    public Comment setupCommentFromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        // unique_id mirrors the parsed id, so equality gives the same result whichever key is used
        // for a parsed comment.
        this.unique_id = id;
        this.post_id = jsonObject.getInt("post_id");
        this.type = jsonObject.getInt("type");
        this.comment = jsonObject.getString("comment");
        this.content = jsonObject.getString("content");
        this.viewer_react = jsonObject.getInt("viewer_react");
        // The counts object is optional; without it, react_count and comments_count keep their
        // current values, which are zero on a new instance.
        if (jsonObject.has("counts"))
            this.react_count = jsonObject.getJSONObject("counts").getInt("react_count");
        if (jsonObject.has("counts"))
            this.comments_count = jsonObject.getJSONObject("counts").getInt("comments_count");
        this.time = jsonObject.getString("time");
        this.parentCommentId = jsonObject.getInt("parentCommentId");
        this.viewer_own = jsonObject.getBoolean("viewer_own");
        this.user = new User().setupUserFromJSON(jsonObject.getJSONObject("user"));

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Comment comment = (Comment) o;
        // The key is chosen by this object's id, e.g. this.id 0 with unique_id 5 against another
        // comment with unique_id 7 gives false.
        return (this.id == 0) ? (unique_id == comment.unique_id) : (id == comment.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, so comments that are equal by that key share a
        // hash code.
        return Objects.hash(id == 0 ? unique_id : id);
    }
}
