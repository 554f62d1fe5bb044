/*
 * Both launches share one AppHost, so the service instances, preferences and files left by the
 * first start are present for the second. A failed assertion on either start stops the test before
 * the later start runs.
 */
package com.privatia.dev41191;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start: launches a player screen (-Dactivity names it, the first by default) twice,
 * its first start and a later one, and prints the texts each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Defaults to the first of the three player screens.
        String name = System.getProperty("activity", "Audioplayer_1591478876_db7c596eb0");
        // Resolved in this test's package. An unknown name throws ClassNotFoundException, and a
        // class that is not an activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        AppHost host = new AppHost();
        for (String run : new String[] {"first start", "second start"}) {
            Activity activity = host.launch(type);
            List<String> texts = AppHost.texts(activity.getWindow().getDecorView());
            System.out.println(name + ", " + run + ": " + texts);
            assertTrue(texts.contains("Track 3"));
            activity.finish();
        }
    }
}
