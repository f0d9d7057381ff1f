package com.renverix.Taylor.Swift;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getMap) to the app's private file of
 * that name, then answers SAVED, or ERROR when there is no such map or it can't be written.
 */
public class AudioCacheSaver extends CacheRequestService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.answer(request, result);
    }
}
