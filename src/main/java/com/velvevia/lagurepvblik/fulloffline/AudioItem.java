package com.velvevia.lagurepvblik.fulloffline;

/**
 * One track of a playlist. Its path is a file, an app resource (android.resource://) or an
 * http(s) URI; its type is the track-type string it was listed with.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
