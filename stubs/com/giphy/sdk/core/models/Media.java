// Stand-in for the GIPHY core SDK (com.giphy.sdk:core): one GIF or sticker.
package com.giphy.sdk.core.models;

import org.json.JSONObject;

/** A GIF or sticker: its id and renditions. */
public class Media {

    private final String id;
    private final Images images;

    public Media(String id, Images images) {
        this.id = id;
        this.images = images;
    }

    /**
     * Reads one item of the stub server's gif list: {"id", "url", "preview", "width", "height"}.
     * url is the GIF to send, preview (url when absent) the one to show in lists; width and height
     * are url's size and are given to both, which share the aspect ratio.
     */
    public static Media fromJSON(JSONObject json) {
        String url = json.optString("url");
        String preview = json.optString("preview", url);
        int width = json.optInt("width");
        int height = json.optInt("height");
        return new Media(json.optString("id"),
                new Images(new Image(preview.isEmpty() ? url : preview, width, height), new Image(url, width, height)));
    }

    public String getId() {
        return id;
    }

    public Images getImages() {
        return images;
    }
}
