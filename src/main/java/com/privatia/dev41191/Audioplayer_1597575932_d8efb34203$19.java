package com.privatia.dev41191;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1597575932_d8efb34203$19 implements Runnable
{
    final Audioplayer_1597575932_d8efb34203 outer;

    Audioplayer_1597575932_d8efb34203$19(Audioplayer_1597575932_d8efb34203 audioplayer_1597575932_d8efb34203)
    {
        outer = audioplayer_1597575932_d8efb34203;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
