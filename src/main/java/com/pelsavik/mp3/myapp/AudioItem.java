/*
 * One playlist track: url is both the download source and the cache key, and title is the grid
 * label.
 */
package com.pelsavik.mp3.myapp;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String url;
    public String description;
    public String trackType;
}
