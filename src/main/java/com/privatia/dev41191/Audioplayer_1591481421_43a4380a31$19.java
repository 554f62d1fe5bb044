package com.privatia.dev41191;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audioplayer_1591481421_43a4380a31$19
    implements Runnable
{

    Audioplayer_1591481421_43a4380a31$19(Audioplayer_1591481421_43a4380a31 audioplayer_1591481421_43a4380a31)
    {
        activity = audioplayer_1591481421_43a4380a31;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1591481421_43a4380a31 activity;
}
