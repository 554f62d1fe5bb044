package com.privatia.dev41191;

import android.widget.Toast;

final class Audioplayer_1591478876_db7c596eb0$19
    implements Runnable
{

    final Audioplayer_1591478876_db7c596eb0 owner;

    Audioplayer_1591478876_db7c596eb0$19(Audioplayer_1591478876_db7c596eb0 this$0)
    {
        owner = this$0;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
