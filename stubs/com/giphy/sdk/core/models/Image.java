// Stand-in for the GIPHY core SDK (com.giphy.sdk:core): one rendition of a GIF.
package com.giphy.sdk.core.models;

/** A GIF file at one size: its URL and pixel dimensions (0 when unknown). */
public class Image {

    private final String gifUrl;
    private final int width;
    private final int height;

    public Image(String gifUrl, int width, int height) {
        this.gifUrl = gifUrl;
        this.width = width;
        this.height = height;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
