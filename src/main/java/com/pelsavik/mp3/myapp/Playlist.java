/*
 * Serializable playlist data with two nested helpers. PlaylistLoader stores a file as a long save
 * time followed by the serialized Playlist. It tracks its progress in a volatile state that
 * another thread may set to CANCELLED. PlaylistExpander subclasses Playlist only to gather fields
 * and tracks, and build copies them into a plain Playlist that carries no expander state.
 */
package com.pelsavik.mp3.myapp;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, saved to and loaded from an app-private file by PlaylistLoader and
 * built from resource arrays by PlaylistExpander.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String category;
    public String description;
    public String author;
    public String artwork;
    public String directory;
    public String sourceUri;
    public String mediaType;
    public int maxTracks;
    public int currentTrack;
    public boolean shuffle;
    public boolean repeat;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, an app-private file holding the save time and the
     * playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED by another thread to stop a load that runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time of the loaded playlist, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * Used for loading; toPlaylist returns null until a load reads a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * Used for saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Data that is not a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A CANCELLED set before this call is overwritten here, so a cancel only takes effect
            // once the load is running.
            state = LoaderState.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The save time comes first in the file, matching the order save writes.
                timestamp = in.readLong();
                // A cancel seen here returns without reading the playlist, and any earlier
                // playlist stays.
                if (state == LoaderState.CANCELLED)
                    return;
                playlist = (Playlist) in.readObject();
                // A cancel that arrives during readObject keeps the state CANCELLED, although
                // playlist has already been replaced.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FINISHED;
            } catch (ClassNotFoundException | ClassCastException e) {
                state = LoaderState.FAILED;
            } catch (IOException e) {
                // An IOException after a cancel leaves the state CANCELLED, and the exception
                // propagates either way; a missing file arrives as FileNotFoundException.
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces the file; a loader made with the no-argument constructor
            // writes a null playlist.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The context is not used; the result is null if nothing was loaded or given.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with one track per index of the given arrays, with the fields set on the
     * expander.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Precondition: titles, descriptions and trackTypes are at least as long as files, or
         * indexing throws. Tracks are appended, so a second call adds to the first.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // A cancel from another thread stops the loop between tracks, and the tracks already
            // added stay.
            for (int i = 0; i < files.length && state == State.RUNNING; ++i) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                tracks.add(item);
            }
            // After a cancel the state stays CANCELLED rather than becoming FINISHED.
            if (state == State.RUNNING)
                state = State.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist list = new Playlist();
            list.id = id;
            list.name = name;
            list.category = category;
            list.description = description;
            list.author = author;
            list.artwork = artwork;
            list.directory = directory;
            list.sourceUri = sourceUri;
            list.mediaType = mediaType;
            list.maxTracks = maxTracks;
            list.currentTrack = currentTrack;
            list.shuffle = shuffle;
            list.repeat = repeat;
            // The list is copied, so tracks added to the expander later do not change the built
            // playlist; the AudioItem objects themselves are shared.
            list.tracks = new ArrayList<>(tracks);
            return list;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
