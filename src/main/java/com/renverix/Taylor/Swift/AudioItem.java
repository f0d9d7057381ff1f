package com.renverix.Taylor.Swift;

/**
 * One track of a playlist. A track of type TYPE_PLAYLIST is a stream playlist (.m3u or .pls) whose
 * entries are fetched before playing.
 */
public class AudioItem {
    static final String TYPE_PLAYLIST = "playlist";

    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
