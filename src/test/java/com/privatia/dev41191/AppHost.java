/*
 * Test harness that stands in for the Android system under Robolectric. The constructor resets
 * process-wide statics and creates AudioCacheService so that binds resolve to its binder.
 * service() keeps one instance per class, shared by started intents and by tests calling it
 * directly. run() repeats round(), which drains the main looper, hands each recorded start to its
 * service and idles every IntentService worker looper, until the work dies down.
 */
package com.privatia.dev41191;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, which records started services without
 * running them: each started service intent goes to the real service (one instance per class,
 * created once), a bind to AudioCacheService gets its binder, every file plays, and the loopers
 * and workers run until nothing is left.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // A fresh process: the statics an earlier run in this JVM left behind are cleared.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Calling service() here creates AudioCacheService, so every bind receives the same binder
        // a test gets through service().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // Every data source reports a 1000 ms duration and no preparation delay, so any cached
        // file can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Created only on first request. Later calls return that instance, so a service started by
        // intent and one used directly in a test are the same object.
        return (S) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    <A extends Activity> A launch(Class<A> type) throws InterruptedException {
        A activity = Robolectric.buildActivity(type).setup().get();
        // Runs after setup so services and work started by the screen have finished before the
        // activity is returned.
        run();
        return activity;
    }

    /**
     * Runs until three rounds in a row find nothing to do.
     */
    void run() throws InterruptedException {
        // quiet goes back to 0 after any busy round. With 30 ms sleeps, the loop ends only after
        // about 90 ms without work, which gives late posts from other threads time to appear.
        for (int quiet = 0; quiet < 3; ) {
            if (round()) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(30);
            }
        }
    }

    private boolean round() {
        // Read before idle(), which empties the queue and would hide that there was work.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // The loop's update marks the round busy for every recorded intent, including the binds
        // skipped below. Each delivered start gets the next startId: 1, 2, 3 and so on.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            Class<? extends Service> type;
            try {
                // An intent naming a class that isn't on the test classpath fails the run.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Robolectric records a bind as a start too. The app binds to AudioCacheService with an
            // intent without action and starts it only with one.
            if ((type != AudioCacheService.class) || (intent.getAction() != null)) {
                service(type).onStartCommand(intent, 0, ++startId);
            }
        }
        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                // mServiceLooper is the IntentService's worker looper. Idling it lets the queued
                // intents run before this round returns.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        // True if the main looper had messages or any intent was recorded.
        return busy;
    }

    /**
     * The texts of the visible text views, in screen order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A non-visible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first over children in index order.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
