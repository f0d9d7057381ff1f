package com.renverix.Taylor.Swift;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream playlist (.m3u or .pls) over HTTP on its own thread. The listener hears, on
 * the main thread, a message when the fetch fails (-1) or finds no entry (-3), then always
 * onLoaded with the entries found.
 */
final class PlaylistFetcher extends Thread {
    static final int CODE_FETCH_FAILED = -1;
    static final int CODE_NO_ENTRIES = -3;

    interface PlaylistLoadListener {
        void onLoaded(LoadedPlaylist playlist);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final String url;
    private final PlaylistLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PlaylistFetcher(Context context, String url, PlaylistLoadListener listener) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        final LoadedPlaylist playlist = new LoadedPlaylist();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // A .pls starts with [playlist] and names its streams FileN=; an .m3u lists one
                // per line, between # comments.
                boolean pls = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls ? line.regionMatches(true, 0, "File", 0, 4)
                            : line.length() > 0 && !line.startsWith("#")) {
                        playlist.entries.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (playlist.entries.isEmpty()) {
                message(context.getString(R.string.playlist_empty, url), CODE_NO_ENTRIES);
            }
        } catch (IOException e) {
            message(context.getString(R.string.playlist_fetch_failed, url), CODE_FETCH_FAILED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(playlist);
            }
        });
    }

    private void message(final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMessage(message, code);
            }
        });
    }
}
