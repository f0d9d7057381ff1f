package com.renverix.Taylor.Swift;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded (its file is at PATH, the cache's path for KEY) in the
 * cache file AUDIO_CACHE_FILENAME and saves that file, then answers SAVED with the extras it got,
 * or ERROR when the file can't be read or written. The map registered under the name is used when
 * there is one; otherwise the file is read, or a cache file not saved yet starts empty.
 */
public class AudioCacheUpdater extends CacheRequestService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException ex) {
                    // not saved yet: the download is its first item
                }
            }
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            this.answer(request, "SAVED");
        } catch (IOException ex) {
            ex.printStackTrace();
            this.answer(request, "ERROR");
        }
    }
}
