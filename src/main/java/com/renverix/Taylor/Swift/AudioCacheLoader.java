package com.renverix.Taylor.Swift;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's private files and registers its map under that
 * name (AudioCacheService.registerMap), then answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE as it got them.
 */
public class AudioCacheLoader extends CacheRequestService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            map.load(this, filename);
            AudioCacheService.registerMap(filename, map);
            this.answer(request, "LOADED");
        } catch (FileNotFoundException ex) {
            this.answer(request, "FILE_NOT_FOUND");
        } catch (IOException ex) {
            ex.printStackTrace();
            this.answer(request, "ERROR");
        }
    }
}
