/*
 * Binds to AudioCacheService, asks it to download one item's URI, then waits for the cache's local
 * broadcasts about that URI. A DOWNLOADED or ALREADY_IN_CACHE broadcast for the URI yields a
 * LoadedTrack at the cached path. A CANCELLED status, or an ERROR broadcast after this item's
 * ERROR status, yields an error code instead. Every outcome goes through finish, which unregisters
 * and unbinds before calling back, so a loader serves one load.
 */
package com.privatia.dev41191;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads one track through {@link AudioCacheService}: binds to it, asks for the download and
 * answers from the service's broadcasts, on the main thread.
 */
final class TrackLoader extends BroadcastReceiver implements ServiceConnection {

    /**
     * Error codes: -1 no network, -2 cancelled, -3 the download failed.
     */
    interface LoaderCallback {
        void onLoaded(LoadedTrack loadedTrack);

        void onError(String errorMessage, int errorCode);
    }

    /**
     * The four actions registered in load are built from this prefix and compared against it in
     * onReceive.
     */
    private static final String BROADCAST_PREFIX = "com.privatia.dev41191.AudioCache.broadcast.";

    private final Context context;
    private final AudioItem item;
    private final LoaderCallback callback;
    /**
     * Set by the item's ERROR status change; the ERROR broadcast that follows carries the message.
     */
    private boolean failed;

    TrackLoader(Context context, AudioItem item, LoaderCallback callback) {
        this.context = context;
        this.item = item;
        this.callback = callback;
    }

    void load() {
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before binding, so broadcasts sent as soon as downloadFile runs are not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = ((CacheBinder<AudioCacheService>) binder).getService();
        // A false result is reported at once as no network, code -1. On true, the outcome arrives
        // later by broadcast.
        if (!service.downloadFile(item.uri)) {
            finish(null, context.getString(R.string.network_unavailable), -1);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
            // Status changes for other files are ignored.
            if (item.uri.equals(intent.getStringExtra("com.privatia.dev41191.extra.FILE"))) {
                String status = intent.getStringExtra("com.privatia.dev41191.extra.STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    // No callback yet: the message comes with the separate ERROR broadcast.
                    failed = true;
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    // The status name itself serves as the error message.
                    finish(null, status, -2);
                }
            }
        } else if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
            // ERROR broadcasts are not filtered by file here. Only the failed flag, set by this
            // item's ERROR status, ties the message to this load.
            if (failed) {
                finish(null, intent.getStringExtra("com.privatia.dev41191.extra.ERROR_MESSAGE"), -3);
            }
        } else if (item.uri.equals(intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI"))) {
            finish(new LoadedTrack(item, intent.getStringExtra("com.privatia.dev41191.extra.TO_PATH")), null, 0);
        }
    }

    private void finish(LoadedTrack loadedTrack, String errorMessage, int errorCode) {
        // Unregistering first keeps later broadcasts from reaching a loader that has already
        // answered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        if (loadedTrack != null) {
            callback.onLoaded(loadedTrack);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }
}
