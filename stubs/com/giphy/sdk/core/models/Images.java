// Stand-in for the GIPHY core SDK (com.giphy.sdk:core): the renditions of one GIF.
package com.giphy.sdk.core.models;

/** The renditions the app shows: a small preview GIF and the small fixed-width GIF it sends. */
public class Images {

    private final Image previewGif;
    private final Image fixedWidthSmall;

    public Images(Image previewGif, Image fixedWidthSmall) {
        this.previewGif = previewGif;
        this.fixedWidthSmall = fixedWidthSmall;
    }

    public Image getPreview_gif() {
        return previewGif;
    }

    public Image getFixedWidthSmall() {
        return fixedWidthSmall;
    }
}
