package com.renverix.Taylor.Swift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the audio cache's worker services. Handles its start intents one at a time on a worker
 * thread, as IntentService does, and answers them with the local broadcasts
 * "com.appmaker.Taylor.Swift.NAME.broadcast.RESULT", which carry the request's extras. Requests
 * still waiting when the service is destroyed are answered CANCELLED; a CANCEL action is no
 * request of its own.
 */
abstract class CacheRequestService extends IntentService {
    static final String EXTRA = "com.appmaker.Taylor.Swift.extra.";

    final String cancelAction;
    private final String broadcastPrefix;
    private final boolean foreground;
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * @param foreground set for services started with startForegroundService, which must show a
     *                   notification at once
     */
    CacheRequestService(String name, boolean foreground) {
        super(name);
        this.cancelAction = "com.appmaker.Taylor.Swift." + name + ".action.CANCEL";
        this.broadcastPrefix = "com.appmaker.Taylor.Swift." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.foreground) {
            // on AudioCacheService's channel, which it made before it started this service
            this.startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        this.waiting.add(intent);
        super.onStart(intent, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (this.waiting.remove(intent)) {
            this.handle(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this.waiting) {
            for (Intent request : this.waiting) {
                if (!this.cancelAction.equals(request.getAction())) {
                    this.answer(request, "CANCELLED");
                }
            }
            this.waiting.clear();
        }
    }

    /** Does the work of one request, on the worker thread. */
    abstract void handle(Intent request);

    /** Broadcasts the result with the request's extras. */
    final void answer(Intent request, String result) {
        Intent broadcast = new Intent(this.broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
