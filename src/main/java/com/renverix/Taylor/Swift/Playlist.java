/*
 * Keeps a named list of tracks with its metadata, and turns it into JSON and back. PlaylistLoader
 * writes the fields and each track as one JSON object through PrivateFiles and rebuilds a new
 * Playlist from that file; its state moves from PENDING to RUNNING and then to FINISHED or FAILED.
 * A loader made without a playlist has one to save only after a successful load. PlaylistExpander
 * collects tracks from parallel arrays and copies them into a new Playlist on build, unless it was
 * cancelled first.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistLoader saves it to and loads it from the
 * app's private files; PlaylistExpander builds one from the track arrays of the resources.
 */
public class Playlist {
    /**
     * Required on load: a saved file without an id fails as a whole, while a missing name loads as
     * "".
     */
    public final String id;
    public final String name;
    public String description;
    public String sortOrder;
    public String category;
    public String repeatMode;
    /**
     * The list itself is fixed but its contents are not: load fills it one track at a time, and
     * build copies the expander's tracks into it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file. PENDING until load or save starts, RUNNING while it works,
     * then FINISHED, FAILED or CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that the is- and has- checks on another thread see the latest state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved. */
        public long savedTimeMillis;
        /**
         * Null from the no-argument constructor until a load succeeds; save reads it without a
         * check, so it needs a playlist given to the constructor or loaded first.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no playlist was saved under the name, and an
         * IOException when the file can't be read as one.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Stays false unless every step below completes, so any exception,
            // FileNotFoundException included, ends in FAILED through finish.
            boolean done = false;
            try {
                JSONObject json = new JSONObject(PrivateFiles.read(context, filename));
                // Only id, tracks, each track's url and savedTimeMillis are required; their
                // getters throw JSONException when missing, and the other fields fall back to null
                // here and to "" for track fields.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
                loaded.description = json.optString("description", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                loaded.category = json.optString("category", null);
                loaded.repeatMode = json.optString("repeatMode", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title"), track.getString("url"),
                            track.optString("description"), track.optString("type")));
                }
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Assigned only after the whole file has parsed, so a failed load keeps the
                // previous playlist returned by createPlaylist.
                playlist = loaded;
                done = true;
            } catch (JSONException e) {
                // Wrapping the JSONException lets callers handle one exception type; finish still
                // runs afterwards because of the finally block.
                throw new IOException("not a playlist: " + filename, e);
            } finally {
                finish(done);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            boolean done = false;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // Android's JSONObject drops a key whose value is null, so a null description,
                // order, category or mode is left out and loads back as null.
                json.put("description", playlist.description);
                json.put("sortOrder", playlist.sortOrder);
                json.put("category", playlist.category);
                json.put("repeatMode", playlist.repeatMode);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // A null track field is left out the same way, but load reads track fields
                    // with optString, so it comes back as "": a track saved with a null title
                    // reloads with title "".
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", savedTimeMillis);
                // Opened in private mode without append, so an earlier file of that name is
                // replaced.
                PrivateFiles.write(context, filename, json.toString());
                done = true;
            } catch (JSONException e) {
                throw new IOException("cannot write playlist: " + filename, e);
            } finally {
                finish(done);
            }
        }

        /** Leaves a cancel in place; a run that threw before its end has failed. */
        private void finish(boolean done) {
            if (state == LoaderState.RUNNING) {
                state = done ? LoaderState.FINISHED : LoaderState.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Null until a load has succeeded when the loader was made without a playlist.
            return playlist;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public String description;
        public String sortOrder;
        public String category;
        public String repeatMode;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Borrows the loader's states but only ever sets PENDING, RUNNING, FINISHED or CANCELLED;
         * nothing here marks a failure.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** One track per file; a missing title, description or type is empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // A cancel is never undone: addTracks after cancel leaves the state CANCELLED and adds
            // nothing.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The cancel check runs before each track, so a cancel from another thread stops the
            // adding part-way.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files array sets the count; with three files and two titles, the third track
                // gets title "".
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            // Entries past the end of a shorter array read as "", and extra entries in a longer
            // array are never read.
            return index < values.length ? values[index] : "";
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.sortOrder = sortOrder;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            // Copies the collected tracks, so each build returns a fresh Playlist that later
            // addTracks calls don't change.
            playlist.tracks.addAll(tracks);
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
